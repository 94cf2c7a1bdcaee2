/*
 * Models one storage entry of a machine, either a disk or a mounted file system. It holds
 * descriptive fields filled in by setters, an optional physical disk, and one raw storage metric.
 * The constructor builds the metric through the model graph's metric factory and then registers
 * the resource with its machine; removeThyself undoes that registration. Data points arrive
 * through addStorageDataPoint and reach the metric's tick and stasis through tickMetrics and
 * stasis. Fading follows a flag that markRemoved sets and clearRemoved resets.
 */
package com.zenlavio.factfinder.model;

import com.zenlavio.data.IEventNode;
import com.zenlavio.factfinder.model.metric.MetricDisplayInformation;
import com.zenlavio.factfinder.model.metric.MetricField;
import com.zenlavio.factfinder.model.metric.MetricFieldsFinder;
import com.zenlavio.factfinder.model.metric.StorageResourceMetricFieldsFinder;
import com.zenlavio.factfinder.model.metric.raw.IRawMetric;
import com.zenlavio.factfinder.model.metric.raw.data.MachineStorageDataPointField;
import com.zenlavio.util.io.BlueSerializable;

import java.util.HashMap;
import java.util.Map;

public abstract class StorageResource extends ModelElement {

	public static final long serialVersionUID = 5705674823868117828L;

	private final Machine machine;
	private final String resourceName;

	private final IRawMetric<MachineStorageDataPointField> storageMetric;

	/**
	 * Null until setPhysicalDisk is called; getPhysicalDiskString, getStorageInfoMap and the
	 * subclass descriptions all check for null before use.
	 */
	private PhysicalDisk physicalDisk;

	private String diskName;
	private String fileSystem;
	private String mountPoint;
	/**
	 * Zero means the size is unknown, so getSizeString returns null and getStorageInfoMap leaves
	 * out the Size entry.
	 */
	private long sizeInMiB;
	private boolean shouldBeFaded;

	/**
	 * Keys for getStorageInfoMap; an entry appears only when its value is set.
	 */
	public final static String DiskNameKey = "Resource";
	public final static String MountPointKey = "Mount Point";
	public final static String FileSystemKey = "File System";
	public final static String SizeKey = "Size";
	public final static String PhysicalNameKey = "Physical Disk Name";
	public final static String PhysicalModelKey = "Physical Disk Model";

	public StorageResource(final Machine machine, final String resourceName) {
		this.machine = machine;
		this.resourceName = resourceName;

		// getModelGraph reads the machine field, so the machine must be assigned before this call.
		this.storageMetric = getModelGraph().getMetricFactory().createRawMetric(
																				MachineStorageDataPointField.MyFieldTranslator,
																				this);

		// Registration comes last, after the storage metric exists, so the machine never holds a
		// resource without a metric.
		machine.addStorageResource(this);
	}

	abstract public String getDescriptionWithoutName();

	public String getResourceName() {
		return resourceName;
	}

	@Override
	public Map<ContextName, String> getNameTuples() {
		final Map<ContextName, String> nameTuples = new HashMap<>();

		nameTuples.put(ContextName.Type, TypeName.Storage.getName());
		nameTuples.put(ContextName.Machine, machine.getName());
		nameTuples.put(ContextName.MachineIPv4s, machine.getIPv4NameTuple());
		// getName is supplied by the subclass, so this value is the disk name or the mount point
		// depending on the kind.
		nameTuples.put(ContextName.Disk, getName());

		return nameTuples;
	}

	@Override
	public Machine getMachine() {
		return machine;
	}

	public void setPhysicalDisk(final PhysicalDisk physicalDisk) {
		this.physicalDisk = physicalDisk;
	}

	public String getPhysicalDiskString() {
		return physicalDisk == null ? null : physicalDisk.toString();
	}

	public PhysicalDisk getPhysicalDisk() {
		return physicalDisk;
	}

	public IRawMetric<MachineStorageDataPointField> getStorageMetric() {
		return storageMetric;
	}

	public void addStorageDataPoint(final IEventNode node, final long value) {
		storageMetric.addDataPoint(node, value);
	}

	@Override
	public void stasis() {
		storageMetric.stasis();
	}

	public void setDiskName(final String diskName) {
		this.diskName = diskName;
	}

	public String getDiskName() {
		return diskName;
	}

	public void setFileSystem(final String fileSystem) {
		this.fileSystem = fileSystem;
	}

	public String getFileSystem() {
		return fileSystem;
	}

	public void setMountPoint(final String mountPoint) {
		this.mountPoint = mountPoint;
	}

	public String getMountPoint() {
		return mountPoint;
	}

	public void setSizeInMiB(final long sizeInMiB) {
		this.sizeInMiB = sizeInMiB;
	}

