/*
 * Works out what kind of stored data a directory holds and builds the matching availability
 * helper, from which model recreators and model graphs for a time range are obtained.
 * getModelGraph chains the steps: type detection, helper, a default time when none is given,
 * recreator, then find and close. Detection can change the directory, because any NDAT file found
 * makes it convert the directory's NDAT files to QDAT through separate Java processes before it
 * reports Qdat.
 */
package com.zenlavio.ms.storage;

import com.zenlavio.factfinder.model.ModelGraph;
import com.zenlavio.factfinder.model.time.HistoricalTime;
import com.zenlavio.factfinder.model.util.SubmodelQuery;
import com.zenlavio.factfinder.ui.map.timenavigation.DurationRelation;
import com.zenlavio.factfinder.ui.viewstate.FactFinderViewState;
import com.zenlavio.ms.blackbox.BlackBoxConstants;
import com.zenlavio.ms.blackbox.BlackBoxDataAvailabilityHelper;
import com.zenlavio.ms.server.Globals;
import com.zenlavio.ms.snapshot.SnapshotManager;
import com.zenlavio.ms.storage.StorageDirTools.StorageFileInfo;
import com.zenlavio.ms.storage.query.QdatConverter;
import com.zenlavio.util.BlueProcessBuilder;
import com.zenlavio.util.DirUtils;
import com.zenlavio.util.SuffixFilter;

import java.io.File;
import java.io.IOException;
import java.rmi.RemoteException;
import java.util.Arrays;

public class FFFHelper
{
    public static enum FFFType
    {
	Ndat,
	Qdat,
	BlackBox
    };
    
    
    public static FFFType getFFFType(File dir) throws IOException
    {
	// The first entry that matches decides the type, and File.listFiles guarantees no particular
	// order.
	for (File f: dir.listFiles())
	{
	    if (StorageConstants.isNDAT(f.getName()))
	    {
		// convert all NDATs to QDATs, last file first
		File[] ndats = DirUtils.fileList(dir.listFiles(new SuffixFilter(".ndat")));
		for (int i = ndats.length - 1; i >= 0; i--)
		{
		    File ndat = ndats[i];
		    try
		    {
			BlueProcessBuilder.execJavaAndWait(QdatConverter.class, Arrays.asList(ndat.getCanonicalPath(), "--delete", "--smodel"));
		    } catch (IOException e)
		    {
			// A failed conversion is only logged; the loop goes on and Qdat is still returned.
			Globals.Log.error("Failed to convert ndat to qdat. " + ndat, e);
		    }
		}
		
		return FFFType.Qdat;
	    }
	    else if (StorageConstants.isQDAT(f.getName()))
	    {		
		return FFFType.Qdat;
	    }
	    else if (f.isDirectory())
	    {
		// A subdirectory counts as black-box data if any direct child passes isBB; otherwise
		// scanning continues.
		for (File zip: f.listFiles())
		{
		    if (BlackBoxConstants.isBB(zip.getName()))
		    {
			return FFFType.BlackBox;
		    }
		}
	    }
	}
	
	// no ndat, qdat, or valid blackbox files found
	Globals.Log.error("No .bb, .qdat or .ndat files found in " + dir);
	throw new IOException("No data found in " + dir);
    }

    public static DataAvailabilityHelper getDataAvailabilityHelper(File dir, SubmodelQuery submodelQuery) throws IOException
    {
	switch (getFFFType(dir))
	{
	case Ndat:
	{
	    return new NdatDataAvailabilityHelper(dir);
	}	
	    
	case Qdat:
	{
	    return new QdatDataAvailabilityHelper(dir, submodelQuery);
	}
	    
	case BlackBox:
	{
	    return new BlackBoxDataAvailabilityHelper(dir);
	}	
	}

	throw new IOException("Unexpected file type: " + dir);
	
    }

    public static HistoricalTime getDefaultTimeSelection(StorageFileInfo[] times)  throws IOException 
    {
	long time = times[0].when;
	// Ten minutes (600 * 1000 ms) after the earliest entry; times must hold at least one entry.
	return new HistoricalTime(time, 600 * 1000, DurationRelation.AFTER);
    }

    public static ModelGraph getModelGraph(File dir, HistoricalTime historicalTime) throws IOException
    {
	IModelRecreator mr = getModelRecreator(dir, historicalTime);
	try
	{
	    // Find runs without progress, and the finally block closes the recreator on success or
	    // failure.
	    return mr.find(null);
	} finally
	{
	    mr.close();
	}
    }

    public static IModelRecreator getModelRecreator(File traceDir, HistoricalTime historicalTime) throws IOException, RemoteException
    {
	DataAvailabilityHelper dataAvailabilityHelper = FFFHelper.getDataAvailabilityHelper(traceDir, new SubmodelQuery.WholeModel());

	// A null time selects the first ten minutes after the earliest available data.
	if (historicalTime == null)
	{
	    // no time given - start at the earliest available data
	    historicalTime = FFFHelper.getDefaultTimeSelection(dataAvailabilityHelper.enumerateAvailableData());
	}

	IModelRecreator mr = dataAvailabilityHelper.getWorldAtTime(null, historicalTime);
	return mr;
    }

    public static FactFinderViewState getViewState(File traceDir) throws IOException
    {
	return SnapshotManager.buildMetadata(traceDir).viewState;
    }
    
    

}
