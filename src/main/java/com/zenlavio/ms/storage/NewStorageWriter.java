/*
 * Writes one storage file in the layout described below and, when it runs with a background
 * thread, keeps a structural model of the data alongside it. The constructor writes and syncs the
 * header and the gzipped starting model on the calling thread; after that, each bundle is either
 * written at once or queued on a single writing thread. On that thread the first task replays the
 * starting model into the structural model, each later task appends a bundle and plays it into the
 * model, and the task queued by close closes the stream and writes the matching .smodel. Queries
 * built by getPass1QueryInputs also run on that thread, after the bundles queued before them.
 */
package com.zenlavio.ms.storage;

import com.zenlavio.data.EventBufferEmitter;
import com.zenlavio.data.EventNode;
import com.zenlavio.data.IEventBundle;
import com.zenlavio.data.IEventNode;
import com.zenlavio.factfinder.model.Machine;
import com.zenlavio.factfinder.model.ModelGraph;
import com.zenlavio.factfinder.model.util.SubmodelQuery;
import com.zenlavio.factfinder.ui.util.BlueSwingUtilities;
import com.zenlavio.ms.server.ZenlaVioEventListener;
import com.zenlavio.ms.server.ZenlaVioEventSource;
import com.zenlavio.ms.server.Globals;
import com.zenlavio.ms.storage.query.FadingSourceListener;
import com.zenlavio.ms.storage.query.SmodelWriter;
import com.zenlavio.ms.storage.query.StructuralModelGraph;
import com.zenlavio.ms.storage.query.StructuralSourceListener;
import com.zenlavio.ms.storage.query.TwoPassQueryParams;
import com.zenlavio.util.BlueExecutors;
import com.zenlavio.util.Closer;
import com.zenlavio.util.LoggingRunnable;
import com.zenlavio.util.MapToSet;
import com.zenlavio.util.ObjectHolder;
import com.zenlavio.util.SneakyThrow;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPOutputStream;

/**
 * Writes event bundles to a <code>.ndat</code> storage file, which is read back by
 * {@link NewStorageReader}. The file opens with {@link #Preamble}, followed by the
 * four-byte data format version number ({@link #CurrentVersionNumber}) and eight
 * bytes holding the "start time", in milliseconds from January 1, 1970. Next come
 * a boolean continuity flag and the length-prefixed, gzipped starting model events.
 * <p>
 * After that, each persisted event bundle is laid out as its source UUID (two longs),
 * its local event time, its event count and its events, each preceded by its byte count:
 * 
 * <pre>
 * &lt;preamble&gt;&lt;version&gt;&lt;start time&gt;&lt;continuity&gt;&lt;starting model&gt;&lt;bundle&gt;&lt;bundle&gt;...&lt;bundle&gt;
 * </pre>
 */
public class NewStorageWriter implements Closeable
{
	/**
	 * The storage mechanism first writes a 12-byte preamble comprised of
	 * 0xFF,0x11,'B','l','u','e','S','t','r','i','p','e'.
	 */
	public static final byte[] Preamble = { (byte) 0xFF, (byte) 0x11, (byte) 'B', (byte) 'l',
	        (byte) 'u', (byte) 'e', (byte) 'S', (byte) 't', (byte) 'r',
	        (byte) 'i', (byte) 'p', (byte) 'e' };

	/**
	 * The data format version number written after the preamble.
	 */
	public final static int CurrentVersionNumber = 5;

	/**
	 * Buffered; it is flushed after the header and starting model and after each whole bundle, and
	 * only the header part is synced to disk.
	 */
	private final DataOutputStream out;
	private final File file;
	private final long startTime;
    private final EventBufferEmitter emitter = new EventBufferEmitter();
    /**
     * Null when built without a background thread; then eventsHappened writes on the caller's
     * thread and no structural model is kept.
     */
    private final ExecutorService backgroundThread;
	/**
	 * Set by StartingModelGraphWork and reset to null after any failure to build or update it;
	 * while it is null, close writes no .smodel.
	 */
	private StructuralModelGraph structuralModel;
	private FadingSourceListener structuralModelListener;

    private final boolean continuity;

    /**
     * Synchronous variant: no writing thread and no structural model.
     */
    public NewStorageWriter(boolean continuityFromPreviousFile, File file, ModelGraph startingGraph, long startTime) throws IOException
    {
    	this(false, continuityFromPreviousFile, file, startingGraph, startTime);
    }

