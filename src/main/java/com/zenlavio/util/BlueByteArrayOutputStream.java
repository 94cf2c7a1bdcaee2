package com.zenlavio.util;

import java.io.ByteArrayOutputStream;

/**
 * ByteArrayOutputStream that gives direct access to its internal buffer.
 */
public class BlueByteArrayOutputStream extends ByteArrayOutputStream {

    public BlueByteArrayOutputStream() {
        super();
    }

    public BlueByteArrayOutputStream(int size) {
        super(size);
    }

    /**
     * Returns the live internal array, not a copy. Only the first size() bytes hold data, and
     * later writes may replace the array.
     */
    public byte[] getRawByteBuffer() {
        return buf;
    }
}
