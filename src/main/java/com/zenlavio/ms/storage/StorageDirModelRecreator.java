/*
 * Rebuilds a model from the .ndat files directly inside a storage directory. Unlike the snapshot
 * variant, it ignores .qdat files and never deletes anything.
 */
package com.zenlavio.ms.storage;

import com.zenlavio.factfinder.model.time.HistoricalTime;
import com.zenlavio.util.IOUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;

public class StorageDirModelRecreator extends NdatModelRecreator {
    private final File storageDir;

    /**
     * Turns the millisecond range into a HistoricalTime and reuses the other constructor.
     */
    public StorageDirModelRecreator(File storageDir, long beginMs, long endMs) {
        this(storageDir, new HistoricalTime(beginMs, endMs));
    }

    public StorageDirModelRecreator(File storageDir, HistoricalTime whenever) {
        super(whenever);
        this.storageDir = storageDir;
    }

    @Override
    protected String[] getCandidateNames() {
        // File.list returns null when storageDir is not a directory or cannot be read.
        return storageDir.list(new FilenameFilter() {
            @Override public boolean accept(File dir, String name) {
                return StorageConstants.isNDAT(name);
            }
        });
    }

    @Override protected InputStream nameToStream(String name) throws IOException {
        return new FileInputStream(new File(storageDir, name));
    }

    /**
     * Copies each name the superclass filter keeps into outDir under the same name, leaving the
     * source in place.
     */
    @Override public void addFilesToDir(File outDir) throws IOException {
        for (String ndatName : getFilteredCandidateNames()) {
            IOUtils.copyFile(new File(storageDir, ndatName), new File(outDir, ndatName));
        }
    }
}
