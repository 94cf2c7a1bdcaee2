/*
 * Tells the running server which historical data it can serve, and builds model recreators for a
 * requested time range. The available start times are the storage directory's files merged with
 * the black-box index entries of live machines. getWorldAtTime reads from the black box when
 * rewind is allowed, this helper was built with black box enabled and the range ends recently
 * enough; otherwise it runs a QDAT query over the storage directory. Storage, the live model and
 * the trace directory all come from MsMain.getServer(), and the only state kept here is the
 * black-box flag.
 */
package com.zenlavio.ms.storage;

import com.zenlavio.data.IEventNode;
import com.zenlavio.factfinder.model.Machine;
import com.zenlavio.factfinder.model.time.HistoricalTime;
import com.zenlavio.factfinder.model.util.SubmodelQuery;
import com.zenlavio.factfinder.ui.util.BlueSwingUtilities;
import com.zenlavio.ms.blackbox.BlackBoxConstants;
import com.zenlavio.ms.blackbox.BlackBoxFetcher;
import com.zenlavio.ms.rmi.RProgress;
import com.zenlavio.ms.server.Collector;
import com.zenlavio.ms.server.Globals;
import com.zenlavio.ms.server.MsMain;
import com.zenlavio.ms.server.MsServerConfiguration;
import com.zenlavio.ms.storage.StorageDirTools.StorageFileInfo;
import com.zenlavio.ms.storage.query.QdatModelRecreator;
import com.zenlavio.ms.storage.query.TwoPassQueryParams;
import com.zenlavio.ms.trace.TraceMetadataScraper;
import com.zenlavio.ms.trace.TraceMetadataScraper.TraceMetadata;
import com.zenlavio.util.DeleteableFile;
import com.zenlavio.util.DirUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;

public class DefaultDataAvailabilityHelper implements DataAvailabilityHelper
{
    /**
     * Fixed at construction; when false, willSatisifyTimeRangeFromBlackBox returns false whatever
     * the times.
     */
    private boolean allowBlackBox;
    
    public DefaultDataAvailabilityHelper(boolean allowBlackBox)
    {
	this.allowBlackBox = allowBlackBox;
    }

    @Override
    public boolean willSatisifyTimeRangeFromBlackBox(long leftTime, long rightTime)
    {
	// Checked first, so without a running server or with rewind disabled the black box is never
	// chosen.
	if (MsMain.getServer() == null || !MsServerConfiguration.getCurrentCopy().allowsRewind())
	    return false;
	
	if (!allowBlackBox)
	    return false;
	
	// Only rightTime is tested, so a range that starts before the window still qualifies if it
	// ends inside it.
	if (timeIsPartiallyWithinBlackBoxWindow(System.currentTimeMillis(), rightTime))
	    return true;
	
	return false;
    }

    /**
     * With window W and now N, a rightTime of N - W + 1 is inside and N - W is not.
     */
    private boolean timeIsPartiallyWithinBlackBoxWindow(long now, long rightTime)
    {
	return rightTime > now - BlackBoxConstants.BlackBoxTimeWindow;
    }

    
    @Override
    public StorageFileInfo[] enumerateAvailableData()
    {
	// The caller must be on the Swing thread, as checked by BlueSwingUtilities.checkSwingThread.
	BlueSwingUtilities.checkSwingThread();
	
	List<StorageFileInfo> list = new ArrayList<StorageFileInfo>();
	list.addAll(Arrays.asList(StorageDirTools.getStorageFileInfo(MsMain.getServer().getNewStorage().getStorageDir())));
	list.addAll(getBlackBoxIndexes());
	
	// Sorts by StorageFileInfo's natural order, which getMinAvailableTime and getMaxAvailableTime
	// rely on when they take the first and last entries.
	Collections.sort(list);
	
	return list.toArray(new StorageFileInfo[] {});
    }

    private Collection<? extends StorageFileInfo> getBlackBoxIndexes()
    {
	List<StorageFileInfo> sfis = new ArrayList<StorageFileInfo>();
	    
	// Sessions with no machine in the model graph, or whose machine has no BlackBoxIndex event,
	// add nothing; otherwise each kid of the latest index adds one entry from its Start date.
	for (UUID asid : MsMain.getServer().getLiveModel().getCurrentAgentSessionIdsForBlackBox())
	{
	    Machine m = MsMain.getServer().getLiveModel().getModelGraph().getMachineByAgentSessionId(asid);
	    if (m == null)
		continue;

	    IEventNode latestIndex = m.getLastEventOfType("BlackBoxIndex");
	    if (latestIndex == null)
		continue;

	    for (IEventNode subnode : latestIndex.getKids())
	    {
		long date = subnode.getDateData("Start");			
		sfis.add(new StorageFileInfo(date));
	    }
	}
	
	return sfis;
	
    }

