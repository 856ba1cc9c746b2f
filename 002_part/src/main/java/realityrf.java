/*
 * Serves RESTful-style HTTP calls by handing each one to the Reality program RW_RESTFUL and
 * relaying its answer. Each HTTP method funnels into doRequest with a method name and optional
 * body. doRequest obtains a pooled RealWeb connection and calls execute, which packs request data
 * and cookies into delimited strings. It then applies the control directives and cookie updates
 * that come back and writes the returned buffer. The connection is always handed back in a finally
 * block, and the static request counter is shared with the item server servlet for debug logging.
 */
import com.jalleria.reality.rsc.RSC;
import com.jalleria.reality.rsc.RSCException;
import com.jalleria.reality.util.ItemView;
import com.jalleria.realweb.RealWeb;
import com.jalleria.realweb.RealWebException;
import com.jalleria.realweb.RealWebUrl;
import com.jalleria.util.Util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Date;
import java.util.Enumeration;
import java.util.StringTokenizer;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletInputStream;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpUtils;

public class realityrf extends HttpServlet
{

    /**
     * HTML line break used to separate lines in debug and error output written to the browser.
     */
    private static String NL = "<BR>";
    /**
     * Shared by every instance and by the item server servlet through getRequestNum; it only
     * advances while RealWeb debugging is on.
     */
    private static int reqNum = 0;
    
    /**
     * The Servlet init method.
     * Calls super.init(), and then calls method RealWeb.init()
     */
    public void init(ServletConfig config) throws ServletException
    {
      super.init(config);

      RealWeb.init();

    }

