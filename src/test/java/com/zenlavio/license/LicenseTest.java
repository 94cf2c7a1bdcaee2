/*
 * Exercises licence checking from three sides: files written with a given signature and then
 * loaded, validity tests on licences built in memory, and the limits of the Express edition.
 * writeLicense stores any licence under any signature into the per-test temporary folder, so a
 * refused signature can be produced without the vendor key. Most cases start from plain, a
 * FactFinder licence with five collectors where a null validUntil means no expiry. Refusals show
 * up as LicenseException, or as UnsupportedOperationException when the constructor itself rejects
 * an Express licence.
 */
package com.zenlavio.license;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.TimeZone;

import org.apache.commons.lang3.time.DateUtils;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.zenlavio.ms.server.GlobalsConfig;

public class LicenseTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @BeforeClass
    public static void testLogging() {
        // Set once before any test of the class runs.
        GlobalsConfig.TestMode = true;
    }

    /** A well-formed SHA1withDSA signature (DER sequence of r and s, both below q) that was not made with the vendor's key. */
    private static byte[] foreignSignature() {
        byte[] der = new byte[46];
        der[0] = 0x30; der[1] = 44;
        der[2] = 0x02; der[3] = 20;
        Arrays.fill(der, 4, 24, (byte) 0x21);
        der[24] = 0x02; der[25] = 20;
        Arrays.fill(der, 26, 46, (byte) 0x35);
        return der;
    }

    private File writeLicense(String name, License license, byte[] signature) throws Exception {
        File f = new File(tmp.getRoot(), name);
        // try-with-resources closes the stream, so the whole file is written before anything reads
        // it.
        try (OutputStream os = new FileOutputStream(f)) {
            license.store(os, signature);
        }
        return f;
    }

    private static License plain(Long validUntil, String msHost) {
        return new License(LicenseType.FactFinder, "Test Licensee", "T-1", 5, validUntil, null, msHost);
    }

    @Test
    public void printingJobRefusesAFileWhoseSignatureDoesNotVerify() throws Exception {
        File f = writeLicense("bad.license", plain(null, ""), foreignSignature());
        try {
            // The printing job reads the file; its refusal is a LicenseException whose message
            // mentions the signature.
            License.main(new String[] { f.getPath() });
            fail("a licence with a foreign signature was accepted");
        } catch (LicenseException expected) {
            assertTrue(expected.getMessage().contains("signature"));
        }

        // a signature that is not even well formed is refused too
        File garbled = writeLicense("garbled.license", plain(null, ""), new byte[] { 1, 2, 3 });
        try {
            // Any exception counts here, as only the refusal matters.
            License.loadFromFile(garbled);
            fail("a licence with a garbled signature was accepted");
        } catch (Exception expected) {
        }
    }

    @Test
    public void checkerRefusesAFolderWithoutAValidLicense() throws Exception {
        writeLicense("bad.license", plain(null, ""), foreignSignature());
        // An unrelated file beside the bad licence; the check must still end in a LicenseException
        // rather than pass.
        new File(tmp.getRoot(), "notes.txt").createNewFile();
        try {
            NewLicenseChecker.check(tmp.getRoot());
            fail("no valid licence, yet the check passed");
        } catch (LicenseException expected) {
            assertTrue(expected.getMessage().contains("unable to locate a valid license"));
        }
    }

    @Test
    public void validityRules() throws Exception {
        long now = System.currentTimeMillis();
        plain(now + 10 * DateUtils.MILLIS_PER_DAY, "").checkValid();
        plain(null, "").checkValid();

        try {
            // Two days back is before the midnight that ends that day in any local time zone, so
            // the licence is surely expired.
            plain(now - 2 * DateUtils.MILLIS_PER_DAY, "").checkValid();
            fail("expired licence accepted");
        } catch (LicenseException expected) {
            assertTrue(expected.getMessage().contains("expired"));
        }
        try {
            // No host of this machine matches this msHost, so checkValid throws.
            plain(null, "no-such-management-server\\.invalid").checkValid();
            fail("licence for another host accepted");
        } catch (LicenseException expected) {
        }
    }

    @Test
    public void expiryIsTheLocalMidnightAfterValidUntil() {
        // 2030-01-01 12:00 UTC is rounded up to the end of that day
        long noon = 1893499200000L;
        License utc = new License(LicenseType.FactFinder, "L", "id", null, noon, null, "", TimeZone.getTimeZone("UTC"));
        assertEquals("2030-01-01", utc.getExpirationDateText());
        long midnight = 1893542400000L; // 2030-01-02 00:00 UTC
        // One millisecond before the expiry midnight still counts as 1 day, one after counts as 0,
        // and a day plus one millisecond before counts as 2, so partial days round up.
        assertEquals(Long.valueOf(1), utc.debug_getNumDaysUntilLicenseExpiration(midnight - 1));
        assertEquals(Long.valueOf(0), utc.debug_getNumDaysUntilLicenseExpiration(midnight + 1));
        assertEquals(Long.valueOf(2), utc.debug_getNumDaysUntilLicenseExpiration(midnight - DateUtils.MILLIS_PER_DAY - 1));
        // No validUntil means no expiry, and the day count is null.
        assertNull(plain(null, "").getNumDaysUntilLicenseExpiration());
    }

    @Test
    public void expressEditionRules() {
        License express = new License(LicenseType.FactFinderExpress, "L", "id", 1, null, "5.2", "collector-host");
        // Bound to 5.2, 5.9.1 passes while 6.0 fails: a different minor version is accepted, a
        // different major version is not.
        assertTrue(express.isValidProductMajorVersion("5.9.1"));
        assertFalse(express.isValidProductMajorVersion("6.0"));
        assertFalse("express ignores the collector count", express.isNumCollectorsExceeded(7));
        // plain allows 5 collectors: 6 exceeds the limit, 5 does not.
        assertTrue(plain(null, "").isNumCollectorsExceeded(6));
        assertFalse(plain(null, "").isNumCollectorsExceeded(5));

        for (String local : new String[] { "localhost", "127.0.0.1" }) {
            try {
                new License(LicenseType.FactFinderExpress, "L", "id", 1, null, "5.2", local);
                fail(local + " accepted for Express");
            } catch (UnsupportedOperationException expected) {
            }
        }
        try {
            new License(LicenseType.FactFinderExpress, "L", "id", 2, null, "5.2", "collector-host");
            fail("Express with two collectors accepted");
        } catch (UnsupportedOperationException expected) {
        }
        try {
            // 31 days is one past the 30 an Express trial allows.
            new License(LicenseType.FactFinderExpressTrial, "L", "id", 1, System.currentTimeMillis() + 31 * DateUtils.MILLIS_PER_DAY, null, "");
            fail("Express trial beyond 30 days accepted");
        } catch (UnsupportedOperationException expected) {
        }
    }
}
