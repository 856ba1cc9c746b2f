package com.jalleria.realweb;

import com.jalleria.comms.dda.DDAConnectionSpec;
import com.jalleria.reality.rsc.RSC;
import com.jalleria.reality.rsc.RSCConnection;
import com.jalleria.reality.rsc.RSCException;
import com.jalleria.reality.util.Properties;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintWriter;
import java.security.SecureRandom;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpUtils;

/**
* This is an RSCConnection that implements the 
* RealWeb protocol for HTTP communication.
*
*/

public class RealWeb extends RSCConnection implements Runnable {
	static final int TICK 		= 10;	/* Number of seconds to pause in thread */
	static final int CON_LIMIT	= 10;	/* Default pool limit */
	static final int CON_RETRY	= 2;	/* Number of retries for pooled connections */
	
	public static final String  AM = "\u00FE";     		// RealWeb attribute marker
	public static final String  VM = "\u00FD";     		// RealWeb value marker
	public static final String  NL = "<BR>\n";
	
	private long 		endTime;		// Time at which connection will close (ms)
	private int     	timeout;		// Timeout in seconds
    private boolean 	busy;			// Connection is in use by a request
    private boolean		isPooled;		// Connection is pooled (not persistent)
    private String  	onDisconnect;	// Subroutine to be called on disconnection
    private String  	sessionId;		// Session Id, or Connection Id, if pooled
    private String		cookiePath;		// Absolute path of RealWebServlet servlet

    Cookie  		persistent = null;
    
	private static Hashtable 	persistentConns;
	private static Hashtable 	pooledConns;
	private static int       	numPooled;
	private static int			maxPooled;	// Maximum limit on pooled connections
	private static Thread		timer;
    private static boolean  	debug = false;
    private static final SecureRandom sessionRandom = new SecureRandom();
	
	static boolean          active = true;
    static Integer	        singleThread = new Integer(0);
    
    /**
     * Called on servlet initialisation to start 
     * timeout thread for all connections.
     * 
     */
    
    public static void init()
    {
    	// singleThread serialises init and destroy; the timer null check makes a second init do
    	// nothing.
    	synchronized (singleThread) {
    		if (timer == null) {
    			persistentConns = new Hashtable();
    			pooledConns = new Hashtable();
    			
    			// The timer runnable is built with the no-argument constructor and is never
    			// connected; it exists only for run.
    			timer = new Thread(new RealWeb());
    			timer.setPriority(Thread.MIN_PRIORITY);
    			timer.start();
    			
    		    try {
					// If loading fails, maxPooled keeps its default of 0 and debug stays false.
					loadProperties();
				} catch (IOException e) {
					System.err.println("Can't find reality.properties");
				}
    		}
    	}
    }
    
    /**
     * Execution of timeout thread: wakes up regularly and
     * checks for timeouts. 
     * 
     */
    
    public void run()
    {
    	while (active) {
	    	try {
	    		// Sleeps TICK (10) seconds between sweeps; an interrupt from setTimeout or destroy
	    		// ends the sleep early, and the loop exits once active is false.
	    		Thread.sleep(1000*TICK);
	    	} catch (InterruptedException e) { }
	    	timeoutConnections(false);
    	}
    }
    
    /**
     * Constructor
     * 
     * @param spec 	 - connection specification object
     * @param sid	 - Session Id (persistent connections)
     * @param to	 - Timeout, in seconds
     * @param od     - Logoff routine (call on disconnection)
     * 
     */

    private RealWeb(DDAConnectionSpec spec,String sid, int to, String od)
	{
		super(spec);
		
		sessionId = sid;
		timeout = to;
		onDisconnect = od;
		busy = true;
		isPooled = false;
	}
    
    private RealWeb()
    {
    	;
    }
    
    /**
	* Close all timed out connections
	*
	* @param force If true, close all connections, regardless
	*        of timeout date.
	*
	*/
	
