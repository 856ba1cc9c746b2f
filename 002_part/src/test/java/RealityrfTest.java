/*
 * Drives the realityrf servlet, which passes each request to RW_RESTFUL on the StandIn server. It
 * stores, reads and deletes an item, counts visits in a cookie, and ends a session when the reply
 * carries a timeout of zero. It also reports an unknown section in an HTML page.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.jalleria.util.Util;

import java.nio.file.Files;

import org.eclipse.jetty.http.HttpTester;
import org.junit.Test;

public class RealityrfTest extends WebApp {

	private static final String ITEM = "/realityrf/WEB/NOTES/hello.txt";

	@Test
	public void putGetDelete() throws Exception {
		// PUT stores the body as the item, and the later GET returns it as text/plain because the
		// name does not end in .htm.
		request("PUT", ITEM, "", "hello world");
		HttpTester.Response got = get(ITEM, "");
		assertTrue(got.get("Content-Type").startsWith("text/plain"));
		assertEquals("hello world", got.getContent());
		request("DELETE", ITEM, "", "");
		// After DELETE, the server's not-found text becomes the page body.
		assertEquals("Item hello.txt not found in file NOTES", get(ITEM, "").getContent());
	}

	@Test
	public void visitsCounted() throws Exception {
		assertTrue(setCookie(get(ITEM, ""), "visits").startsWith("visits=1"));
		// The server reads the visits cookie, 41 here, and sets it to 42; with no cookie it starts
		// at 1.
		assertTrue(setCookie(get(ITEM, "Cookie: visits=41\r\n"), "visits").startsWith("visits=42"));
	}

	@Test
	public void timeoutExpiresSession() throws Exception {
		String cookie = setCookie(login("webpass"), SESSION);
		// timeout=0 makes RW_RESTFUL add Timeout=0 to its control parameter; the page is still
		// served, and the session cookie is cleared with Max-Age=0.
		HttpTester.Response r = get("/realityrf/SECURE/HTML/welcome.htm?timeout=0", cookieHeader(cookie));
		assertEquals(Util.toString(Files.readAllBytes(StandIn.DATA.resolve("DEMO/HTML/welcome.htm"))), r.getContent());
		assertTrue(setCookie(r, SESSION).contains("Max-Age=0"));
	}

	@Test
	public void unknownSection() throws Exception {
		String page = get("/realityrf/NO%3CSUCH/X/y", "").getContent();
		assertTrue(page, page.startsWith("<html><body>"));
		// The section name must appear HTML-escaped in the error page, with '<' shown as &lt;.
		assertTrue(page, page.contains("section NO&lt;SUCH not found"));
	}
}
