package com.zenlavio.ms.blackbox;

public class BlackBoxConstants {

    /**
     * One hour in milliseconds: 60 * 60 * 1000 = 3,600,000.
     */
    public static final long BlackBoxMaxFileWidth = 1 * 60 * 60 * 1000; // each file is an hour "wide"

    /**
     * 61 file widths, i.e. 219,600,000 ms.
     */
    public static final long BlackBoxTimeWindow = BlackBoxMaxFileWidth * 61; // 61 hours

    public static final String BlackBoxFileSuffix = ".bb";

    public static final String BlackBoxIndexFileNameSuffix = ".bbindex.event";

    /**
     * A null name gives false, and the suffix match ignores case.
     */
    public static boolean isBB(String filename) {
        return filename == null ? false : filename.toLowerCase().endsWith(BlackBoxFileSuffix);
    }

    public static boolean isBBIndex(String filename) {
        return filename == null ? false : filename.toLowerCase().endsWith(BlackBoxIndexFileNameSuffix);
    }

}
