/*
 * Pulls recent black-box data from live agents into a local directory, then builds a model from
 * it. Calling downloadAndCompute sends each agent an index command tagged with this fetcher's
 * command ID. The listener registered in the constructor passes matching index and file replies to
 * a thread pool. The index task keeps only the files whose start falls near the requested window
 * and asks for the first one. Each file task saves one file and asks for the next. All tasks share
 * a synchronized map of pending files per agent. The calling thread polls that map until it is
 * empty, then reads the directory.
 */
package com.zenlavio.ms.blackbox;

import com.zenlavio.data.DataDictionary;
import com.zenlavio.data.EventBundle;
import com.zenlavio.data.EventNode;
import com.zenlavio.data.IEventBundle;
import com.zenlavio.data.IEventNode;
import com.zenlavio.factfinder.model.time.HistoricalTime;
import com.zenlavio.ms.rmi.RProgress;
import com.zenlavio.ms.server.ZenlaVioEventListener;
import com.zenlavio.ms.server.ZenlaVioEventSource;
import com.zenlavio.ms.server.Globals;
import com.zenlavio.ms.server.MsMain;
import com.zenlavio.ms.storage.IModelRecreator;
import com.zenlavio.ms.storage.SingleEventFile;
import com.zenlavio.util.Closer;
import com.zenlavio.util.DirUtils;
import com.zenlavio.util.IOUtils;
import com.zenlavio.util.NamedThreadFactory;
import com.zenlavio.util.io.UserCancelledException;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

public class BlackBoxFetcher implements DataDictionary {
    private static final Logger           DEBUG              = Logger.getLogger(BlackBoxFetcher.class);

    private final RProgress               progress;
    /**
     * A new random ID is used for each fetcher. Replies carrying any other CommandID are ignored,
     * so concurrent fetchers do not take each other's files.
     */
    private final String                  commandID          = UUID.randomUUID().toString();
    private final Set<UUID>               liveAgentsToCollect;
    private final File                    bbDir;
    private final HistoricalTime          time;

    private final ZenlaVioEventListener sendCommandsHere;
    private final BlackBoxEventListener   liveEventListener;

    /**
     * Maps each agent UUID to its remaining index entries. An agent's key is removed when its list
     * runs out, when its index selects nothing, or when it disconnects. The download loop ends
     * when the map becomes empty.
     */
    private final Map<UUID, List<IEventNode>> liveUUIDToDesiredFiles;
    private final ExecutorService         threadPool;

    public BlackBoxFetcher(RProgress progress, File bbDir, HashSet<UUID> liveUUIDs, HistoricalTime time,
                         ZenlaVioEventSource source, ZenlaVioEventListener scrapeTo) throws RemoteException,
            UserCancelledException {

        this.progress = progress;
        this.bbDir = bbDir;
        this.time = time;
        sendCommandsHere = scrapeTo;

        // Copies the caller's set, so later changes to the argument do not affect which agents are
        // queried.
        liveAgentsToCollect = Collections.synchronizedSet(new HashSet<UUID>(liveUUIDs));
        liveEventListener = new BlackBoxEventListener();

        liveUUIDToDesiredFiles = Collections.synchronizedMap(new HashMap<UUID, List<IEventNode>>());
        threadPool = Executors.newCachedThreadPool(new NamedThreadFactory("Rewind Pool", MsMain.BlackBoxFetcherThreadPriority));

        // The listener is registered here, before downloadAndCompute sends any command, so early
        // replies are not missed.
        source.addListener(liveEventListener);
        updateProgress(0, 0);
    }