    private static void timeoutConnections(boolean force)
    {
    	long current=new Date().getTime();
	    String key;
	    Vector discoList=new Vector();
	    
	    // Find all the connections to be closed
	    Enumeration cons;
	    synchronized(persistentConns) {
    		cons=persistentConns.keys();
		    while (cons.hasMoreElements()) {
		        key=(String)cons.nextElement(); 
		        RealWeb con=(RealWeb)persistentConns.get(key);
				if (con != null) {
			        synchronized(con) {
				        if (force || (!con.busy && current >= con.endTime)) {
				        	// Marking the connection busy while the table lock is held stops
				        	// getPersistentConnection from handing it out while it waits to be
				        	// disconnected.
				        	con.busy = true; 
				        	discoList.add(key);
				        }
				    }
				}
	        }
	    }
	    
        // Disconnect them
	    cons = discoList.elements();
	    while (cons.hasMoreElements()) {
	        key=(String)cons.nextElement(); 
	        RealWeb con=(RealWeb)persistentConns.get(key);
			if (con != null) {
		        synchronized (con) {
		        	if (con.onDisconnect.length() > 0) {
		        		try {
							RSC sub = new RSC(con, con.onDisconnect);
							sub.execute();
					        sub=null;
						} catch (IOException e) {
						}
	        	    }
		            con.disconnect();
		            persistentConns.remove(key);
		            // Wakes every request blocked in getPersistentConnection; each finds busy still
		            // set, re-reads the table, no longer finds the session and gets null.
		            con.notifyAll();
		            con=null;
		        }
			}
        }
	    
	    // Remove tired pooled connections
	    synchronized(pooledConns) {
		    cons = pooledConns.keys();
		    while (cons.hasMoreElements()) {
		    	key=(String)cons.nextElement();
		    	LinkedList list = (LinkedList)pooledConns.get(key);
		    	// The list's lock keeps requests from taking or returning connections during the scan.
		    	synchronized (list) {
			    	ListIterator iter=list.listIterator();
			    	while (iter.hasNext()) {
			    		RealWeb con=(RealWeb)iter.next();
			    		// The scan stops at the first pooled connection that has not expired, so later
			    		// entries stay even if expired. setAvailable appends at the tail and
			    		// getPooledConnection takes from the tail, so the head holds the longest-idle
			    		// ones.
			    		if (!force && current < con.endTime) break;
			    		con.disconnect();
			    		iter.remove();
			    		numPooled--;
			    	}
			    	// Empty lists are dropped so that getPooledConnection sees no list for that id.
			    	if (list.size() == 0) pooledConns.remove(key);
		    	}
		    }
	    }

        cons=null;
	}
	    
	/**
	* Get Connection. Checks to see if the user is 
	* already connected to the server and returns 
	* the connection if it is. Otherwise creates a 
	* new connection.
	* 
	* @param req Servlet request object
	* @param res Servlet response object
	* 
	* @return RealWeb reference
	* 
	*/
	
    public static RealWeb getConnection(HttpServletRequest req,
    									HttpServletResponse res)
    									throws RealWebException, IOException
	{										
        return getConnection(new RealWebParams(req, res, new RealWebUrl(req)));
    }
    
    public static RealWeb getConnection(HttpServletRequest req,
										HttpServletResponse res,RealWebUrl URL)
										throws RealWebException, IOException
	{										
    	return getConnection(new RealWebParams(req, res, URL));
    }

    public static RealWeb getConnection(HttpServletRequest req,
			HttpServletResponse res, String section)
			throws RealWebException, IOException
	{										
    	return getConnection(new RealWebParams(req, res, new RealWebUrl(section)));
    }
    
