/*
 * Keeps the server's incoming event stream on disk as hourly storage files and looks after the
 * storage directory. The constructor cleans temp files, enforces the size quota and queues
 * conversion of leftover .ndat files and missing .smodel files, then opens a writer and registers
 * for events. Each incoming bundle first checks whether the hour has changed; if so, the open
 * NewStorageWriter is closed and a fresh .ndat file is started. Follow-up work for a closed file
 * (qdat conversion, quota enforcement, client broadcast) runs on one single-threaded executor, so
 * those tasks and the startup conversions run one after another in queue order.
 */
package com.zenlavio.ms.storage;

import com.zenlavio.data.IEventBundle;
import com.zenlavio.factfinder.model.ModelGraph;
import com.zenlavio.ms.rmi.MsServer;
import com.zenlavio.ms.server.ZenlaVioEventListener;
import com.zenlavio.ms.server.ZenlaVioEventSource;
import com.zenlavio.ms.server.Globals;
import com.zenlavio.ms.server.MsMain;
import com.zenlavio.ms.server.MsServerConfiguration;
import com.zenlavio.ms.storage.query.QdatConverter;
import com.zenlavio.ms.storage.query.SmodelWriter;
import com.zenlavio.ms.trace.TraceModeManager;
import com.zenlavio.util.BlueProcessBuilder;
import com.zenlavio.util.Closer;
import com.zenlavio.util.DateUtils;
import com.zenlavio.util.DirUtils;
import com.zenlavio.util.EmptyRunnable;
import com.zenlavio.util.LoggingRunnable;
import com.zenlavio.util.SuffixFilter;

import java.io.Closeable;
import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;

import org.apache.commons.lang3.ArrayUtils;

public class NewStorageSystem implements ZenlaVioEventListener, Closeable
{
	/**
	 * Live graph handed to every new writer, which serializes it as that file's starting model.
	 */
	private final ModelGraph modelGraph;
	/**
	 * Volatile because it is read by whichever thread delivers events and reset by
	 * closeCurrentWriter; null whenever no file is open, for example after a write error or while
	 * the disk is nearly full.
	 */
	private volatile NewStorageWriter currentWriter;
	private final File storageDir;
	/**
	 * Hour count, via DateUtils.toHourCount, of the time used for the name chosen by nextFile;
	 * shouldSwap compares the current hour against it.
	 */
	private long lastFileHourCount;
	/**
	 * Single worker thread, so queued conversions, smodel writes and quota passes never overlap
	 * and run in submission order.
	 */
	private final ExecutorService storageThread;
	private final File tempDir;
    private TraceModeManager traceModeManager;
    public static boolean debug_DontConvertFiles = false;
    /**
     * Time in milliseconds of the last no-space error, used to log that error at most once every
     * ten minutes.
     */
    private long lastNoSpaceMessage;

    /**
	 * @param storageDir - The directory to store the server's data files.
	 * @param modelGraph - The model graph into which to play events as they
	 *            come into the server.
	 * @param eventSource - The source of incoming events.
     * @param traceModeManager - Trimmed to the oldest retained storage file when the quota is met.
	 */
	public NewStorageSystem(File storageDir, ModelGraph modelGraph, ZenlaVioEventSource eventSource, TraceModeManager traceModeManager)
	        throws IOException
	{
		this.storageDir = storageDir;
		this.modelGraph = modelGraph;
		storageThread = Executors.newSingleThreadExecutor(new ThreadFactory()
		{
			@Override
			public Thread newThread(Runnable r)
			{
				Thread ret = new Thread(r, "Storage Task Thread");
				ret.setPriority(MsMain.NewStorageSystemThreadPriority);
				return ret;
			}
		});
        tempDir = new File(Globals.getServerDataDirectory(), "temp");
        this.traceModeManager = traceModeManager;

        // Startup work must come before the first writer is opened: convertAnyNdats queues every
        // .ndat in the directory for conversion with --delete, and that would otherwise include
        // the file just opened for writing.
        doStartupWork();
		swapStorageFilesIfNecessary();
		// Registered last, so no bundle arrives before the first writer has been attempted.
		eventSource.addListener(this);
	}

