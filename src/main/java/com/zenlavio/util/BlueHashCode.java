package com.zenlavio.util;

/**
 * Allows for building up hash codes as fields are visited in a class
 */
public class BlueHashCode {
    private int result;

    public BlueHashCode() {
        this.result = 17;
    }

    public void include(int i) {
        // Plain addition, so the result does not depend on the order in which fields are included.
        result += i;
    }

    public void include(long l) {
        // Folds the high and low halves together; e.g. 1L << 32 gives 1.
        int asInt = (int) (l ^ (l >>> 32));
        include(asInt);
    }

    public void include(byte b) {
        include((int) b);
    }

    public void include(boolean b) {
        include(b ? 1 : 0);
    }

    public void include(String s) {
        // A null string counts as 0.
        include(s == null ? 0 : s.hashCode());
    }

    public int getResult() {
        return result;
    }
}