	public NewStorageWriter(boolean hasBackgroundThread, boolean continuityFromPreviousFile, File file, ModelGraph startingGraph, long startTime) throws IOException
	{
        // Serializing the starting model must be done on the swing thread, so we do that first thing here.
        this(hasBackgroundThread, continuityFromPreviousFile, file, serializeGraph(startTime, startingGraph), startTime);
    }

    /**
     * Takes the starting model already serialized and gzipped by
     * serializeGraph(ZenlaVioEventSource).
     */
    public NewStorageWriter(boolean hasBackgroundThread, boolean continuity, File file, byte[] serializedStartingModelEvents, long startTime) throws IOException
    {
        this.continuity = continuity;
        this.file = file;
        this.startTime = startTime;
		FileOutputStream fos = new FileOutputStream(file);
        out = new DataOutputStream(new BufferedOutputStream(fos));
        try
        {
		// Header layout: 12 preamble bytes, a 4-byte version and an 8-byte start time make 24
		// bytes, followed by 1 byte of continuity, a 4-byte length and the starting model; with a
		// 1000-byte starting model the first bundle begins at byte offset 1029.
		writeHeader();
        out.writeBoolean(continuity);
        out.writeInt(serializedStartingModelEvents.length);
        out.write(serializedStartingModelEvents);
        out.flush();
        fos.getFD().sync();// Force the header and starting model onto the disk.
        } catch (IOException ex)
        {
            // On failure the stream is closed, no writing thread is created, and the caller gets
            // the exception.
            Closer.close(out);
            throw ex;
        }
        backgroundThread = hasBackgroundThread ? BlueExecutors.newSingleThreadExecutor("Writing thread - " + file.getName()) : null;
        // Queued first on a single thread, so the model is built before any bundle reaches it.
        if (backgroundThread!=null) backgroundThread.execute(new StartingModelGraphWork(serializedStartingModelEvents));
    }

    public File getFile()
    {
		return file;
	}

	public long getStartTime()
	{
		return startTime;
	}