    private void doStartupWork() throws IOException
    {
        Globals.Log.info("Quota for " + getStorageDir().getCanonicalPath() + " set to " + getMBQuota() + " MB");
        clearTempDir();
        cleanTempFilesInStorage();
        meetStorageQuota();
        // With this debug flag set, leftover .ndat files stay unconverted and .smodel files are
        // neither checked nor written.
        if (debug_DontConvertFiles) return;
        // Only queues work on the storage thread; the three checks below run right away on the
        // calling thread, before any of those conversions.
        convertAnyNdats();
        deleteInvalidSmodels();
        deleteSmodelsWithoutMatchingQdats();
        writeMissingSmodels();
    }

    private void deleteSmodelsWithoutMatchingQdats()
    {
        // An IOException while resolving the matching .qdat leaves that .smodel in place.
        for (File smodel : DirUtils.fileList(storageDir.listFiles(new SuffixFilter(".smodel"))))
        {
            try
            {
                final File qdatFile = QdatConverter.getQdatFile(smodel);
                if (!qdatFile.exists()) DirUtils.thoroughlyDelete(smodel);
            } catch (IOException ignored)
            {
            }
        }
    }

    private void deleteInvalidSmodels()
    {
        for (File smodel : DirUtils.fileList(storageDir.listFiles(new SuffixFilter(".smodel"))))
        {
            // Removing a .smodel that fails the version check lets writeMissingSmodels, which runs
            // afterwards, regenerate it from its .qdat.
            if (!SmodelWriter.isSmodelCorrectVersion(smodel)) DirUtils.thoroughlyDelete(smodel);
        }
    }

    private void writeMissingSmodels()
    {
        File[] qdatFiles = DirUtils.fileList(storageDir.listFiles(new SuffixFilter(".qdat")));
        // Sorting and then reversing queues the highest names first; for names built by nextFile,
        // that means the newest data gets its .smodel first.
        Arrays.sort(qdatFiles);
        ArrayUtils.reverse(qdatFiles);
        for (final File qdat : qdatFiles)
        {
            File smodel = SmodelWriter.smodelFor(qdat);
            // An existing, non-empty, readable .smodel is kept; an empty or unreadable one is
            // regenerated.
            if (smodel.exists() && smodel.length()!=0 && smodel.canRead()) continue;
            storageThread.execute(new LoggingRunnable()
            {
                @Override
                public void doRun() throws Exception
                {
                    BlueProcessBuilder.execJavaAndWait(SmodelWriter.class, Arrays.asList(qdat.getCanonicalPath()));
                }
            });
        }
    }

    private void convertAnyNdats()
    {
        File[] ndatFiles = DirUtils.fileList(storageDir.listFiles(new SuffixFilter(".ndat")));
        for (final File ndat : ndatFiles)
        {
            storageThread.execute(new Runnable()
            {
                public void run()
                {
                    try
                    {
                        // The run through BlueProcessBuilder is waited on, so the storage thread
                        // stays busy until each conversion ends and the next queued task starts
                        // only then.
                        BlueProcessBuilder.execJavaAndWait(QdatConverter.class, Arrays.asList(ndat.getCanonicalPath(), "--delete", "--smodel"));
                    } catch (IOException e)
                    {
                        Globals.Log.error("Failed to convert ndat to qdat. " + ndat, e);
                    }
                }
            });
        }
    }

    /**
     * This method doesn't return until the storage thread has completed any pending activity.
     */
    public void debug_syncWithStorageThread() throws InterruptedException, ExecutionException
    {
        // Since the executor has one thread and runs tasks in order, this empty task finishes only
        // after everything queued before it.
        Future f = storageThread.submit(new EmptyRunnable());
        f.get();
    }

    private void clearTempDir()
    {
        // Deleting and then recreating leaves an empty temp directory on every start.
        DirUtils.thoroughlyDelete(tempDir);
        DirUtils.ensureDirectory(tempDir);
    }

    private void cleanTempFilesInStorage()
    {
        for (File temp : DirUtils.fileList(storageDir.listFiles(new SuffixFilter(".temp"))))
        {
            Globals.Log.info("Deleting temp file " + temp);
            DirUtils.thoroughlyDelete(temp);
        }
    }