    private static RealWeb getConnection(RealWebParams param)
    							throws RealWebException, IOException
	{
	    String        	sessionId = null;
	    PrintWriter   	out = null;
	    RealWeb			connection = null;

	    if (param.URL.debug) {
	    	out = param.res.getWriter();
	    	out.println("System=" + htmlEncode(param.URL.section) + 
	    				", Command=" + htmlEncode(param.URL.command) +
	    				", Page=" + htmlEncode(param.URL.page) + NL);
	    }
	    
	    // Get the initialisation variables
	    RwDatabase spec = RwDatabase.getIniVars(param.URL.section);
	    // The id joins host, database, user and account without passwords. Persistent connections
	    // use it as the cookie name; pooled ones use it as the pool key.
	    param.connectionId = createConnectionId(spec);
	    
	    // For persistent connections, see whether session id cookie exists	    
	    if (spec.persistent) {
		    int i=0;
		    Cookie[] cookies = param.req.getCookies();
		    if (cookies != null) {                 
		    	// i stays at the matching cookie's index, and cookies[i] is used below; it is read
		    	// only when a match set sessionId.
		    	for(i=0;i<cookies.length;i++) {
		    		if (cookies[i].getName().equals(param.connectionId)) {
				    	sessionId = cookies[i].getValue();
			    		break;
		    		}
		    	}
	        }
		    if (sessionId != null) {
			    if (param.URL.debug) {
			    	out.println("SessionId: " + htmlEncode(sessionId) + NL);
			    }
			    if (param.URL.reqNo != 0) 
				   System.err.println(param.URL.reqNo + ": Cookie " + 
						   			  cookies[i].getName() + "=" + sessionId);
			    
	    		connection = getPersistentConnection(sessionId);
			    if (connection == null) {
		    		if (param.URL.reqNo != 0)
		    			System.err.println(param.URL.reqNo + ": No connection");
			    	
			    	// Connection has timed out
			    	if (param.req.getParameterValues("__user") == null && 
	        			spec.timeoutPage.length() > 0) {
			    		
			    		// Remove timed-out cookie and redirect
		    			if (param.URL.reqNo != 0)
	    					System.err.println(param.URL.reqNo + ": Deleting cookie");
			    		cookies[i].setMaxAge(0);
			    		cookies[i].setValue(null);
				        String path=param.req.getContextPath() + 
				        			param.req.getServletPath();
			            // Trims to the servlet's parent directory, as in getNewConnection, so the
			            // expiring cookie has the same path as the one issued. For example,
			            // "/app/rw/Servlet" becomes "/app/rw".
			            path = path.substring(0,path.lastIndexOf('/'));
			    		cookies[i].setPath(path);
					    param.res.addCookie(cookies[i]);
	    				setRedirect(spec.timeoutPage, param);
				        throw new RealWebException("connection timed out"); 
			    	}
			    } else {
		            connection.persistent=cookies[i];
			    }
		    } else {
		    	if (param.URL.reqNo != 0)
		    		System.err.println(param.URL.reqNo + ": No cookie");
		    }
	    } else {
	    	if (spec.noUser) {
	    		// The user comes from the login form; the pool key holds it as given, password
	    		// included, so that a connection goes only to requests that log on the same way.
	    		getSecureDetails(param, spec);
	    		param.connectionId = spec.host + "." + spec.database + "." + spec.user + "." + spec.account;
	    	}
    		connection = getPooledConnection(param.connectionId);
		}

		if (connection == null) {
			// Create a new connection
		    if (param.URL.debug) {
	            out.println("Connecting to: '" + htmlEncode(spec.host) + "' '" + 
	                        spec.port + "' '" + htmlEncode(spec.database)  + "' '" + 
	                        htmlEncode(noPassword(spec.user))+"'"  + " '" + htmlEncode(noPassword(spec.account)) + "'" + NL);
	        }
		    connection = getNewConnection(param, spec);
		}
		
		// The timeout is refreshed on every request, so idle time counts from the latest request.
		connection.timeout = spec.timeout;
		connection.setEndTime();
		
        return connection;
	}
    
    /**
     * Get existing pooled connection that hasn't timed out.
     * 
     * @param connectionId - static id of connection (host,db,user,account)
     * 
     * @return connection
     * 
     */
    
    private static RealWeb getPooledConnection(String connectionId)
    {
    	RealWeb con = null;
    	int attempt=0;
    	
    	// Makes up to CON_RETRY (2) attempts. Each waits up to 100 ms only when the list exists,
    	// is empty and numPooled has reached maxPooled. Null means the caller creates a new
    	// connection.
    	do {
	    	LinkedList pc=
	    		(LinkedList)pooledConns.get(connectionId);
			if (pc == null) {
				// no connections
				break;
			}				
			synchronized(pc)
			{
				if (pc.size() > 0) {
					// Found it
					con = (RealWeb)pc.removeLast();
					break;
				}
				else
				{
					if (numPooled < maxPooled) {
						break;  // We can create a new connection
					}
					
					try
					{
						if (debug) {
							System.err.println("Num pooled (" + numPooled + ") " + 
												"exceeds connection limit " + 
												"(" + maxPooled + ")");
						}
	    				pc.wait(100);
					}
					catch (InterruptedException e) {}
				}
			}
    	} while (++attempt < CON_RETRY);
		
		return con;
    }
    
