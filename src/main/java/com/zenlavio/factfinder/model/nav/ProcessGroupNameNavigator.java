package com.zenlavio.factfinder.model.nav;

import com.zenlavio.factfinder.model.Process;
import com.zenlavio.factfinder.model.ProcessGroup;
import com.zenlavio.factfinder.model.policy.ApplicationPolicy;
import com.zenlavio.factfinder.model.policy.ApplicationPolicyBuilder;
import com.zenlavio.factfinder.model.policy.ProcessMatchingPolicy;
import com.zenlavio.factfinder.ui.model.YFilesModelMapper;

import java.util.HashSet;
import java.util.Set;

/**
 * Navigates to the {@link ProcessGroup}s sharing a name.
 * 
 */

public class ProcessGroupNameNavigator implements Navigatable {
	public static final String FolderLabel = "Process Groups";

	/** The set of process groups with the same name */
	private final Set<ProcessGroup> groups = new HashSet<ProcessGroup>();

	/** The name of this grouping */
	private final String processGroupName;

	/**
	 * Creates a navigator for the process group specified.
	 * 
	 * @param theProcessGroupName
	 *            the name of the process group to be used to instantiate the
	 *            navigator
	 */
	public ProcessGroupNameNavigator(String theProcessGroupName) {
		processGroupName = theProcessGroupName;
	}

	/**
	 * Sets the navigation state of the process groups in this navigator in the
	 * specified view model.
	 * 
	 * @param modelMapper
	 *            the user interface model
	 * @param selected
	 *            <code>true</code> to select the process groups, else
	 *            <code>false</code>
	 * @param updateOutlines
	 *            <code>true</code> to update outlines, else <code>false</code>;
	 *            only passed on for the first group
	 */
	@Override
	public void setNavSelected(YFilesModelMapper modelMapper, boolean selected,
			boolean updateOutlines) {
		// Only the first group visited receives the caller's updateOutlines flag, and every later
		// call passes false. HashSet iteration order is unspecified, so which group that is can
		// vary. With no groups, modelMapper is never called at all.
		boolean shouldUpdateOutlines = false;
		if (updateOutlines) {
			shouldUpdateOutlines = true;
		}
		for (final ProcessGroup group : groups) {
			modelMapper.setNavSelected(group, selected, shouldUpdateOutlines);
			shouldUpdateOutlines = false;
		}
	}

	/**
	 * Adds a process group to this navigator.
	 * 
	 * @param group
	 *            a process group
	 */
	public void addProcessGroup(final ProcessGroup group) {
		// Adding a group that is already present has no effect, since groups is a set.
		groups.add(group);
	}

	/**
	 * Removes a process group from this navigator.
	 * 
	 * @param group
	 *            a process group
	 */
	public void removeProcessGroup(final ProcessGroup group) {
		groups.remove(group);
	}

	/**
	 * Returns <code>true</code> if there is no process group in this navigator.
	 * 
	 * @return <code>true</code> if there is no process group in this navigator
	 */
	public boolean isEmpty() {
		return groups.isEmpty();
	}

	@Override
	public Set<? extends Object> getContents() {
		// Returns the live backing set, not a copy, so later adds and removes show through it.
		return groups;
	}

	@Override
	public ApplicationPolicy createAppPolicy() {
		// The policy matches by group name alone, not by the groups collected in this navigator.
		return ApplicationPolicyBuilder.makeSearchItemPolicy(
				new ProcessGroupNamePolicy(processGroupName), FolderLabel);
	}

	/**
	 * Equality, hash and unique text all rest on the group name.
	 */
	public static class ProcessGroupNamePolicy implements ProcessMatchingPolicy {
		/**
		 * Changing this value makes previously serialized instances fail to deserialize.
		 */
		public static final long serialVersionUID = -4297278481091698567L;
		private String groupName;

		/**
		 * Create a policy to match the group name
		 * 
		 * @param theGroupName
		 *            the name of the {@link ProcessGroup} to match
		 */
		public ProcessGroupNamePolicy(final String theGroupName) {
			groupName = theGroupName;
		}

		/**
		 * Returns <code>true</code> if the name of the specified process's
		 * group is the same as this policy's group name.
		 */
		@Override
		public boolean matches(final Process process) {
			// Comparison is exact and case-sensitive.
			return groupName.equals(process.getGroup().getName());
		}

		@Override
		public boolean equals(final Object object) {
			return object instanceof ProcessGroupNamePolicy ? ((ProcessGroupNamePolicy) object).groupName
					.equals(groupName) : false;
		}

		@Override
		public int hashCode() {
			return groupName.hashCode();
		}

		@Override
		public String toString() {
			return groupName;
		}

		@Override
		public String getUniqueText() {
			return "ProcessGroupNamePolicy=" + groupName;
		}
	}

}
