/*
 * A command-line tool that uses javassist to walk class directories or jars. For each concrete
 * class that subtypes com.zenlavio.util.io.BlueSerializable, it derives an expected
 * serialVersionUID from a text description of the class name, superclass and instance fields. A
 * class whose static final long serialVersionUID is missing or differs sets a failure flag, and
 * unless -w is given, main then exits with status 1 before any checksum is printed. The
 * descriptions of all checked classes are collected in a sorted set and hashed together with MD5
 * into one hex string, which is printed and optionally written to a file. Options live in static
 * fields that main sets, so an instance sees whatever main or setCheckDirectory stored last.
 */
package com.zenlavio.util.io;

import com.zenlavio.util.ByteUtils;
import com.zenlavio.util.Closer;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.TreeSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javassist.ClassPool;
import javassist.CtClass;
import javassist.CtField;
import javassist.Modifier;
import javassist.NotFoundException;

/**
 * Scans com/zenlavio classes that implement BlueSerializable and checks each serialVersionUID
 * against an MD5 of the class layout. It then prints one MD5 over all the layouts.
 */
public class SerializableChecksummer {
    /**
     * Resolved once from the default ClassPool, so the constructor throws if BlueSerializable
     * cannot be found on that pool's path.
     */
    private CtClass blueSerializble;
    /**
     * Sorted and free of duplicates, so the combined checksum does not depend on scan order or on
     * a class that appears twice on the path.
     */
    final TreeSet<String> foundClasses;
    /**
     * Set by checkClass on any mismatch; scanning still continues, so every bad class is reported
     * in one run.
     */
    boolean failed;
    /**
     * These static options are written by main and stay in place across instances in the same JVM.
     */
    static boolean warnonly;
    static String checkClassName;
    static String outFileName;
    static String checkDirectory;
    
    
    public SerializableChecksummer() throws Exception {
		blueSerializble = ClassPool.getDefault().get("com.zenlavio.util.io.BlueSerializable");
		foundClasses = new TreeSet<String>();
		failed = false;
	}

    public static void usage() {
        System.out.println("Checksum calculation utility. Calculates checksums and verifies them against serialVersionUID memebers.");
        System.out.println("-w\t\t\ttreat checksum mismatches as warnings (not errors)");
        System.out.println("-c class name\t\tCalculate and validate the checksum only for the specified class");
        System.out.println("-f file_name\t\tWrite the final checksum to the specified file");
        System.out.println("-d directory\t\tCalculate and validate the checksum only for classes in the specified directory");
        System.out.println("-h\t\t\tShow help");
        // Exits with status 1 even when help was requested.
        System.exit(1);
    }

    static boolean isWarnOnly(final String[] args) {
        for (final String arg : args) {
			if (arg.equals("-w")) {
                return true;
            }
        }
        return false;
    }

    static String getClassToCheck(final String[] args) {
        // The loop stops one short of the end, so a trailing "-c" with no value gives null instead
        // of reading past the array; the -d and -f lookups below work the same way.
        for (int i = 0; i < args.length - 1; i++) {
			if (args[i].equals("-c")) {
                return args[i + 1];
            }
        }
        return null;
    }

    static String getDirectoryToCheck(final String[] args) {
        for (int i = 0; i < args.length - 1; i++) {
			if (args[i].equals("-d")) {
                return args[i + 1];
            }
        }
        return null;
    }

    static String getOutputFile(final String[] args) {
        for (int i = 0; i < args.length - 1; i++) {
			if (args[i].equals("-f")) {
                return args[i + 1];
            }
        }
        return null;
    }

    public static void main(final String args[]) throws Exception {
        if(args.length > 0) {
            // Help is shown only when -h is the first argument; in any other position it is
            // ignored.
            if (args[0].equals("-h")) {
                usage();
            }
            // Options are matched anywhere in args and in any order, and for a repeated flag the
            // first value wins.
            warnonly = isWarnOnly(args);
            checkClassName = getClassToCheck(args);
            outFileName = getOutputFile(args);
            checkDirectory = getDirectoryToCheck(args);
        }

        final long startTime = System.currentTimeMillis();
        // On success the program prints the elapsed time and ends normally; a false result exits
        // with status 1.
        if (new SerializableChecksummer().allIDsMatch()) {
			System.out.println("That took " + (System.currentTimeMillis() - startTime) + " ms");
        } else {
            System.exit(1);
        }
    }

    public void setCheckDirectory(final String checkDirectory) {
        SerializableChecksummer.checkDirectory = checkDirectory;
    }

