/*
 * Keeps the client's latest dashboards configuration in a static field and hands out new
 * DashboardsConfiguration objects built from it under the class lock. Each set replaces the stored
 * reference and then queues a notification to the registered listeners on the Swing event thread.
 */
package com.zenlavio.factfinder.ui.console;

import com.zenlavio.factfinder.ui.util.BlueSwingUtilities;
import com.zenlavio.ms.dashboards.DashboardsConfiguration;
import com.zenlavio.ms.server.Globals;
import com.zenlavio.util.BlueEventListener;
import com.zenlavio.util.EventDispatcher;

import javax.swing.SwingUtilities;

/**
 * Singleton to store/propagate the client's view of the current dashboards configuration.
 */
public class ClientDashboardsConfiguration {
    /**
     * Listeners registered here are fired after every set, never at registration time.
     */
    private static final EventDispatcher listeners = new EventDispatcher();
    private static DashboardsConfiguration currentConfig;

    public static synchronized void set(DashboardsConfiguration config) {
        Globals.Log.info("New DashboardsConfiguration");
        currentConfig = config;
        // Notification is queued with invokeLater rather than run inside the synchronized method,
        // so set returns without waiting on listener code.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                listeners.eventHappened();
            }
        });
    }

    public static synchronized DashboardsConfiguration getCurrentCopy() {
        // Before the first set, callers get a default-constructed configuration instead of null.
        return currentConfig == null ? new DashboardsConfiguration()
                : new DashboardsConfiguration(currentConfig);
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