    public File getStorageDir()
    {
		return storageDir;
	}

    public File getTempDir()
    {
        return tempDir;
    }

	/**
	 * Returns the writer used to store the current blocks of data coming in
	 * from the Agents.
	 * <p>
	 * Note: This method is not thread-safe. External synchronization is
	 * required to ensure that,
	 * <ul>
	 * <li>no new writers are opened while the returned writer is in use.</li>
	 * <li>the returned writer is not closed while in use.</li>
	 * </ul>
	 */
	public NewStorageWriter getCurrentWriter()
	{
		return currentWriter;
	}

    /**
     * Runs at startup on the constructing thread and again on the storage thread after each closed
     * file has been converted.
     */
    public void meetStorageQuota()
    {
        long mbQuota = getMBQuota();
        long currentStorageBytes = DirUtils.getDirSize(storageDir);
        ArrayList<File> orderedFileQueue = getTimeSortedStorageFiles();
        // Delete the oldest storage files until the directory fits the quota or none are left.
        while (currentStorageBytes > (mbQuota * 1024*1024) && !orderedFileQueue.isEmpty())
        {
            // Index 0 has the lowest name, so the oldest file goes first. Example: with a 100 MB
            // quota the limit is 104857600 bytes, and a 110 MB directory loses its oldest files
            // until the running total drops to that or below.
            File victim = orderedFileQueue.remove(0);
            long freed = victim.length();
            Globals.Log.info("Deleting " + victim + " to free up space...");
            DirUtils.thoroughlyDelete(victim);
            currentStorageBytes -= freed;
        }

        try
        {
            // After trimming, the first remaining file is the oldest data kept; its name up to the
            // first '.' is parsed as a timestamp, e.g. "5000.qdat" gives 5000, and passed to
            // trimAfterStorageQuota.
            if (!orderedFileQueue.isEmpty() && traceModeManager!=null)
            {
                String name = orderedFileQueue.get(0).getName();
                long oldestTimestamp = Long.parseLong(name.substring(0, name.indexOf(".")));
                traceModeManager.trimAfterStorageQuota(oldestTimestamp);
            }
        } catch (Exception e)
        {
            // A name whose prefix is not a number, or a failure in the trace manager, is only
            // logged.
            Globals.Log.error("Error deleting traces: " + e, e);
        }
    }

    public ArrayList<File> getTimeSortedStorageFiles()
    {
        List<File> storageFiles = new ArrayList<File>(Arrays.asList(
        		storageDir.listFiles(new FilenameFilter(){
        			// Only names that StorageConstants accepts as storage files are listed.
        			public boolean accept(File dir, String name){return StorageConstants.isAnyValidStorageFile(name); }}
        	)));

        Collections.sort(storageFiles, new Comparator<File>()
        {
            public int compare(File o1, File o2)
            {
                // Plain string order of names; files from nextFile are named after their start
                // time in milliseconds.
                return o1.getName().compareTo(o2.getName());
            }
        });

        // Copy list into new ArrayList to return, to enable callers to alter list at will.
        ArrayList<File> result = new ArrayList<File>(storageFiles);
        return result;
    }

    private void swapStorageFilesIfNecessary() throws IOException
    {
		if (shouldSwap())
		{
			// Passed on as the continuity flag: a new file continues the previous one only when a
			// writer was open just before, so the first file after startup, after a write error or
			// after a disk-full gap records no continuity.
			boolean hadWriter = currentWriter != null;
			closeCurrentWriter();
			long now = System.currentTimeMillis();

            // Only start a new file while at least 1MB is free in the storage directory.
            if (storageDir.getFreeSpace() > 1024*1024)
            {
                // The first argument true gives the writer its own background thread, so bundles
                // are written asynchronously.
                currentWriter = new NewStorageWriter(true, hadWriter, nextFile(now), modelGraph, now);
            } else
            {
                // While no writer can be opened, shouldSwap stays true and every bundle retries,
                // and bundles are dropped in the meantime; this 600000 ms check keeps the log
                // quiet between retries.
                if (lastNoSpaceMessage+10*60*1000 < System.currentTimeMillis())
                {
                    Globals.Log.error("Can't create a storage file in " + storageDir + ": not enough space");
                    lastNoSpaceMessage = System.currentTimeMillis();
                }
            }
		}
	}

