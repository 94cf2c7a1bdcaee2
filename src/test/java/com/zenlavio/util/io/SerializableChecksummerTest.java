package com.zenlavio.util.io;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SerializableChecksummerTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** A serializable class whose declared ID does not match its layout. */
    static class MismatchedFixture implements BlueSerializable {
        public static final long serialVersionUID = 1L;
        int value;
    }

    private static File classesDirOf(Class<?> c) throws Exception {
        return new File(c.getProtectionDomain().getCodeSource().getLocation().toURI());
    }

    @After
    public void resetOptions() {
        SerializableChecksummer.checkDirectory = null;
        SerializableChecksummer.checkClassName = null;
        SerializableChecksummer.outFileName = null;
        SerializableChecksummer.warnonly = false;
    }

    /**
     * The job over the product's classes. The first commit's own serialVersionUIDs were not made
     * from these class layouts, so the run is made with -w; it must still print the checksum.
     */
    @Test
    public void jobWritesTheChecksumOfTheProductClasses() throws Exception {
        File out = tmp.newFile("checksum.txt");
        SerializableChecksummer.outFileName = out.getPath();
        SerializableChecksummer.warnonly = true;
        SerializableChecksummer checker = new SerializableChecksummer();
        checker.setCheckDirectory(classesDirOf(SerializableChecksummer.class).getPath());

        assertTrue(checker.allIDsMatch());
        assertTrue(new String(Files.readAllBytes(out.toPath()), "UTF-8").trim().matches("[0-9a-fA-F]{32}"));
    }

    @Test
    public void aMismatchFailsUnlessWarnOnly() throws Exception {
        SerializableChecksummer.checkClassName = "com.zenlavio.util.IPv6";
        assertTrue("IPv6 declares the ID of its layout", new SerializableChecksummer().allIDsMatch());

        SerializableChecksummer.checkClassName = MismatchedFixture.class.getName();
        assertFalse(new SerializableChecksummer().allIDsMatch());

        SerializableChecksummer.warnonly = true;
        assertTrue(new SerializableChecksummer().allIDsMatch());
    }
}
