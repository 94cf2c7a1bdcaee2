/*
 * Writes ints, shorts and longs to a stream as little-endian bytes, lowest byte first, with one
 * write call per byte.
 */
package com.zenlavio.util;

import java.io.IOException;
import java.io.OutputStream;

public class ByteOrder {

    public static void writeAsLittleEndianInt(int v, OutputStream os) throws IOException {
        os.write((byte) (v & 0xff));
        os.write((byte) ((v & 0xff00) >> 8 & 0xff));
        os.write((byte) ((v & 0xff0000) >> 16 & 0xff));
        // Masking with 0xff000000 gives a negative int when the top bit is set, and >> carries the
        // sign; the trailing & 0xff drops those bits, so v = 0x80000000 writes 0x80.
        os.write((byte) ((v & 0xff000000) >> 24 & 0xff));
    }

    /**
     * Only the low 16 bits of v are written, and any higher bits are ignored.
     */
    public static void writeAsLittleEndianShort(int v, OutputStream os) throws IOException {
        os.write((byte) (v & 0xff));
        os.write((byte) ((v & 0xff00) >> 8 & 0xff));
    }

    public static void writeAsLittleEndianLong(long v, OutputStream os) throws IOException {
        os.write((byte) (v & 0xff));
        os.write((byte) ((v & 0xff00) >> 8 & 0xff));
        os.write((byte) ((v & 0xff0000) >> 16 & 0xff));
        os.write((byte) ((v & 0xff000000) >> 24 & 0xff));
        os.write((byte) ((v & 0xff00000000L) >> 32 & 0xff));
        os.write((byte) ((v & 0xff0000000000L) >> 40 & 0xff));
        os.write((byte) ((v & 0xff000000000000L) >> 48 & 0xff));
        os.write((byte) ((v & 0xff00000000000000L) >> 56 & 0xff));
    }

}
