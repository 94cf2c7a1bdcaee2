/*
 * Defines the black-box file timing constants and the filename suffix tests that the other classes
 * use to pick out data files (`.bb`) and index files (`.bbindex.event`).
 */
package com.zenlavio.ms.blackbox;

import com.zenlavio.util.DateUtils;

public class BlackBoxConstants {

    /**
     * One hour in milliseconds.
     */
    public static final long BlackBoxMaxFileWidth = DateUtils.OneHourInMillis; // each file is an hour "wide"

    public static final long BlackBoxTimeWindow = BlackBoxMaxFileWidth * 61; // 61 hours

    public static final String BlackBoxFileSuffix = ".bb";

    public static final String BlackBoxIndexFileNameSuffix = ".bbindex.event";

    /**
     * The match ignores case, and null gives false, so callers can pass raw directory listing
     * names.
     */
    public static boolean isBB(String filename) {
        return filename == null ? false : filename.toLowerCase().endsWith(BlackBoxFileSuffix);
    }

    public static boolean isBBIndex(String filename) {
        return filename == null ? false : filename.toLowerCase().endsWith(BlackBoxIndexFileNameSuffix);
    }

}
