/*
 * Records storage metrics for the sender's machine. Each child of the event names either a disk id
 * or a mount point. The matching StorageResource is looked up by that key, or created when absent,
 * and the child is added to it as a data point with the logged timestamp. A child naming both
 * keys, or neither, is logged and skipped without stopping the remaining children.
 */
package com.zenlavio.factfinder.model.handlers;

import com.zenlavio.data.IEventNode;
import com.zenlavio.factfinder.model.Machine;
import com.zenlavio.factfinder.model.ModelGraph;
import com.zenlavio.factfinder.model.StorageResource;
import com.zenlavio.ms.server.Globals;

import java.util.UUID;

/**
 * Handles events of type "MachineStorageMetric".
 *
 */
public class MachineStorageMetricHandler extends AModelEventHandler
{
    public MachineStorageMetricHandler(ModelGraph graph)
    {
        super(graph);
    }

    public String getType()
    {
        return "MachineStorageMetric";
    }

    public void eventHappened(UUID guid, IEventNode event, long LogTimestamp)
    {
        Machine machine = this.getLocalMachine(guid);

        for (IEventNode kid: event.getKids())
        {
            String diskId = kid.getStringData("Disk");
            String mountPoint = kid.getStringData("MountPoint");

            // Exactly one of Disk and MountPoint must be present; a child carrying both, or
            // neither, is rejected here.
            if (((diskId != null) && (mountPoint != null)) ||
                ((diskId == null) && (mountPoint == null)))
            {
                Globals.Log.error("Invalid storage metric event on " + guid + ": " + event);
                continue;
            }

            // The lookup key follows whichever field is present; createStorageResource receives
            // both values, one of which is null.
            boolean byMountPoint = (diskId == null);
            StorageResource disk =
                machine.findStorageResource(byMountPoint ? mountPoint : diskId);
            if (disk == null)
            {
                // A missing resource is logged and then created, so the data point is still kept.
                logError("StorageResource", guid, event);
                disk = machine.createStorageResource(byMountPoint, mountPoint, diskId);
            }

            disk.addStorageDataPoint(kid, LogTimestamp);
        }
    }
}