 /**
     * Post methods are processed by the servet in the same way as GET requests.
     */
    public void doPost(HttpServletRequest req, HttpServletResponse res)
          throws ServletException, IOException
    {
        // The body is read in full before dispatch; getContent returns an empty array if it cannot
        // read all the declared bytes.
        doRequest("POST", req,res,getContent( req ));
    }

/**
     * HEAD requests are processed by the servet in the same way as GET requests.
     * However no CONTENT information supplied.
     */
    public void doHead(HttpServletRequest req, HttpServletResponse res)
          throws ServletException, IOException
    {
        // HEAD sends an empty array rather than null as content, unlike GET, DELETE and OPTIONS.
        doRequest("HEAD", req,res, new byte[0]);
    }

/**
     * Process the Servlets HTTP GET Requests.
     * Executes the Reality RW_RESTFUL program.
     *
     * @param req the HTTP Request, which contains the requested URL.
     * @param res the HTTP Response object, that enables Reality to write
     *            binary data to the output stream.
     *
     */
    public void doGet(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException
    {
        doRequest("GET",req,res,null);
    }
    public void doPut(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException
    {
        // PUT, like POST, forwards the fully read request body.
        doRequest("PUT",req,res,getContent( req ));
    }
    public void doDelete(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException
    {
        doRequest("DELETE",req,res,null);
    }
    public void doOptions(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException
    {
        doRequest("OPTIONS",req,res,null);
    }    

    public void doRequest(String method,HttpServletRequest req, HttpServletResponse res,byte[] content)
          throws ServletException, IOException {
        // Initialize some temp variables to null values
        PrintWriter out = null;
        RealWeb connection = null;
        int myReqNum = 0;

        // A request number is only allocated when debugging is on, so myReqNum stays 0 otherwise
        // and every later log line is skipped.
        if ( RealWeb.debugOn() )
        {
            myReqNum = realityrf.getRequestNum();
            System.err.println(myReqNum + ": New request "
                               + " @ " + (new Date()).toString());
            System.err.println(myReqNum + ": URL "
                          + HttpUtils.getRequestURL(req).toString());
        }
        // Stops browsers and proxies from storing responses, since each answer is produced
        // dynamically by Reality.
        res.setHeader("Cache-Control","no-store");

        Enumeration reqHeaders = req.getHeaderNames();
        StringBuffer httpHeaders = new StringBuffer();
        while(reqHeaders.hasMoreElements()) {
            String pName = (String) reqHeaders.nextElement();
            String pVal = req.getHeader(pName);
            httpHeaders.append( pName + RealWeb.VM + pVal + RealWeb.AM);
        }
        try {

            // The URL is parsed first because getConnection needs it; if either step throws,
            // connection stays null.
            RealWebUrl URL = new RealWebUrl(req, myReqNum);
            connection = RealWeb.getConnection(req, res, URL);
            if ( myReqNum != 0 )
                System.err.println(myReqNum + ": Connection " + connection.toString() );

            execute(method,req, res, URL,content,connection);
        }
        catch ( IOException e ) {
            if ( myReqNum != 0 )
                System.err.println(myReqNum + ": Exception " + e );
            // Failures that reach this handler are shown to the browser as a small HTML page
            // containing the exception text.
            res.setContentType("text/html");
            if (out == null)
                out = res.getWriter();
            out.println("<html><body>");
            out.println(e);
            out.println("</body></html>");
        }
        finally {
            if ( myReqNum != 0 )
                System.err.println(myReqNum + ": Complete"
                                   + " @ " + (new Date()).toString());
            // Returning the connection here releases it on success and on failure alike.
            if ( connection != null )
                connection.setAvailable();
        }
    }

    /**
     * execute the Reality RW_RESTFUL transaction.
     * This passes the request method, the parameters supplied in the request,
     * the cookies and the request content to Reality, and writes the
     * returned buffer to the response. Cookies, content type and timeout
     * are updated as Reality returns them.
     *
     * @param res the HTTP response object, that enables Reality to write
     *            binary data to the output stream.
     * @throws RealWebException when the attempt to invoke the program
     * fails.
     *
     */
    public void execute(String method,HttpServletRequest req,HttpServletResponse res,RealWebUrl URL,byte[] content,RealWeb con) throws RSCException, IOException
    {
        String script = req.getContextPath()+req.getServletPath();
        // Reserved keys start with two underscores and are joined by RealWeb.AM. For example, a
        // GET to context /app with servlet path /rf begins with __action=GET, then AM, then
        // __script=/app/rf.
        String params = "__action=" + method + RealWeb.AM +
                        "__script=" +  script + RealWeb.AM +
                        "__htdbpath=" + req.getPathTranslated() + RealWeb.AM +
                        "__section=" + URL.section + RealWeb.AM +
                        "__pathinfo=" + URL.command + RealWeb.AM +
                        "__page=" + URL.page + RealWeb.AM +
                        "__url=" + HttpUtils.getRequestURL(req).toString();
        StringBuffer pb = new StringBuffer(params);
        PrintWriter out = null;
        boolean printParams = URL.debug;
        // handle request parameters.
        Enumeration reqParams = req.getParameterNames();
        // Each request parameter is appended as AM name=value. Extra values of the same name are
        // joined with RealWeb.VM, so a=1&a=2 becomes AM a=1 VM 2.
        while(reqParams.hasMoreElements()) {
            String pName = (String) reqParams.nextElement();
            String[] pVal = req.getParameterValues(pName);
                pb.append(RealWeb.AM);
                pb.append(pName);
                pb.append('=');
                pb.append(pVal[0]);
            for ( int i=1; i < pVal.length; i++)
            {
                pb.append(RealWeb.VM);
                pb.append(pVal[i]);
            }

        }
        params = pb.toString();

        // In debug mode the packed parameters are written to the response before Reality runs,
        // which is why the content length is not set later.
        if ( printParams )
        {
                out = res.getWriter();
                out.println("params: (" + NL + RealWeb.AMtoNL(RealWeb.htmlEncode(params)) + ")" + NL);
        }

        // Cookies are packed as name VM value AM, with each value unescaped; a cookie with a null
        // value contributes only its name and VM.
        StringBuffer cb = new StringBuffer();
        Cookie[] cookies = req.getCookies();
        if (cookies!= null) {
            for ( int i=0; i < cookies.length; i++) {
                cb.append(cookies[i].getName()+RealWeb.VM);
                if ( cookies[i].getValue() != null )
                    cb.append(Util.unescape(cookies[i].getValue()));
                cb.append(RealWeb.AM);
            }
        }
        String cookieString = cb.toString();

        if ( printParams )
            out.println("cookies: (" + NL + RealWeb.AMtoNL(RealWeb.htmlEncode(cookieString)) + ")" + NL );

        try {
                // Slots 1 to 4 carry the command, parameters, cookies and body in. After execute,
                // slot 1 holds control directives, slot 2 the response body and slot 3 the cookie
                // updates.
                RSC sub = new RSC(con,"RW_RESTFUL");

                sub.getParam(1).setValue(URL.command);
                sub.getParam(2).setValue(params);
                sub.getParam(3).setValue(cookieString);
                sub.getParam(4).setValue(content);
                sub.execute();

                String buffer = sub.getParam(2).getString();
                String control = sub.getParam(1).getString();
                cookieString = sub.getParam(3).getString();

                // Splitting on both AM and '=' turns Timeout=30 AM ContentType=text/plain into
                // alternating key and value tokens. A known key consumes its value with nextToken,
                // and the content type defaults to text/html.
                StringTokenizer st = new StringTokenizer(control,RealWeb.AM + "=");
                String token;
                String contentType = "text/html";
                while(st.hasMoreTokens()){
                    token = st.nextToken();
                    if ( token.equals("Timeout") )
                        con.setTimeout(res,Integer.parseInt(st.nextToken()));
                    else
                    if ( token.equals("ContentType") )
                        contentType = st.nextToken();

                }
                res.setContentType(contentType);

                // Each attribute of the returned item describes one cookie. Its values 1 to 6 are
                // name, value, max age, path, secure and domain, and an empty field leaves that
                // setting alone.
                ItemView update = new ItemView(Util.getBytes(cookieString));

                for ( int i = 1; i <= update.numAttributes(); i++ ) {
                    String name = update.get(i,1);
                    String value = update.get(i,2);
                    String maxAge =  update.get(i,3);
                    String path =  update.get(i,4);
                    String secure =  update.get(i,5);
                    String domain =  update.get(i,6);
                    Cookie cookie = null;
                    // A request cookie with the same name is reused so it keeps its existing
                    // attributes; otherwise a new cookie is created.
                    if ( cookies!=null )
                    for ( int j=0; j < cookies.length; j++) {
                        if (cookies[j].getName().equals(name)) {
                            cookie = cookies[j];
                            break;
                        }
                    }

                    if ( cookie == null ) {
                        cookie = new Cookie(name,Util.escape(value));
                    } else {
                        // An empty value keeps an existing cookie's current value. Values are
                        // escaped, mirroring the unescape applied when cookies were packed.
                        if ( value.length() > 0 )
                             cookie.setValue(Util.escape(value));
                    }

                    if ( maxAge.length() > 0 )
                        cookie.setMaxAge(Integer.parseInt(maxAge));

                    if ( path.length() > 0 )
                        cookie.setPath(path);

                    if ( secure.length() > 0 ) {
                         // Only the exact string TRUE sets the secure flag; any other non-empty
                         // value clears it.
                         if ( secure.equals("TRUE") )
                           cookie.setSecure(true);
                         else
                           cookie.setSecure(false);
                    }

                    if ( domain.length() > 0 )
                        cookie.setDomain(domain);

                    res.addCookie(cookie);
                }
                // The length is counted in the response's character encoding so it matches the
                // bytes the writer emits, not the string's character count.
                if ( !printParams )
                   res.setContentLength(buffer.getBytes(res.getCharacterEncoding()).length);
                if (out == null)
                    out = res.getWriter();
                out.write(buffer);
            }

            catch ( RSCException e )
            {
                // The timeout is reset to 0 before the Reality error is rethrown, with its AM
                // marks turned into HTML line breaks.
                con.setTimeout(res,0);
                throw new RealWebException(NL + RealWeb.AMtoNL(e.toString()) + NL);
            }

    }

    /**
     * Return information about this servlet.
     */

    public String getServletInfo()
    {
        return ("Reality RealWeb server");
    }

    /**
     * Synchronized so concurrent requests get distinct numbers. The first call returns 1, so a
     * nonzero number always means debug logging is on.
     */
    public static synchronized int getRequestNum () {
        return ++reqNum;
    }

    /**
	* Calls RealWeb.destroy(), then super.destroy().
	*/
    public void destroy() {
      RealWeb.destroy();
      super.destroy();
    }
    /*
       Return the request content as a byte array,
       or an empty array if it could not be read completely.
    */
    public byte[] getContent(HttpServletRequest req)
    {
        // Content length is -1 when the client did not declare it; the body is then read in
        // 8192-byte chunks until the stream ends.
        int cLen = req.getContentLength();
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] chunk = new byte[8192];
        int bytesRead = 0;
        int totalRead = 0;
        boolean failed = false;
        try {
                ServletInputStream in = req.getInputStream();

                do {
                    // With a declared length, reading stops once that many bytes arrive, and each
                    // read asks for at most the remaining count.
                    if ( cLen >= 0 && totalRead >= cLen )
                        break;
                    int want = cLen >= 0 ? Math.min(chunk.length, cLen - totalRead) : chunk.length;
                    bytesRead = in.read(chunk, 0, want);
                    if ( bytesRead > 0 ) {
                        buf.write(chunk, 0, bytesRead);
                        totalRead+=bytesRead;
                    }
                } while (bytesRead > 0);
        }
        catch ( IOException e ) {
            failed = true;
        }
        // If 100 bytes are declared but the stream ends after 60, or any read throws, an empty
        // array is returned instead of a partial body.
        if ( failed || ( cLen >= 0 && totalRead < cLen ) )
            return new byte[0];
        return buf.toByteArray();
        
    }
}
