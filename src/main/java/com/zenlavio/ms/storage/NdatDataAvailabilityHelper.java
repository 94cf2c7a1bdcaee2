/*
 * Answers data-availability queries for one snapshot directory of files, with no live source.
 * Replay files are listed by the start time at the front of their names, and trace streams are
 * found by a session-id suffix. Model recreation is handed to SnapshotModelRecreator on the same
 * directory. Trace metadata is scraped once, in the constructor, and shared by every later call.
 */
package com.zenlavio.ms.storage;

import com.zenlavio.factfinder.model.time.HistoricalTime;
import com.zenlavio.ms.rmi.RProgress;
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
 * A {@link DataAvailabilityHelper} implementation for snapshot environments
 * (i.e. no live data -- just a bunch of NDAT files period).
 */
public class NdatDataAvailabilityHelper implements DataAvailabilityHelper
{
  private final TraceMetadataScraper traceMetadata;
  private final File snapshotDir;

  /**
   * Basic constructor to create a new data availability helper
   * given a data source directory.
   * 
   * @param snapshotDir parent directory of all known data (required)
   */
  public NdatDataAvailabilityHelper (File snapshotDir)
  {
    this.snapshotDir = snapshotDir;
    this.traceMetadata = TraceMetadataScraper.buildForSnapshot(snapshotDir);
  }

  @Override
  public StorageDirTools.StorageFileInfo[] enumerateAvailableData ()
  {
    List<StorageDirTools.StorageFileInfo> files = new ArrayList<StorageDirTools.StorageFileInfo>();
    for (File file : snapshotDir.listFiles())
    {
      if (StorageConstants.isNDAT(file.getName()))
      {
        String fn = file.getName();
        // The name must begin with decimal digits up to its first dot, so "1400000000000.ndat"
        // yields 1400000000000. A name without a dot, or with non-digits before the dot, throws
        // here and aborts the whole listing.
        long startTime = Long.parseLong(fn.substring(0, fn.indexOf(".")));
        long sizePosition = file.length();
        // Files shorter than 200 bytes are left out of the result.
        if (sizePosition >= 200L ||
            sizePosition == -1)
        {
          files.add(new StorageDirTools.StorageFileInfo(startTime));
        }
      }
    }
    Collections.sort(files);
    return files.toArray(new StorageDirTools.StorageFileInfo[files.size()]);
  }

  @Override
  public boolean willSatisifyTimeRangeFromBlackBox (long aTime, long bTime)
  {
    // Always false, so no time range is ever served from the black box.
    return false;
  }

  @Override
  public IModelRecreator getWorldAtTime (RProgress progress, HistoricalTime aTime) throws IOException
  {
    return new SnapshotModelRecreator(snapshotDir, aTime);
  }

  @Override
  public IModelRecreator getDefaultModelRecreator (long aTime, long bTime) throws IOException
  {
    return new SnapshotModelRecreator(snapshotDir, aTime, bTime);
  }

  @Override
  public boolean hasTraceData (UUID sessionId)
  {
    // The match is case-insensitive and only checks the suffix, so a name like
    // "prefix-<uuid>.STRC" counts.
    String fileName = (sessionId.toString() + ".strc").toLowerCase();
    File[] files = snapshotDir.listFiles();
    for (File file : files)
    {
      if (file.getName().toLowerCase().endsWith(fileName))
      {
        return true;
      }
    }
    return false;
  }

  @Override
  public InputStream getTraceInputStream (UUID sessionId) throws IOException
  {
    String fileName = (sessionId.toString() + ".strc").toLowerCase();
    for (File file : snapshotDir.listFiles())
    {
      // If several files match, the first one in listFiles order is opened.
      if (file.getName().toLowerCase().endsWith(fileName))
      {
        return new FileInputStream(file);
      }
    }
    throw new IOException("No entry found for " + sessionId);
  }

  @Override
  public List<TraceMetadataScraper.TraceMetadata> getTraceMetadata ()
  {
    return traceMetadata.getTraceMetadata();
  }
}
