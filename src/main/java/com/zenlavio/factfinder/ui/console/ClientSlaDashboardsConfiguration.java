/*
 * Keeps the client's latest SLA dashboards configuration in a static field and hands out new
 * SlaDashboardsConfiguration objects built from it under the class lock. Each set replaces the
 * stored reference and queues a notification to the registered listeners on the Swing event
 * thread.
 */
package com.zenlavio.factfinder.ui.console;

import com.zenlavio.factfinder.ui.util.BlueSwingUtilities;
import com.zenlavio.ms.dashboards.sla.SlaDashboardsConfiguration;
import com.zenlavio.ms.server.Globals;
import com.zenlavio.util.BlueEventListener;
import com.zenlavio.util.EventDispatcher;

import javax.swing.SwingUtilities;

/**
 * Singleton to store/propagate the client's view of the current SLA dashboards configuration.
 */
public class ClientSlaDashboardsConfiguration {
    private static final EventDispatcher listeners = new EventDispatcher();
    private static SlaDashboardsConfiguration currentConfig;

    public static synchronized void set(SlaDashboardsConfiguration config) {
        Globals.Log.info("New DashboardsConfiguration");
        currentConfig = config;
        // Listeners are notified later on the Swing thread, outside the lock, so set does not wait
        // on listener code.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                listeners.eventHappened();
            }
        });
    }

    public static synchronized SlaDashboardsConfiguration getCurrentCopy() {
        // Before the first set, callers get a default-constructed configuration rather than null.
        return currentConfig == null ? new SlaDashboardsConfiguration()
                : new SlaDashboardsConfiguration(currentConfig);
    }

    public static void addListener(final BlueEventListener blueEventListener) {
        // Registration goes through invokeNowOrWait, and the return waits until the listener is in
        // the dispatcher.
        BlueSwingUtilities.invokeNowOrWait(new Runnable() {
            public void run() {
                listeners.add(blueEventListener);
            }
        });
    }

}
