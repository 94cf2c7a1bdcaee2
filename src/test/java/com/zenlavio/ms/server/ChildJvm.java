package com.zenlavio.ms.server;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Test support: runs a main class in a separate JVM whose working directory is a test folder, since
 * the server and its clients read config/ from the working directory and each JVM holds one RMI
 * socket factory. Output lines (stdout and stderr merged) are collected as they come.
 */
public class ChildJvm {
	/** The module flags every JVM of this product needs on Java 17 (as the test run's own argLine). */
	public static final List<String> JAVA17_FLAGS = Arrays.asList("--add-opens=java.base/java.lang=ALL-UNNAMED",
			"--add-opens=java.base/java.util=ALL-UNNAMED", "--add-opens=java.base/java.net=ALL-UNNAMED",
			"--add-opens=java.desktop/java.awt=ALL-UNNAMED", "--add-opens=java.desktop/java.awt.geom=ALL-UNNAMED",
			"--add-exports=java.desktop/sun.swing=ALL-UNNAMED",
			"--add-exports=java.desktop/sun.swing.table=ALL-UNNAMED", "--add-exports=java.desktop/sun.awt=ALL-UNNAMED");

	private final Process process;
	private final BlockingQueue<String> lines = new LinkedBlockingQueue<String>();
	private final StringBuffer all = new StringBuffer();

	public ChildJvm(File workDir, List<String> jvmArgs, String mainClass, String... args) throws IOException {
		List<String> cmd = new ArrayList<String>();
		cmd.add(new File(System.getProperty("java.home"), "bin/java").getPath());
		cmd.addAll(jvmArgs);
		cmd.add("-cp");
		cmd.add(System.getProperty("java.class.path"));
		cmd.add(mainClass);
		cmd.addAll(Arrays.asList(args));
		process = new ProcessBuilder(cmd).directory(workDir).redirectErrorStream(true).start();
		Thread reader = new Thread(new Runnable() {
			public void run() {
				try {
					BufferedReader r = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
					for (String line; (line = r.readLine()) != null;) {
						all.append(line).append('\n');
						lines.add(line);
					}
				} catch (IOException ignore) {
				}
			}
		}, "child output");
		reader.setDaemon(true);
		reader.start();
	}

	/** Waits for a line containing text; false on timeout or when the child ended first. */
	public boolean awaitLine(String text, long timeoutMs) throws InterruptedException {
		long end = System.currentTimeMillis() + timeoutMs;
		while (System.currentTimeMillis() < end) {
			String line = lines.poll(200, TimeUnit.MILLISECONDS);
			if (line != null && line.contains(text)) return true;
			if (line == null && !process.isAlive() && lines.isEmpty()) return false;
		}
		return false;
	}

	/** Waits for a line containing text and returns the lines read until then, that one included; null on timeout. */
	public List<String> linesUntil(String text, long timeoutMs) throws InterruptedException {
		List<String> read = new ArrayList<String>();
		long end = System.currentTimeMillis() + timeoutMs;
		while (System.currentTimeMillis() < end) {
			String line = lines.poll(200, TimeUnit.MILLISECONDS);
			if (line != null) read.add(line);
			if (line != null && line.contains(text)) return read;
		}
		return null;
	}

	/** Waits for the end of the child and returns its exit code (-1 on timeout, after killing it). */
	public int waitFor(long timeoutMs) throws InterruptedException {
		if (!process.waitFor(timeoutMs, TimeUnit.MILLISECONDS)) {
			process.destroyForcibly();
			return -1;
		}
		Thread.sleep(100); // let the reader drain the last lines
		return process.exitValue();
	}

	/** Writes one line to the child's stdin. */
	public void send(String line) throws IOException {
		process.getOutputStream().write((line + "\n").getBytes(StandardCharsets.UTF_8));
		process.getOutputStream().flush();
	}

	public String output() {
		return all.toString();
	}

	public void stop() {
		process.destroyForcibly();
	}

	public static int freePort() throws IOException {
		ServerSocket s = new ServerSocket(0);
		try {
			return s.getLocalPort();
		} finally {
			s.close();
		}
	}
}
