/*
 * Lists the timestamped .ndat and .qdat files of a storage directory as StorageFileInfo values.
 * Files that are nearly empty or whose names do not start with a number are skipped.
 * StorageFileInfo is serializable and ordered by its timestamp.
 */
package com.zenlavio.ms.storage;

import com.zenlavio.ms.server.Globals;
import com.zenlavio.util.io.BlueSerializable;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class StorageDirTools {
    /**
     * Files shorter than this many bytes are treated as holding no data.
     */
    public static final int EMPTY_FILE_THRESHHOLD = 200;

    public static class StorageFileInfo implements Comparable<StorageFileInfo>, BlueSerializable {
        public final static long serialVersionUID = 4827136687201378323L;
        public final long when;
        public StorageFileInfo(long when_) {
            when = when_;
        }

        @Override public int compareTo(StorageFileInfo other) {
            // Compares the values instead of subtracting them, so timestamps far apart cannot
            // overflow an int result.
            return when > other.when ? 1 : when < other.when ? -1 : 0;
        }
    }

    public static StorageFileInfo[] getStorageFileInfo(String dir) {
        return getStorageFileInfo(new File(dir));
    }

    public static StorageFileInfo[] getStorageFileInfo(File dir) {

        File[] files = dir.listFiles(new FilenameFilter() {
            @Override public boolean accept(File dir1, String name) {
                return StorageConstants.isNDAT(name) || StorageConstants.isQDAT(name);
            }
        });
        // File's natural order is by path string, so "900.ndat" sorts after "1000.ndat". The
        // result follows name order, not numeric order.
        Arrays.sort(files); // Sort by file
        List<StorageFileInfo> accum = new ArrayList<StorageFileInfo>();
        for (File f : files) {
            String name = f.getName();
            try {
                // Takes the text before the first dot, so "1500.ndat" gives 1500. "abc.qdat" is
                // logged and skipped.
                long when = Long.parseLong(StringUtils.substringBefore(name, "."));
                long size = f.length();
                // Unlike the qdat helper, a length of -1 is not accepted here.
                if (size >= EMPTY_FILE_THRESHHOLD) {
                    StorageFileInfo sfi = new StorageFileInfo(when);
                    accum.add(sfi);
                }
            }
            catch (NumberFormatException e) {
                Globals.Log.warn("StorageDirTools skipping file: " + name);
            }

        }
        return accum.toArray(new StorageFileInfo[accum.size()]);
    }

    public static void main(String[] args) {
        // Resolves the relative "storage" directory against the working directory.
        StorageFileInfo[] allFiles = getStorageFileInfo(StorageConstants.Storage_Directory);
        for (StorageFileInfo sfi : allFiles) {
            System.out.println(sfi.when);
        }
    }
}
