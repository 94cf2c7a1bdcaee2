package com.zenlavio.util;

/**
 * Like String.intern, but backed by a WeakCanonicalMap
 */
public class BlueIntern {
    private static final WeakCanonicalMap<String> BlueInternedStringMap = new WeakCanonicalMap<String>();

    /**
     * Returns the instance WeakCanonicalMap keeps as canonical for s.
     */
    public static String blueIntern(String s) {
        return BlueInternedStringMap.getCanonicalValue(s);
    }
}
