/*
 * Serves a stored black-box snapshot directory to callers that query available data, rebuild a
 * model for a time window, or read trace files. Data files are expected one directory level down,
 * as `<snapshotDir>/<subdir>/<start>.bb`. Each listed file becomes a timestamped entry. Model
 * requests get a new BlackBoxModelRecreator over the whole snapshot directory. Trace data is read
 * from `<uuid>.strc` files directly in the snapshot directory, and trace metadata comes from a
 * scraper built for that directory.
 */
package com.zenlavio.ms.blackbox;

import com.zenlavio.factfinder.model.time.HistoricalTime;
import com.zenlavio.ms.rmi.RProgress;
import com.zenlavio.ms.server.MsMain;
import com.zenlavio.ms.storage.DataAvailabilityHelper;
import com.zenlavio.ms.storage.IModelRecreator;
import com.zenlavio.ms.storage.StorageDirTools;
import com.zenlavio.ms.trace.TraceMetadataScraper;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

/**
 * For snapshots that are stored in a naked directory structure.
 */
public class BlackBoxDataAvailabilityHelper implements DataAvailabilityHelper {

    /**
     * Root of the snapshot. Every lookup in this class resolves paths against it.
     */
    private final File             snapshotDir;

    public BlackBoxDataAvailabilityHelper(File snapshotDir) throws IOException {
        this.snapshotDir = snapshotDir;
        File tmp;
        if (MsMain.getServer() == null) {
            tmp = new File(System.getProperty("java.io.tmpdir"));
        } else {
            tmp = MsMain.getServer().getNewStorage().getTempDir();
        }
    }


    /**
     * Scans only the immediate subdirectories. For example, `agentA/1700000000000.bb` yields
     * timestamp 1700000000000, taken from the lowercased name up to its first dot. Files lying
     * directly in snapshotDir are ignored, and a non-numeric prefix makes Long.parseLong throw
     * NumberFormatException.
     */
    public StorageDirTools.StorageFileInfo[] enumerateAvailableData() {
        final List<StorageDirTools.StorageFileInfo> entries = new ArrayList<StorageDirTools.StorageFileInfo>();
        // XXX: explicitly not supporting nested dirs here.
        File[] topLevelChildren = snapshotDir.listFiles();
        for (File child : topLevelChildren) {
            if (child.isDirectory()) {
                for (File mergeFile : child.listFiles()) {
                    String name = mergeFile.getName().toLowerCase();
                    if (BlackBoxConstants.isBB(name)) {
                        long timeStamp = Long.parseLong(name.substring(0, name.indexOf(".")));
                        entries.add(new StorageDirTools.StorageFileInfo(timeStamp));
                    }
                }
            }
        }
        // Sorting by the entries' natural order gives callers a list that is ordered independently
        // of the file system's listing order.
        Collections.sort(entries);
        return entries.toArray(new StorageDirTools.StorageFileInfo[entries.size()]);        
    }

    /**
     * Returns false for every range.
     */
    public boolean willSatisifyTimeRangeFromBlackBox(long startTime, long endTime) {
        return false;
    }

    /**
     * The progress argument is not used here. Progress is reported later, when the returned
     * recreator's find runs.
     */
    public IModelRecreator getWorldAtTime(RProgress progress, HistoricalTime time) throws IOException {
        return new BlackBoxModelRecreator(time, snapshotDir);
    }

    /**
     * Wraps the raw start time and width in a HistoricalTime, so this gives the same recreator as
     * getWorldAtTime.
     */
    public IModelRecreator getDefaultModelRecreator(long timeMs, long windowWidth) throws IOException {
        return new BlackBoxModelRecreator(new HistoricalTime(timeMs, windowWidth), snapshotDir);
    }

    /**
     * A trace counts as present only if its file exists and this process can read it.
     */
    public boolean hasTraceData(UUID id) {
        File trace = new File(snapshotDir, id + ".strc");
        return trace.canRead();
    }

    /**
     * The caller owns the returned stream and must close it. A missing file raises
     * FileNotFoundException.
     */
    public InputStream getTraceInputStream(UUID id) throws IOException {
        File trace = new File(snapshotDir, id + ".strc");
        return new FileInputStream(trace);
    }

    public List<TraceMetadataScraper.TraceMetadata> getTraceMetadata() {
        TraceMetadataScraper scraper = TraceMetadataScraper.buildForDir(snapshotDir);
        return scraper.getTraceMetadata();
    }

}
