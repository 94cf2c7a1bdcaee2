/*
 * A file-system-kind storage resource named by the mount point set through setMountPoint. Its
 * description joins file system, size and disk name, for example "ext4, 2 GB, sda".
 */
package com.zenlavio.factfinder.model;

public class StorageResourceFs extends StorageResource {

	public static final long serialVersionUID = 4391339814375861210L;

	public StorageResourceFs(Machine machine, String mountPoint) {
		super(machine, mountPoint);
	}

	@Override
	public String getName() {
		return getMountPoint();
	}

	@Override
	public String toString() {
		return getMountPoint() + " " + getDescriptionWithoutName();
	}

	@Override
	public String getDescriptionWithoutName() {
		StringBuilder builder = new StringBuilder();
		if (getFileSystem() != null) {
			builder.append(getFileSystem());
		}
		if (getSizeString() != null) {
			if (builder.length() != 0) {
				builder.append(", ");
			}
			builder.append(getSizeString());
		}
		if (getDiskName() != null) {
			if (builder.length() != 0) {
				builder.append(", ");
			}
			builder.append(getDiskName());
		}
		return builder.toString();
	}
}
