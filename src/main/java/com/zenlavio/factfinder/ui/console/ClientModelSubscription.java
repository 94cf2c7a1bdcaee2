/*
 * Pulls one update from a remote model subscription, decodes its gzip-compressed stream of event
 * bundles on the calling thread, and then applies the bundles to a ModelGraph on the Swing thread.
 * For each bundle it first advances fade ticks up to the bundle's time, then feeds the bundle's
 * events to a SourceListener, inside one filter batch. After the batch, the server clock is moved
 * to the last bundle's time. The bundle and event counters grow across calls until the getAndClear
 * methods read and reset them.
 */
package com.zenlavio.factfinder.ui.console;

import com.zenlavio.data.AnEventBufferParser;
import com.zenlavio.data.EventBufferParserFactory;
import com.zenlavio.data.EventBundle;
import com.zenlavio.data.IEventBundle;
import com.zenlavio.data.IEventNode;
import com.zenlavio.factfinder.model.Fader;
import com.zenlavio.factfinder.model.ModelGraph;
import com.zenlavio.factfinder.model.time.ServerClockLiveTime;
import com.zenlavio.factfinder.ui.util.BlueSwingUtilities;
import com.zenlavio.ms.rmi.ModelSubscriptionUpdate;
import com.zenlavio.ms.rmi.RModelSubscription;
import com.zenlavio.ms.server.Globals;
import com.zenlavio.ms.server.SourceListener;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;
import java.util.zip.GZIPInputStream;

/**
 * Object to share the interaction needed by a client to receive a stream of updates from the
 * server's live model.
 */
public class ClientModelSubscription {
    /**
     * One parser instance is reused for every event of every update this subscription decodes.
     */
    private final AnEventBufferParser parser = EventBufferParserFactory.build();

    protected final RModelSubscription subscription;
    protected final ModelGraph modelGraph;
    protected final SourceListener sourceListener;
    protected final Fader fader;
    /**
     * Incremented inside the Swing-run block of fetchAndApplyUpdates and reset to zero by the
     * getAndClear methods.
     */
    protected int numBundlesReceived, numEventsReceived;

    public ClientModelSubscription(RModelSubscription subscription, ModelGraph modelGraph) {
        this.subscription = subscription;
        this.modelGraph = modelGraph;
        // The SourceListener and Fader both wrap the same modelGraph that the updates are applied
        // to.
        sourceListener = new SourceListener(modelGraph);
        fader = new Fader(modelGraph);
    }

    public ModelGraph getModelGraph() {
        return modelGraph;
    }

    /**
     * Note that the current thread is used for decoding, which should be on a worker thread off of the UI thread,
     * but the actual model updates are done via swing
     */
    public ModelSubscriptionUpdate fetchAndApplyUpdates() throws Exception {
        // t1, t2 and t3 bracket the remote fetch and the decode; their differences go into the log
        // line below.
        long t1 = System.currentTimeMillis();
        final ModelSubscriptionUpdate update = subscription.getUpdate();
        long t2 = System.currentTimeMillis();
        // Decoding finishes on the calling thread before any Swing work is queued, so only model
        // application runs on the UI thread.
        final List bundles = decodeEventBundles(update);
        final long t3 = System.currentTimeMillis();

        // The event bundles are decoded; apply them to the model on the swing thread

        BlueSwingUtilities.invokeNowOrWait(new Runnable() {
            public void run() {
                long t4 = System.currentTimeMillis();
                // startBatch and endBatch bracket all bundles of one update. The finally block
                // closes the batch even if a bundle throws.
                modelGraph.getModelFilter().startBatch();
                long lastEventTime = 0;
                try {
                    for (Iterator iter = bundles.iterator(); iter.hasNext();) {
                        IEventBundle bundle = (IEventBundle)iter.next();
                        lastEventTime = bundle.getLocalEventTime();
                        // Fade ticks are caught up to each bundle's own time before that bundle's
                        // events are applied, so fading follows the replayed event times.
                        doFadeTickWork(lastEventTime);
                        sourceListener.eventsHappened(bundle);
                        numBundlesReceived++;
                        numEventsReceived += bundle.getNumEvents();
                    }
                } finally {
                    modelGraph.getModelFilter().endBatch();
                }
                // An empty update leaves the server clock untouched. Otherwise the clock takes the
                // local event time of the last bundle in the list.
                if (!bundles.isEmpty()) {
                    lastEventTime = ((IEventBundle)bundles.get(bundles.size()-1)).getLocalEventTime();
                    getServerClockLiveTime().setLastServerTime(lastEventTime);
                }

                // Example: a fetch at 1000, decode done at 1040 and 1100, and application taking
                // 25 ms would log rmi=40 decode=60 swing=25.
                long tDecode = t3-t2, tFetch= t2- t1, tApply = System.currentTimeMillis() - t4;
                Globals.Log.info("Model subscription: b=" + bundles.size() + " kb=" + update.getCompressedSizeInKB() + " apps=" + update.getNumApps() + " decode=" + tDecode + " rmi=" + tFetch + " swing=" + tApply);
            }
        });

        return update;
    }

