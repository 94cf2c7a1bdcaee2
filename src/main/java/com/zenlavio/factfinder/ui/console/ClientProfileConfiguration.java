/*
 * Holds the client's current profile configuration, hands out new ProfileConfiguration objects
 * built from it under the class lock, and notifies registered listeners on the Swing event thread
 * after each set.
 */
package com.zenlavio.factfinder.ui.console;

import com.zenlavio.factfinder.ProfileConfiguration;
import com.zenlavio.factfinder.ui.util.BlueSwingUtilities;
import com.zenlavio.ms.server.Globals;
import com.zenlavio.util.BlueEventListener;
import com.zenlavio.util.EventDispatcher;

import javax.swing.SwingUtilities;

/**
 * Singleton for the client's local current profile configuration.  Matches the server's once the
 * client fully connects.
 */
public class ClientProfileConfiguration {
    private static final EventDispatcher listeners = new EventDispatcher();
    private static ProfileConfiguration current;

    public static void addListener(final BlueEventListener listener) {
        BlueSwingUtilities.invokeNowOrWait(new Runnable() {
            public void run() {
                listeners.add(listener);
            }
        });

    }

    public static synchronized ProfileConfiguration getCurrentCopy() {
        // current is passed to the copy constructor as it stands, so before the first set that
        // constructor receives null.
        return new ProfileConfiguration(current);
    }

    public static synchronized void set(ProfileConfiguration profileConfig) {
        // The log line reads the watched-transaction and watched-app counts, so a null
        // profileConfig throws NullPointerException here and nothing is stored.
        Globals.Log.info("New ProfileConfiguration: " + profileConfig.getWatchedTransactions().size() + "/" + profileConfig.getWatchedApps().size());
        current = profileConfig;
        // Notification is queued after the assignment, outside the caller's thread, so set does
        // not wait on listener code.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                listeners.eventHappened();
            }
        });
    }
}
