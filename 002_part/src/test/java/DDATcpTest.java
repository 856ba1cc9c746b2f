/*
 * Logs on to the StandIn server with DDATcp and checks that a wrong password and a user with an
 * empty name are refused with DDAException, each with its own message.
 */
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.jalleria.comms.dda.DDAException;
import com.jalleria.comms.dda.DDATcp;

import org.junit.BeforeClass;
import org.junit.Test;

public class DDATcpTest {

	@BeforeClass
	public static void startStandIn() throws Exception {
		StandIn.start();
	}

	@Test
	public void logonWithEncodedPassword() throws Exception {
		// The arguments are host, port, database, user with its password after a comma, account
		// and server name; the server splits the user field at the comma.
		DDATcp con = new DDATcp(StandIn.HOST, StandIn.port, "RDB", "webuser,webpass", "DEMO", "RWSRVR");
		con.connect();
		con.disconnect();
		// names that together pass 128 bytes
		new DDATcp(StandIn.HOST, StandIn.port, "R".repeat(120), "webuser,webpass", "DEMO", "RWSRVR").connect();
	}

	@Test
	public void refusedLogons() throws Exception {
		// The server answers the wrong password with an error code, which shows up in a message
		// containing "DDA error"; the empty name must give a password syntax message instead.
		assertRefused("webuser,wrong", "DDA error");
		assertRefused(",webpass", "Invalid password syntax");
	}

	private void assertRefused(String user, String message) throws Exception {
		try {
			new DDATcp(StandIn.HOST, StandIn.port, null, user, "DEMO", "RWSRVR").connect();
			fail("logon of " + user + " accepted");
		} catch (DDAException e) {
			assertTrue(e.getMessage(), e.getMessage().contains(message));
		}
	}
}
