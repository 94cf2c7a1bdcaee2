package com.zenlavio.ms.storage;

import com.zenlavio.factfinder.model.time.HistoricalTime;
import com.zenlavio.ms.rmi.RProgress;
import com.zenlavio.ms.trace.TraceMetadataScraper;

import java.io.IOException;
import java.io.InputStream;
import java.rmi.RemoteException;
import java.util.List;
import java.util.UUID;

/**
 * Mediates between clients and the methods use for data recording and playback.
 *
 */
public interface DataAvailabilityHelper
{
	/**
	 * Enumerates the available data files.
	 */
	public StorageDirTools.StorageFileInfo[] enumerateAvailableData();
	
	/**
	 * Returns true if the time range specified could be satisfied using .fff snapshot files.
	 */
	public boolean willSatisifyTimeRangeFromBlackBox(long startTime, long endTime);
	
	/**
	 * Gets a world in it's state at the given historical time.
	 *
     * @throws IOException, RemoteException
	 */
	public IModelRecreator getWorldAtTime(RProgress progress, HistoricalTime historicalTime)
			throws IOException, RemoteException;
	
	/**
	 * Gets a world recreator with a default start and end time.
	 */
	public IModelRecreator getDefaultModelRecreator(long startTime, long endTime)
			throws IOException;
	
	/**
	 * Whether trace data is held for the given UUID.
	 */
	public boolean hasTraceData(UUID uuid);

	/**
	 * Opens the trace data for the given UUID.
	 */
	public InputStream getTraceInputStream(UUID uuid)
		throws IOException;

	/**
	 * Lists metadata describing the stored traces.
	 */
	public List<TraceMetadataScraper.TraceMetadata> getTraceMetadata();
}
