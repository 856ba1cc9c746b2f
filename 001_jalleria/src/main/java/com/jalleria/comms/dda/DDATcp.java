package com.jalleria.comms.dda;

import com.jalleria.reality.util.Properties;
import com.jalleria.util.Diag;
import com.jalleria.util.Util;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.AccessControlException;

/**
 * Low level DDA TCP/IP Connection.
 * The DDA Staging utility allows applications
 * to connect to the specified host and perform a user validation (DDA Connect).<br>
 * All subsequent calls to the database use the connected socket stream.<br>
 * The (eventually) simple calls of this class will allow higher levels of database
 * access to be provided if required.
 *
 */
public class DDATcp {

	/* DDA Staging Function Codes */
	private static final int SM_CONNECT = 32769;
	private static final int SM_DISCONNECT = 49155;
	
	public static final int DEFAULT_PORT = 1203;
	
	private Socket soc = null;

	private DataInputStream sin;
	private DataOutputStream sout;

	private String host; // host to connect to
	private String database;
	private String user;
	private String account;
	private String server;
	private int port;
	protected int thisSession = 0; // session number used in the PLID
	private byte Timeout = 1;

	private static Integer session = new Integer(0); // static allocator for
													 // PLID counter

	protected static boolean debugging = false;

	protected static Properties properties = null;

	private static String plidModifier = ""; // can be set globally via plid.modifier
	
	private boolean failedConnection = false; // set once the connection is known to have failed
		

	/**
	 * Constructor.
	 */
	public DDATcp(String host, int port, String database, String user,
			String account, String server) {
		Init(host, port, database, user, account, server);
	}
	
	/**
	 * Constructor. 
	 * Sets host port number to default (1203)
	 * @param host Host IP address or host name
	 * @param database Name of DDA database
	 * @param user User name to connect
	 * @param account Account name to connect to
	 * @param server DDA server to use
	 */

	

	public DDATcp(String host, String database, String user,
			String account, String server) {
		Init(host, DDATcp.DEFAULT_PORT, database, user, account, server);
	}

	/**
	 * Constructor.
	 * @param spec DDAConnectionSpec object that has been previously populated.
	 * @param server DDA server to use
	 */
	public DDATcp(DDAConnectionSpec spec, String server) {
		Init(spec.host, spec.port, spec.database, spec.user, spec.account, server);
	}
	
	/* Constructor for subclasses; Init must be called separately */
	protected DDATcp() {
		
	}
	
	/*
	 * Initialise connection
	 */
	protected void Init(String host, int port, String database, String user,
			String account, String server) {
		this.host = host;
		this.port = port;
		this.database = database;
		this.user = user;
		this.account = account;
		this.server = server;
		
		if (properties == null) {
			try {
				loadProperties();
			} catch (IOException IOE) {
				
			} catch (AccessControlException ACE) {
				
			}
		}	
		
		if (debugging)
			System.err.println("Opened session " + thisSession);
	}

	/**
	 * Disconnects and frees resources. Called automatically On garbage
	 * collection. Should not be called explicitly, ensure DDA disconnect is
	 * called.
	 */
	protected void finalize() {
		disconnect();
		server = null;
		account = null;
		user = null;
		database = null;
		host = null;
	}

	/**
	 * Opens a socket to the host and sends a DDA Connect.
	 */
	public void connect() throws IOException, DDAException {

		TCPConnect();
		DDAConnect();
	}

	/*
	 * TCP connect
	 */
	private void TCPConnect() throws IOException {
		disconnect();
		
		soc = new Socket(host, port);
		soc.setTcpNoDelay(true); // ensure that the packets are not coalesced
		sin = new DataInputStream(soc.getInputStream());
		sout = new DataOutputStream(soc.getOutputStream());
	}

	/*
	 * DDA connect logon
	 */
	private void DDAConnect() throws DDAException {

		DDAMsg connectMsg;

		byte[] connectData;
		byte[] conMsg;

		int length;
		boolean noServerGiven = server == null || server.length() == 0;

		synchronized (DDATcp.class) {
			thisSession = session.intValue();
			session = new Integer(thisSession + 1);
		}

		// Room for the 3 header bytes, the fields, their 5 delimiters and the closing FE FF
		String plid = getPLID(thisSession);
		connectData = new byte[10 + (database + user + plid + account + server).length()];

		connectData[0] = (byte) 0x10;
		connectData[0] += noServerGiven ? 1: 2;
		connectData[1] = (byte) 0x00;
		connectData[2] = Timeout;
		length = 3;
		if (database != null && database.length() != 0) {
			length += append(database, connectData, length, true);
		}
		// if userid contains a comma then the text after it is encrypted
		length += append(ProcessPassword(user, (byte) 0), connectData, length,
				true);
		length += append(plid, connectData, length, true);
		length += append(ProcessPassword(account,
				noServerGiven ? (byte) 0 : (byte) server.charAt(server
						.length() - 1)), connectData, length, true);
		length += append(server, connectData, length, true);

		connectData[length++] = (byte) 0xFE;
		connectData[length++] = (byte) 0xFF;

		conMsg = new byte[length];
		System.arraycopy(connectData, 0, conMsg, 0, length);

		connectMsg = new DDAMsg(SM_CONNECT, 0, conMsg);
		try {
			send(connectMsg);
			connectMsg = receive();
		} catch (IOException IOE) {
			throw new DDAException("DDA Connect Failed: " + IOE.toString());
		}

		if (connectMsg.getFunction() != 0)
			throw new DDAException("DDA Connect Failed: DDA error = "
					+ connectMsg.getFunction());
	}

