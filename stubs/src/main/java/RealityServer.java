/*
 * Stand-in for the Reality database server: not the real server, but a small DDA server
 * for trying and testing the library and the RealWeb servlets where none can be had.
 * It answers the DDA connect (logon), the RSC authenticate request and calls of the
 * RealWeb subroutines, over logons and items kept in a data folder:
 *   DATA_DIR/logons.properties   user.NAME=password, account.NAME=password (empty: none),
 *                                servers=NAME,... (the server names it answers to)
 *   DATA_DIR/ACCOUNT/FILE/ITEM   one file for each item
 *
 * Usage: java RealityServer PORT DATA_DIR   (listens on the loopback address only)
 */

import com.jalleria.comms.dda.DDAMsg;
import com.jalleria.comms.dda.Roquet;
import com.jalleria.util.Util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Properties;

public class RealityServer implements Runnable {

	private static final int SM_CONNECT = 32769;
	private static final int RSC_CALL = 0x8041;
	private static final int RSC_AUTHENTICATE = 0x8046;
	private static final int RSC_ERR_BADCOMMAND = 0x6EE;
	private static final int ERR_USER = 1;			// logon: unknown user or wrong password
	private static final int ERR_ACCOUNT = 2;		// logon: unknown account or wrong password
	private static final int ERR_NOT_CATALOGED = 3;	// no such subroutine
	private static final int ERR_CALL = 4;			// the subroutine failed

	private static final String VERSION = "RealityServer stand-in 1.0";
	private static final String AM = "\u00FE";
	private static final String VM = "\u00FD";

	private ServerSocket listener;
	private File dataDir;

