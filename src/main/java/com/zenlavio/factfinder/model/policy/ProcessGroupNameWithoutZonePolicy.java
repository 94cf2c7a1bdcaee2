package com.zenlavio.factfinder.model.policy;

import com.zenlavio.factfinder.model.ModelGraph;
import com.zenlavio.factfinder.model.Process;
import com.zenlavio.factfinder.model.ProcessGroup;

/**
 * Matches on the process group name without the Solaris zone or AIX WPAR part.
 * This corresponds to ProcessGroup.getGivenNameNoZone().
 */
public class ProcessGroupNameWithoutZonePolicy implements ApplicationRootPolicy {
	public static final long serialVersionUID = -6772993939911403188L;

	private final String groupNameWithoutZone;

	public ProcessGroupNameWithoutZonePolicy(ProcessGroup group) {
		// Keeps the name without its zone or WPAR part, so the same group in every zone or WPAR
		// matches.
		groupNameWithoutZone = group.getGivenNameNoZone();
	}

	@Override
	public boolean matches(Process p) {
		// A process without a group never matches; names are compared with the zone part removed on
		// both sides.
		return p.getGroup() != null && groupNameWithoutZone.equals(p.getGroup().getGivenNameNoZone());
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof ProcessGroupNameWithoutZonePolicy && ((ProcessGroupNameWithoutZonePolicy) o).groupNameWithoutZone.equals(groupNameWithoutZone);
	}

	@Override
	public int hashCode() {
		return groupNameWithoutZone.hashCode();
	}

	@Override
	public String toString() {
		return getNameForAppList();
	}

	@Override
	public String getNameForAppList() {
		return groupNameWithoutZone;
	}

	@Override
	public String getNameForPropertyDisplay() {
		// Example: "web" gives "Processes in a process group named web in any Zone/WPAR".
		return "Processes in a process group named " + groupNameWithoutZone + " in any Zone/WPAR";
	}

	@Override
	public String getUniqueText() {
		return "ProcessGroupNameWithoutZonePolicy=" + groupNameWithoutZone;
	}

	/**
	 * This policy matches by group name, so it never matches a request pattern.
	 */
	@Override
	public boolean requestPatternMatches(ModelGraph modelGraph, long requestPatternID) {
		// this kind of application root policy does not specify request patterns
		return false;
	}
}
