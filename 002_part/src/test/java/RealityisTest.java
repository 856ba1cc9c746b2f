import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.jalleria.util.Util;

import java.nio.file.Files;

import org.eclipse.jetty.http.HttpTester;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class RealityisTest {

	private static final String SESSION = "localhost...DEMO";	// host.database.user.account of SECURE

	@BeforeClass
	public static void start() throws Exception {
		WebApp.start();
	}

	@AfterClass
	public static void stop() throws Exception {
		WebApp.stop();
	}

	@Test
	public void items() throws Exception {
		HttpTester.Response page = WebApp.get("/realityis/WEB/HTML/index.htm", "");
		assertTrue(page.get("Content-Type").startsWith("text/html"));
		String html = Util.toString(Files.readAllBytes(StandIn.DATA.resolve("DEMO/HTML/index.htm")));
		assertEquals(html.replace('\u00fe', '\n') + "\n", page.getContent());

		HttpTester.Response image = WebApp.get("/realityis/WEB/IMAGES/logo.gif", "");
		byte[] gif = Files.readAllBytes(StandIn.DATA.resolve("DEMO/IMAGES/logo.gif"));
		assertEquals("image/gif", image.get("Content-Type"));
		assertEquals(gif.length, image.getLongField("Content-Length"));
		assertArrayEquals(gif, image.getContentBytes());
	}

	@Test
	public void itemErrors() throws Exception {
		assertTrue(WebApp.get("/realityis/WEB/HTML/index", "").getContent().contains("invalid item index"));
		assertTrue(WebApp.get("/realityis/WEB/HTML/missing.htm", "").getContent()
				.contains("Item missing.htm not found in file HTML"));
	}

	@Test
	public void debugDump() throws Exception {
		String dump = WebApp.get("/realityis/WEB/HTML/welcome.htm?__debug=1", "").getContent();
		assertTrue(dump, dump.contains("Start 0  Len 102"));
		assertTrue(dump, dump.contains("3C 68 74 6D 6C 3E"));		// <html>
	}

	@Test
	public void pooledConnectionReused() throws Exception {
		WebApp.get("/realityis/WEB/HTML/index.htm", "");
		int logons = StandIn.lines("logon ");
		assertEquals(200, WebApp.get("/realityis/WEB/HTML/index.htm", "").getStatus());
		assertEquals(logons, StandIn.lines("logon "));
	}

	@Test
	public void secureLogin() throws Exception {
		HttpTester.Response noUser = WebApp.get("/realityis/SECURE/HTML/welcome.htm", "");
		assertEquals(302, noUser.getStatus());
		assertTrue(noUser.get("Location").contains("/realweb/realityis/WEB/HTML/login.htm?"));

		HttpTester.Response wrong = WebApp.login("wrong");
		assertEquals(302, wrong.getStatus());
		assertTrue(wrong.get("Location").contains("/realweb/realityis/WEB/HTML/failed.htm?"));

		HttpTester.Response right = WebApp.login("webpass");
		assertTrue(right.getContent().contains("Welcome to the secure area"));
		String cookie = WebApp.setCookie(right, SESSION);
		assertNotNull(cookie);
		int logons = StandIn.lines("logon ");

		HttpTester.Response next = WebApp.get("/realityis/SECURE/HTML/welcome.htm",
				"Cookie: " + cookie.substring(0, cookie.indexOf(';')) + "\r\n");
		assertTrue(next.getContent().contains("Welcome to the secure area"));
		assertEquals(logons, StandIn.lines("logon "));
		assertEquals(1, StandIn.lines("session start"));
	}
}