    protected ServerClockLiveTime getServerClockLiveTime() {
        // Assumes the model's time selection is a ServerClockLiveTime; any other type makes this
        // cast throw ClassCastException.
        return (ServerClockLiveTime)modelGraph.getTimeSelection();
    }

    /**
     * Each bundle in the stream is written as two longs for the UUID, a long local event time and
     * an int event count. After that come, for each event, an int byte length and that many bytes.
     * Reading stops at the first EOFException.
     */
    protected List<IEventBundle> decodeEventBundles(ModelSubscriptionUpdate update) throws IOException {
        List<IEventBundle> bundles = new ArrayList<IEventBundle>();
        DataInputStream dis = new DataInputStream(new BufferedInputStream(new GZIPInputStream(new ByteArrayInputStream(update.getCompressedEventBundles()))));
        byte[] binary = new byte[4096];

        try {
            while (true) {
                try {
                    // An EOFException at any read ends the loop. A bundle cut off partway is
                    // dropped, because it is added to the list only after all its events are read.
                    UUID bundleId = new UUID(dis.readLong(), dis.readLong());
                    long localEventTime = dis.readLong();
                    int numEvents = dis.readInt();
                    EventBundle bundle = new EventBundle(bundleId, localEventTime, numEvents);
                    for(int eventIndex=0; eventIndex < numEvents; eventIndex++) {
                        int size = dis.readInt();
                        // The buffer grows only when an event is larger than it, and then to twice
                        // that size. For example, a 5000-byte event replaces the 4096-byte buffer
                        // with a 10000-byte one, kept for later events.
                        if (size > binary.length)
                            binary = new byte[size*2];
                        dis.readFully(binary, 0, size);
                        IEventNode event = parser.parse(binary);
                        bundle.addEvent(event);
                    }
                    bundles.add(bundle);
                } catch (EOFException ex) {
                    break;
                }
            }
        } finally {
            // Closing the DataInputStream also closes the buffered, gzip and byte-array streams it
            // wraps.
            dis.close();
        }
        return bundles;
    }

    /**
     * On the first call, lastFade is seeded with the bundle time. After that, one fader tick runs
     * per PeriodInMillis step until lastFade reaches the bundle's fade tick. For example, a bundle
     * three periods past lastFade runs the loop three times.
     */
    protected void doFadeTickWork(long bundleTime) {
        ServerClockLiveTime serverClockLiveTime = getServerClockLiveTime();
        if (serverClockLiveTime.getLastFade() == 0) {
            // first time, just set it
            serverClockLiveTime.setLastFade(bundleTime);
        }
        while (serverClockLiveTime.getLastFade() < Fader.toFadeTick(bundleTime)) {
            try {
                // A failing tick is logged and skipped, and lastFade still advances below. Without
                // that, the same tick would be retried forever.
                fader.doFadeTickWork(serverClockLiveTime.getLastFade()+Fader.PeriodInMillis);
            } catch (Exception ex) {
                // trap it and move on
                Globals.Log.error("Error during historical replay/fading: " + ex, ex);
            }
            serverClockLiveTime.setLastFade(serverClockLiveTime.getLastFade() + Fader.PeriodInMillis);
        }
    }

    /**
     * @return The number of bundles received since the last call to this method
     */
    public int getAndClearNumBundlesReceived() {
        // For example, if 3 bundles arrived since the last call, this returns 3 and the next call
        // returns 0 until more are applied.
        int num = numBundlesReceived;
        numBundlesReceived = 0;
        return num;
    }

    /**
     * @return The number of events received since the last call to this method
     */
    public int getAndClearNumEventsReceived() {
        int num = numEventsReceived;
        numEventsReceived = 0;
        return num;
    }
}
