/*
 * Keeps the set of snapshot metadata most recently received by the client, with a notification to
 * listeners on the Swing thread after each replacement. Readers work on HashSet copies taken under
 * the class lock. The filtering and lookup methods iterate such a copy, so the lock is held only
 * while copying.
 */
package com.zenlavio.factfinder.ui.console;

import com.zenlavio.factfinder.model.policy.ApplicationPolicy;
import com.zenlavio.factfinder.ui.util.BlueSwingUtilities;
import com.zenlavio.ms.server.Globals;
import com.zenlavio.ms.snapshot.SnapshotMetadata;
import com.zenlavio.util.BlueEventListener;
import com.zenlavio.util.EventDispatcher;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import javax.swing.SwingUtilities;

public class ClientSnapshotMetadata {
    private static final EventDispatcher listeners = new EventDispatcher();
    /**
     * Null until the first set; getCurrentCopy turns that into an empty set.
     */
    private static Set<SnapshotMetadata> current;

    public static void addListener(final BlueEventListener listener) {
        BlueSwingUtilities.invokeNowOrWait(new Runnable() {
            public void run() {
                listeners.add(listener);
            }
        });
    }

    public static synchronized Set<SnapshotMetadata> getCurrentCopy() {
        if (current == null)
            return new HashSet<SnapshotMetadata>();
        return new HashSet<SnapshotMetadata>(current);
    }

    public static synchronized void set(Set<SnapshotMetadata> fresh) {
        // The log line calls fresh.size(), so a null set throws here and the stored set is left
        // unchanged.
        Globals.Log.info("New Snapshot metadata (" + fresh.size() + ")");
        current = fresh;
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                listeners.eventHappened();
            }
        });
    }

    /**
     * @param policy The application policy to use for filtering, or null for no filtering
     * @return The set of all known snapshots matching the given policy or, if null, all known snapshots
     */
    public static Set<SnapshotMetadata> getMatchingSnapshots(ApplicationPolicy policy) {
        // A null policy skips filtering and returns a copy of every known snapshot.
        if (policy == null)
            return getCurrentCopy();
        Set<SnapshotMetadata> rc = new HashSet<SnapshotMetadata>();
        // A snapshot matches when its own appPolicy is present and has a root process policy equal
        // to the given one. Snapshots without an appPolicy never match a non-null policy.
        for (Iterator iter = getCurrentCopy().iterator(); iter.hasNext();) {
            SnapshotMetadata meta = (SnapshotMetadata)iter.next();
            if (policy != null && meta.appPolicy != null) {
                if (policy.getRootProcessPolicy().equals(meta.appPolicy.getRootProcessPolicy())) {
                    rc.add(meta);
                }
            }
        }
        return rc;
    }

    /**
     * @return The metadata corresponding to the specified snapshot filename
     */
    public static SnapshotMetadata getFor(String snapshotFileName) {
        for (Iterator iter = getCurrentCopy().iterator(); iter.hasNext();) {
            SnapshotMetadata meta = (SnapshotMetadata)iter.next();
            // Returns the first snapshot with this exact name in HashSet iteration order, so if
            // several share a name, which one comes back is not fixed. It returns null when none
            // matches.
            if (meta.snapshotName.equals(snapshotFileName))
                return meta;
        }
        return null;
    }
}
