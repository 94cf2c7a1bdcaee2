/*
 * Reports what data a snapshot directory holds, using only the .qdat data files and the .strc
 * trace files found directly in that directory. enumerateAvailableData reads a timestamp from each
 * data file's name. The two recreator methods wrap the same directory in a TwoPassQueryParams and
 * hand it to a QdatModelRecreator. Trace lookups match files by a session-UUID suffix. Trace
 * metadata is scraped once, in the constructor, and every later getTraceMetadata call serves that
 * result.
 */
package com.zenlavio.ms.storage;

import com.zenlavio.factfinder.model.time.HistoricalTime;
import com.zenlavio.factfinder.model.util.SubmodelQuery;
import com.zenlavio.factfinder.model.util.SubmodelQuery.WholeModel;
import com.zenlavio.ms.rmi.RProgress;
import com.zenlavio.ms.storage.StorageDirTools.StorageFileInfo;
import com.zenlavio.ms.storage.query.QdatModelRecreator;
import com.zenlavio.ms.storage.query.TwoPassQueryParams;
import com.zenlavio.ms.trace.TraceMetadataScraper;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import static com.zenlavio.ms.storage.StorageConstants.isQDAT;

public class QdatDataAvailabilityHelper implements DataAvailabilityHelper {
    private final File snapshotDir;
    private final TraceMetadataScraper traceMetadata;
    private final SubmodelQuery submodelQuery;

    public QdatDataAvailabilityHelper(File snapshotDir, SubmodelQuery submodelQuery) {
        this.snapshotDir = snapshotDir;
        this.submodelQuery = submodelQuery;
        this.traceMetadata = TraceMetadataScraper.buildForSnapshot(snapshotDir);
    }

    @Override public StorageFileInfo[] enumerateAvailableData() {
        List<StorageFileInfo> accum = new ArrayList<StorageFileInfo>();
        for (File f : snapshotDir.listFiles()) {
            if (isQDAT(f.getName())) {
                String fileName = f.getName();
                // The timestamp is the part of the name before the first dot, so "1500.qdat" gives
                // 1500. A name whose prefix is not a number makes parseLong throw
                // NumberFormatException out of this method.
                long when = Long.parseLong(fileName.substring(0, fileName.indexOf(".")));
                long size = f.length();
                // Files smaller than EMPTY_FILE_THRESHHOLD (200 bytes) are treated as empty and
                // left out. A reported length of -1 is kept.
                if (size >= StorageDirTools.EMPTY_FILE_THRESHHOLD || size == -1) { // presume -1 is fine
                    accum.add(new StorageFileInfo(when));
                }
            }
        }
        // Sorts in ascending order of when, using StorageFileInfo.compareTo, because listFiles
        // returns entries in no guaranteed order.
        Collections.sort(accum);
        return accum.toArray(new StorageFileInfo[accum.size()]);
    }

    @Override public boolean willSatisifyTimeRangeFromBlackBox(long beginMs, long endMs) {
        // Always false, so callers never rely on black-box data from this helper.
        return false;
    }

    @Override public IModelRecreator getWorldAtTime(RProgress progressListener, HistoricalTime whenever) throws IOException {
        TwoPassQueryParams params;
        // Always asks for the whole model and ignores the submodelQuery given to the constructor.
        params = new TwoPassQueryParams(snapshotDir, whenever, new WholeModel());
        return new QdatModelRecreator(params);
    }

    @Override public IModelRecreator getDefaultModelRecreator(long beginMs, long endMs) throws IOException {

        // Unlike getWorldAtTime, this limits the query to the submodelQuery given at construction,
        // over the range from beginMs to endMs.
        TwoPassQueryParams params = new TwoPassQueryParams(snapshotDir, new HistoricalTime(beginMs, endMs), submodelQuery);
        return new QdatModelRecreator(params);
    }

    @Override
    public boolean hasTraceData(UUID traceSession) {
        // The match ignores case and only checks the end of the name, so a file such as
        // "x-<uuid>.STRC" also matches.
        String traceKey = (traceSession.toString() + ".strc").toLowerCase();
        for (File f : snapshotDir.listFiles()) {
            if (f.getName().toLowerCase().endsWith(traceKey))
                return true;
        }
        return false;
    }

    @Override
    public InputStream getTraceInputStream(UUID traceSession) throws IOException {
        String traceKey = (traceSession.toString() + ".strc").toLowerCase();
        // Returns a stream on the first matching file in listFiles order. The caller must close
        // it.
        for (File f : snapshotDir.listFiles()) {
            if (f.getName().toLowerCase().endsWith(traceKey))
                return new FileInputStream(f);
        }
        // Reached only when no file in the directory ends with the session's key.
        throw new IOException("No entry found for " + traceSession);
    }

    @Override
    public List<TraceMetadataScraper.TraceMetadata> getTraceMetadata() {
        return traceMetadata.getTraceMetadata();
    }

}
