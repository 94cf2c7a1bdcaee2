/*
 * Rebuilds a model from a snapshot, which is either a directory or an archive unpacked into a
 * temporary directory. Candidate names are the .ndat and .qdat files in that directory, and
 * nameToStream opens each one from there. close deletes the directory only when this class
 * unpacked it.
 */
package com.zenlavio.ms.storage;

import com.zenlavio.factfinder.model.time.HistoricalTime;
import com.zenlavio.ms.server.MsMain;
import com.zenlavio.util.DirUtils;
import com.zenlavio.util.UnZipper;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.jfree.io.IOUtils;

public class SnapshotModelRecreator extends NdatModelRecreator {
    private File snapshotDir;
    private boolean unpacked;

    public SnapshotModelRecreator(File file, long beginMs, long endMs) throws IOException {
        super(beginMs, endMs);
        getSnapshotDir(file);
    }

    /**
     * Both constructors call this right after super, and it must run before any other method that
     * reads snapshotDir.
     */
    protected void getSnapshotDir(File file) throws IOException {
        if (file.isDirectory()) {
            this.snapshotDir = file;
        }
        else {
            File tmp;
            // With no running server, the archive is unpacked under the JVM's system temp
            // directory.
            if (MsMain.getServer() == null){
                 tmp = new File(System.getProperty("java.io.tmpdir"));
            }
            else {
                tmp = MsMain.getServer().getNewStorage().getTempDir();
            }
            // The directory is named after the archive minus its extension, so "snap1.zip" unpacks
            // into <tmp>/snap1.
            snapshotDir = new File(tmp, IOUtils.getInstance().stripFileExtension(file.getName()));
            // Set so that close knows the directory is a private copy it may delete.
            unpacked = true;
            UnZipper.unzip(file, snapshotDir);
        }
    }

    public SnapshotModelRecreator(File file, HistoricalTime whenever) throws IOException {
        super(whenever);
        getSnapshotDir(file);

    }

    @Override protected String[] getCandidateNames() {
        List<String> accum = new ArrayList<String>();
        for (File f : snapshotDir.listFiles()) {
            if (StorageConstants.isNDAT(f.getName()) || StorageConstants.isQDAT(f.getName())) {
                accum.add(f.getName());
            }
        }
        return accum.toArray(new String[]{});
    }

    @Override protected InputStream nameToStream(String name) throws IOException {
        return new FileInputStream(new File(snapshotDir, name));
    }

    /**
     * Deletion sits in the finally block, so it runs even if super.close throws. A directory
     * passed in by the caller is never deleted.
     */
    @Override public void close() throws IOException {
        try {
            super.close();
        }
        finally {
            if (unpacked) {
                DirUtils.thoroughlyDelete(snapshotDir);
            }
        }
    }

    /**
     * Copies only the names kept by the superclass filter, each under the same name in outDir.
     */
    @Override public void addFilesToDir(File outDir) throws IOException {
        for (String zipName : this.getFilteredCandidateNames()) {
           com.zenlavio.util.IOUtils.copyFile(new File(snapshotDir, zipName), new File(outDir, zipName));
        }
    }
}
