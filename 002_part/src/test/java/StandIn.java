import com.jalleria.reality.util.Properties;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.Iterator;

/**
 * Starts the stand-in Reality server on a copy of stubs/data, on the port of the test
 * reality.properties, and keeps what it prints.
 */
public class StandIn {

	static final String HOST = "localhost";
	static final Path DATA = Paths.get("../stubs/data");
	static int port;

	private static final ByteArrayOutputStream log = new ByteArrayOutputStream();

	public static void start() throws Exception {
		Path copy = Files.createTempDirectory("reality");
		for (Iterator<Path> i = Files.walk(DATA).iterator(); i.hasNext();) {
			Path from = i.next();
			Files.copy(from, copy.resolve(DATA.relativize(from).toString()), StandardCopyOption.REPLACE_EXISTING);
		}
		port = Integer.parseInt(new Properties().getProperty("WEB.port"));
		System.setOut(new PrintStream(log, true));
		RealityServer.main(new String[] { String.valueOf(port), copy.toString() });
	}

	/**
	 * @return how many lines the stand-in printed that start with start
	 */
	static int lines(String start) {
		return (int) Arrays.stream(log.toString().split("\n")).filter(l -> l.startsWith(start)).count();
	}
}