    /**
     * Get persistent connection
     * 
     * @param sessionId String containing session id
     * @return Connection or null if timeout
     */
    
    private static RealWeb getPersistentConnection(String sessionId)
    {
    	// Loops until it claims a non-busy connection or the session is gone. If busy is still set
    	// after waking, another request or the timeout sweep took it, so the table is re-read. The
    	// connection is returned with busy set; setAvailable clears it.
    	for (;;) {
    		RealWeb con=(RealWeb)persistentConns.get(sessionId);
		    if (con == null) {
		    	break;
		    }
    		synchronized (con) {
			    if (con.busy) {
		    		try 
		    		{
		    			con.wait();
		    		}
		    		catch (InterruptedException e) { 
		    			continue; 
		    		}
			        if (con.busy) {
		    			continue;
		    		}
			    }
			    con.busy = true;
			}
		    
    		return con;
		}

    	return null;
    }
    
    /**
     * Create new connection, persistent or pooled.
     * 
     * @param param - servlet request/response objects and RealWebURL
     * @param spec  - RwDatabase
     * 
     * @throws RSCException
     * @throws RealWebException
     * @throws IOException
     * 
     * @return connection
     * 
     */

    private static RealWeb getNewConnection(RealWebParams param, RwDatabase spec) 
    												throws RSCException,
    													   RealWebException,
    													   IOException
    {
		RSC        sub;
		
    	// Get security details, if required
		if (spec.noUser) {
			// Takes credentials from the request form; with no __user field it redirects to the
			// login page and throws.
			getSecureDetails(param, spec);
		}

		// Get new connection
        RealWeb con = new RealWeb(spec, param.connectionId, 
        						  spec.timeout, spec.onDisconnect);
		con.setServer("RWSRVR");
	    try {
	        con.connect();
	    } catch (IOException e) {
	    	// A failed connect redirects to the loginFailed page, if configured, and rethrows.
	    	con = null;
        	setRedirect(spec.loginFailed, param);
	        throw e;
	    }
	    
        if (spec.persistent) {
            if (spec.onConnect.length() > 0) {
        		sub = new RSC(con, spec.onConnect);
        		sub.execute();
                sub = null;
            }
            
	        // Create a cookie and store connection in 
	        // hashtable
            
		    String newid = con.generateSessionId();
		    Cookie c = new Cookie(param.connectionId, newid);
		    con.cookiePath = param.req.getContextPath() + param.req.getServletPath();
		    con.cookiePath = con.cookiePath.substring(0,con.cookiePath.lastIndexOf('/'));
		    c.setPath(con.cookiePath);
		    con.persistent = c;
		    param.res.addCookie(c);
		    if (param.URL.reqNo != 0)
		        System.err.println(param.URL.reqNo+": New cookie " + param.connectionId + "=" + newid);
		        
		    // The random session id keys persistentConns and is the cookie value; the cookie name
		    // is the connection id.
		    persistentConns.put(newid, con);
        } else {
        	// non-persistent connection
        	if (param.URL.reqNo != 0)
        		System.err.println(param.URL.reqNo+": New pooled connection");
        	con.isPooled = true;
        	// numPooled counts pooled connections both in use and idle. Only timeoutConnections
        	// and setAvailable with a zero timeout decrement it; every change
        	// holds the table's lock.
        	synchronized (pooledConns) {
        		numPooled++;
        	}
        }
		
		if (spec.noUser) {
			spec.user = "";			// Clear the password
		}
		    
        return con;
	}

    /**
     * Get security details from form and/or ini file
     * 
     * @param param RealWebParams object
     * @param spec  RwDatabase object
     * 
     * @throws RealWebException
     * @throws IOException
     */
    
    private static void getSecureDetails(RealWebParams param, RwDatabase spec)
    					throws RealWebException, IOException 
    {

    	// Check for user name in form
		String users[] = param.req.getParameterValues("__user");
		String userPwds[] = param.req.getParameterValues("__userpwd");
		if (users != null) {
			// An empty user name is replaced by a fixed placeholder string. A supplied password is
			// appended after a comma, which noPassword strips.
			if (users[0].length() > 0) spec.user = users[0];
			else spec.user = "'#@!";
			
			if (userPwds != null) spec.user = spec.user + "," + userPwds[0];
			
			// If user name is in file, look for account name in form
			if (spec.noAccount) {
				// The account is read from the form only when noAccount is set; a missing or empty
				// field clears it.
				users = param.req.getParameterValues("__account");
				userPwds = param.req.getParameterValues("__accountpwd");
				if (users != null && users[0].length() > 0) {
					spec.account = users[0];
					if (userPwds != null) {
						spec.account = spec.account + "," + userPwds[0];
					}
				} else {
					spec.account = "";
				}
			}
		} else {
			spec.user = "";
        	setRedirect(spec.loginPage, param);
            throw new RealWebException("attempt to access a secure server");
		}
    }
    
