package com.zenlavio.util;

import java.nio.charset.Charset;

/**
 * Contains constants and utilities for manipulating general data
 */
public class DataUtils {
    /** String name of the UTF-8 Character Set */
    static public final String UTF8 = "UTF-8";

    /** String name of the UTF-8 Character Set as Charset */
    static public final Charset Utf8Charset = Charset.forName(UTF8);

    static public String IPv4ToString(int i) {
        StringBuilder sb = new StringBuilder();
        sb.append(Integer.toString((i & 0xFF)));
        sb.append('.');
        sb.append(Integer.toString((i & 0xFF00) >> 8));
        sb.append('.');
        sb.append(Integer.toString((i & 0xFF0000) >> 16));
        sb.append('.');
        // The mask after the signed shift drops the sign-extended bits, so a top byte of 0xC0
        // prints 192, not -64.
        sb.append(Integer.toString((i >> 24) & 0xFF));
        return sb.toString();
    }

    static public int ip4ToInt(String s) {
        String[] parts = s.split("[.]");
        int i = 0;
        // Builds the int from the last part down so parts[0] lands in the lowest byte, matching
        // IPv4ToString. Each part is masked to 8 bits, so 256 becomes 0, and fewer than four parts
        // throws ArrayIndexOutOfBoundsException.
        i = (i << 8) | (Integer.parseInt(parts[3]) & 0xFF);
        i = (i << 8) | (Integer.parseInt(parts[2]) & 0xFF);
        i = (i << 8) | (Integer.parseInt(parts[1]) & 0xFF);
        i = (i << 8) | (Integer.parseInt(parts[0]) & 0xFF);
        return i;
    }

    static public int ip4ToIntStrict(String s) throws NumberFormatException {
        String[] parts = s.split("[.]");

        if (parts.length != 4) {
            throw new NumberFormatException("Invalid IPv4 address has " + parts.length + " parts");
        }

        int v[] = new int[4];
        for (int i = 0; i < 4; ++i) {
            try {
                v[i] = Integer.parseInt(parts[i]);
            } catch (NumberFormatException ex) {
                throw new NumberFormatException("Cannot parse '" + parts[i] + "' as a number");
            }

            if (v[i] < 0 || v[i] > 255) {
                throw new NumberFormatException("Invalid IPv4 address has part value " + v[i]);
            }
        }

        // The shifted octets never overlap, so the sum equals a bitwise OR, and a fourth part of
        // 128 or more makes the result negative.
        return (v[3] << 24) + (v[2] << 16) + (v[1] << 8) + v[0];
    }

}