    private class BlackBoxEventListener implements ZenlaVioEventListener {
        public void eventsHappened(IEventBundle bundle) {
            // After completion or cancellation the pool is shut down. Any late reply is dropped
            // here instead of being handed to an executor that would reject it.
            if (threadPool.isShutdown()) {
                // handle races and cancels
                return;
            }
            for (IEventNode event : bundle.getEvents()) {
                if ("BlackBoxIndex".equals(event.getType())
                        && commandID.equals(event.getStringData("CommandID"))) {
                    threadPool.execute(new HandleIndex(bundle.getSource(), event, bundle.getLocalEventTime()));
                } else if ("BlackBoxFileContent".equals(event.getType())
                        && commandID.equals(event.getStringData("CommandID"))) {
                    threadPool.execute(new HandleFile(bundle.getSource(), event, bundle.getLocalEventTime()));
                } else if ("AgentDisconnected".equals(event.getType())) {
                    // A disconnect drops the agent whatever its CommandID, so the polling loop
                    // does not wait on an agent that can no longer reply.
                    liveUUIDToDesiredFiles.remove(bundle.getSource());
                }
            }
        }

    }

    /**
     * Any failure, including interruption, cancels the fetch and surfaces as
     * UserCancelledException. Only failures that are not cancellations are logged as errors.
     */
    public IModelRecreator downloadAndCompute() throws IOException {
        try {
            return doDownloadAndCompute();
        } catch (Exception e) {
            if (e instanceof InterruptedException || e instanceof UserCancelledException) {
                // NOOP
            } else {
                Globals.Log.error("Error downloading/computing Rewind model: " + e, e);
            }
            cancelBlackBox();
            throw new UserCancelledException();
        }
    }

    private void cancelBlackBox() {
        try {
            Globals.Log.info("Rewind fetching cancelled....");
            // Clearing the map means in-flight file tasks find no pending list and request no
            // further files.
            liveUUIDToDesiredFiles.clear();
            threadPool.shutdown();
        } catch (Exception cause) {
            Globals.Log.error("Exception cancelling Rewind: " + cause, cause);
        }
    }

    /**
     * Base class for reply handlers, holding the sending agent, the reply event and the
     * server-side time at which the reply arrived.
     */
    protected abstract class BlackBoxTask implements Runnable {
        protected final UUID    liveUUID;
        protected final IEventNode event;
        protected final long       localEventTime;

        public BlackBoxTask(UUID uuid, IEventNode node, long eventTime) {
            liveUUID = uuid;
            event = node;
            localEventTime = eventTime;
        }

        protected abstract void doRun() throws IOException;

        /**
         * Creates `bbDir/<agent uuid>` if needed, and throws if it cannot, so that writes never go
         * to a missing directory.
         */
        protected File getAgentDir() throws IOException {
            File dir = new File(bbDir, liveUUID.toString());
            if (!DirUtils.ensureDirectory(dir)) {
                throw new IOException("Can't make directory " + dir);
            }
            return dir;
        }

        /**
         * Every exception is logged here instead of propagating. A failed reply therefore leaves
         * the pool thread usable, but it does not remove the agent from the pending map.
         */
        public final void run() {
            try {
                doRun();
            } catch (Exception cause) {
                Globals.Log.error("Rewind task " + this.getClass().getSimpleName() + " failed: " + cause, cause);
            }
        }
    }

    private class HandleFile extends BlackBoxTask {
        private IEventNode indexEntry;

        public HandleFile(UUID uuid, IEventNode node, long eventTime) {
            super(uuid, node, eventTime);
        }

        /**
         * Bookkeeping runs before writing, so the next file is requested while this one is saved.
         * It also captures indexEntry, which getAgentFileStartTime needs when the reply has no
         * Start field.
         */
        protected void doRun() throws IOException {
            DEBUG.debug("Rewind file received: " + event.getStringData("File"));
            updateLocalState();
            if (event.getIntData("FailureCode") == 0) {
                writeBBToLocalFile();
            } else {
                Globals.Log.error("Error getting Rewind file " + event.getStringData("File")
                        + " from " + liveUUID + ": " + event.getIntData("FailureCode"));
                // On a non-zero FailureCode, a partial-error marker file is written at the path
                // the content would have taken.
                BlackBoxWriter writer = new BlackBoxWriter(createLocalBlackBoxFile(), getAgentFileStartTime(),
                        false, UUID.randomUUID());
                try {
                    writer.writePartialError();
                } finally {
                    writer.close();
                }
            }
        }

