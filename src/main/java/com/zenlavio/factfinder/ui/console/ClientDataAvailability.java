package com.zenlavio.factfinder.ui.console;

import com.zenlavio.data.IEventNode;
import com.zenlavio.factfinder.model.Machine;
import com.zenlavio.factfinder.model.ModelGraph;
import com.zenlavio.factfinder.ui.util.BlueSwingUtilities;
import com.zenlavio.ms.storage.StorageDirTools.StorageFileInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

public class ClientDataAvailability {
    private static StorageFileInfo[] availableData;

    /**
     * Returns the stored array itself, not a copy, exactly as the last setAvailableData call
     * passed it.
     */
    public static synchronized StorageFileInfo[] getAvailableData() {
        return availableData;
    }

    public static synchronized void setAvailableData(StorageFileInfo[] availableData) {
        ClientDataAvailability.availableData = availableData;
    }

    /**
     * @param includeBlackboxes If true, and the profile/ms settings indicate that the user has the
     * permissions to view them, returns the blackbox "snapshot" times instead of the stored data times.
     *
     * The returned array is always sorted.
     */
    public static StorageFileInfo[] getAvailableDataIncludingBlackboxes(boolean includeBlackboxes) {
        BlueSwingUtilities.checkSwingThread();

        List<StorageFileInfo> sfis = new ArrayList<StorageFileInfo>();
        // Blackbox snapshot times are used only when the server config, the profile config and the
        // caller all allow it. Otherwise the stored data times are used.
        if (ClientMsConfiguration.getCurrentCopy().allowsRewind() && ClientProfileConfiguration.getCurrentCopy().allowsRewind() && includeBlackboxes) {
            sfis.addAll(getBlackBoxIndexes());
        } else {
            sfis.addAll(Arrays.asList(getAvailableData()));
        }
        // Sorting the new list leaves the stored array in its original order.
        Collections.sort(sfis);

        return sfis.toArray(new StorageFileInfo[sfis.size()]);
    }

    /**
     * Must be called on the SWING event queue thread, since it accesses swing data structures.
     */
    private static Collection<? extends StorageFileInfo> getBlackBoxIndexes() {
        BlueSwingUtilities.checkSwingThread();
        List<StorageFileInfo> blackboxes = new ArrayList<StorageFileInfo>();
        ModelGraph mg = ConsoleMain.getConsoleLiveModel();
        // Each full-volume agent session adds one entry per child of its machine's latest
        // BlackBoxIndex event. Sessions with no machine or no such event add nothing.
        for (UUID localAgentSessionId : mg.getCurrentFullVolumeAgentSessions()) {
            Machine machine = mg.getMachineByAgentSessionId(localAgentSessionId);
            if (machine == null)
                continue;
            IEventNode update = machine.getLastEventOfType("BlackBoxIndex");
            if (update == null)
                continue;
            for (IEventNode snapshot : update.getKids()) {
                // Only each snapshot's "Start" time is kept, so two snapshots starting at the same
                // time give equal entries, and both are kept.
                long snapshotTime = snapshot.getDateData("Start");
                blackboxes.add(new StorageFileInfo(snapshotTime));
            }
        }
        return blackboxes;
    }

}
