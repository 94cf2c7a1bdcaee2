/*
 * Matches process groups by given name only, taking that name from a sample group at construction;
 * equality, hashing and both text forms use the same name.
 */
package com.zenlavio.factfinder.model.policy;

import com.zenlavio.factfinder.model.ProcessGroup;

/**
 * Matches process groups by the given name of the group.
 * 
 * See {@link ProcessGroup}
 */
public class ProcessGroupByNamePolicy implements ModelElementMatchingPolicy<ProcessGroup> {
	public static final long serialVersionUID = -2682152028993845763L;
	private final String processGroupName;

	public ProcessGroupByNamePolicy(ProcessGroup group) {
		processGroupName = group.getGivenName();
	}

	@Override
	public boolean matches(ProcessGroup p) {
		// There is no machine check, so same-named groups on different machines all match; a group
		// whose name is null does not match.
		return processGroupName.equals(p.getGivenName());
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof ProcessGroupByNamePolicy && ((ProcessGroupByNamePolicy) o).processGroupName.equals(processGroupName);
	}

	@Override
	public int hashCode() {
		return processGroupName.hashCode();
	}

	@Override
	public String toString() {
		return processGroupName;
	}

	@Override
	public String getUniqueText() {
		return "ProcessGroupByNamePolicy=" + processGroupName;
	}
}
