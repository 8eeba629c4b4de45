/*
 * Checks Logger's level filter and where each line goes. With WARN set, debug is dropped, warnings
 * go to stdout and errors only to stderr; after setLogFile, lines go to the named file instead of
 * the console.
 */
package xpod.longtooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Logging: levels, the console without a file, and log4j into the file once one is set. */
@RunWith(RobolectricTestRunner.class)
public class LoggerTest {
	@Test
	public void levelFiltersConsoleThenFile() throws Exception {
		PrintStream out = System.out, err = System.err;
		ByteArrayOutputStream o = new ByteArrayOutputStream(), e = new ByteArrayOutputStream();
		File dir = Files.createTempDirectory("lt").toFile();
		try {
			System.setOut(new PrintStream(o, true));
			System.setErr(new PrintStream(e, true));
			// Clears any file set by an earlier test, so output starts on the console.
			Logger.setLogFile(null, null);
			Logger.setLevel(Logger.WARN);
			Logger.debug("t", "quiet");
			Logger.warn("t", "warned");
			Logger.error("t", "failed");
			Logger.setLevel(Logger.DEBUG);
			Logger.debug("t", "loud");

			Logger.setLogFile(dir.getPath(), "lt.log");
			Logger.inform("t", "to the file");
		} finally {
			// Restoring the streams in finally keeps a failing step from leaving later tests
			// writing into these buffers.
			System.setOut(out);
			System.setErr(err);
		}
		assertFalse(o.toString().contains("quiet"));
		assertTrue(o.toString().contains("[WARN][t] warned"));
		assertTrue(e.toString().contains("[ERROR][t] failed"));
		assertFalse(o.toString().contains("failed"));
		assertTrue(o.toString().contains("[DEBUG][t] loud"));
		assertFalse(o.toString().contains("to the file"));
		String file = new String(Files.readAllBytes(new File(dir, "lt.log").toPath()), "UTF-8");
		assertTrue(file.contains("[INFORM][t] to the file"));
	}

	@Test
	public void logFileNameJoinsPathAndName() {
		Logger.setLogFile("/x/logs", "a.log");
		assertEquals("/x/logs/a.log", Logger.logFileName());
		// A trailing slash on the path is not doubled.
		Logger.setLogFile("/x/logs/", "a.log");
		assertEquals("/x/logs/a.log", Logger.logFileName());
		// Resets the static log file, so later tests in the same JVM log to the console.
		Logger.setLogFile(null, null);
	}
}
