package com.zenlavio.export;

import com.zenlavio.data.IEventBundle;
import com.zenlavio.factfinder.model.Fader;
import com.zenlavio.factfinder.model.time.ServerClockLiveTime;
import com.zenlavio.ms.server.ZenlaVioEventListener;
import com.zenlavio.ms.server.Globals;
import com.zenlavio.ms.server.GlobalsConfig;
import com.zenlavio.ms.server.SourceListener;
import com.zenlavio.ms.storage.AnAllDataStorageFileReader;
import com.zenlavio.ms.storage.IStorageFileReader;
import com.zenlavio.ms.storage.NewStorageReader;
import com.zenlavio.ms.storage.StorageConstants;
import com.zenlavio.ms.storage.query.QdatReader;
import com.zenlavio.util.Closer;
import com.zenlavio.util.IOUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.GnuParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.lang3.StringUtils;

/**
 * Allows bulk-exporting historical data from ndat/qdat files.
 */
public class OfflineExporter {

    /**
     * Prints usage for any malformed command line; callers return right after, so no work is done.
     */
    private void usage(Options options) {
        HelpFormatter formatter = new HelpFormatter();
        formatter.printHelp("OfflineExporter [ndat file, qdat file, or directory containing ndats/qdats]", options);
    }

    @SuppressWarnings("unchecked")
    public void execute(String[] args) throws Exception {
        /*
         * Command-line parsing
         */
        Options options = new Options();
        // No options are defined, so any flag fails to parse and shows usage; the only accepted
        // input is exactly one positional path.
        GnuParser parser = new GnuParser();
        CommandLine cmdLine;
        try {
            cmdLine = parser.parse(options, args);
        }
        catch (ParseException e) {
            usage(options);
            return;
        }
        List<String> leftoverArguments = cmdLine.getArgList();
        if (leftoverArguments.size() != 1) {
            usage(options);
            return;
        }
        String startLocation = leftoverArguments.get(0);

        // Resolved against the working directory, so the tool must be started from the folder that
        // holds config/.
        File configFile = new File("config/ExportConfiguration.xml");
        ExportConfiguration config = null;
        try {
            config = (ExportConfiguration) IOUtils.deserializeFromFile(configFile);
        }
        catch (Exception e) {
            Globals.Log.error("Unable to load ExportConfiguration file at " + configFile.getAbsolutePath(), e);
            // Exiting here is required, because the next line dereferences config, which is still
            // null when loading failed.
            System.exit(1);
        }
        String returnValue = config.validateConfig();
        if (StringUtils.isNotEmpty(returnValue)) {
            Globals.Log.error("Unable to validate configuration:");
            Globals.Log.error(returnValue);
            System.exit(1);
        }

        /*
         * Setup the EmittingModelGraph
         */
        Globals.loadRulesAndPropertyMapKeysAndAppList(false);
        // The clock starts at 0 and is moved forward only by event timestamps inside the listener
        // below.
        final ServerClockLiveTime timeSelection = new ServerClockLiveTime(0);
        final EmittingModelGraph graph = new EmittingModelGraph(timeSelection);
        final SourceListener sourceListener = new SourceListener(graph);
        sourceListener.removeAlertHandlers();

        /*
         * Handles fading historical data
         */
        final Fader fader = new Fader(graph);
        
        /*
         * Thread communications
         */
        final LinkedBlockingQueue<MetricEmitData> queue = new LinkedBlockingQueue<MetricEmitData>();

        /*
         * Gets data out of the EmittingModelGraph and into the database
         */
        final SqlEmitter emitter = new SqlEmitter(config, queue);
        ExportStatsPrinter.startStatsPrinting(emitter);
        // The emitter thread is never started here; the queue is drained synchronously from the
        // event callback and once more at the end.
        emitter.connectToDatabase();

        /*
         * ModelExporter turns the Graph data into MetricEmitData
         */
        final ModelExporter modelExporter = new ModelExporter(graph, queue, config.granularityInMinutes, config.exportFilters);

        /*
         * Callback that is called when events happen. For each event batch, it:
         * 1. Triggers periodic export
         * 2. Fades historical data (if needed)
         * 3. Feeds the events to the model graph
         * 4. Emits the queued metrics into the database once the queue exceeds the commit batch size
         */
        final ZenlaVioEventListener zenlaVioEventListener = new ZenlaVioEventListener() {

            @Override
            public void eventsHappened(IEventBundle eventBundle) {
                long timestamp = eventBundle.getLocalEventTime();
                // increment time
                timeSelection.setLastServerTime(timestamp);
                // export historical data if applicable
                modelExporter.considerExport(timestamp);
                // catch up fading to the current fade tick (15 second steps)
                ServerClockLiveTime selection = graph.getTimeSelection();
                // 0 means fading has not started yet. Anchoring it to the first event keeps the
                // loop below from stepping in 15000 ms increments from the epoch.
                if (selection.getLastFade() == 0L) {
                    selection.setLastFade(timestamp);
                }
                // Runs one fade per 15 s step until the current tick is reached. For example,
                // lastFade=30000 and a tick of 75000 fade at 45000, 60000 and 75000.
                while (selection.getLastFade() < Fader.toFadeTick(timestamp)) {
                    try {
                        fader.doFadeTickWork(selection.getLastFade() + Fader.PeriodInMillis);
                    }
                    catch (Exception ex) {
                        // A failed tick is only logged; lastFade still advances, so one bad tick
                        // cannot stall the loop forever.
                        Globals.Log.error("Error during historical replay/fading: " + ex, ex);
                    }
                    selection.setLastFade(selection.getLastFade() + Fader.PeriodInMillis);
                }
                // Events are applied after export and fading, so considerExport sees the graph as
                // it was before this bundle.
                sourceListener.eventsHappened(eventBundle);

                // Strictly greater than: with the default of 10000, the first emit happens at
                // 10001 queued items.
                if (queue.size() > SqlStaticConfig.CommitBatchSize) {
                    try {
                        emitter.emitAllAvailableData();
                    }
                    catch (Exception e) {
                        Globals.Log.error("Error during emit " + e, e);
                        // An emit failure ends the process instead of skipping data.
                        System.exit(1);
                    }
                }
            }
        };

        /*
         * Loop through requested data and run events through zenlaVioEventListener.
         */
        File startfile = new File(startLocation);
        if (!startfile.exists()) {
            Globals.Log.error("Unable to find file or directory at " + startLocation);
            return;
        }
        File[] filelist;
        if (startfile.isDirectory()) {
            // Only direct children are considered; subdirectories are not searched.
            filelist = startfile.listFiles();
        }
        else {
            filelist = new File[] { startfile };
        }

        ArrayList<IStorageFileReader> list = new ArrayList<IStorageFileReader>();
        for (File file : filelist) {
            AnAllDataStorageFileReader reader = null;
            // Files that are neither ndat nor qdat are silently ignored.
            if (StorageConstants.isNDAT(file.getName())) {
                reader = new NewStorageReader(file, false);
            }
            else if (StorageConstants.isQDAT(file.getName())) {
                reader = new QdatReader(file);
            }
            else {
                continue;
            }

            Globals.Log.info("Adding file " + file + " to export list");
            list.add(reader);
        }

        if (list.isEmpty()) {
            Globals.Log.error("No ndat or qdat files were found for specified location " + startLocation);
            return;
        }

        // Sort the qdat/ndat readers by their natural ordering
        Collections.sort(list);

        /*
         * Get the base graph on which deltas are applied (always need a Starting point graph)
         */
        IStorageFileReader firstReader = list.get(0);
        // The base graph comes only from the earliest reader after sorting; every later file is
        // replayed as deltas on top of it.
        firstReader.replayStartingGraph(zenlaVioEventListener);

        /*
         * Loop through events
         */
        for (IStorageFileReader reader : list) {
            
            Globals.Log.info("Starting a new file: " + reader.getFileName());
            
            // tell the reader what callback to use
            reader.addListener(zenlaVioEventListener);

            // Starting graph is only replayed for the first file. If you see this message for
            // files other than the first one, there is a problem.
            if (!reader.wasContinuousFromLast() && reader != firstReader) {
                Globals.Log.warn("Reader was discontinuous from last, but not disconnecting");
            }

            // Readers are replayed strictly in sorted order, and each is closed before the next
            // one starts.
            reader.replayAll();
            Closer.close(reader);
            
            Globals.Log.info("Read " + reader.getEventCount() + " events");
        }

        try {
            // Flushes whatever stayed at or below the batch threshold during replay.
            emitter.emitAllAvailableData();
        }
        catch (Exception e) {
            Globals.Log.error("Error during emit " + e, e);
            System.exit(1);
        }
    }

    public static void realMain(String[] args) throws Exception {
        // Must run before execute, which loads globals and builds the graph.
        GlobalsConfig.markHeadless();
        new OfflineExporter().execute(args);
    }

    public static void main(String[] args) throws Exception {
        realMain(args);
        // Ends the JVM even if other threads, such as the updater's executor, are still alive.
        System.exit(0);
    }

}
