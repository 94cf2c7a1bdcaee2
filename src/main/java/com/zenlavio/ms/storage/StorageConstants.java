/*
 * Classifies storage file names by a suffix that ignores case. Each test returns false for null.
 */
package com.zenlavio.ms.storage;

public class StorageConstants {
    public final static String Storage_Directory = "storage";
    public final static String Storage_Suffix = ".ndat";
    public final static String Temp_Directory = "temp";

    public static boolean isNDAT(String name) {
        return name != null && name.toLowerCase().endsWith(Storage_Suffix);
    }

    public static boolean isQDAT(String name) {
        return name != null && name.toLowerCase().endsWith(".qdat");
    }

    public static boolean isSmodel(String name) {
        return name != null && name.toLowerCase().endsWith(".smodel");
    }

    /**
     * True for .ndat, .qdat or .smodel, so "A.SMODEL" also qualifies.
     */
    public static boolean isAnyValidStorageFile(String name) {
        return StorageConstants.isNDAT(name) || StorageConstants.isQDAT(name) || StorageConstants.isSmodel(name);
    }

    public static boolean isNdatOrQdat(String name) {
        return isNDAT(name) || isQDAT(name);
    }
}
