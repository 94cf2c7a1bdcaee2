/*
 * Selects as an application root every process whose group has the same given name as a group
 * captured at construction. That name alone drives matching, equality, hashing and every display
 * string, and the policy names no request patterns.
 */
package com.zenlavio.factfinder.model.policy;

import com.zenlavio.factfinder.model.ModelGraph;
import com.zenlavio.factfinder.model.Process;
import com.zenlavio.factfinder.model.ProcessGroup;

/**
 * Matches on the process group given name.
 */
public class PlainProcessGroupNamePolicy implements ApplicationRootPolicy {
	public static final long serialVersionUID = -2838519657374615983L;
	private final String plainGroupName;

	public PlainProcessGroupNamePolicy(ProcessGroup group) {
		plainGroupName = group.getGivenName();
	}

	@Override
	public boolean matches(Process p) {
		ProcessGroup group = p.getGroup();
		if (group == null) {
			// A process outside any group never matches.
			return false;
		}

		// Exact, case-sensitive comparison, so groups with this name on any machine match.
		return plainGroupName.equals(p.getGroup().getGivenName());
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof PlainProcessGroupNamePolicy && ((PlainProcessGroupNamePolicy) o).plainGroupName.equals(plainGroupName);
	}

	@Override
	public int hashCode() {
		return plainGroupName.hashCode();
	}

	@Override
	public String toString() {
		return getNameForAppList();
	}

	@Override
	public String getNameForAppList() {
		return plainGroupName;
	}

	@Override
	public String getNameForPropertyDisplay() {
		// Example: a group named httpd shows as "Processes in a process group named httpd".
		return "Processes in a process group named " + plainGroupName;
	}

	@Override
	public String getUniqueText() {
		return "PlainProcessGroupNamePolicy=" + plainGroupName;
	}

	@Override
	public boolean requestPatternMatches(ModelGraph modelGraph, long requestPatternID) {
		// Always false, because this root is defined by group name only.
		return false;
	}
}
