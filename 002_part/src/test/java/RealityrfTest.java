import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.eclipse.jetty.http.HttpTester;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class RealityrfTest {

	private static final String ITEM = "/realityrf/WEB/NOTES/hello.txt";

	@BeforeClass
	public static void start() throws Exception {
		WebApp.start();
	}

	@AfterClass
	public static void stop() throws Exception {
		WebApp.stop();
	}

	@Test
	public void putGetDelete() throws Exception {
		WebApp.request("PUT", ITEM, "", "hello world");
		HttpTester.Response got = WebApp.get(ITEM, "");
		assertTrue(got.get("Content-Type").startsWith("text/plain"));
		assertEquals("hello world", got.getContent());
		WebApp.request("DELETE", ITEM, "", "");
		assertEquals("Item hello.txt not found in file NOTES", WebApp.get(ITEM, "").getContent());
	}

	@Test
	public void visitsCounted() throws Exception {
		assertTrue(WebApp.setCookie(WebApp.get(ITEM, ""), "visits").startsWith("visits=1"));
		assertTrue(WebApp.setCookie(WebApp.get(ITEM, "Cookie: visits=41\r\n"), "visits").startsWith("visits=42"));
	}

	@Test
	public void timeoutExpiresSession() throws Exception {
		String cookie = WebApp.setCookie(WebApp.login("webpass"), "localhost...DEMO");
		HttpTester.Response r = WebApp.get("/realityrf/SECURE/HTML/welcome.htm?timeout=0",
				"Cookie: " + cookie.substring(0, cookie.indexOf(';')) + "\r\n");
		assertTrue(r.getContent().contains("Welcome to the secure area"));
		assertTrue(WebApp.setCookie(r, "localhost...DEMO").contains("Max-Age=0"));
	}

	@Test
	public void unknownSection() throws Exception {
		String page = WebApp.get("/realityrf/NOSUCH/X/y", "").getContent();
		assertTrue(page, page.startsWith("<html><body>"));
		assertTrue(page, page.contains("section NOSUCH not found"));
	}
}
