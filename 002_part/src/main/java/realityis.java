import com.jalleria.reality.rsc.RSC;
import com.jalleria.reality.rsc.RSCException;
import com.jalleria.realweb.RealWeb;
import com.jalleria.realweb.RealWebException;
import com.jalleria.realweb.RealWebUrl;
import com.jalleria.util.Util;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Date;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpUtils;

/*
 * This is the Reality Item server servlet.
 * It Fetches images and HTML pages from Reality to Servlet container.
 * It fetches images and uses MIME Type to set the answer type.
 * It enables Reality subros to stream back to the browser binary
 * data from Reality.
 *
 */
public class realityis extends HttpServlet
{

    private static String NL = "<BR>";
    /**
    * Public constructor of the servlet
    */
    public realityis() {
       super();
    }

    public void init(ServletConfig config) throws ServletException
    {
      super.init(config);

      RealWeb.init();
      
    }


    /**
     * POST requests are processed in the same way as GET requests.
     *
     * @param req the HTTP Request, which contains the requested URL.
     * @param res the HTTP response object, that enables Reality to write
     *            binary data to the output stream.
     */
    public void doPost(HttpServletRequest req, HttpServletResponse res)
          throws ServletException, IOException
    {
        doGet(req,res);
    }

    /**
     * Execute the Reality RSC program.
     * <P>
     * Executes the Reality RW_ITEM_SERVER transaction, which fetches
     * binary data from Reality for images, or regular HTML pages.
     * <P>
     * The requested item name must have an extension, which determines
     * the MIME type the contents are delivered to the browser as.
     *
     * @param req the HTTP Request, which contains the requested URL.
     * @param res the HTTP response object, that enables Reality to write
     *            binary data to the output stream.
     */
    public void doGet(HttpServletRequest req, HttpServletResponse res)
          throws ServletException, IOException {
        // Initialize some temp variables to null values
        String mtype = null;
        String ext = null;
        int delimeter = -1;
        PrintWriter out = null;
        RealWeb connection = null;
        int p = -1;
        int myReqNum = 0;

        if ( RealWeb.debugOn() )
        {
            myReqNum = realityrf.getRequestNum();
            System.err.println(myReqNum + ": New request "
                               + " @ " + (new Date()).toString());
            System.err.println(myReqNum + ": URL "
                          + HttpUtils.getRequestURL(req).toString());
        }
        try
        {
            // Get path info from request URL:
            RealWebUrl URL = new RealWebUrl(req, myReqNum);


            // Get extension of item to determine its type
            while ((p = URL.page.indexOf('.', p + 1)) > 0)
            {
                delimeter = p;
            }

            if (delimeter < 0)
            {
                throw new RealWebException("invalid item " + RealWeb.htmlEncode(URL.page) + NL);
            }

            ext = URL.page.substring(delimeter + 1, URL.page.length());
            mtype = getMimeType(ext);
            if ( mtype == null ) mtype = "text/plain";

            if (URL.debug)
            {
                res.setContentType("text/html");
                out = res.getWriter();
                out.println("Ext=" + RealWeb.htmlEncode(ext) + " MimeType=" + mtype + NL);

            }
            // Fetch item from Reality
            if ( myReqNum != 0 )
                 System.err.println(myReqNum + ": Get image " + URL.page + " type " + mtype );
            connection = RealWeb.getConnection(req, res,URL );
            if ( myReqNum != 0 )
                 System.err.println(myReqNum + ": Connection " + connection.toString() );
            execute(res, connection, mtype, URL);
        }
        catch (IOException e)
        {
            res.setContentType("text/html");
            if (out == null) out = res.getWriter();
            out.println(e.toString());
            if ( myReqNum != 0 )
               System.err.println(myReqNum + ": " + e.toString());
        }
        finally
        {
            if ( myReqNum != 0 )
               System.err.println(myReqNum + ": Complete"
                                  + " @ " + (new Date()).toString());
            if (connection != null)
                connection.setAvailable();
        }
    }

    /**
     * Return information about this servlet.
     */

    public String getServletInfo()
    {
        return ("Reality RealWeb Item server");
    }

    /**
     * execute the Reality RW_ITEM_SERVER transaction.
     * <P>
     * Fetch content to be supplied via HTTP. Text types are written
     * through the writer, all other types as binary data.
     *
     * @param res the HTTP response object, that enables Reality to write
     *            binary data to the output stream.
     * @param con  RealWeb That contains RSC that actually holds the connection
     * @param type the MIME type of the data being supplied
     * @param URL the parsed request URL, holding command and item name
    */
    public void execute(HttpServletResponse res,RealWeb con, String type,RealWebUrl URL)
           throws RSCException, IOException
    {

        try
        {
            RSC sub = new RSC(con,"RW_ITEM_SERVER");
            sub.getParam(1).setValue(URL.command);
            sub.getParam(2).setValue(URL.page);

            sub.execute();

            // If error message is not null ( length > 0 ) something went wrong

            String error = sub.getParam(1).getString();
            if (error.length() != 0)
            {
                throw new RealWebException(RealWeb.htmlEncode(error));
            }

            // Get Buffer from Reality, containing binary data (byte array)
            byte[]result = sub.getParam(2).getValue();


            // Display buffer for debugging purposes if debug is set
            if (URL.debug)
            {
                PrintWriter out = res.getWriter();
                out.println("result buffer size " + result.length);
                Dumper(result, 0, result.length, out);
            }
            // Else return the buffer to the browser
            else
             if (type.startsWith("text"))
             {
                 PrintWriter out = res.getWriter();
                 res.setContentType(type);
                 out.println(Util.toString(result).replace(RealWeb.AM.charAt(0),'\n'));
             }
            else
            {
                ServletOutputStream outbin = res.getOutputStream();
                res.setContentType(type);
                res.setContentLength(result.length);
                if ( URL.reqNo != 0 )
                   System.err.println(URL.reqNo + ": Sending " + result.length );
                outbin.write(result, 0, result.length);
            }
        }
        catch (RSCException e)
        {
            throw new RealWebException(NL + RealWeb.AMtoNL(e.toString()) + NL);
        }
    }