	/**
	 * Disconnects from DDA
	 */
	public void disconnect() {
		
      try {
         if (soc != null ) soc.close();
      } catch ( IOException e ) {
      }
      
      soc = null;
      sin = null;
      sout = null;
	}
	
	/**
	 * Sends a DDA Message.
	 * @param msg The {@link DDAMsg} to send.
	 * @throws IOException
	 */
	public void send(DDAMsg msg) throws IOException {

			if (debugging) {
				System.err.println("\nDDA send message - " + msg.toString());
				System.err.println("connection=" + this);
				Diag.Dumper(msg.dataBuf, 0, (msg.dataBuf).length);
			}
			sout.write(msg.getBytes());
	}
	/**
	 * Receives a DDA Message
	 * @return Returns a {@link DDAMsg} that contains the message received
	 * @throws IOException
	 */
	public DDAMsg receive() throws IOException {

		DDAMsg Response = new DDAMsg();

		Response.build(sin);

		if (debugging) {
			System.err.println("\nDDA receive message - "
					+ Response.toString());
			System.err.println("connection=" + this);
			Diag.Dumper(Response.dataBuf, 0, (Response.dataBuf).length);
		}
		return Response;
	}
	/**
	 * Checks whether data is available in the input stream.
	 * @return True if data is available otherwise false.
	 * @throws IOException
	 */
	public boolean dataAvailable() throws IOException {
		return sin.available() > 0;
	}
	/**
	 * Sets the DDA timeout. The default is 1.
	 * @param Tout Timeout value sent in the DDA Connect.
	 */
	public void setTimeout(byte Tout) {
		Timeout = Tout;
	}
	/**
	 * Enables or disables debugging. Sent and received messages are
	 * dumped to System.err.<br>
	 * <b>EXTREME CAUTION should be used enabling this option - It will cause massive amounts of data to
	 * be written to the output device in a short space of time!</b>
	 * @param on True to enable debugging, false to disable it.
	 */

	public static void debug(boolean on) {
		debugging = on;
	}
	/**
	 * Appends a string, optionally followed by a 0xFE delimiter, to a byte array
	 * @param Str 
	 * @param Buf byte array
	 * @param Len offset into Buf at where to append the string
	 * @param Delim true to append a delimeter
	 * @return the length of the appended string
	 */
	private int append(String Str, byte[] Buf, int Len, boolean Delim) {

		int StrLen = 0;
		if (Str != null) {
			StrLen = Str.length();
			byte[] bytes = Util.getBytes(Str);
			System.arraycopy(bytes, 0, Buf, Len, bytes.length);
		}
		if (Delim)
			Buf[Len + StrLen++] = (byte) 0xFE;
		return StrLen;

	}

	/**
	 * Processes password. If userid contains a comma, the text after it is
	 * encrypted using Key, or the character before the comma when Key is 0.
	 */
	private String ProcessPassword(String UserId, byte Key) throws DDAException {

		int Delimeter;

		if (UserId == null)
			return (UserId);
		Delimeter = UserId.indexOf(',');
		if (Delimeter < 0)
			return (UserId);
		if (Delimeter == UserId.length() - 1)
			return (UserId);
		if (Delimeter != 0) {
			if (Key == 0)
				Key = (byte) UserId.charAt(Delimeter - 1);
			Delimeter++;
			String Ret = UserId.substring(0, Delimeter);
			Ret += Roquet.Encrypt(Key, UserId.substring(Delimeter));
			return (Ret);
		} else {
			throw (new DDAException(1001,
					"Invalid password syntax"));
		}
	}
	/*
	 * PLID for identifying connections
	 */
	private String getPLID(int Session) {

		String PLID = "INET-";

		try {
			InetAddress MyAddress = InetAddress.getLocalHost();
			String address = MyAddress.toString();
			PLID += address.substring(address.indexOf('/') + 1);
		} catch (UnknownHostException U) {
			PLID += "00.00.00.00";
		}
		PLID += plidModifier + "-" + Session;
		return (PLID);
	}
	/**
	 * Sets the DDA server.
	 * @param server Name of DDA server to use.
	 */
	public void setServer(String server) {
		this.server = server;
	}
	/**
	 * Allows a different base session id to be specified to use for PLIDs (Process Logon Identifiers).
	 * The default is 0 which means that the first connection will contain -0.
	 */
	protected void setBaseSessionId(int baseId) {
		session = new Integer(baseId);
	}
	/*
	 * Loads properties
	 */
	private void loadProperties() throws IOException {

		properties = new Properties();
		String debugProp = properties.getProperty("dda.debug"); 
		if(debugProp != null && (debugProp.equalsIgnoreCase("true") || debugProp.equalsIgnoreCase("yes") || debugProp.equalsIgnoreCase("on")))
			debug(true);
		
		// plid.modifier is appended to the PLID, prefixed with "-" if it
		// does not already start with one
		plidModifier = properties.getProperty("plid.modifier");  
		if(plidModifier != null) {
			if(!plidModifier.startsWith("-"))
				plidModifier = "-" + plidModifier;
		}
		else
			plidModifier = "";
	}
	
	public boolean isFailedConnection() {
		return failedConnection;
	}
	
	
	public void connectionFailed() {
		this.failedConnection = true;
	}
	
	

}