    /**
     * Takes the last entry, so the array is expected sorted as enumerateAvailableData returns it,
     * and returns null when it is empty. The minute is forced to 59 while seconds are kept, so an
     * entry at 14:20:05 gives 14:59:05.
     */
    public static GregorianCalendar getMaxAvailableTime(StorageFileInfo[] timeChoices)
    {
	if (timeChoices.length < 1)
	    return null;		

	GregorianCalendar maxAvailable = new GregorianCalendar();
	maxAvailable.setTimeInMillis(timeChoices[timeChoices.length - 1].when);
	maxAvailable.set(GregorianCalendar.MINUTE, 59);	

	return maxAvailable;
    }
    
    /**
     * Returns null for an empty array, else the first entry's time unchanged.
     */
    public static GregorianCalendar getMinAvailableTime(StorageFileInfo[] timeChoices)
    {
	if (timeChoices.length < 1)
	    return null;

	GregorianCalendar minAvailable = new GregorianCalendar();
	minAvailable.setTimeInMillis(timeChoices[0].when);

	return minAvailable;
    }
    
    @Override
    public IModelRecreator getWorldAtTime(RProgress progress, HistoricalTime ht) throws IOException
    {
	long leftTime = ht.getLeftTime();
	long rightTime = ht.getRightTime();

	if (willSatisifyTimeRangeFromBlackBox(leftTime, rightTime))
	{
	    return getBlackBoxAtTime(progress, ht);
	}
	else
	{
	    File currentStorageFile = null;
	    NewStorageWriter currentWriter = MsMain.getServer().getNewStorage().getCurrentWriter();
	    // The live writer's file joins the query only when the range ends after that writer
	    // started, so a range ending before it began never reads it.
	    if (currentWriter != null && ht.getRightTime() > currentWriter.getStartTime())
	    {
		currentStorageFile = currentWriter.getFile();
	    }
	    TwoPassQueryParams qps = new TwoPassQueryParams(MsMain.getServer().getNewStorage().getStorageDir(), new HistoricalTime(leftTime, rightTime), new SubmodelQuery.WholeModel(), null, null, null, currentStorageFile, null);
	    return new QdatModelRecreator(qps);
	}
    }

    public IModelRecreator getBlackBoxAtTime(RProgress progress, HistoricalTime ht) throws IOException, RemoteException
    {
	// createTempFile reserves a unique name as a plain file; the next two calls delete it and
	// recreate that path as a directory.
	File tempDir = new DeleteableFile(File.createTempFile("ffbb", "dir", MsMain.getServer().getNewStorage().getTempDir()));
	DirUtils.thoroughlyDelete(tempDir);
	DirUtils.ensureDirectory(tempDir);

	HashSet<UUID> asids = MsMain.getServer().getLiveModel().getCurrentAgentSessionIdsForBlackBox();
	
	Globals.Log.info("Rewind tempDir is " + tempDir + " " + tempDir.isDirectory());
			
	    
	// Progress may be null; when present it is made indeterminate before the fetch starts.
	if (progress != null)
	{
	    progress.setIndeterminate(true);
	}	    
	    
	// The fetcher gets the temp directory, the black-box session ids, the time range, the server
	// and a new outbound listener; whatever downloadAndCompute returns is passed back directly.
	BlackBoxFetcher bbf = new BlackBoxFetcher(progress, tempDir, asids, ht, MsMain.getServer(), new Collector.OutboundListener());
	return bbf.downloadAndCompute();
    }
    
    @Override
    public IModelRecreator getDefaultModelRecreator(long leftTime, long rightTime) throws IOException
    {
	// Always reads the storage directory, with no black-box check.
	return new StorageDirModelRecreator(MsMain.getServer().getNewStorage().getStorageDir(), leftTime, rightTime);
    }

    @Override
    public boolean hasTraceData(UUID traceId)
    {
	// Trace files are named <uuid>.strc in the trace manager's directory; this only tests that
	// such a file can be read.
	return new File(MsMain.getServer().getTraceModeManager().getTracesDir(), traceId + ".strc").canRead();
    }

    @Override
    public InputStream getTraceInputStream(UUID traceId) throws IOException
    {
	File traceFile = new File(MsMain.getServer().getTraceModeManager().getTracesDir(), traceId + ".strc");
	// The caller owns the stream and must close it; a missing file raises FileNotFoundException.
	return new FileInputStream(traceFile);
    }

    @Override
    public List<TraceMetadata> getTraceMetadata()
    {
	// Scans the trace directory again on every call.
	return TraceMetadataScraper.buildForDir(MsMain.getServer().getTraceModeManager().getTracesDir()).getTraceMetadata();
    }
}
