package com.zenlavio.util;

import java.io.Serializable;
import java.util.Comparator;

/**
 * Compare two Strings, one of which could be a hostname and the other or both, an IP address. IP addresses sort before hostnames;
 * two IP addresses are compared as IPv4 values, two hostnames as plain strings.
 */
public class HostnameComparator implements Comparator, Serializable {
    /** See {@link Comparator#compare(Object, Object)} */
    public int compare(Object o1, Object o2) {
        // Both arguments must be non-null. An IP always sorts before a hostname, so a mixed list
        // puts all IPs first.
        String s1 = o1.toString();
        String s2 = o2.toString();
        boolean s1_isIP = IPv4.isValidIPv4DottedQuad(s1);
        boolean s2_isIP = IPv4.isValidIPv4DottedQuad(s2);
        if (s1_isIP && s2_isIP) {
            // IPs are compared through IPv4 values, not as strings.
            return IPv4.get(s1).compareTo(IPv4.get(s2));
        } else if (s1_isIP && !s2_isIP) {
            return -1;
        } else if (!s1_isIP && s2_isIP) {
            return 1;
        } else {
            return s1.compareTo(s2);
        }
    }

}