    public boolean allIDsMatch() throws Exception {
        // -c takes precedence over -d, and -d takes precedence over scanning the whole class path.
        if (checkClassName != null) {
            System.out.println("Checking class: " + checkClassName);
            checkClass(ClassPool.getDefault().get(checkClassName));
        } else if (checkDirectory != null) {
            System.out.println("Checking directory: " + new File(checkDirectory).getAbsolutePath());
            analyze(checkDirectory);
        } else {
            System.out.println("Analyzing all files on the classpath");
            // The class path is split on the platform separator, which is ':' on Unix and ';' on
            // Windows.
            for (final String path : System.getProperty("java.class.path").split(System.getProperty("path.separator"))) {
				System.out.println("Checking " + new File(path).getAbsolutePath());
                analyze(path);
            }
        }

        // With -w, mismatches are still reported but the checksum is computed and written anyway.
        if (failed && !warnonly) {
            System.err.println("Terminating due to mismatched serialVersionUID. Use -w to treat as warning.");
            return false;
        }

        // TreeSet.toString joins the sorted descriptions as "[a, b]" and that whole string is
        // hashed, so a layout change in any class, or a change in which classes are present,
        // changes the result.
        final byte[] checksum = MessageDigest.getInstance("MD5").digest(foundClasses.toString().getBytes("UTF-8"));
        String s = ByteUtils.bytesToHexStringNoSpace(checksum);
        System.out.println("------------------------------------");
        System.out.println(s);
        System.out.println("------------------------------------");

        if (outFileName != null) {
            try {
                // A write failure makes the run fail, so main exits with 1 even though the
                // checksum was already printed.
                final PrintWriter writer = new PrintWriter(new FileWriter(outFileName));
                writer.println(s);
                writer.close();
            } catch (Exception e) {	
				System.err.println("Could not write checksum to " + outFileName + " : " + e.getMessage());
                e.printStackTrace();
                return false;
            }
        }
        return true;
    }

    private void analyze(final String path) throws Exception {
        final File fi = new File(path);

        // Any path that is neither a directory nor a .jar or .zip file, including a path that does
        // not exist, is skipped without a message.
        if (fi.isDirectory()) {	
			analyzeDir(fi);
        } else if (fi.getName().toLowerCase().endsWith(".jar") || fi.getName().toLowerCase().endsWith(".zip")) {        	
			analyzeZip(fi);
        }
    }

    private void analyzeZip(final File zipFile) throws Exception {
        final ZipFile zf = new ZipFile(zipFile);

        try {
        for (final Enumeration es = zf.entries(); es.hasMoreElements();) {
			final ZipEntry ze = (ZipEntry) es.nextElement();
        	final String name = ze.getName().toLowerCase();
            // Lower-casing is only used for matching; the class name built below keeps the entry's
            // original case.
            if (name.startsWith("com/zenlavio/") && name.endsWith(".class")) {
				// Example: "com/zenlavio/a/B.class" becomes "com.zenlavio.a.B".
				String className = ze.getName().replace('/', '.').replaceAll(".class$", "");
				checkClass(ClassPool.getDefault().get(className));
            }
        }
        } finally {
            Closer.close(zf);
        }
    }

    private void analyzeDir(final File startDir) throws Exception {
        // Only the com/zenlavio subtree under the directory is scanned.
        final File start = new File(new File(startDir, "com"), "zenlavio");

        // A directory with no com/zenlavio subtree contributes nothing and is not added to the
        // class pool.
        if (!start.exists()) {
			return;
        }

        // The root is appended to the default ClassPool so that get(name) below can resolve
        // classes found in this directory.
        ClassPool.getDefault().appendClassPath(startDir.getAbsolutePath());
        analyzeRecursively(start, startDir);
    }

    private void analyzeRecursively(final File file, final File startDir) throws Exception {
        if (file.isDirectory()) {
			for (final File f : file.listFiles()) {
				analyzeRecursively(f, startDir);
            }
        } else if (file.getName().toLowerCase().endsWith(".class")) {
        	// The root prefix is stripped and both separator styles become dots. For example,
        	// "root/com/zenlavio/a/B.class" gives "com.zenlavio.a.B".
        	String name = file.toString().replace(startDir.toString(), "").replace('/', '.').replace('\\', '.');
            // Stripping the root leaves a leading separator, now a dot, which is removed here.
            if (name.startsWith(".")) {
				name = name.substring(1);
            }

            name = name.replaceAll(".class$", "");
            checkClass(ClassPool.getDefault().get(name));
        }
    }

