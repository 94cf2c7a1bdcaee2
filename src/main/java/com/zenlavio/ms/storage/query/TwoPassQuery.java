/*
 * Builds a model graph for a historical query by running the two passes in order, since pass 2
 * needs what pass 1 leaves behind. Pass 1 fills three fields: the session filter, the name-system
 * event bundles, and the extra submodel data. A null filter means every session is replayed. Pass
 * 2 replays saved files through a fading listener, then the current hour file. It then plays the
 * collected bundles, fades the graph and attaches the extra data. The main entry reads the
 * parameters from one file and writes the query's slice of the result to another.
 */
package com.zenlavio.ms.storage.query;

import com.zenlavio.data.IEventBundle;
import com.zenlavio.factfinder.model.Machine;
import com.zenlavio.factfinder.model.ModelGraph;
import com.zenlavio.factfinder.model.util.ModelGraphStats;
import com.zenlavio.ms.server.ZenlaVioEventListener;
import com.zenlavio.ms.server.Globals;
import com.zenlavio.ms.server.GlobalsConfig;
import com.zenlavio.ms.storage.AnAllDataStorageFileReader;
import com.zenlavio.ms.storage.NewStorageReader;
import com.zenlavio.ms.storage.StorageConstants;
import com.zenlavio.util.Closer;
import com.zenlavio.util.DirUtils;
import com.zenlavio.util.IOUtils;
import com.zenlavio.util.JavaProcessMonitor;
import com.zenlavio.util.MapToSet;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;

/**
 * Runs a historical query in two passes.
 *
 * Pass #1 -- Reads the saved models in the time selection and collects the sessions of the
 * machines the query selects, plus the model-level collector sessions. Whole-model queries skip
 * this pass and replay every session.
 *
 * Pass #2 -- Replays the stored data from start to finish, restricted to the sessions found in
 * pass 1, and finally the current hour file if it has not been converted yet.
 */
public class TwoPassQuery
{
    private final TwoPassQueryParams params;
    /**
     * Session filter shared by both passes. Null means no filtering. It starts empty, so if pass 1
     * finds no sessions, pass 2 replays no qdat sessions.
     */
    private Set<UUID> sessionsToQuery = new HashSet<>();
    /**
     * Name-system events captured from each saved model in pass 1. They are played straight into
     * the final listener after the current hour, bypassing the session filter.
     */
    private ArrayList<IEventBundle> extraBundlesForPass2 = new ArrayList<>();
    /**
     * One entry per saved model read, plus the current hour's data if given. All of it is handed
     * to the query after pass 2.
     */
    private final List<Serializable> extraPass1SubmodelData = new ArrayList<>();
    /**
     * Optional graph that pass 2 replays into instead of a fresh one; set it before calling
     * query().
     */
    private ModelGraph startingModelGraph;

    public TwoPassQuery(TwoPassQueryParams params)
    {
        this.params = params;
    }

    /**
     * Any throwable in pass 1 falls back to a whole-model replay, but bundles and submodel data
     * already gathered before the failure are kept. Failures in pass 2 propagate to the caller.
     */
    public ModelGraph query() throws IOException
    {
        Globals.Log.info("Historical query starting for " + params.timeSelection + " for view " + params.query);
        long t0 = System.currentTimeMillis();
        try
        {
            LaunchedProcessProgressAdapter.indeterminate();
            if (params.query.isWholeModelQuery())
            {
                LaunchedProcessProgressAdapter.message("Whole model...");
                sessionsToQuery = null;
            }
            else
            {
                LaunchedProcessProgressAdapter.message("Selecting Dependencies...");
                pass1();
            }
        }
        catch (Throwable t)
        {
            Globals.Log.error("Error in pass 1: " + t, t);
            sessionsToQuery = null; // whole model
        }
        long t1 = System.currentTimeMillis();

        long p2StartTime = System.currentTimeMillis();

        ModelGraph ret = pass2();
        long t2 = System.currentTimeMillis();

        Globals.Log.info("Pass 1 took " + (t1 - t0) + " ms");
        // Logs 0 for a whole-model query, where the filter is null.
        Globals.Log.info("Pass 1 session size: " + (sessionsToQuery == null ? 0 : sessionsToQuery.size()));
        Globals.Log.info("Pass 1 sessions: " + sessionsToQuery);

        Globals.Log.info("Pass 2 took " + (t2 - p2StartTime) + " ms");
        Globals.Log.info(ModelGraphStats.getText(ret));
        return ret;
    }