	/**
	 * Modifies {@link #currentWriter}: sets it to 'null' and closes the
	 * previous value.
	 */
	protected void closeCurrentWriter()
	{
		if (currentWriter == null) return;
		// The field is cleared before closing so doEventsHappened no longer hands bundles to the
		// writer being closed.
		final NewStorageWriter oldWriter = currentWriter;
		currentWriter = null;
		Closer.close(oldWriter);

        // On the storage thread: wait for the writer's thread to drain, convert the .ndat to .qdat
        // while deleting the original, then enforce the quota and tell clients that new data
        // exists.
        storageThread.execute(new Runnable()
		{
			@Override
			public void run()
			{
                if (oldWriter==null) return;
				try
				{
                    oldWriter.synchWithWritingThread(300000); // 5 minutes

                    BlueProcessBuilder.execJavaAndWait(QdatConverter.class, Arrays.asList(oldWriter.getFile().getCanonicalPath(), "--delete"));
                } catch (InterruptedException e)
				{
					Globals.Log.error("Can't compress old storage file, queue too large? " + oldWriter.getFile().getName());
				}
				catch (IOException e)
				{
					Globals.Log.error("Can't index data file: " + oldWriter.getFile().getName() + ": " + e, e);
				}

                // Reached even when the wait or the conversion failed, so the quota pass and the
                // broadcast happen for every closed file.
                meetStorageQuota();
				MsServer.broadcastNewDataAvailabilityToAllClients();
			}
		});
	}

    private File nextFile(long startTime) throws IOException
	{
        // Example: at start time 5000, if 5000.ndat exists the loop tries 5001.ndat and so on, so
        // names stay unique; the hour count is taken from the final time.
        long time = startTime;
        File ret = new File(storageDir, ""+time+".ndat");
        while (ret.exists())
        {
            ++time;
            ret = new File(storageDir, ""+time+".ndat");
        }
		lastFileHourCount = DateUtils.toHourCount(time);
		Globals.Log.info("Starting new storage file: " + ret);
		return ret;
	}

	private boolean shouldSwap()
	{
        // With no open writer every call swaps, which is how a failed or missing file gets
        // retried.
        if (currentWriter == null) return true;
		return DateUtils.toHourCount(System.currentTimeMillis()) != lastFileHourCount;
	}

	private void doEventsHappened(IEventBundle events) throws IOException
	{
		swapStorageFilesIfNecessary();
		// Null here means the swap could not open a file, and the bundle is dropped.
		if (currentWriter != null) currentWriter.eventsHappened(events);
	}

	@Override
	public void eventsHappened(IEventBundle events)
	{
		try
		{
			doEventsHappened(events);
		} catch (IOException ex)
		{
			Globals.Log.error("Error writing to storage: " + ex, ex);
			// Dropping the writer makes the next bundle open a fresh file.
			closeCurrentWriter();
		}
	}

	@Override
	public void close()
	{
		// Unlike closeCurrentWriter, this queues no qdat conversion, so the open .ndat is left for
		// convertAnyNdats at the next start; shutdown lets already queued storage tasks finish but
		// accepts no new ones.
		Closer.close(currentWriter);
		storageThread.shutdown();
	}

	public long getMBUsed()
	{
		// Whole megabytes, truncated: 1.5 MB reports 1.
		return DirUtils.getDirSize(storageDir) / 1024 / 1024;
	}

	public long getMBQuota()
	{
		return MsServerConfiguration.getCurrentCopy().getStorageQuota();
	}

	public Date getDateOfOldestData()
	{
		ArrayList<File> files = getTimeSortedStorageFiles();
		if (files.isEmpty()) return null;
		return fileToDate(files.get(0));
	}

    private Date fileToDate(File file)
    {
        // Parses the name up to the first '.' as milliseconds since the epoch; a non-numeric
        // prefix throws NumberFormatException.
        String s = file.getName().substring(0, file.getName().indexOf('.'));
        long l = Long.parseLong(s);
        return new Date(l);
    }
}
