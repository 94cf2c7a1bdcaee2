/*
 * Checks the address utilities in five areas. DataUtils parsing is tested in both lenient and
 * strict forms, along with IPv4's dotted-quad validation. IPv4.get is checked to return one
 * instance per address, with correct loopback and wildcard flags. IPv6 text is checked for
 * zero-run compression. A binary round trip through encodeIdentifyingInformation and
 * findByIdentifyingInformation is checked for both families. PortRange is checked for bound
 * normalisation.
 */
package com.zenlavio.util;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import org.junit.Test;

public class IPAddressTest {

    @Test
    public void strictParsingRejectsMalformedAddresses() {
        // Strict and lenient parsing agree on a valid address. Strict parsing throws
        // NumberFormatException for too few or too many octets, a value above 255, a non-digit or
        // a sign.
        assertEquals(DataUtils.ip4ToInt("10.1.2.3"), DataUtils.ip4ToIntStrict("10.1.2.3"));
        for (String bad : new String[] { "1.2.3", "1.2.3.4.5", "1.2.3.256", "1.2.x.4", "1.-2.3.4" }) {
            try {
                DataUtils.ip4ToIntStrict(bad);
                fail(bad + " accepted");
            } catch (NumberFormatException expected) {
            }
        }
        assertTrue(IPv4.isValidIPv4DottedQuad("10.0.0.1"));
        // Leading zeros are rejected in any octet, whether "010" or "00".
        assertFalse(IPv4.isValidIPv4DottedQuad("010.0.0.1"));
        assertFalse(IPv4.isValidIPv4DottedQuad("10.00.0.1"));
        assertFalse(IPv4.isValidIPv4DottedQuad("10.0.0.256"));
        assertFalse(IPv4.isValidIPv4DottedQuad("10.0.0"));
        assertFalse(IPv4.isValidIPv4DottedQuad(null));
    }

    @Test
    public void ipv4TextIntAndLoopback() {
        // high octets make the int negative; the text must survive the round trip
        assertEquals("192.168.1.200", DataUtils.IPv4ToString(DataUtils.ip4ToInt("192.168.1.200")));
        assertEquals("255.255.255.255", IPv4.get("255.255.255.255").toString());
        // Text and int lookups yield the very same object, not just equal ones.
        assertSame(IPv4.get("10.1.2.3"), IPv4.get(DataUtils.ip4ToInt("10.1.2.3")));
        assertTrue(IPv4.get("127.0.0.1").isLoopback());
        assertTrue(IPv4.get("127.1.2.3").isLoopback());
        assertFalse(IPv4.get("10.0.0.127").isLoopback());
        assertTrue(IPv4.ANY.isWildcard());
        // The wildcard drops its address text and labels the port, while a normal address prints
        // as address:port.
        assertEquals("Port 80", IPv4.ANY.toStringWithLabeledPortUnlessWildcard(80));
        assertEquals("10.0.0.1:80", IPv4.get("10.0.0.1").toStringWithPortUnlessWildcard(80));
    }

    /**
     * Packs eight 16-bit groups big-endian, so 0x2001 becomes bytes 0x20 and 0x01.
     */
    private static IPv6 v6(int... groups) {
        byte[] b = new byte[16];
        for (int i = 0; i < 8; i++) {
            b[2 * i] = (byte) (groups[i] >> 8);
            b[2 * i + 1] = (byte) groups[i];
        }
        return new IPv6(b);
    }

    @Test
    public void ipv6TextForm() {
        assertEquals("::1", v6(0, 0, 0, 0, 0, 0, 0, 1).toString());
        assertEquals("::", v6(0, 0, 0, 0, 0, 0, 0, 0).toString());
        assertEquals("2001:db8::1", v6(0x2001, 0xdb8, 0, 0, 0, 0, 0, 1).toString());
        assertEquals("fe80::", v6(0xfe80, 0, 0, 0, 0, 0, 0, 0).toString());
        // a single zero group is not shortened; the longest run wins, the first one on a tie
        assertEquals("2001:db8:0:1:1:1:1:1", v6(0x2001, 0xdb8, 0, 1, 1, 1, 1, 1).toString());
        // Zero runs sit at groups 1–2 (length two) and 4–6 (length three). Only the three-group
        // run becomes "::".
        assertEquals("2001:0:0:1::1", v6(0x2001, 0, 0, 1, 0, 0, 0, 1).toString());
        // Zero runs at groups 1–2 and 5–6 are both length two, so the earlier one is compressed.
        assertEquals("1::1:1:0:0:1", v6(1, 0, 0, 1, 1, 0, 0, 1).toString());
        // With a port, the IPv6 text is bracketed so its colons stay apart from the port's colon.
        assertEquals("[fe80::1]:8080", v6(0xfe80, 0, 0, 0, 0, 0, 0, 1).toStringWithPort(8080));
        // The IPv6 wildcard prints only the bare port, unlike IPv4's "Port 80" label.
        assertEquals("8080", v6(0, 0, 0, 0, 0, 0, 0, 0).toStringWithPortUnlessWildcard(8080));

        assertTrue(v6(0, 0, 0, 0, 0, 0, 0, 1).isLoopback());
        assertFalse(v6(0, 0, 0, 0, 0, 0, 0, 0).isLoopback());
        // A first group of 0x100 makes the address differ from ::1 even though it ends in 1.
        assertFalse(v6(0x100, 0, 0, 0, 0, 0, 0, 1).isLoopback());
        assertTrue(v6(0, 0, 0, 0, 0, 0, 0, 0).isWildcard());
        assertEquals(v6(0x2001, 0xdb8, 0, 0, 0, 0, 0, 1), v6(0x2001, 0xdb8, 0, 0, 0, 0, 0, 1));
    }

    @Test
    public void identifyingInformationRoundTripsBothFamilies() throws Exception {
        IPvX[] ips = { IPv4.get("10.20.30.40"), v6(0x2001, 0xdb8, 0, 0, 0, 0, 0, 7) };
        for (IPvX ip : ips) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ip.encodeIdentifyingInformation(new DataOutputStream(bytes));
            // The decoded bytes alone decide which family comes back, so the class is asserted as
            // well as equality.
            IPvX back = IPvX.findByIdentifyingInformation(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
            assertEquals(ip.getClass(), back.getClass());
            assertEquals(ip, back);
            assertEquals(ip.toString(), back.toString());
        }
    }

    @Test
    public void portRangeIsOrdered() {
        // The constructor swaps reversed bounds, so equals, hashCode and toString all see 80–90.
        PortRange r = new PortRange(90, 80);
        assertEquals(80, r.low);
        assertEquals(90, r.high);
        assertEquals(new PortRange(80, 90), r);
        assertEquals(new PortRange(80, 90).hashCode(), r.hashCode());
        assertEquals("80-90", r.toString());
        assertFalse(new PortRange(80, 91).equals(r));
    }
}