    /**
     * Reads the saved model beside each qdat file in the window. It collects the selected
     * machines, a map from machine ID to agent sessions, and the model sessions. It then adds the
     * sessions of the selected machines to the filter.
     */
    private void pass1() throws IOException
    {
        MapToSet<String, UUID> machineId2SessionIds
            = new MapToSet<String, UUID>();
        Set<String> machineIds = new HashSet<String>();

        for (File file : DirUtils.fileList(params.storageDir.listFiles()))
        {
            long fileTimestamp = getFileTimestamp(file);
            // Files stamped up to one hour before the left edge are kept. With a left time of
            // 7200000, files stamped 3600000 or later pass. Names that give -1 are skipped
            // whenever the lower bound is above -1.
            if (fileTimestamp < this.params.timeSelection.getLeftTime() - 3600000L ||
                fileTimestamp > this.params.timeSelection.getRightTime())
            {
                // outside of timeSelection.
                continue;
            }

            if (file.getName().endsWith(".qdat"))
            {
                // The saved model has the same stem, so 3600000.qdat pairs with 3600000.smodel.
                File smodelFile = new File(file.getParentFile(),
                    file.getName().replaceFirst(".qdat$", ".smodel"));
                if (!smodelFile.exists())
                {
                    // Aborts pass 1, which query() turns into a whole-model replay; the same holds
                    // for the unconverted ndat case below.
                    throw new IOException("No smodel file found for " + file);
                }
                checkSmodel(smodelFile, machineId2SessionIds, machineIds);
                LaunchedProcessProgressAdapter.indeterminate();
            }
            else if (isNonCurrentUnconvertedNdat(file))
            {
                throw new IOException("Uncoverted ndat found: " + file);
            }
        }

        // The loop reads models only from qdat files, so data for the current hour file comes from
        // the parameters; each input is skipped when null.
        if (this.params.currentHourMachineIdsInView != null)
        {
            machineIds.addAll(this.params.currentHourMachineIdsInView);
        }

        if (this.params.currentHourMachineId2SessionIds != null)
        {
            machineId2SessionIds.addAll(this.params.currentHourMachineId2SessionIds);
        }

        if (this.params.currentHourExtraSubmodelData != null)
        {
            extraPass1SubmodelData.add(this.params.currentHourExtraSubmodelData);
        }

        if (this.params.currentHourModelSessions != null)
        {
            sessionsToQuery.addAll(this.params.currentHourModelSessions);
        }

        // add the agent sessions of every selected machine
        for (String machineId : machineIds)
        {
            sessionsToQuery.addAll(machineId2SessionIds.getOrEmpty(machineId));
        }
        Globals.Log.info("Pass 1 machine IDs found: " + machineIds.size());
    }

    /**
     * Parses the name up to its first dot, so 3600000.qdat gives 3600000. Names that are not valid
     * storage files, or whose prefix is not a number, give -1.
     */
    private static long getFileTimestamp(File file)
    {
        if (StorageConstants.isAnyValidStorageFile(file.getName()))
        {
            String timestampText = StringUtils.substringBefore(file.getName(), ".");
            try
            {
                return Long.parseLong(timestampText);
            }
            catch (NumberFormatException e)
            {
                return -1;
            }
        }
        return -1;
    }

    /**
     * True only for an ndat file that is not the current hour file and has no qdat beside it.
     * Canonical paths are compared, matching the canonical path stored in the parameters. With no
     * current hour file, equals(null) is false, so that test passes.
     */
    protected boolean isNonCurrentUnconvertedNdat(File file)
        throws IOException
    {
        return file.getName().endsWith(".ndat") &&
            !file.getCanonicalFile().equals(params.currentHourFile == null ? null :
                params.currentHourFile.getCanonicalFile()) &&
            !QdatConverter.getQdatFile(file).exists();
    }

    private void checkSmodel(File smodelFile,
        MapToSet<String, UUID> machineId2SessionIds, Set<String> machineIds) throws IOException
    {
        SmodelWriter.ModelAndChecksumResult pair
            = SmodelWriter.readModelFrom(smodelFile);
        ModelGraph graph = pair.modelGraph;
        // Reapplies rules to a dirty model before the query picks machines from it.
        if (pair.isDirty)
        {
            graph.markEverythingDirtyAndReapplyRules();
        }
        // Only machines that have had an agent connect contribute IDs; the selection comes from
        // the query, not the whole graph.
        for (Machine machine : params.query.getAllMachines(graph))
        {
            if (machine.hasAgentEverConnected())
            {
                machineIds.addAll(machine.getAllMachineIDs());
            }
        }
        // note that we cannot optimize out any model sessions for the query.
        sessionsToQuery.addAll(graph.getAllModelLevelCollectorSessions());

        // Iterates over a copy of the machine collection. The map covers every machine with an
        // agent, selected or not, so IDs selected from other files can still be resolved.
        for (Machine machine : graph.getAllMachines().toArray(new Machine[0]))
        {
            if (machine.hasAgentEverConnected())
            {
                for (String machineId : machine.getAllMachineIDs())
                {
                    machineId2SessionIds.addAll(machineId, machine.getAllAgentSessionIds());
                }
            }
        }
        // Serializes the model's name system as events under a new random source UUID, timed at
        // the right edge of the model's own window. The bundles are kept for pass 2.
        graph.getDomainNameSystem().serializeToEvents(UUID.randomUUID(),
            graph.getTimeSelection().getRightTime(), new ZenlaVioEventListener()
            {
                public void eventsHappened(IEventBundle bundle)
                {
                    extraBundlesForPass2.add(bundle);
                }
            });
        extraPass1SubmodelData.add(params.query.getPass1ExtraSubmodelData(graph));
    }

