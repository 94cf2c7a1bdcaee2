/*
 * Keeps the latest discovery configuration received by the client and gives callers a new
 * DiscoveryConfiguration built from it. Each set replaces the stored reference and queues a
 * listener notification on the Swing event thread.
 */
package com.zenlavio.factfinder.ui.console;

import com.zenlavio.factfinder.ui.util.BlueSwingUtilities;
import com.zenlavio.ms.server.Globals;
import com.zenlavio.ms.server.discovery.DiscoveryConfiguration;
import com.zenlavio.util.BlueEventListener;
import com.zenlavio.util.EventDispatcher;

import javax.swing.SwingUtilities;

/**
 * A local read-only copy of the server's current discovery configuration
 */
public class ClientDiscoveryConfiguration {
    private static final EventDispatcher listeners = new EventDispatcher();
    private static DiscoveryConfiguration current;

    public static void addListener(final BlueEventListener listener) {
        BlueSwingUtilities.invokeNowOrWait(new Runnable() {
            public void run() {
                listeners.add(listener);
            }
        });
    }

    public static synchronized DiscoveryConfiguration getCurrentCopy() {
        // current is passed to the copy constructor as it stands, so before the first set that
        // constructor receives null.
        return new DiscoveryConfiguration(current);
    }

    public static synchronized void set(DiscoveryConfiguration current) {
        Globals.Log.info("New DiscoveryConfiguration");
        ClientDiscoveryConfiguration.current = current;

        // The field is assigned before this is queued, so a listener calling getCurrentCopy sees
        // this configuration unless another set has replaced it by then.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                listeners.eventHappened();
            }
        });
    }

}