    private static byte[] serializeGraph(final long startTime, final ModelGraph startingGraph) throws IOException
    {
        // Carries the result out of the Swing-thread task back to this thread.
        final ObjectHolder<byte[]> holder = new ObjectHolder<byte[]>();
        BlueSwingUtilities.invokeNowOrWait(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    // The anonymous source's addListener drives serializeToEvents straight into
                    // the listener, so every starting event is written before serializeGraph
                    // closes its stream.
                    holder.set(serializeGraph(new ZenlaVioEventSource(){
                        public void addListener(ZenlaVioEventListener l){
                            startingGraph.serializeToEvents(startTime, l);
                        }
                    }));
                } catch (IOException e)
                {
                    SneakyThrow.sneakyThrow(e);
                }
            }
        });
        return holder.get();
    }

    /**
     * Each bundle is stored as its source UUID in two longs, its event count and its byte-counted
     * events, with no local event time, unlike writeEvents; the whole stream is gzipped. The
     * source must deliver all its events from within addListener, because the stream is closed as
     * soon as addListener returns.
     */
    public static byte[] serializeGraph(ZenlaVioEventSource eventSource) throws IOException
    {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        final GZIPOutputStream zipStream = new GZIPOutputStream(baos);
        final DataOutputStream out = new DataOutputStream(zipStream);
        final EventBufferEmitter emitter = new EventBufferEmitter();
        eventSource.addListener(new ZenlaVioEventListener(){
            public void eventsHappened(IEventBundle events)
            {
                try
                {
                    out.writeLong(events.getSource().getMostSignificantBits());
                    out.writeLong(events.getSource().getLeastSignificantBits());
                    out.writeInt(events.getNumEvents());
                    for (IEventNode node : events.getEvents())
                    {
                        emitter.emitWithPrecedingByteCount(node, out);
                    }
                } catch (IOException e)
                {
                    SneakyThrow.sneakyThrow(e);
                }
            }
        });
        // You can't get the data from GZIPOutputStream until after it's closed, so close it.
        out.close();
        return baos.toByteArray();
    }

    /**
     * Builds the pass-1 query inputs from the structural model on the writing thread.
     * Returns null if there is no running writing thread.
     */
    public TwoPassQueryParams getPass1QueryInputs(final SubmodelQuery submodelQuery)
    {
        if (backgroundThread==null || backgroundThread.isShutdown()) return null;
        // Runs on the writing thread after every bundle queued before it, so it sees the model as
        // of the latest queued data. Any Throwable is returned rather than thrown and is rethrown
        // below inside a RuntimeException; if the model was dropped after an error, that failure
        // comes back the same way.
        Callable<Object> pass1Callable = new Callable<Object>()
        {
            public Object call() throws Exception
            {
                try
                {
                    HashSet<String> machineIds = new HashSet<String>();
                    MapToSet<String, UUID> agentSessionIdsByMachineId = new MapToSet<String, UUID>();

                    // Machine IDs come only from the machines the query selects whose agent has
                    // ever connected.
                    for (Machine machine : submodelQuery.getAllMachines(structuralModel))
                    {
                        if (machine.hasAgentEverConnected())
                        {
                            machineIds.addAll(machine.getAllMachineIDs());
                        }
                    }

                    // Session IDs, by contrast, are gathered for every connected machine in the
                    // whole model, keyed by each of its machine IDs; the machines are copied to an
                    // array before iterating.
                    for (Machine machine : structuralModel.getAllMachines().toArray(new Machine[0]))
                    {
                        if (machine.hasAgentEverConnected())
                        {
                            for (String machineId : machine.getAllMachineIDs())
                            {
                                agentSessionIdsByMachineId.addAll(machineId, machine.getAllAgentSessionIds());
                            }
                        }
                    }
                    
                    Set<UUID> collectorSessionsAtFileStart = new HashSet<UUID>(structuralModel.getAllModelLevelCollectorSessions());

                    TwoPassQueryParams tpqp = new TwoPassQueryParams(null, null, submodelQuery, agentSessionIdsByMachineId, collectorSessionsAtFileStart, machineIds, getFile(), submodelQuery.getPass1ExtraSubmodelData(structuralModel));
                    return tpqp;
                } catch (Throwable t)
                {
                    return t;
                }
            }
        };
        Object result;
        try
        {
            // Blocks the caller until the writing thread reaches this task; interruption or an
            // execution failure becomes a RuntimeException.
            result = backgroundThread.submit(pass1Callable).get();
        } catch (Exception e)
        {
            throw new RuntimeException(e);
        }
        if (result instanceof TwoPassQueryParams) return (TwoPassQueryParams)result;
        if (result instanceof Throwable) throw new RuntimeException((Throwable)result);
        // Any other result also ends in a RuntimeException that carries its string form.
        throw new RuntimeException(""+result);
    }

    private void writeHeader() throws IOException
	{
		out.write(Preamble);
		out.writeInt(CurrentVersionNumber);
		out.writeLong(startTime);
	}

    /**
     * Events of these two types are never written to the file; writeEvents leaves them out of both
     * the count and the body.
     */
    public static boolean shouldNotPersistEvent(IEventNode node){
        return "BlackBoxFileContent".equals(node.getType()) || "PDResponse".equals(node.getType());
    }

    /**
     * Request log events are written as a copy made by EventNode.copyOf with the type argument
     * "RequestLog".
     */
    public boolean isRequestLog(IEventNode node)
    {
        return "ServerRequestLog".equals(node.getType()) || "ClientRequestLog".equals(node.getType());
    }

    public void eventsHappened(IEventBundle events) throws IOException
    {
        if (backgroundThread != null)
        {
            try
            {
                // Once close has shut the executor down, queuing is rejected and reported as an
                // IOException, which NewStorageSystem answers by dropping this writer.
                backgroundThread.execute(new EventBundleWork(events));
            } catch (RejectedExecutionException ex)
            {
                throw new IOException("Storage writing thread not running: " + file.toString());
            }
        } else
        {
            writeEvents(events);
        }
    }

    private void writeEvents(IEventBundle events) throws IOException
    {
        // Count the events that will be persisted.
        int numSignificantEvents = 0;
        // Counted first because the count is written before the events. Example: a bundle of three
        // events, one of them a PDResponse, is stored with count 2 and two events.
        for (int i=0, l=events.getNumEvents(); i<l; i++)
        {
            IEventNode eventToAnalyze = events.getEvent(i);
            if (!shouldNotPersistEvent(eventToAnalyze))
            {
                numSignificantEvents++;
            }
        }

        // Bundles with nothing to persist are skipped entirely.
        if (numSignificantEvents==0) return;

        out.writeLong(events.getSource().getMostSignificantBits());
        out.writeLong(events.getSource().getLeastSignificantBits());
        out.writeLong(events.getLocalEventTime());
        out.writeInt(numSignificantEvents);
        for (int i=0, l=events.getNumEvents(); i<l; i++)
        {
            IEventNode node = events.getEvent(i);
            if (!shouldNotPersistEvent(node))
            {
                if (isRequestLog(node))
                {
                    IEventNode compactedNode = EventNode.copyOf(node, true, true, "RequestLog");
                    write(compactedNode);
                } else
                {
                    write(node);
                }
            }
        }
        // Flushed after each bundle, so the data reaches the file stream bundle by bundle; unlike
        // the header, it is not synced.
        out.flush();
    }

    private void write(IEventNode node) throws IOException
	{
		emitter.emitWithPrecedingByteCount(node, out);
	}

    public void synchWithWritingThread(long millis) throws InterruptedException
    {
        if (backgroundThread==null) return;
        // awaitTermination returns before the timeout only once close has shut the executor down
        // and all queued work, including ClosingWork, has finished; otherwise it waits the full
        // time, and a timeout is not reported to the caller.
        backgroundThread.awaitTermination(millis, TimeUnit.MILLISECONDS);
    }

    public void close()
	{
        // Without a thread, or once the executor is already shut down, ClosingWork runs right away
        // on the caller's thread.
        if (backgroundThread==null || backgroundThread.isShutdown())
        {
            new ClosingWork().run();
        } else
        {
            // Close after the currently pending bundle writing work.
            backgroundThread.execute(new ClosingWork());
            // shutdown lets the queued bundles and ClosingWork still run, refuses new work and
            // then lets the thread end.
            backgroundThread.shutdown();
        }
	}

    /**
     * Wraps each queued task: an IOException is logged and closes this writer through close, which
     * queues ClosingWork behind the remaining tasks and refuses new ones; other exceptions
     * propagate out of doRun.
     */
    private abstract class StorageWork extends LoggingRunnable
    {
        public void doRun() throws Exception{
            try {
                work();
            }
            catch (IOException ex)
            {
                Globals.Log.error("Error writing storage file " + file + ": " + ex, ex);
                Closer.close(NewStorageWriter.this);
            }
        }
        public abstract void work() throws IOException;
    }

    private class StartingModelGraphWork extends StorageWork{
        private final byte[] compressedStartingModelEvents;

        public StartingModelGraphWork(byte[] compressedStartingModelEvents)
        {
            this.compressedStartingModelEvents = compressedStartingModelEvents;
        }

        public void work() throws IOException
        {
            try
            {
                // Rebuilds the model from the same starting bytes that were written into the file
                // header, not from the live graph.
                structuralModel = new StructuralModelGraph(startTime, true);
                structuralModelListener = new StructuralSourceListener(structuralModel, startTime);
                NewStorageReader.replayStartingGraph(compressedStartingModelEvents, startTime, structuralModelListener);
            } catch (IOException ex)
            {
                Globals.Log.error("Error initializing smodel: " + ex);
                // Clearing both fields makes later bundles skip the model and makes close skip the
                // .smodel; rethrowing hands the error to StorageWork, which closes the writer.
                structuralModel = null;
                structuralModelListener = null;
                throw ex;
            }
        }
    }

    private class EventBundleWork extends StorageWork{
        private final IEventBundle events;

        public EventBundleWork(IEventBundle events)
        {
            this.events = events;
        }

        public void work() throws IOException
        {
            if (events==null) return;

            // The bundle is written before the model is updated, so a model failure never costs
            // file data.
            writeEvents(events);

            if (structuralModelListener!=null)
            {
                try
                {
                    structuralModelListener.eventsHappened(events);
                } catch (Throwable t)
                {
                    Globals.Log.error("Error playing into smodel: " + t);
                    // Any failure drops the model for the rest of this file, but writing bundles
                    // continues.
                    structuralModel = null;
                    structuralModelListener = null;
                }
            }
        }
    }

    private class ClosingWork implements Runnable
    {
        public void run()
        {
            // The stream is closed before the .smodel is written, and any error while writing the
            // .smodel is only logged.
            Closer.close(out);
            if (structuralModel!=null)
            {
                try
                {
                    closeAndWriteSmodel();
                } catch (Throwable t)
                {
                    Globals.Log.error("Unable to write smodel? " + t, t);
                }
            }
        }
    }

    public ExecutorService debug_getBackgroundThread()
    {
        return backgroundThread;
    }

    public StructuralModelGraph debug_getStructuralModel()
    {
        return structuralModel;
    }

    private void closeAndWriteSmodel() throws IOException
    {
        // Example: 5000.ndat gives 5000.smodel in the same directory.
        File smodelFile = new File(file.getParentFile(), file.getName().replaceFirst(".ndat$", ".smodel"));
        Globals.Log.info("Writing smodel to " + smodelFile);
        structuralModel.stasis();
        SmodelWriter.writeModelTo(structuralModel, smodelFile);
    }

    public boolean wasContinuousFromLast()
    {
        return continuity;
    }
}
