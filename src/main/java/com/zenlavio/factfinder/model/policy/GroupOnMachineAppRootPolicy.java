/*
 * Decides whether a process belongs to an application root by combining three matching policies:
 * one for the process's machine, one for its process group, and an optional zone policy. matches
 * tests the machine first and only then the group and zone, so a machine mismatch skips the rest.
 * The same three policies drive the display names, the unique text, equality and the hash. A null
 * zone policy leaves the zone out of every one of them.
 */
package com.zenlavio.factfinder.model.policy;

import com.zenlavio.factfinder.model.Machine;
import com.zenlavio.factfinder.model.ModelGraph;
import com.zenlavio.factfinder.model.Process;
import com.zenlavio.factfinder.model.ProcessGroup;

import org.apache.commons.lang3.ObjectUtils;

/**
 * A structured application root policy using a process group on a machine.
 */
public class GroupOnMachineAppRootPolicy implements ApplicationRootPolicy {
	public static final long serialVersionUID = 8078712212222420010L;
	private final ModelElementMatchingPolicy<ProcessGroup> groupPolicy;
	private final ModelElementMatchingPolicy<Machine> machinePolicy;
	/**
	 * When null, matchesProcessAndZone accepts any zone, and neither the target name nor the
	 * unique text gets a zone part.
	 */
	private final ZonePolicy zonePolicy; // could be null (not split by zone)

	public GroupOnMachineAppRootPolicy(
			ModelElementMatchingPolicy<ProcessGroup> groupPolicy,
			ModelElementMatchingPolicy<Machine> machinePolicy) {
		// Delegates with a null zone policy, so matching ignores zones.
		this(groupPolicy, machinePolicy, null);
	}

	public GroupOnMachineAppRootPolicy(
			ModelElementMatchingPolicy<ProcessGroup> groupPolicy,
			ModelElementMatchingPolicy<Machine> machinePolicy,
			ZonePolicy zonePolicy) {
		this.groupPolicy = groupPolicy;
		this.machinePolicy = machinePolicy;
		this.zonePolicy = zonePolicy;
	}

	@Override
	public boolean matches(Process p) {
		return matchesMachine(p.getMachine()) && matchesProcessAndZone(p);
	}

	public boolean matchesMachine(Machine machine) {
		return machinePolicy.matches(machine);
	}

	public boolean matchesProcessAndZone(Process p) {
		// A null zonePolicy short-circuits to true, so only the group has to match.
		return groupPolicy.matches(p.getGroup()) && (zonePolicy == null || zonePolicy.matches(p));
	}

	@Override
	public String toString() {
		return getNameForAppList();
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof GroupOnMachineAppRootPolicy)) {
			return false;
		}

		GroupOnMachineAppRootPolicy rhs = (GroupOnMachineAppRootPolicy) o;
		// Zone policies are compared null-tolerantly, since either side may have none.
		return rhs.groupPolicy.equals(groupPolicy)
				&& rhs.machinePolicy.equals(machinePolicy)
				&& ObjectUtils.equals(rhs.zonePolicy, zonePolicy);
	}

	@Override
	public int hashCode() {
		// XOR of the three hashes; an absent zone contributes 0, so equal policies hash alike.
		return groupPolicy.hashCode() ^ machinePolicy.hashCode() ^ ObjectUtils.hashCode(zonePolicy);
	}

	public ModelElementMatchingPolicy<ProcessGroup> getGroupPolicy() {
		return groupPolicy;
	}

	public ModelElementMatchingPolicy<Machine> getMachinePolicy() {
		return machinePolicy;
	}

	public ZonePolicy getZonePolicy() {
		return zonePolicy;
	}

	/**
	 * Get the application display name to show in the app list.
	 */
	@Override
	public String getNameForAppList() {
		return getTargetName();
	}

	/**
	 * Get the application display name to show in property displays.
	 */
	@Override
	public String getNameForPropertyDisplay() {
		return getTargetName();
	}

	public String getTargetName() {
		// Example: group httpd, zone z1 and machine web01 give "httpd in z1 on web01"; with no
		// zone the result is "httpd on web01".
		String zpartFrontPadded = zonePolicy == null ? "" : " in " + zonePolicy.toString();
		return groupPolicy + zpartFrontPadded + " on " + machinePolicy;
	}

	@Override
	public String getUniqueText() {
		String zpartFrontPadded = zonePolicy == null ? "" : " " + zonePolicy.getUniqueText();
		// Parts are joined by single spaces, and the zone's unique text is appended last only when
		// a zone policy is present.
		return "GroupOnMachineAppRootPolicy=" + groupPolicy.getUniqueText() + " " + machinePolicy.getUniqueText() + zpartFrontPadded;
	}

	public boolean isDefaultForTransactionAlerts() {
		// True only for the broadest root: a wildcard group, a wildcard machine and no zone split.
		return groupPolicy instanceof WildcardPolicy && machinePolicy instanceof WildcardPolicy && zonePolicy == null;
	}

	@Override
	public boolean requestPatternMatches(ModelGraph modelGraph, long requestPatternID) {
		// This root names no request patterns, so the answer is always false.
		return false;
	}
}
