/*
 * A disk-kind storage resource. It is named by the diskName field set through setDiskName, while
 * the constructor argument is kept as the resource name. It builds a comma-separated description
 * from mount point, file system, size and physical disk. It can write its identity to a stream
 * and, reading that stream back, find the same instance in a model graph through its machine's
 * storage map.
 */
package com.zenlavio.factfinder.model;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class StorageResourceDisk extends StorageResource {

	public static final long serialVersionUID = 202118279932300448L;

	public StorageResourceDisk(Machine machine, String diskName) {
		super(machine, diskName);
	}

	@Override
	public String getName() {
		return getDiskName();
	}

	@Override
	public String toString() {
		return getDiskName() + " " + getDescriptionWithoutName();
	}

	@Override
	public String getDescriptionWithoutName() {
		// Adds each known part in order and puts ", " only between parts that are present. For
		// example: "/data, ext4, 2 GB, (Disk sda: Foo Bar)". With nothing set, the result is
		// empty.
		StringBuilder builder = new StringBuilder();
		if (getMountPoint() != null) {
			builder.append(getMountPoint());
		}
		if (getFileSystem() != null) {
			if (builder.length() != 0) {
				builder.append(", ");
			}
			builder.append(getFileSystem());
		}
		if (getSizeString() != null) {
			if (builder.length() != 0) {
				builder.append(", ");
			}
			builder.append(getSizeString());
		}
		if (getPhysicalDisk() != null) {
			if (builder.length() != 0) {
				builder.append(", ");
			}
			builder.append("(Disk ").append(getPhysicalDiskString()).append(")");
		}
		return builder.toString();
	}

	/**
	 * The reader rejects any other value, so a change to the encoded layout needs a new number
	 * here.
	 */
	private final static int IdentifyingInformationVersion = 1;

	@Override
	public void encodeIdentifyingInformation(final DataOutputStream output) throws IOException {
		// Layout: version int, then the machine's own identifying data, then the resource name as
		// UTF. The static finder reads them back in the same order.
		output.writeInt(IdentifyingInformationVersion);
		getMachine().encodeIdentifyingInformation(output);
		output.writeUTF(getResourceName());
	}

	@Override
	public StorageResourceDisk findByIdentifyingInformation(final DataInputStream output) throws IOException {
		// Delegates to the static finder using this element's model graph.
		return StorageResourceDisk.findByIdentifyingInformation(getModelGraph(), output);
	}

	public static StorageResourceDisk findByIdentifyingInformation(final ModelGraph modelGraph,
			final DataInputStream input) throws IOException {
		final int identifyingInformationVersion = input.readInt();
		if (identifyingInformationVersion != IdentifyingInformationVersion) {
			throw new IdentifyingInformationVersionException(
					"Unexpected IdentifyingInformationVersion for StorageResourceDisk: " + identifyingInformationVersion);
		}
		final Machine machine = Machine.findByIdentifyingInformation(modelGraph, input);
		final String diskName = input.readUTF();
		// Looks the entry up by resource name. A missing entry raises an IOException; an entry of
		// another storage kind fails the cast.
		final StorageResourceDisk result =
				(StorageResourceDisk) machine.getStorageResourceMap().get(diskName);
		if (result == null) {
			throw new IOException("Failed to locate StorageResourceDisk: " + diskName);
		}
		return result;
	}
}