        /**
         * Files are fetched one at a time for each agent. The entry just received is dropped, then
         * the first remaining entry is requested, or the agent's key is removed once nothing is
         * left.
         */
        private void updateLocalState() {
            List<IEventNode> desiredFiles = liveUUIDToDesiredFiles.get(liveUUID);

            if (desiredFiles == null) { return; }

            findIndexEntryAndRemoveIt(desiredFiles);

            if (desiredFiles.isEmpty()) {
                liveUUIDToDesiredFiles.remove(liveUUID);
            } else {
                requestBBFile(liveUUID, desiredFiles.iterator().next().getStringData("File"));
            }
        }

        /**
         * Searches a copy of the list. If several entries share the file name, the last one wins,
         * and only that entry is removed.
         */
        private void findIndexEntryAndRemoveIt(List<IEventNode> desiredFiles) {
            String desiredFileName = event.getStringData("File");

            for (IEventNode indexEntry : new ArrayList<IEventNode>(desiredFiles)) {
                if (desiredFileName.equals(indexEntry.getStringData("File"))) {
                    this.indexEntry = indexEntry;
                }
            }

            if (null != indexEntry) {
                desiredFiles.remove(indexEntry);
            }
        }

        private void writeBBToLocalFile() throws IOException {
            File destinationFile = createLocalBlackBoxFile();
            FileOutputStream writer = new FileOutputStream(destinationFile);
            try {
                // The Content blob is written byte for byte into the local file.
                IOUtils.copy(new ByteArrayInputStream(event.getBlobData("Content")), writer);
            } finally {
                Closer.close(writer);
            }
        }

        private File createLocalBlackBoxFile() throws IOException {
            File agentDir = getAgentDir();
            long agentFileStartTime = (getAgentFileStartTime());
            // Shifts the agent-clock start onto the server clock by the gap between arrival time
            // and the agent's Now. For example, arrival 10,000, Now 9,000 and Start 5,000 give the
            // name `6000.bb`.
            long fileStartOnMS = localEventTime - event.getDateData("Now") + agentFileStartTime;
            return new File(agentDir, fileStartOnMS + BlackBoxConstants.BlackBoxFileSuffix);
        }

        private long getAgentFileStartTime() {
            // The reply's own Start is preferred, and the matched index entry's Start is the
            // fallback.
            return (event.containsKey("Start") ? event.getDateData("Start")
                    : indexEntry.getDateData("Start"));
        }
    }

    private class HandleIndex extends BlackBoxTask {
        public HandleIndex(UUID uuid, IEventNode node, long eventTime) {
            super(uuid, node, eventTime);
        }

        public void doRun() throws IOException {
            DEBUG.debug("Rewind index received: " + event.toSingleLineStringWithKids());
            parseIndexAndQueryFirstBBFile();
            writeIndexToAgentDir();
        }

        private void parseIndexAndQueryFirstBBFile() {
            List<IEventNode> desiredFiles = Collections.synchronizedList(new ArrayList<IEventNode>());

            /************************
             * 
             *  Rewind File            |---|
             * 
             *  Events                     .*  .*   .*  .*          .*
             * 
             *  Fetched Time Span      |-------------|
             * 
             * 
             ************************/
            for (IEventNode indexEntry : event.getKids()) {
                long entryStartInBBTime = indexEntry.getDateData("Start");
                // Uses the same clock shift as the file names, so the entry's start can be
                // compared with the requested window in server time.
                long entryStartInServerTime = (localEventTime - event.getDateData("Now") + entryStartInBBTime);
                long fetchedSpanStartInServerTime = time.getLeftTime();
                long fetchedSpanEndInServerTime = time.getRightTime();
                // A file's start may lie up to one file width before the window's left edge,
                // because its events can reach into the window. For a window of 10:00–12:00,
                // starts from 09:00 to 12:00 are kept.
                boolean isAfterLeftTime = entryStartInServerTime >= (fetchedSpanStartInServerTime - BlackBoxConstants.BlackBoxMaxFileWidth);
                boolean isBeforeRightTime = entryStartInServerTime <= fetchedSpanEndInServerTime;

                if (isAfterLeftTime && isBeforeRightTime) {
                    desiredFiles.add(indexEntry);
                }
            }
            // An index that selects nothing removes the agent right away. Otherwise the list is
            // stored, and only its first file is requested; later files are chained from each file
            // reply.
            if (desiredFiles.isEmpty()) {
                liveUUIDToDesiredFiles.remove(liveUUID);
            } else {
                liveUUIDToDesiredFiles.put(liveUUID, desiredFiles);
                requestBBFile(liveUUID, desiredFiles.iterator().next().getStringData("File"));
            }

        }