    /*
     * Write out buffer returned from Reality as a Hex dump
     * @out the servlets output printwriter
     * @buf the buffer as byte array
     * @Start start offset in buffer
     * @Len  number of bytes to be written out
     */
    public void Dumper(byte[] Buf, int Start, int Len,PrintWriter out)
    {
    /*
      Dump Len bytes from array buf starting at start, BPL bytes per line
    */

        int  BPL  = 16 ;  // Number of bytes per line

        StringBuffer Hex = new StringBuffer();
        StringBuffer  Asc = new StringBuffer();

        int l = 0;
        out.println("Start " + Start + "  Len " + Len + NL);
        for (int i = Start;    i < Start + Len; i++)
        {
            if (Buf[i] < 0)     Asc.append(".");
            else if (Buf[i] < 32) Asc.append(".");
            else Asc.append((char)Buf[i]);
            Hex.append (ToHex(Buf[i]) +  " ");
            l++;

            if (l %    BPL  == 0)
            {
                out.println(Hex + "  " + NL);
                Hex = new StringBuffer();
                Asc = new StringBuffer();
            }
        }
        if (Hex.length() > 0)
        {
            while (Hex.length() < BPL  * 3) Hex.append("   ");
            out.println(Hex + "  " + NL);
        }
    }
    static String getMimeType(String type)
    {
      type = type.toLowerCase();
      if ( type.startsWith("htm") ) type = "text/html";
      else
      if ( type.equals("css") ) type = "text/css";
      else
      if ( type.equals("js" )  ) type = "text/javascript";
      else
      if ( type.equals("gif")  ) type = "image/gif";
      else
      if ( type.equals("jpeg") || type.equals("jpg") || type.equals("jpe") )
         type = "image/jpeg";
      else
      if ( type.equals("asc") || type.equals("txt") ) type = "text/plain";
      else
      if ( type.equals("rtx") ) type = "text/richtext";
      else
      if ( type.equals("rtf") ) type = "text/rtf";
      else
      if ( type.equals("sgml") || type.equals("sgm") ) type = "text/sgml";
      else
      if ( type.equals("tsv") ) type = "text/tab-separated-values";
      else
      if ( type.equals("xml") ) type = "text/xml";
      else
      if ( type.equals("mpeg") || type.equals("mpe") || type.equals("mpg") )
         type = "video/mpeg";
      else
      if ( type.equals("avi") ) type = "video/x-msvideo";
      else
      if ( type.equals("doc") ) type = "application/msword";
      else
      if ( type.equals("bin") || type.equals("exe") || type.equals("class")
           || type.equals("so")  || type.equals("dll")
           || type.equals("lzh") || type.equals("lha") )
      type = "application/octet-stream";
      else
      if ( type.equals("ps")   ) type = "application/postscript";
      else
      if ( type.equals("xls")  ) type = "application/vnd.ms-excel";
      else
      if ( type.equals("ppt")  ) type = "application/vnd.ms-powerpoint";
      else
      if ( type.equals("swf")  ) type = "application/x-shockwave-flash";
      else
      if ( type.equals("cpio") ) type = "application/x-cpio";
      else
      if ( type.equals("tar")  ) type = "application/x-tar";
      else
      if ( type.equals("zip")  ) type = "application/x-zip";
      else
      if ( type.equals("pdf")  ) type = "application/pdf";
      else
      if ( type.equals("mpga") || type.equals("mp2") || type.equals("mp3") )
         type = "audio/mpeg";
      else
      if ( type.equals("png")  ) type = "image/png";
      else
      if ( type.equals("bmp")   ) type = "image/bmp";
      else
      if ( type.equals("tiff") || type.equals("tif")  ) type = "image/tiff";
      else
      type = null;
      return type;
    }
    static String ToHex(byte B)
    {
    /*
      Return a hexadecimal string rep of unsigend byte.
    */
       StringBuffer Ret = new StringBuffer();
       for (int i =  1; i >= 0; i--)
       {
          byte C = (byte)((B >>> (i * 4)) & 0xf);Ret.append((char)(C > 9 ?  65 + C - 10 : 48 + C));
       }
       return(Ret.toString());
    }

    public static String ToHex(short B)
    {
    /*
      Return a hexadecimal string rep of unsigend word.
    */
       String Ret = "";
       Ret = Ret + ToHex((byte)(B >>> 8));
       Ret = Ret + ToHex((byte)(B >>> 0));
       return(Ret);
    }
    public static String ToHex(int B)
    {
    /*
      Return a hexadecimal string rep of unsigend int.
    */
       String Ret = "";
       Ret = Ret + ToHex((short)(B >>> 16));
       Ret = Ret + ToHex((short)(B & 65535));
       return(Ret);
    }
    /**
	 * Calls RealWeb.destroy(), then super.destroy().
	 */
    public void destroy() {
      RealWeb.destroy();
      super.destroy();
    }
}
