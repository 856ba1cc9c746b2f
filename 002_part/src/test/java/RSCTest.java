/*
 * Calls cataloged subroutines on the StandIn server over one RSCConnection, opened once for the
 * class. RW_ITEM_SERVER returns an item's bytes in parameter 2 and an empty error text in
 * parameter 1. An uncataloged name raises RSCException carrying the server's text.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.jalleria.comms.dda.DDAConnectionSpec;
import com.jalleria.reality.rsc.RSC;
import com.jalleria.reality.rsc.RSCConnection;
import com.jalleria.reality.rsc.RSCException;

import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;

public class RSCTest {

	private static RSCConnection con;

	@BeforeClass
	public static void connect() throws Exception {
		StandIn.start();
		DDAConnectionSpec spec = new DDAConnectionSpec();
		spec.host = StandIn.HOST;
		spec.port = StandIn.port;
		// guest has no password after a comma, so the logon checks an empty password against
		// user.guest in logons.properties.
		spec.user = "guest";
		spec.account = "DEMO";
		con = new RSCConnection(spec);
		// The server name is set before connect; it must be one of the servers named in
		// logons.properties.
		con.setServer("RWSRVR");
		con.connect();
	}

	@Test
	public void callReturnsItsParameters() throws Exception {
		RSC sub = new RSC(con, "RW_ITEM_SERVER");
		sub.getParam(1).setValue("IMAGES");
		sub.getParam(2).setValue("logo.gif");
		sub.execute();
		// On return parameter 1 holds the error text, so empty means the item was found; parameter
		// 2 is compared byte for byte with the file under DEMO/IMAGES.
		assertEquals("", sub.getParam(1).getString());
		assertArrayEquals(Files.readAllBytes(StandIn.DATA.resolve("DEMO/IMAGES/logo.gif")), sub.getParam(2).getValue());
	}

	@Test
	public void unknownSubroutine() throws Exception {
		try {
			// With no parameters set, the call sends a count of zero, and the server's refusal
			// text becomes the exception message unchanged.
			new RSC(con, "NO_SUCH_SUB").execute();
			fail("call of an unknown subroutine succeeded");
		} catch (RSCException e) {
			assertEquals("Subroutine NO_SUCH_SUB is not cataloged", e.getMessage());
		}
	}
}
