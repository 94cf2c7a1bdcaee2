package com.zenlavio.factfinder.model.handlers;

import com.zenlavio.data.IEventNode;
import com.zenlavio.factfinder.model.Machine;
import com.zenlavio.factfinder.model.ModelGraph;
import com.zenlavio.factfinder.model.StorageResource;
import com.zenlavio.factfinder.model.StorageResource.PhysicalDisk;

import java.util.UUID;

/**
 * Handles StorageInfo events, which describe the storage resources of a machine.
 *
 */
public class StorageInfoHandler extends AModelEventHandler {

    /** The value used when physical disk data is not available. */
    public static final String PHYSICAL_DISK_UNKNOWN = "Unknown";
    /** The data key for keying off of mount points for resource data. */
    public static final String MOUNT_POINT_KEY = "MountPoint";

    /**
     * Initialize this handler.
     *
     * @param graph
     *            the model on which this handler operates
     */
    public StorageInfoHandler(final ModelGraph graph) {
        super(graph);
    }

    /** {@inheritDoc} */
    @Override
    public void eventHappened(final UUID agent, final IEventNode node, final long time) {
        final Machine machine = getLocalMachine(agent);

        // Figure out if we're keying off of disk or mount point
        final boolean keyByMountPoint = MOUNT_POINT_KEY.equals(node.getStringData("KeyType"));

        // Mark all existing resources as removed; those still reported are cleared again below
        for (final StorageResource resource : machine.getStorageResources()) {
            // Every known resource is marked removed first, and each one reported below clears its
            // mark. Resources missing from this event stay marked. An event with no disks leaves
            // all of them marked.
            resource.markRemoved();
        }

        // Loop through all disks
        for (final IEventNode disk : node.getKids()) {
            // Create the new disk info
            final PhysicalDisk physicalDisk = createPhysicalDisk(disk);

            // Handle all the resources specified in that disk
            for (final IEventNode resource : disk.getKids()) {
                handleStorageResource(machine, physicalDisk, resource, keyByMountPoint);
            }
        }

        // Remember the latest event of this type on the machine
        machine.setLastEventOfType(getType(), node);
    }

    /**
     * Creates the physical disk info to post on each resource.
     * @param disk Disk info event node.
     * @return The disk to set on the resources of this disk info set.
     */
    private PhysicalDisk createPhysicalDisk(final IEventNode disk) {
        // Gives null when the name is missing or "Unknown". That null is still set on each
        // resource, replacing any earlier disk.
        PhysicalDisk physicalDisk = null;
        final String physicalDiskName = disk.getStringData("PhysicalDisk");
        if (physicalDiskName != null && !physicalDiskName.equals(PHYSICAL_DISK_UNKNOWN)) {
            physicalDisk = new PhysicalDisk(physicalDiskName);
            if (disk.containsKey("BusAddress")) {
                physicalDisk.setBusAddress(disk.getStringData("BusAddress"));
            }
            if (disk.containsKey("DiskModel")) {
                physicalDisk.setModel(disk.getStringData("DiskModel"));
            }
        }
        return physicalDisk;
    }

    /**
     * Finds or creates the resource and refreshes it with the incoming data.
     * @param machine The machine on which the resource resides.
     * @param disk The disk info of the resource.
     * @param storageResource The new resource data.
     * @param keyByMountPoint Whether resources are keyed by mount point rather than by disk.
     */
    private void handleStorageResource(final Machine machine, final PhysicalDisk disk, final IEventNode storageResource, final boolean keyByMountPoint) {
        final String disks = storageResource.getStringData("Disk");
        final String mountPoint = storageResource.getStringData("MountPoint");
        // The lookup key is the mount point or the disk string, depending on KeyType. The same key
        // choice is passed when creating a missing resource.
        StorageResource resource = machine.findStorageResource(keyByMountPoint ? mountPoint : disks);
        if (resource == null) {
            // No known resource for this key, so create one
            resource = machine.createStorageResource(keyByMountPoint, mountPoint, disks);
        }

        // Refresh all fields, even if the data didn't change
        resource.setPhysicalDisk(disk);
        // Clearing the mark here keeps this resource from counting as removed after the sweep in
        // eventHappened.
        resource.clearRemoved();
        resource.setSizeInMiB(storageResource.getOptionalLongData("SizeInMiB"));
        resource.setFileSystem(storageResource.getStringData("FileSystem"));
        resource.setMountPoint(mountPoint);
        resource.setDiskName(disks);
    }

    /**
     * {@inheritDoc}
     * <p>
     * Returns "StorageInfo".
     */
    @Override
    public String getType() {
        return "StorageInfo";
    }
}