    /**
     * Opens a reader for each qdat, and each unconverted non-current ndat, in the window, and
     * sorts them. Each is replayed in turn into one listener, and the current hour follows. The
     * collected bundles are then played, and the graph is faded and put into stasis.
     */
    private ModelGraph pass2() throws IOException
    {
        ArrayList<AnAllDataStorageFileReader> allFileReaders = new ArrayList<AnAllDataStorageFileReader>();

        // Earliest start over all readers; stays at the maximum value only when there are none,
        // and then no listener is built from it.
        long fileStartTime = Long.MAX_VALUE;

        File[] files = DirUtils.fileList(params.storageDir.listFiles());

        LaunchedProcessProgressAdapter.message("Loading Data...");
        LaunchedProcessProgressAdapter.determinate();

        FadingSourceListener listener = null;
        ModelGraph modelGraph = createStartingModelGraph();
        try
        {
            for (File file : files)
            {
                long fileTimestamp = getFileTimestamp(file);
                if (fileTimestamp < this.params.timeSelection.getLeftTime() - 3600000L ||
                    fileTimestamp > this.params.timeSelection.getRightTime())
                {
                    // outside of timeSelection.
                    continue;
                }

                if (file.getName().endsWith(".qdat"))
                {
                    QdatReader qdatReader = new QdatReader(file);
                    allFileReaders.add(qdatReader);
                    fileStartTime = Math.min(fileStartTime, qdatReader.getFileStartTime());
                }
                else if (isNonCurrentUnconvertedNdat(file))
                {
                    NewStorageReader ndatReader = new NewStorageReader(file, false);
                    allFileReaders.add(ndatReader);
                    fileStartTime = Math.min(fileStartTime, ndatReader.getFileStartTime());
                }
            }
            Collections.sort(allFileReaders);

            if (!allFileReaders.isEmpty())
            {
                listener = new FadingSourceListener(modelGraph, fileStartTime, true);
                for (int i = 0; i < allFileReaders.size(); i++)
                {
                    AnAllDataStorageFileReader reader = allFileReaders.get(i);
                    reader.addListener(listener);
                    // Stays null for ndat readers. For qdat readers it is a copy of the file's
                    // sessions, so retainAll leaves the reader's own set alone, narrowed to the
                    // filter unless whole-model.
                    Set<UUID> listenForSessionIds = null;
                    if (reader instanceof QdatReader)
                    {
                        // only replay the sessions selected in pass 1
                        listenForSessionIds = new HashSet<UUID>(((QdatReader) reader).getAllSessions());
                        if (sessionsToQuery != null)
                        {
                            listenForSessionIds.retainAll(sessionsToQuery);
                        }
                    }
                    // The starting graph is replayed for the first reader and for any reader not
                    // continuous from the last. For a later reader the listener is first told of a
                    // restart at that file's start time.
                    if (i == 0 || !reader.wasContinuousFromLast())
                    {
                        if (i != 0)
                        {
                            // we are restarting the model.
                            listener.modelManagementServerRestart(reader.getFileStartTime());
                        }
                        reader.replayStartingGraph(listener, listenForSessionIds);
                    }
                    reader.replaySessions(listenForSessionIds, this.params.timeSelection.getRightTime());
                    // Closed as soon as it is replayed; the finally block covers readers left open
                    // by an exception.
                    reader.close();
                }
            }
        }
        finally
        {
            // Closing a reader the loop already closed does nothing.
            for (AnAllDataStorageFileReader reader : allFileReaders)
            {
                Closer.close(reader);
            }
        }

        // May create the listener itself when no stored files were read, and returns null only
        // when there were no readers and no current hour file.
        FadingSourceListener listener2 = playCurrentHourIfNeedBe(modelGraph, listener, allFileReaders);

        if (listener2 != null)
        {
            for (IEventBundle bundle : this.extraBundlesForPass2)
            {
                listener2.justPlayEvents(bundle);
            }
            listener2.fadeUpTo(modelGraph.getTimeSelection().getRightTime());
        }
        // Stasis comes before the extra submodel data is attached to the finished graph.
        modelGraph.stasis();
        params.query.setExtraSubmodelData(extraPass1SubmodelData, modelGraph);
        return modelGraph;
    }

