/*
 * Checks that DemoTool refuses a spec that breaks its schema and accepts the example spec. It does
 * this by running DemoTool.main in a separate java process on the test classpath and reading that
 * process's exit code and redirected output. runDemoTool starts the process through startDemoTool,
 * closes its stdin, waits at most 60 seconds and reads the two temporary output files into a
 * Result. Each run gets a port that freePort found free.
 */
package com.zenlavio.ms.server.demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * DemoTool validates its spec against the bundled demo.xsd before it connects anywhere. Runs
 * DemoTool.main in a child JVM, as a user would, because a refused spec ends the process.
 */
public class DemoSpecSchemaTest {
	static final File EXAMPLE = new File("demo/example-demo.xml");

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void specBreakingTheSchemaIsRefusedWithTheValidationMessage() throws Exception {
		// The process element loses its required pid attribute.
		String spec = new String(Files.readAllBytes(EXAMPLE.toPath()), StandardCharsets.UTF_8)
				.replace("<DemoProcess name=\"oracle\" pid=\"3400\">", "<DemoProcess name=\"oracle\">");
		// The file name matters: the refusal message is expected to name the file as "bad.xml:"
		// followed by a location.
		File bad = tmp.newFile("bad.xml");
		Files.write(bad.toPath(), spec.getBytes(StandardCharsets.UTF_8));

		Result r = runDemoTool(bad, freePort());
		assertEquals(1, r.exit);
		assertTrue(r.err, r.err.contains("Found in ") && r.err.contains("bad.xml:"));
		assertTrue(r.err, r.err.contains("'pid'") && r.err.contains("DemoProcess"));
	}

	@Test
	public void exampleSpecPassesTheSchemaAndGoesOnToConnect() throws Exception {
		// Nothing listens on the port, so the run stops at the first collector's connection.
		Result r = runDemoTool(EXAMPLE, freePort());
		// "Found in " starts the validation message seen in the first test, so its absence shows
		// the example spec passed the schema.
		assertFalse(r.err, r.err.contains("Found in "));
		assertTrue(r.out + r.err, r.out.contains("Starting demo: example-demo"));
		assertTrue(r.err, r.err.contains("java.net.ConnectException"));
	}

	static final class Result {
		int exit;
		String out;
		String err;
	}

	/**
	 * Port 0 lets the system pick any free port; the socket closes before DemoTool starts, so the
	 * port is only known to have been free at that moment.
	 */
	static int freePort() throws IOException {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	/**
	 * Uses the test JVM's own java binary and classpath, so DemoTool and its bundled schema come
	 * from the test build. Output goes to files rather than pipes, so a chatty child cannot block
	 * on a full pipe.
	 */
	static Process startDemoTool(File spec, int port, File out, File err) throws IOException {
		ProcessBuilder pb = new ProcessBuilder(
				new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-cp", System.getProperty("java.class.path"),
				DemoTool.class.getName(), "-host", "127.0.0.1", "-port", String.valueOf(port), spec.getPath());
		pb.redirectOutput(out);
		pb.redirectError(err);
		return pb.start();
	}

	private Result runDemoTool(File spec, int port) throws Exception {
		File out = tmp.newFile();
		File err = tmp.newFile();
		Process p = startDemoTool(spec, port, out, err);
		// With stdin closed, any read DemoTool makes from it returns end-of-input at once instead
		// of waiting for a key.
		p.getOutputStream().close();
		assertTrue("DemoTool did not stop", p.waitFor(60, TimeUnit.SECONDS));
		Result r = new Result();
		r.exit = p.exitValue();
		r.out = new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8);
		r.err = new String(Files.readAllBytes(err.toPath()), StandardCharsets.UTF_8);
		return r;
	}
}