	public String getSizeString() {
		return getSizeString(sizeInMiB);
	}

	/**
	 * Picks a unit by magnitude and rounds half up. Zero gives null; 500 gives "500 MB"; 1536
	 * gives (1536+512)/1024 = "2 GB", while 1535 gives "1 GB"; 1572864 gives
	 * (1572864+524288)/1048576 = "2 TB". The value is in MiB but is labelled MB, GB or TB.
	 */
	public static String getSizeString(final long sizeInMiB) {
		if (sizeInMiB == 0)
			return null;

		if (sizeInMiB < 1024) {
			return sizeInMiB + " MB";
		}

		if (sizeInMiB < 1024 * 1024) {
			return ((sizeInMiB + 512) / 1024) + " GB";
		}

		return ((sizeInMiB + 512 * 1024) / 1024 / 1024) + " TB";
	}

	/**
	 * Identifies a physical device by name and optional model. Two disks are equal only when both
	 * name and model match, with null models equal to each other.
	 */
	static public class PhysicalDisk implements BlueSerializable {

		public static final long serialVersionUID = -2055944854955882824L;

		private final String name;
		private String busAddress;
		private String model;

		public PhysicalDisk(final String name) {
			this.name = name;
		}

		public String getName() {
			return name;
		}

		public void setBusAddress(final String address) {
			this.busAddress = address;
		}

		public String getBusAddress() {
			return busAddress;
		}

		public void setModel(final String model) {
			// Trims the text and collapses each whitespace run to one space, so "  Foo   Bar "
			// becomes "Foo Bar". The argument must not be null.
			this.model = model.trim().replaceAll("\\s+", " ");
		}

		public String getModel() {
			return model;
		}

		@Override
		public String toString() {
			// Gives "name: model", or just the name when no model is set.
			return name + (model != null ? ": " + model : "");
		}

		@Override
		public int hashCode() {
			// Hashes only the name; equal disks always share a name, so equal objects still hash
			// alike.
			return name.hashCode();
		}

		@Override
		public boolean equals(final Object obj) {
			if (!(obj instanceof PhysicalDisk))
				return false;

			final PhysicalDisk other = (PhysicalDisk) obj;

			return name.equals(other.name) && (model == null ? other.model == null : model.equals(other.model));
		}
	}

	// *** Model element overrides ***

	@Override
	public ModelGraph getModelGraph() {
		return machine.getModelGraph();
	}

	public void markRemoved() {
		// Only sets the flag that shouldBeFaded reports; the resource stays registered with its
		// machine.
		this.shouldBeFaded = true;
	}

	public void clearRemoved() {
		this.shouldBeFaded = false;
	}

	@Override
	protected void removeThyself() {
		// Unregisters from the machine before the base removal runs.
		machine.removeStorageResource(this);
		super.removeThyself();
	}

	@Override
	protected boolean shouldBeFaded() {
		return shouldBeFaded;
	}

	@Override
	public void tickMetrics(final long reportTick) {
		storageMetric.tick(reportTick);
	}

	/**
	 * Builds a map that contains only the values that are known. For example, a mount point plus a
	 * size of 2048 MiB gives {"Mount Point": ..., "Size": "2 GB"}. The physical model is added
	 * only when a physical disk is set and its model is not null.
	 */
	public Map<String, Object> getStorageInfoMap() {
		final Map<String, Object> map = new HashMap<String, Object>();

		if (diskName != null) {
			map.put(DiskNameKey, diskName);
		}

		if (mountPoint != null) {
			map.put(MountPointKey, mountPoint);
		}

		if (fileSystem != null) {
			map.put(FileSystemKey, fileSystem);
		}

		if (sizeInMiB != 0) {
			map.put(SizeKey, getSizeString(sizeInMiB));
		}

		if (physicalDisk != null) {
			map.put(PhysicalNameKey, physicalDisk.getName());
			if (physicalDisk.getModel() != null) {
				map.put(PhysicalModelKey, physicalDisk.getModel());
			}
		}

		return map;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see com.zenlavio.factfinder.model.ModelElement#getPossibleAlertFields()
	 */
	@Override
	public MetricDisplayInformation[] getPossibleAlertFields() {
		return null;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see com.zenlavio.factfinder.model.ModelElement#getMetricsFinder()
	 */
	@Override
	public MetricFieldsFinder getMetricsFinder() {
		// Returns a new finder on every call.
		return new StorageResourceMetricFieldsFinder();
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see
	 * com.zenlavio.factfinder.model.ModelElement#getMetricField(com.zenlavio.factfinder
	 * .model.metric.MetricDisplayInformation)
	 */
	@Override
	public MetricField getMetricField(final MetricDisplayInformation field) {
		// Every display field is backed by the single storage metric.
		return new MetricField<>(storageMetric, field);
	}
}