        private void writeIndexToAgentDir() throws IOException {
            // Stores the raw index as `<arrival time>.bbindex.event` beside the agent's `.bb`
            // files. This happens after the first file has already been requested.
            SingleEventFile.writeEvent(new File(getAgentDir(), localEventTime
                    + BlackBoxConstants.BlackBoxIndexFileNameSuffix), event);
        }
    }

    private IModelRecreator doDownloadAndCompute() throws InterruptedException, IOException, RemoteException {
        // An empty placeholder list marks each agent as pending until its index reply replaces or
        // removes it, so the polling loop waits for every agent.
        for (UUID uuid : liveAgentsToCollect) {
            liveUUIDToDesiredFiles.put(uuid, Collections.<IEventNode> emptyList());
            queryDirectory(uuid);
        }

        // wait for the .bb files to come in from the agent
        int totalDirectories = liveUUIDToDesiredFiles.size();
        if (progress != null) {
            progress.setIndeterminate(false);
            progress.setMinimum(0);
            progress.setMaximum(totalDirectories);
        }
        // Checks once a second. An interrupt is turned into InterruptedException, which
        // downloadAndCompute converts into a cancellation.
        while (!liveUUIDToDesiredFiles.isEmpty()) {
            if (Thread.interrupted()) { throw new InterruptedException(); }
            Thread.sleep(1000);
            // Update message to show how many directories have been collected
            // and the percent finished
            int remaining = liveUUIDToDesiredFiles.size();
            int finished = totalDirectories - remaining;
            // Counts agents, not files. For example, 3 of 8 agents finished gives round(37.5),
            // which is 38%.
            long percentFinished = Math.round((100d * finished) / totalDirectories);
            updateProgress(finished, percentFinished);
        }
        Globals.Log.info("Rewind: Done downloading all " + BlackBoxConstants.BlackBoxFileSuffix + " files...");

        // Waits up to 30 seconds for in-flight tasks, such as the last file write, before the
        // recreator reads bbDir. An interrupt during this wait is ignored.
        threadPool.shutdown();
        try {
            threadPool.awaitTermination(30, TimeUnit.SECONDS);
        } catch (InterruptedException ignored) {}

        Globals.Log.info("Rewind: Computing ModelGraph...");
        return new BlackBoxModelRecreator(time, bbDir);
    }

    private void updateProgress(int finished, long percentFinished) throws RemoteException, UserCancelledException {
        if (progress != null) {
            progress.setValue(finished);
            progress.setString("Retrieving Data... " + percentFinished + "%");
        }
    }

    /**
     * Asks one agent for its black-box index. The command is routed through the scrapeTo listener
     * as a bundle addressed to that agent.
     */
    private void queryDirectory(UUID destination) {
        EventNode event = new EventNode();
        event.addStringData("Type", "Command");
        event.addStringData("Action", "GetBlackBoxIndex");
        event.addStringData("CommandID", commandID);

        DEBUG.debug("Querying " + destination + " for Rewind index...");
        sendCommandsHere.eventsHappened(EventBundle.singleton(destination, event, System.currentTimeMillis()));
    }

    /**
     * Asks the host for one named file. The reply comes back as a BlackBoxFileContent event
     * carrying the same CommandID.
     */
    private void requestBBFile(UUID host, String fileName) {
        EventNode event = new EventNode();
        event.addStringData("Type", "Command");
        event.addStringData("Action", "GetBlackBoxFile");
        event.addStringData("File", fileName);
        event.addStringData("CommandID", commandID);

        DEBUG.debug("Querying " + host + " for Rewind file " + fileName);
        sendCommandsHere.eventsHappened(EventBundle.singleton(host, event, System.currentTimeMillis()));
    }

}