    private void checkClass(final CtClass c) throws Exception {
        // Classes that are not serializable, enums and interfaces all return early and never enter
        // foundClasses, so they do not affect the combined checksum; the console notes appear only
        // in -c mode.
        if (!c.subtypeOf(blueSerializble)) {
			if (checkClassName != null) {
				System.out.println(checkClassName + " does not implement BlueSerializable.");
            }
            return;
        }

        if (c.isEnum()) {
			// enums dont need id
			if (checkClassName != null) {
				System.out.println(checkClassName + " is an enum and does not need serialVersionUID");
            }
            return;
        }
        
        if (c.isInterface()) {
			// interfaces dont need id
			if (checkClassName != null) {
				System.out.println(checkClassName + " is an enum an interface and only its implementors need serialVersionUID");
            }
            return;
        }


        // The same description feeds both the per-class ID and, through foundClasses, the combined
        // checksum.
        final String classStr = getClassString(c);
        final long correctID = getSerialVersionUID(classStr);

        if (!checkSerialVersionUID(c, correctID)) {
            System.err.println(c.getName() +
					" has invalid serialVersionUID. Set it to:\npublic static final long serialVersionUID = " + correctID + "L;");
            failed = true;
        }

        // The description is added even when the ID mismatched, so the combined checksum reflects
        // the layout rather than the declared value.
        foundClasses.add(classStr);
    }

    /**
     * Returns the declared constant when the field is a static final long, and -1 when the field
     * has another shape or lookup throws.
     */
    private long getCurrentID(final CtClass c) {
        try {
			final CtField sc = c.getField("serialVersionUID");

            final int mod = sc.getModifiers();
            final String typeName = sc.getType().getName();

            if (Modifier.isStatic(mod) && Modifier.isFinal(mod) && "long".equals(typeName)) {
                return (Long) sc.getConstantValue();
            }
        } catch (Exception e) {
			return -1;
        }

        return -1;
    }

    /**
     * Builds the expected serialVersionUID from the first 8 bytes of the MD5 of the class description.
     */
    private long getSerialVersionUID(final String data) {
        try {
            final byte[] ms5 = MessageDigest.getInstance("MD5").digest(data.getBytes("UTF-8"));
            // The bytes are assembled little-endian and masked with 0xFF to stop sign extension;
            // if the first eight bytes were 01 02 00 00 00 00 00 00, the ID would be 0x0201 = 513.
            // A set top bit in byte 7 gives a negative ID.
            return (ms5[0] & 0xFFl) + ((ms5[1] & 0xFFl) << 8) + ((ms5[2] & 0xFFl) << 16) + ((ms5[3] & 0xFFl) << 24) +
                    ((ms5[4] & 0xFFl) << 32) + ((ms5[5] & 0xFFl) << 40) + ((ms5[6] & 0xFFl) << 48) + ((ms5[7] & 0xFFl) << 56);
        } catch (Exception e) {
			// Rethrown unchecked; MD5 and UTF-8 are both required of every Java platform.
			throw new RuntimeException(e);
        }
    }

    /**
     * Describes the class by name, superclass and its non-static, non-transient fields sorted by name.
     */
    private String getClassString(final CtClass c) throws Exception {
        final String name = c.getName();

        // Interfaces never reach this point, so every class here has a superclass, at least
        // java.lang.Object.
        String id = name + " " + c.getSuperclass().getName();

        final ArrayList<CtField> fields = new ArrayList<CtField>(Arrays.asList(c.getDeclaredFields()));

        for (final Iterator<CtField> i = fields.iterator(); i.hasNext();) {
        	final CtField field = i.next();
        	final int modifier = field.getModifiers();
            // Static and transient fields are not part of default serialized state, so dropping
            // them means that changing them leaves the ID unchanged.
            if (Modifier.isStatic(modifier) || Modifier.isTransient(modifier)) {
                i.remove();
            }
        }

        // Sorting by name keeps declaration order out of the ID. Example: "com.zenlavio.a.B
        // java.lang.Object int count java.lang.String name".
        Collections.sort(fields, new Comparator<CtField>() {
            public int compare(final CtField f1, final CtField f2) {
                return f1.getName().compareTo(f2.getName());
            }
        });

        for (final CtField f : fields) {
			id += " " + f.getType().getName() + " " + f.getName();
        }

        return id;
    }

    private boolean checkSerialVersionUID(final CtClass c, final long correctID) {
        try {
			final CtField sc = c.getField("serialVersionUID");

            final int mod = sc.getModifiers();
            final String typeName = sc.getType().getName();

            // A field that is not a static final long counts as a mismatch, even on a class marked
            // @IgnoreChecksum.
            if (!Modifier.isStatic(mod) || !Modifier.isFinal(mod) || !"long".equals(typeName)) {
				return false;
            }

            // The annotation only skips the value comparison, and only after the field's shape has
            // passed the check above.
            if (c.hasAnnotation(IgnoreChecksum.class)) {
				System.out.println(c.getName() + " has set @IgnoreChecksum. Skipping checksum comparison");
                return true;
            }

            final long scid = (Long) sc.getConstantValue();

            return scid == correctID;
        } catch (NotFoundException e) {
			return false;
        }
    }
}
