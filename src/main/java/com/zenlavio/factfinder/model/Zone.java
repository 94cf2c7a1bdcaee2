/*
 * Represents an isolated user space on a machine. It is identified by a numeric id and may have a
 * name and a set of IPv4 addresses. A zone fades when it is marked inactive or when its machine's
 * active zone for the same id is a different object. At fade tick 2 an inactive zone asks its
 * machine to deactivate it, and removal unregisters it from the machine. Metrics are not
 * supported, and getZoneSuffix formats a container name for TypeName's context text.
 */
package com.zenlavio.factfinder.model;

import com.zenlavio.factfinder.model.metric.MetricDisplayInformation;
import com.zenlavio.factfinder.model.metric.MetricField;
import com.zenlavio.factfinder.model.metric.MetricFieldsFinder;
import com.zenlavio.util.BlueCollections;
import com.zenlavio.util.IPv4;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class Zone extends ModelElement {

	// Zone id used when there is no zone
	public static final int No_Zone = -1;

	/**
	 * Gives each zone kind a short and a long label; DEFAULT uses the same text for both.
	 */
	public static enum ZoneType {
		DEFAULT("isolated user space", "isolated user space"), SOLARIS_ZONE("Zone", "Zone"), AIX_WPAR("WPAR",
				"Workload Partition");

		private final String shortName;
		private final String longName;

		private ZoneType(final String shortName, final String longName) {
			this.shortName = shortName;
			this.longName = longName;
		}

		public String getShortName() {
			return shortName;
		}

		public String getLongName() {
			return longName;
		}
	}

	public static final long serialVersionUID = 9063891904219776751L;

	private final int zoneId;
	private String zoneName;
	private final Machine machine;

	private final Set<IPv4> ip4s = new HashSet<>(1);
	private boolean inactive;

	public Zone(final Machine machine, final int zoneId) {
		this.zoneId = zoneId;
		this.machine = machine;
	}

	public void setZoneName(final String zoneName) {
		this.zoneName = zoneName;
	}

	public String getZoneName() {
		return zoneName;
	}

	public int getZoneId() {
		return zoneId;
	}

	public void setIPs(final Collection<IPv4> ips) {
		// Replaces the whole set instead of merging into it.
		this.ip4s.clear();
		this.ip4s.addAll(ips);
	}

	public Set<IPv4> getIPs() {
		return BlueCollections.unmodifiableSet(ip4s);
	}

	// Model element overrides -----------------------------

	@Override
	public Machine getMachine() {
		return machine;
	}

	@Override
	public ModelGraph getModelGraph() {
		return machine.getModelGraph();
	}

	@Override
	protected void removeThyself() {
		machine.removeZone(this);
		super.removeThyself();
	}

	@Override
	public void doFadeTickWork(final long reportTick) {
		// The machine is told to deactivate the zone only when both conditions hold, and this
		// happens before the base fade work.
		if (getFadeTick() == 2 && inactive) {
			// tell machine to deactivate this zone
			machine.deactivateZone(this);
		}

		super.doFadeTickWork(reportTick);
	}

	@Override
	public String getName() {
		// An unnamed zone is shown by id, for example "Zone 5".
		return zoneName == null ? "Zone " + zoneId : zoneName;
	}

	@Override
	public Map<ContextName, String> getNameTuples() {
		final Map<ContextName, String> nameTuples = new HashMap<>();

		// The type is the literal "Container", not a TypeName constant.
		nameTuples.put(ContextName.Type, "Container");
		nameTuples.put(ContextName.Machine, machine.getName());
		nameTuples.put(ContextName.MachineIPv4s, machine.getIPv4NameTuple());
		nameTuples.put(ContextName.Container, getName());

		return nameTuples;
	}

	@Override
	protected boolean shouldBeFaded() {
		// The comparison is by identity, so a zone replaced by another object with the same id
		// fades even if it was never marked inactive.
		return inactive || machine.findActiveZone(zoneId) != this;
	}

	public boolean isGlobal() {
		// Goes through getName, so an unnamed zone such as "Zone 0" is never global.
		return getName().equalsIgnoreCase("global");
	}

	public String getLongString() {
		// For example "web/zid=3", or "/zid=3" when no name is set.
		return (zoneName == null ? "" : zoneName) + "/zid=" + zoneId;
	}

	public void markInactive() {
		inactive = true;
	}

	public static String getZoneSuffix(final String zone) {
		// For example, "web" gives " [web]"; null, "global" and "GLOBAL" give an empty string.
		return zone == null || zone.equalsIgnoreCase("global") ? // global container or null
				"" :
				" [" + zone + "]";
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
		// Callers must not ask a zone for metric fields, since both metric methods throw.
		throw new UnsupportedOperationException("getMetricsFinder() is unsupported for Zones");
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
		throw new UnsupportedOperationException("getMetricField() is unsupported for Zones");
	}

}
