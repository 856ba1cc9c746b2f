import org.eclipse.jetty.http.HttpTester;
import org.eclipse.jetty.servlet.ServletTester;
import org.junit.AfterClass;
import org.junit.BeforeClass;

/**
 * Runs both servlets in-process under /realweb, against the stand-in, once for each test
 * class that extends it.
 */
public abstract class WebApp {

	static final String SESSION = "localhost...DEMO";	// the SECURE cookie: host.database.user.account

	private static ServletTester tester;

	@BeforeClass
	public static void start() throws Exception {
		StandIn.start();
		tester = new ServletTester("/realweb");
		tester.addServlet(realityis.class, "/realityis/*");
		tester.addServlet(realityrf.class, "/realityrf/*");
		tester.start();
	}

	@AfterClass
	public static void stop() throws Exception {
		tester.stop();
	}

	/**
	 * @param headers header lines, each ending in CRLF
	 */
	static HttpTester.Response request(String method, String uri, String headers, String body) throws Exception {
		return HttpTester.parseResponse(tester.getResponses(method + " /realweb" + uri + " HTTP/1.1\r\n"
				+ "Host: localhost\r\nConnection: close\r\n" + headers
				+ "Content-Length: " + body.length() + "\r\n\r\n" + body));
	}

	static HttpTester.Response get(String uri, String headers) throws Exception {
		return request("GET", uri, headers, "");
	}

	/**
	 * Logs on to section SECURE through the login form.
	 */
	static HttpTester.Response login(String password) throws Exception {
		return request("POST", "/realityis/SECURE/HTML/welcome.htm",
				"Content-Type: application/x-www-form-urlencoded\r\n", "__user=webuser&__userpwd=" + password);
	}

	/**
	 * @return a Cookie header that sends back the cookie of a Set-Cookie header
	 */
	static String cookieHeader(String setCookie) {
		return "Cookie: " + setCookie.substring(0, setCookie.indexOf(';')) + "\r\n";
	}

	/**
	 * @return the Set-Cookie header that sets name, or null
	 */
	static String setCookie(HttpTester.Response response, String name) {
		for (String cookie : response.getValuesList("Set-Cookie"))
			if (cookie.startsWith(name + "="))
				return cookie;
		return null;
	}
}
