/*
 * Rebuilds a model graph for a historical window by replaying stored black-box event bundles from
 * a directory tree. find reads bundles in turn through a multiplex reader and feeds each one to a
 * source listener bound to a new graph. Before each bundle, a fader is advanced tick by tick up to
 * that bundle's time. Progress is reported per fade tick. The reader is closed when find ends.
 * addFilesToDir copies the directory's black-box data and index files into another directory,
 * keeping their relative paths.
 */
package com.zenlavio.ms.blackbox;

import com.zenlavio.data.IEventBundle;
import com.zenlavio.factfinder.model.Fader;
import com.zenlavio.factfinder.model.ModelCreationParameters;
import com.zenlavio.factfinder.model.ModelGraph;
import com.zenlavio.factfinder.model.time.HistoricalTime;
import com.zenlavio.factfinder.model.util.ModelGraphStats;
import com.zenlavio.ms.rmi.RProgress;
import com.zenlavio.ms.server.Globals;
import com.zenlavio.ms.server.SourceListener;
import com.zenlavio.ms.snapshot.SnapshotSaver;
import com.zenlavio.ms.storage.IModelRecreator;
import com.zenlavio.ms.storage.IStorageFileReader;
import com.zenlavio.util.Closer;
import com.zenlavio.util.SneakyThrow;
import com.zenlavio.util.io.UserCancelledException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class BlackBoxModelRecreator implements IModelRecreator {
    
    // step between fade ticks during replay
    private static final long FADE_STEP_MS = Fader.PeriodInMillis;

    private final HistoricalTime                         time;
    private final File                                   bbDir;
    /**
     * Reports progress only every this-many fade ticks, which gives about 20 updates across the
     * window.
     */
    private final int progressInterval;
    
    private RProgress progress;
    private MultiplexBlackBoxReader mbbr;
    /**
     * A value of -1 means no bundle has been replayed yet. The first bundle only sets the starting
     * fade tick.
     */
    private long lastFade = -1;
    private Fader                  fader;
    private SourceListener         sourceListener;
    
    
    public BlackBoxModelRecreator(HistoricalTime time, File searchDir) {
        this.time = time;
        bbDir = searchDir;
        // For example, a tick width of 100 gives an interval of 5, while any width under 40 gives
        // 1.
        progressInterval = Math.max(1, time.getTickWidth() / 20);
    }

    
    /**
     * The progress maximum is the window's tick width, matching the per-tick counter in
     * recentTime. The reader is closed even if the replay throws.
     */
    public ModelGraph find(RProgress prog) throws IOException {
        progress = prog;
        if (progress != null) {
            progress.setIndeterminate(false);
            progress.setMinimum(0);
            progress.setMaximum(time.getTickWidth());
            progress.setString("Loading...");
        }
        try {
            return doFind();
        } finally {
            close();
        }
    }
    
    
    private ModelGraph doFind() throws IOException {
        int bundles = 0;
        int totalEvents = 0;
        final ModelGraph graph;
        graph = new ModelGraph(new ModelCreationParameters(true), time);
        sourceListener = new SourceListener(graph);

        fader = new Fader(graph);
        mbbr = new MultiplexBlackBoxReader(bbDir, time);

        IEventBundle eventBundle = mbbr.readNextEventBundle();
        while (eventBundle != null) {
            bundles++;
            totalEvents += eventBundle.getNumEvents();
            replayEvent(eventBundle);
            eventBundle = mbbr.readNextEventBundle();
            // A bundle later than the window's right edge ends the replay without being replayed.
            if (eventBundle != null && eventBundle.getLocalEventTime() > time.getRightTime()) { break; }
        }
        
        // stasis is called only after every bundle in range has been applied.
        graph.stasis();
        Globals.Log.info("Found model graph with " + ModelGraphStats.getText(graph, totalEvents, bundles));
        return graph;
    }

    
    /**
     * Fading runs before the bundle is applied, so the graph is aged up to the bundle's time
     * first. A bundle that fails is logged, and replay continues with the next one.
     */
    private void replayEvent(IEventBundle eventBundle) {
        handleFade(eventBundle.getLocalEventTime());
        try {
            sourceListener.eventsHappened(eventBundle);
        } catch (Exception e) {
            Globals.Log.error("Error during historical event replay of {" + eventBundle.getEvents() + "} from "
                    + eventBundle.getSource() + ": " + e, e);
        }
    }


    private void handleFade(long time) {
        if (lastFade == -1) {
            lastFade = Fader.toFadeTick(time);
            return;
        }
        // Steps one fade period at a time from the last processed tick up to the bundle's tick.
        // Each step does fade work and progress reporting for the new time.
        while (lastFade < Fader.toFadeTick(time)) {
            try {
                fader.doFadeTickWork(lastFade + FADE_STEP_MS);
                recentTime(lastFade + FADE_STEP_MS);
            } catch (UserCancelledException e) {
                // Cancellation escapes this method without a declared checked exception, which
                // aborts find. Other errors are only logged, and stepping continues.
                SneakyThrow.sneakyThrow(e);
            } catch (Exception e) {
                Globals.Log.error("Error during historical replay/fading: " + e,e);
            }
            lastFade += FADE_STEP_MS;
        }
    }
    
    
    private int lastProgTick = 0;

    public void recentTime(long time) throws IOException {
        if (progress == null) { return; }
        lastProgTick++;
        // Sets the value on the 1st, 6th, 11th… tick when the interval is 5, so the remote
        // progress object is not called on every tick.
        if ((lastProgTick - 1) % progressInterval != 0) { return; }
        progress.setValue(lastProgTick);
    }
    
    
    public void close() {
        Closer.close(mbbr);
    }


    /**
     * Walks the whole tree under bbDir. Each `.bb` and `.bbindex.event` file is added under its
     * path relative to bbDir.
     */
    public void addFilesToDir(File targetDir) throws IOException {
        addFilesToDir(bbDir, "", targetDir);
    }


    private void addFilesToDir(File searchDir, String parentDirPath, File targetDir) throws IOException {
        for (File sub : searchDir.listFiles()) {
            // Joins path segments with "/", so a top-level file keeps its bare name and a nested
            // file becomes, for example, `agent/123.bb`.
            String subPath = ((parentDirPath.length() == 0) ? "" : parentDirPath + "/") + sub.getName();
            if (sub.isDirectory()) {
                addFilesToDir(sub, subPath, targetDir);
            } else if (BlackBoxConstants.isBB(sub.getName()) || BlackBoxConstants.isBBIndex(sub.getName())) {
                FileInputStream in = new FileInputStream(sub);
                try {
                    SnapshotSaver.addInputStream(targetDir, subPath, in);
                } finally {
                    Closer.close(in);
                }
            }
        }
    }

    
    /**
     * This recreator always throws here.
     */
    public IStorageFileReader[] getAppropriateReaders() {
        throw new UnsupportedOperationException();
    }
}
