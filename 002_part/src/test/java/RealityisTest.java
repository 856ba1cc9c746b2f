/*
 * Drives the realityis servlet through WebApp's in-process server. Items come back as HTML or
 * binary with a matching content type, and bad or missing item names produce error text. A __debug
 * request dumps the reply bytes, and a repeated request reuses its pooled connection without a new
 * logon. The SECURE and LOGIN sections redirect to login pages until a form logon succeeds. Logons
 * are counted from the lines the StandIn server prints.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.jalleria.util.Util;

import java.nio.file.Files;

import org.eclipse.jetty.http.HttpTester;
import org.junit.Test;

public class RealityisTest extends WebApp {

	@Test
	public void items() throws Exception {
		HttpTester.Response page = get("/realityis/WEB/HTML/index.htm", "");
		assertTrue(page.get("Content-Type").startsWith("text/html"));
		String html = Util.toString(Files.readAllBytes(StandIn.DATA.resolve("DEMO/HTML/index.htm")));
		// The expected page is the item with each 0xFE attribute mark turned into a newline, plus
		// one trailing newline.
		assertEquals(html.replace('\u00fe', '\n') + "\n", page.getContent());

		HttpTester.Response image = get("/realityis/WEB/IMAGES/logo.gif", "");
		byte[] gif = Files.readAllBytes(StandIn.DATA.resolve("DEMO/IMAGES/logo.gif"));
		assertEquals("image/gif", image.get("Content-Type"));
		assertEquals(gif.length, image.getLongField("Content-Length"));
		assertArrayEquals(gif, image.getContentBytes());
		// Checked directly on the servlet: the extension mpg maps to video/mpeg.
		assertEquals("video/mpeg", realityis.getMimeType("mpg"));
	}

	@Test
	public void itemErrors() throws Exception {
		// The item name holds an encoded '<', which must be refused and shown HTML-escaped in the
		// error page.
		assertTrue(get("/realityis/WEB/HTML/in%3Cdex", "").getContent().contains("invalid item in&lt;dex"));
		assertTrue(get("/realityis/WEB/HTML/missing.htm", "").getContent()
				.contains("Item missing.htm not found in file HTML"));
	}

	@Test
	public void debugDump() throws Exception {
		String dump = get("/realityis/WEB/HTML/welcome.htm?__debug=1", "").getContent();
		// The dump header gives the offset and byte count of the dumped reply, and the hex lines
		// must contain the page's opening tag.
		assertTrue(dump, dump.contains("Start 0  Len 102"));
		assertTrue(dump, dump.contains("3C 68 74 6D 6C 3E"));		// <html>
	}

	@Test
	public void pooledConnectionReused() throws Exception {
		get("/realityis/WEB/HTML/index.htm", "");
		// Counted after a first request, so a pooled connection already exists and the second
		// request must add no logon line.
		int logons = StandIn.lines("logon ");
		assertEquals(200, get("/realityis/WEB/HTML/index.htm", "").getStatus());
		assertEquals(logons, StandIn.lines("logon "));
	}

	@Test
	public void secureLogin() throws Exception {
		HttpTester.Response noUser = get("/realityis/SECURE/HTML/welcome.htm", "");
		assertEquals(302, noUser.getStatus());
		// Without a user, SECURE redirects to its login page under the /realweb context.
		assertTrue(noUser.get("Location").contains("/realweb/realityis/WEB/HTML/login.htm?"));

		HttpTester.Response wrong = login("wrong");
		assertEquals(302, wrong.getStatus());
		// A wrong password redirects to the failed-login page instead.
		assertTrue(wrong.get("Location").contains("/realweb/realityis/WEB/HTML/failed.htm?"));

		HttpTester.Response right = login("webpass");
		assertTrue(right.getContent().contains("Welcome to the secure area"));
		// A successful logon sets the SESSION cookie; sending it back must reuse the session's
		// connection without another logon.
		String cookie = setCookie(right, SESSION);
		assertNotNull(cookie);
		int logons = StandIn.lines("logon ");

		HttpTester.Response next = get("/realityis/SECURE/HTML/welcome.htm", cookieHeader(cookie));
		assertTrue(next.getContent().contains("Welcome to the secure area"));
		assertEquals(logons, StandIn.lines("logon "));
		// RW_CONNECT, which makes the server print "session start", must have been called only
		// once.
		assertEquals(1, StandIn.lines("session start"));
	}

	@Test
	public void pooledLogin() throws Exception {
		String form = "Content-Type: application/x-www-form-urlencoded\r\n";
		String debug = request("POST", "/realityis/LOGIN/HTML/welcome.htm?__debug=1", form, "__user=webuser&__userpwd=webpass").getContent();
		// The debug output must show the user from the form and an empty database in the
		// connection settings.
		assertTrue(debug, debug.contains("Connecting to: 'localhost' '11203' '' 'webuser' 'DEMO'"));
		// A GET without form fields, and a POST with the wrong password, must both be redirected.
		assertEquals(302, get("/realityis/LOGIN/HTML/welcome.htm", "").getStatus());
		assertEquals(302, request("POST", "/realityis/LOGIN/HTML/welcome.htm", form, "__user=webuser&__userpwd=wrong").getStatus());
	}
}
