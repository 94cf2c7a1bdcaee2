/*
 * Holds the client's list of trace metadata, read and written only on the Swing thread instead of
 * under a lock. set queues the replacement and the listener notification together. getCurrentCopy
 * copies the list on the Swing thread and hands the copy back through an ObjectHolder.
 */
package com.zenlavio.factfinder.ui.console;

import com.zenlavio.factfinder.ui.util.BlueSwingUtilities;
import com.zenlavio.ms.server.Globals;
import com.zenlavio.ms.trace.TraceMetadataScraper.TraceMetadata;
import com.zenlavio.util.BlueEventListener;
import com.zenlavio.util.EventDispatcher;
import com.zenlavio.util.ObjectHolder;

import java.util.ArrayList;
import java.util.List;

import javax.swing.SwingUtilities;

/**
 * A remotely updated copy of the server's list of known trace files and their metadata
 */
public class ClientTraceMetadata {
    private static final EventDispatcher listeners = new EventDispatcher();
    /**
     * Starts as an empty list, so getCurrentCopy returns an empty list before the first set.
     */
    private static List<TraceMetadata> current = new ArrayList<TraceMetadata>();

    public static void addListener(final BlueEventListener listener) {
        BlueSwingUtilities.invokeNowOrWait(new Runnable() {
            public void run() {
                listeners.add(listener);
            }
        });
    }

    public static List<TraceMetadata> getCurrentCopy() {
        // The holder carries the copy out of the Runnable, since invokeNowOrWait returns no value.
        final ObjectHolder answer = new ObjectHolder();
        BlueSwingUtilities.invokeNowOrWait(new Runnable() {
            public void run() {
                answer.set(new ArrayList(current));
            }
        });
        // The holder stores an Object, so the result is cast back; the list's element type is not
        // checked.
        return (List<TraceMetadata>)answer.get();
    }

    public static void set(final List<TraceMetadata> traceMetadata) {
        // A null traceMetadata throws at size() here, before anything is queued.
        Globals.Log.info("New TraceMetadata (" + traceMetadata.size() + ")");
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                // The assignment and the notification run in the same Swing task, so listeners
                // always see the new list.
                current = traceMetadata;
                listeners.eventHappened();
            }
        });
    }

}
