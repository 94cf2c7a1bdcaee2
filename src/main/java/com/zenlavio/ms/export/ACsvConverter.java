/*
 * Base for the storage-directory CSV exporters, holding the directory and the selected time range.
 * Subclasses use it to check that the range has stored data and to pick a recent NDAT file for
 * their query.
 */
package com.zenlavio.ms.export;

import com.zenlavio.factfinder.model.time.HistoricalTime;
import com.zenlavio.factfinder.model.util.SubmodelQuery;
import com.zenlavio.ms.storage.StorageConstants;
import com.zenlavio.ms.storage.query.QdatModelRecreator;
import com.zenlavio.ms.storage.query.TwoPassQueryParams;
import com.zenlavio.util.Closer;
import com.zenlavio.util.DirUtils;

import java.io.File;
import java.io.FileFilter;

public class ACsvConverter {

    protected final HistoricalTime timeSelection;
    protected final File storageDir;

    protected ACsvConverter(File storageDirectory, HistoricalTime timeSelection) {
        storageDir = storageDirectory;
        this.timeSelection = timeSelection;
    }

    /**
     * Gets the first readable NDAT starting between one hour before the selection and its end, or null.
     */
    protected File getCurrentHourFileOrNull() {
        File[] qdatFiles = DirUtils.fileList(storageDir.listFiles(new FileFilter() {
            public boolean accept(File file) {
                String filename = file.getName();
                if (!file.canRead() || !StorageConstants.isNDAT(filename)) {
                    return false;
                }
                // The number before the first dot of the file name is read as the file's start
                // time in milliseconds.
                long start = Long.parseLong(filename.substring(0, filename.indexOf('.')));
                // The window reaches one hour (3,600,000 ms) before the selection's left edge:
                // with a left time of 7,200,000 and a right time of 10,800,000, files starting
                // from 3,600,000 up to 10,800,000 pass.
                return start >= timeSelection.getLeftTime() - 3600000L
                        && start <= timeSelection.getRightTime();
            }
        }));
        return qdatFiles.length == 0 ? null : qdatFiles[0];
    }

    protected boolean storageDirHasDataForRequest() {
        QdatModelRecreator qmr = null;
        try {
            qmr = new QdatModelRecreator(new TwoPassQueryParams(storageDir, timeSelection, new SubmodelQuery.WholeModel()));
            // There is data when the recreator finds at least one candidate file for the whole
            // model over the selection.
            final String[] files = qmr.getFilteredCandidateNames();
            return files.length != 0;
        } catch (Exception ex) {
            // Any failure, including building the recreator, is passed on with its cause.
            throw new RuntimeException("Could not read storage in " + storageDir, ex);
        } finally {
            Closer.close(qmr);
        }
    }

    /**
     * Signals a command-line usage problem, which the exporter's main reports without a stack
     * trace.
     */
    @SuppressWarnings("serial")
    protected static class UsageException extends RuntimeException {
    }
}