    public void setStartingModelGraph(ModelGraph startingModelGraph)
    {
        this.startingModelGraph = startingModelGraph;
    }

    /**
     * Returns the graph set through setStartingModelGraph, or a new graph over the query's time
     * selection.
     */
    protected ModelGraph createStartingModelGraph()
    {
        return startingModelGraph == null ? new ModelGraph(params.timeSelection) :
            startingModelGraph;
    }

    /**
     * Replays the current hour ndat through a filter that passes only bundles whose source is in
     * the session filter, or every bundle if the filter is null. It returns the listener to use
     * for the rest of pass 2.
     */
    private FadingSourceListener playCurrentHourIfNeedBe(ModelGraph modelGraph,
        FadingSourceListener listener,
        ArrayList<AnAllDataStorageFileReader> allFileReaders) throws IOException
    {
        if (params.currentHourFile == null)
        {
            return listener;
        }

        long t0 = System.currentTimeMillis();

        // Skips the file when its name prefix equals the start time of the last sorted reader:
        // 3600000.ndat is skipped if that reader starts at 3600000.
        if (!allFileReaders.isEmpty() &&
            params.currentHourFile.getName().substring(0, params.currentHourFile.getName().indexOf('.')).
                equals("" + allFileReaders.get(allFileReaders.size() - 1).getFileStartTime()))
        {
            // the file from this hour has already been converted to qdat and is included above
            return listener;
        }

        NewStorageReader currentHourReader = null;
        try
        {
            currentHourReader = new NewStorageReader(params.currentHourFile, false);
            if (listener == null)
            {
                listener = new FadingSourceListener(modelGraph, currentHourReader.getFileStartTime(), true);
            }

            final FadingSourceListener finalListener = listener;
            ZenlaVioEventListener prefixedListener = new ZenlaVioEventListener()
            {
                public void eventsHappened(IEventBundle bundle)
                {
                    if (sessionsToQuery == null || sessionsToQuery.contains(bundle.getSource()))
                    {
                        finalListener.eventsHappened(bundle);
                    }
                }
            };
            currentHourReader.setReplayStopTime(this.params.timeSelection.getRightTime());
            // The starting graph is replayed if the file is not continuous from the last, or if no
            // stored file was read to build the graph first.
            if (!currentHourReader.wasContinuousFromLast() || allFileReaders.isEmpty())
            {
                if (!currentHourReader.wasContinuousFromLast())
                {
                    // we are restarting the model.
                    listener.modelManagementServerRestart(currentHourReader.getFileStartTime());
                }
                currentHourReader.replayStartingGraph(prefixedListener);
            }
            // The filtered listener is added only after the starting graph replay, so replayAll
            // then delivers the remaining events to it.
            currentHourReader.addListener(prefixedListener);
            currentHourReader.replayAll();
        }
        finally
        {
            Closer.close(currentHourReader);
        }
        long t1 = System.currentTimeMillis();
        Globals.Log.info("Pass 2.1 took " + (t1 - t0) + " ms");
        return listener;
    }

    /**
     * Expects the parameter file path in args[0] and the output path in args[1]. Any failure is
     * logged and the process exits with status 1; on success realmain exits with 0.
     */
    public static void main(String[] args) throws IOException
    {
        GlobalsConfig.markHeadless();
        GlobalsConfig.RootLoggerName = "TwoPassQuery";
        JavaProcessMonitor.start();

        try
        {
            realmain(args);
        }
        catch (Throwable t)
        {
            Globals.Log.error("Error in main: " + t, t);
            JavaProcessMonitor.exitWithStats(1);
        }
    }

    private static void realmain(String[] args) throws Exception
    {
        // Rules, property keys and the app list are loaded before the parameters are read and the
        // query runs.
        Globals.loadRulesAndPropertyMapKeysAndAppList(false);

        TwoPassQueryParams params =
            (TwoPassQueryParams) IOUtils.deserializeFromFile(new File(args[0]));
        File outputFile = new File(args[1]);

        ModelGraph approximator = new TwoPassQuery(params).query();
        // The query turns the finished graph into bytes, which are written to the output file.
        byte[] bytes = params.query.slice(approximator);
        FileOutputStream out = new FileOutputStream(outputFile);
        try
        {
            out.write(bytes);
        }
        finally
        {
            Closer.close(out);
        }

        JavaProcessMonitor.exitWithStats(0);
    }
}