	/**
	 * Opens the port, then accepts connections in a thread of its own.
	 */
	public static void main(String[] args) throws IOException {
		RealityServer server = new RealityServer();
		server.listener = new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getLoopbackAddress());
		server.dataDir = new File(args[1]);
		System.out.println(VERSION + " listening on " + server.listener.getLocalSocketAddress()
				+ ", data in " + server.dataDir);
		new Thread(server).start();
	}

	public void run() {
		for (;;) {
			try {
				new Thread(new Session(listener.accept())).start();
			} catch (IOException e) {
				System.out.println("accept failed: " + e);
			}
		}
	}

	/**
	 * One client connection.
	 */
	class Session implements Runnable {

		private Socket socket;
		private Properties logons = new Properties();
		private String user;
		private File account;		// the account's folder, once logged on

		Session(Socket socket) {
			this.socket = socket;
		}

		public void run() {
			try {
				FileInputStream fis = new FileInputStream(new File(dataDir, "logons.properties"));
				logons.load(fis);
				fis.close();
				DataInputStream in = new DataInputStream(socket.getInputStream());
				OutputStream out = socket.getOutputStream();
				for (;;) {
					DDAMsg request = new DDAMsg();
					request.build(in);
					out.write(answer(request).getBytes());
				}
			} catch (IOException e) {
				// the client has gone
			} finally {
				try {
					socket.close();
				} catch (IOException e) {
				}
			}
		}

		private DDAMsg answer(DDAMsg request) throws IOException {
			switch (request.getFunction()) {
			case SM_CONNECT:
				return new DDAMsg(logon(Util.toString(request.getData())), 0, new byte[0]);
			case RSC_AUTHENTICATE:
				String server = Util.toString(request.getData());
				String refusal = "";
				if (!Arrays.asList(logons.getProperty("servers", "").split(",")).contains(server)) {
					refusal = "Server " + server + " is not known";
					System.out.println("refused: " + refusal);
				}
				return new DDAMsg(0, 0, Util.getBytes(VERSION), Util.getBytes(refusal));
			case RSC_CALL:
				if (account != null)
					return call(Util.toString(request.getQualifier()), request.getData());
			}
			System.out.println("refused: function 0x" + Integer.toHexString(request.getFunction()));
			return new DDAMsg(RSC_ERR_BADCOMMAND, 0, new byte[0]);
		}

		/**
		 * Checks the connect block: 3 header bytes, then [database], user, PLID, account
		 * and server, each followed by 0xFE, then 0xFE 0xFF.
		 * @return 0, or the DDA error
		 */
		private int logon(String block) {
			String[] fields = block.substring(3, block.length() - 2).split(AM, -1);
			int f = fields.length - 5;		// 1 when the database is given
			String server = fields[f + 3];
			account = null;
			user = fields[f];
			if (!valid("user.", user, (byte) 0)) {
				System.out.println("refused: logon of user " + name(user));
				return ERR_USER;
			}
			if (!valid("account.", fields[f + 2], server.length() == 0 ? 0 : (byte) server.charAt(server.length() - 1))) {
				System.out.println("refused: logon of " + name(user) + " to account " + name(fields[f + 2]));
				return ERR_ACCOUNT;
			}
			user = name(user);
			account = new File(dataDir, name(fields[f + 2]));
			System.out.println("logon " + user + " to " + account.getName() + " on server " + server);
			return 0;
		}

		/**
		 * Checks NAME[,password] against logons.properties; the password is Roquet encoded
		 * with key, or with the character before the comma when key is 0.
		 */
		private boolean valid(String kind, String field, byte key) {
			String name = name(field);
			String password = field.substring(name.length());
			if (password.length() > 0) {
				password = password.substring(1);
				if (key == 0)
					key = (byte) name.charAt(name.length() - 1);
			}
			return Roquet.Encrypt(key, password).equals(logons.getProperty(kind + name));
		}

		private String name(String field) {
			int comma = field.indexOf(',');
			return comma < 0 ? field : field.substring(0, comma);
		}

		private DDAMsg call(String name, byte[] data) throws IOException {
			String[] params = unpack(data);
			System.out.println("call " + name + " by " + user + " in " + account.getName());
			try {
				if (name.equals("RW_ITEM_SERVER"))
					itemServer(params);
				else if (name.equals("RW_RESTFUL"))
					restful(params);
				else if (name.equals("RW_CONNECT"))
					System.out.println("session start: " + user);
				else if (name.equals("RW_DISCONNECT"))
					System.out.println("session end: " + user);
				else {
					System.out.println("refused: subroutine " + name + " is not cataloged");
					return new DDAMsg(ERR_NOT_CATALOGED, 0, Util.getBytes("Subroutine " + name + " is not cataloged"));
				}
			} catch (IOException e) {
				System.out.println("refused: " + name + " failed: " + e);
				return new DDAMsg(ERR_CALL, 0, Util.getBytes(name + " failed: " + e.getMessage()));
			}
			return new DDAMsg(0, 0, pack(params));
		}

		/**
		 * RW_ITEM_SERVER: param 1 file in, error text out; param 2 item in, its bytes out.
		 */
		private void itemServer(String[] params) throws IOException {
			File item = new File(new File(account, params[0]), params[1]);
			if (item.isFile()) {
				params[1] = Util.toString(Files.readAllBytes(item.toPath()));
				params[0] = "";
			} else {
				params[0] = notFound(params[1], params[0]);
				params[1] = "";
			}
		}

		/**
		 * RW_RESTFUL: param 1 the file in, control out; param 2 the request's parameters in,
		 * the body out; param 3 cookies in, cookie updates out; param 4 the content in.
		 */
		private void restful(String[] params) throws IOException {
			Hashtable request = new Hashtable();
			for (String pair : params[1].split(AM)) {
				int eq = pair.indexOf('=');
				if (eq > 0)
					request.put(pair.substring(0, eq), pair.substring(eq + 1));
			}
			String page = (String) request.get("__page");
			File item = new File(new File(account, params[0]), page);
			String body;
			switch ((String) request.get("__action")) {
			case "GET":
			case "HEAD":
				body = item.isFile() ? Util.toString(Files.readAllBytes(item.toPath())) : notFound(page, params[0]);
				break;
			case "PUT":
			case "POST":
				item.getParentFile().mkdirs();
				Files.write(item.toPath(), Util.getBytes(params[3]));
				body = "Item " + page + " stored in file " + params[0];
				break;
			case "DELETE":
				body = item.delete() ? "Item " + page + " deleted from file " + params[0] : notFound(page, params[0]);
				break;
			default:
				body = "GET, HEAD, PUT, POST, DELETE, OPTIONS";
			}
			params[0] = "ContentType=" + (page.endsWith(".htm") || page.endsWith(".html") ? "text/html" : "text/plain")
					+ "; charset=ISO-8859-1";
			if (request.containsKey("timeout"))
				params[0] += AM + "Timeout=" + request.get("timeout");
			params[1] = body;

			int visits = 0;
			for (String cookie : params[2].split(AM))
				if (cookie.startsWith("visits" + VM))
					visits = Integer.parseInt(cookie.substring(7));
			params[2] = "visits" + VM + (visits + 1);
		}

		private String notFound(String item, String file) {
			return "Item " + item + " not found in file " + file;
		}
	}

	/**
	 * Reads the parameters of a call: a count, then each one's length and bytes.
	 * There are at least 4, the missing ones empty.
	 */
	private static String[] unpack(byte[] data) throws IOException {
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
		int count = in.readInt();
		String[] params = new String[Math.max(count, 4)];
		Arrays.fill(params, "");
		for (int i = 0; i < count; i++) {
			byte[] value = new byte[in.readInt()];
			in.readFully(value);
			params[i] = Util.toString(value);
		}
		return params;
	}

	private static byte[] pack(String[] params) throws IOException {
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(buf);
		out.writeInt(params.length);
		for (String value : params) {
			out.writeInt(value.length());
			out.write(Util.getBytes(value));
		}
		return buf.toByteArray();
	}
}
