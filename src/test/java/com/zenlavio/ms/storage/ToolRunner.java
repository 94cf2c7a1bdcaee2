package com.zenlavio.ms.storage;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Stream;

import static org.junit.Assert.assertEquals;

/**
 * Test helper: starts a tool's main in its own JVM, on the test classpath, the way the tool is run
 * from the command line (and the way the server starts its child JVMs).
 */
public final class ToolRunner {
    private ToolRunner() {
    }

    /** Runs mainClass with args in dir; fails unless it exits 0; returns stdout and stderr. */
    public static String run(File dir, Class<?> mainClass, String... args) throws Exception {
        return run(0, dir, mainClass, args);
    }

    public static String run(int expectedExit, File dir, Class<?> mainClass, String... args) throws Exception {
        List<String> cmd = new ArrayList<String>();
        cmd.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java");
        cmd.add("--add-opens=java.base/java.lang=ALL-UNNAMED");
        cmd.add("--add-opens=java.base/java.util=ALL-UNNAMED");
        cmd.add("-Djava.awt.headless=true");
        cmd.add("-cp");
        cmd.add(System.getProperty("java.class.path"));
        cmd.add(mainClass.getName());
        cmd.addAll(Arrays.asList(args));
        ProcessBuilder pb = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true);
        Process p = pb.start();
        // stdin stays open until the tool ends: child tools exit when their stdin closes.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        InputStream in = p.getInputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        int rc = p.waitFor();
        String text = new String(out.toByteArray(), StandardCharsets.UTF_8);
        assertEquals(mainClass.getSimpleName() + " exit code; output:\n" + text, expectedExit, rc);
        return text;
    }

    /** Copies the project's config folder (display rules etc.) into dir/config. */
    public static void copyConfig(File dir) throws IOException {
        Path src = new File("config").toPath();
        if (!Files.isDirectory(src)) return;
        Path dst = new File(dir, "config").toPath();
        try (Stream<Path> files = Files.walk(src)) {
            for (Path f : (Iterable<Path>) files::iterator) {
                Path t = dst.resolve(src.relativize(f).toString());
                if (Files.isDirectory(f)) Files.createDirectories(t);
                else Files.copy(f, t, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    /** The demo .ndat (written by the server while DemoTool fed it) copied into dir. */
    public static File copyDemoNdat(File dir) throws IOException {
        File f = new File(dir, DemoFileStart + ".ndat");
        try (InputStream in = ToolRunner.class.getResourceAsStream("demo.ndat")) {
            Files.copy(in, f.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        return f;
    }

    /** Start time of demo.ndat (its name as the server gave it). */
    public static final long DemoFileStart = 1797471780313L;
}
