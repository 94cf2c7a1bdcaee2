/*
 * Holds the client's current transaction group configuration, with group lookup by id and copies
 * taken under the class lock. After each set, a Swing task notifies listeners. It then walks every
 * open frame's tabs and schedules a UI rebuild for each TransactionExplorer whose application
 * policy is a TxGroupApplicationPolicy, so those views are rebuilt under the new groups.
 */
package com.zenlavio.factfinder.ui.console;

import com.zenlavio.factfinder.model.policy.ApplicationPolicy;
import com.zenlavio.factfinder.model.policy.TxGroupApplicationPolicy;
import com.zenlavio.factfinder.ui.FactFinderFrame;
import com.zenlavio.factfinder.ui.FactFinderTab;
import com.zenlavio.factfinder.ui.appex.TransactionExplorer;
import com.zenlavio.factfinder.ui.util.BlueSwingUtilities;
import com.zenlavio.ms.server.Globals;
import com.zenlavio.ms.txgroups.TxGroup;
import com.zenlavio.ms.txgroups.TxGroupsConfiguration;
import com.zenlavio.util.BlueEventListener;
import com.zenlavio.util.EventDispatcher;

import java.util.Iterator;
import java.util.UUID;

import javax.swing.SwingUtilities;

/**
 * Singleton for the client's local current transaction group configuration
 */
public class ClientTxGroupsConfiguration {
    private static final EventDispatcher listeners = new EventDispatcher();
    private static TxGroupsConfiguration current;

    public static void addListener(final BlueEventListener listener) {
        BlueSwingUtilities.invokeNowOrWait(new Runnable() {
            public void run() {
                listeners.add(listener);
            }
        });
    }

    /**
     * Returns null before the first set, and otherwise whatever the stored configuration returns
     * for this id.
     */
    public static synchronized TxGroup getGroupById(UUID groupId) {
        if (current == null)
            return null;
        return current.getGroupById(groupId);
    }

    public static synchronized TxGroupsConfiguration getCurrentCopy() {
        // Before the first set, callers get a default-constructed configuration rather than null.
        if (current == null)
            return new TxGroupsConfiguration();
        return new TxGroupsConfiguration(current);
    }

    public static synchronized void set(TxGroupsConfiguration txGroupsConfig) {
        // The log line calls getNumGroups, so a null configuration throws here and the stored one
        // is kept.
        Globals.Log.info("New TxGroupsConfiguration: (" + txGroupsConfig.getNumGroups() + ")");
        current = txGroupsConfig;
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                // Listeners are fired before the explorers are scheduled for rebuilding.
                listeners.eventHappened();
                invalidateTxGroupExplorers();
            }
        });
    }

    /**
     * Runs on the Swing thread from the task queued in set, and visits every frame in the frame
     * collection.
     */
    private static void invalidateTxGroupExplorers() {
        for (Iterator iter = FactFinderFrame.getFrameCollection().iterator(); iter.hasNext();) {
            FactFinderFrame frame = (FactFinderFrame)iter.next();
            // Each frame's tab collection is copied into an array, and the loop runs over that
            // copy.
            FactFinderTab[] tabs = frame.getTabs().toArray(new FactFinderTab[0]);
            for (int i = 0; i < tabs.length; i++) {
                if (tabs[i] instanceof TransactionExplorer) {
                    final TransactionExplorer explorer = (TransactionExplorer)tabs[i];
                    ApplicationPolicy appPolicy = explorer.getAppPolicy();
                    if (appPolicy instanceof TxGroupApplicationPolicy) {
                        // Each rebuild is queued as its own later Swing task, so it runs after the
                        // current task, including all listener notifications, has finished.
                        SwingUtilities.invokeLater(new Runnable() {
                            public void run() {
                                explorer.rebuildUIComponentsAroundModelGraph();
                            }
                        });
                    }
                }
            }
        }
    }

}
