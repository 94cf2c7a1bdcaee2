/*
 * Selects processes whose executable name equals one fixed string, given directly or taken from a
 * sample Process at construction. That name is the policy's identity for equals and hashCode, its
 * app-list label and toString, and the body of its prefixed unique text. Request patterns are
 * never matched.
 */
package com.zenlavio.factfinder.model.policy;

import com.zenlavio.factfinder.model.ModelGraph;
import com.zenlavio.factfinder.model.Process;

/** Matches Processes by their executable names.*/
@SuppressWarnings("ClassNameSameAsAncestorName")
public class ProcessNamePolicy implements ApplicationRootPolicy {
	public static final long serialVersionUID = 6084467260305707898L;
	private final String processName;
	private transient String displayName;

	public ProcessNamePolicy(String processName) {
		this.processName = processName;
	} // end ctor

	public ProcessNamePolicy(Process process) {
		this(process.getExecutableName());
	} // end ctor

	@Override
	public boolean matches(Process proc) {
		// The comparison is exact and case-sensitive, so a policy built for "java" does not match
		// a process named "Java".
		return processName.equals(proc.getExecutableName());
	} // end matches()

	@Override
	public boolean equals(Object o) {
		return (o instanceof ProcessNamePolicy)
		       && ((ProcessNamePolicy) o).processName.equals(this.processName);
	} // end equals()

	@Override
	public int hashCode() {
		return processName.hashCode();
	} // end hashCode()

	@SuppressWarnings("ReturnOfToStringBaseClassDefaultImplementation")
	@Override
	public String toString() {
		return getNameForAppList();
	} // end toString()

	@Override
	public String getNameForAppList() {
		return processName;
	}

	@Override
	public String getNameForPropertyDisplay() {
		return "Processes named " + processName;
	}

	@Override
	public String getUniqueText() {
		return "ProcessNamePolicy=" + processName;
	}

	@Override
	public boolean requestPatternMatches(ModelGraph modelGraph, long requestPattern) {
		// Always false, so this policy never takes part in request-pattern matching.
		return false;
	}

} // end class ProcessNamePolicy