    /**
     * Create id for connections, based on attributes
     * of connection. Password strings are stripped.
     * 
     * @param spec - DDAConnectionSpec object
     * 
     * @return connection id
     * 
     */
    
    private static String createConnectionId(DDAConnectionSpec spec)
    {
    	// For example, host "h", database "d", user "bob,pw" and account "acc" give "h.d.bob.acc".
    	return spec.host + "." + spec.database + 
	   		   "."	+ noPassword(spec.user)+ "." + noPassword(spec.account);
    }
    
    public static String htmlEncode(Object o)
    {
        // String.valueOf turns null into "null"; the five HTML-special characters are escaped for
        // the debug output and for request text in error messages.
        String s = String.valueOf(o);
        StringBuffer sb = new StringBuffer(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '<':  sb.append("&lt;");   break;
                case '>':  sb.append("&gt;");   break;
                case '&':  sb.append("&amp;");  break;
                case '"':  sb.append("&quot;"); break;
                case '\'': sb.append("&#39;");  break;
                default:   sb.append(c);
            }
        }
        return sb.toString();
    }
    
    private static String noPassword(String s)
    {
        // Cuts at the first comma, so "bob,secret" gives "bob"; a string with no comma is returned
        // unchanged.
        int i=s.indexOf(",");
        if (i >= 0)
        	return s.substring(0,i);
        else
        	return s;
    }
    
	/**
	* Set timeout of connection.
	* If zero, closes connection.
	* 
	* @param res Servlet response object
	* @param tmo Timeout
	* 
	*/
    
    public void setTimeout(HttpServletResponse res, int tmo)
    {
    	timeout = tmo;
        setEndTime();

        // A zero timeout sets endTime to now and expires the cookie on its original path. The
        // interrupt makes the sweep run without waiting a full tick, though it closes a persistent
        // connection only once it is no longer busy.
        if (tmo == 0) {
            System.err.println("Removing connection "+toString());
	    	if (persistent != null) {
	            persistent.setMaxAge(0);
	            persistent.setValue(null);
	            persistent.setPath(cookiePath);
	            res.addCookie(persistent);
	    	}
	    	
	    	// wake up the timeout thread to do the 
	    	// deed
	    	timer.interrupt();
        }
	}
    
    private void setEndTime()
    {
    	// For example, a timeout of 600 gives an end time 600000 ms from now.
    	endTime = (new Date().getTime() + timeout*1000);
    }
    
	/**
	* Convert Attribute marker characters to Newline characters
	*
	* @return String with xxFE converted to NL ("<BR>")
	*
	*/

	public static String AMtoNL(String s)
	{
		// StringTokenizer skips empty fields, so consecutive markers give a single break. Every
		// field, including the last, gets a trailing NL; value markers become '~'. For example,
		// "a" AM "b" gives "a<BR>\nb<BR>\n".
		StringTokenizer st = new StringTokenizer(s,String.valueOf(AM));
		StringBuffer sb = new StringBuffer();
		
		while (st.hasMoreTokens()) {
			sb.append(st.nextToken() + NL);
		}
		
		return sb.toString().replace(VM.charAt(0),'~');
	}

	/**
	*  Set redirect 
	*  
	*  @param path  Path to redirect to, or empty if none
	*  @param param RealWeb parameters object
	*  
	*/
	
    private static void setRedirect(String path, RealWebParams param) throws IOException
    {
		if (path.length() != 0) {
			// An empty path does nothing. Otherwise the current request URL is appended as the
			// query string.
			String redirect = path + "?" + 
							  HttpUtils.getRequestURL(param.req).toString();
			param.res.sendRedirect(redirect);
		}
    }

	/**
	* Return file contents as servlet response
	*
	* @param filename Fully-qualified path name of file
	*  
	* @param out Print writer object to send out response
	*
	*/

	private static void returnFile(String filename, PrintWriter out)
									throws FileNotFoundException, IOException
	{
	    FileInputStream fis=null;
		try
		{
			fis = new FileInputStream(filename);
	    	byte buf[] = new byte[4096];
	    	int bytesRead;

	    	while ((bytesRead=fis.read(buf)) != -1) 
	    	{
	    		// Each 4096-byte chunk is decoded separately with the platform default charset.
	    		// The stream is closed in finally even when reading fails.
	    		out.write(new String(buf,0,bytesRead));
			}	    	
		}
		finally
		{
			if (fis != null) fis.close();
		}
	}
	
	/**
	 * Generate a session id from the connection's 
	 * identity, the current timestamp and a random part.
	 * 
	 * @return session id
	 */
	
	private String generateSessionId()
	{
	    long time = new Date().getTime();
		// toString already drops everything up to '@', so indexOf finds none and the whole string
		// is kept. The millisecond time and a 64-bit random hex value follow.
		String uid = toString();
	    uid = uid.substring(uid.indexOf("@")+1) + time
	    	+ Long.toHexString(sessionRandom.nextLong()); 
	    
	    return uid;
	}
	
	/**
	 * Set connection as available to be reused.
	 */
	
	public void setAvailable()
	{
		if (isPooled) {
			if (timeout == 0) {
				// Timed-out connection, destroy immediately
				synchronized (pooledConns) {
					disconnect();
					numPooled--;
				}									
			} else {
				// Return to pool; the table's lock keeps the sweep from dropping the list meanwhile
				synchronized (pooledConns) {
					LinkedList pc = (LinkedList)pooledConns.get(sessionId);
					if (pc == null) {
						// First connection
						pooledConns.put(sessionId, pc=new LinkedList());
					}
					synchronized (pc) {
						pc.addLast(this);
					    // Wakes one request waiting in getPooledConnection on this list.
					    pc.notify();
					}
				}
			}
		} else {
			synchronized (this) {
			    // Clearing busy lets a waiting request or the timeout sweep take this connection.
			    busy = false;
			    notify();
			}
		}
	}
	
	public String toString()
	{
		String s=super.toString();
		// Keeps only the text after the first '@'; with no '@' the whole string is returned.
		return s.substring(s.indexOf('@')+1);
	}
	
	private static void loadProperties() throws IOException
	{
		Properties properties = new Properties();
		
		// Get debug flag
		String debugProp=properties.getProperty("realweb.debug");
		System.err.println("realweb.debug='"+debugProp+"'");
		if (debugProp != null) {
			debugProp = debugProp.trim();
			// Accepts true, yes or on, case-insensitively after trimming; anything else leaves
			// debug off.
			if (debugProp.equalsIgnoreCase("true") ||
				debugProp.equalsIgnoreCase("yes") ||
				debugProp.equalsIgnoreCase("on")) {
				System.err.println("Setting RealWeb.debug");
				RealWeb.debug = true;
			}
		}
		
		// Get maximum number of pooled connections
		String maxPooled=properties.getProperty("realweb.max.pooled", String.valueOf(CON_LIMIT));
		// Defaults to 10. A non-numeric value throws NumberFormatException, which the IOException
		// handler in init does not catch.
		RealWeb.maxPooled = Integer.parseInt(maxPooled);
		
		properties = null;
	}
	
	/**
	 * Determine whether debug is on.
	 * 
	 * @return true if debug is on
	 */
	
	public static boolean debugOn()
	{
		return debug;
	}
	
	/**
	 * Called on servlet destruction
	 * to clean up all active connections.
	 * 
	 * @see HttpServlet
	 */
	
	public static void destroy()
	{
		System.err.println("destroying RealWeb");
		synchronized (singleThread) {
			if (timer != null) {
				// The timer is stopped and joined before the forced sweep, so two sweeps never run
				// at once.
				active=false;
				timer.interrupt();
				try 
				{
					timer.join();
				} 
				catch (InterruptedException e) { }
				timer = null;

				timeoutConnections(true);
				
				persistentConns.clear();
				pooledConns.clear();
				
				persistentConns = null; 
				pooledConns = null;
				numPooled=0;
				
				RwDatabase.destroy();
			}
		}
		
	}
}
