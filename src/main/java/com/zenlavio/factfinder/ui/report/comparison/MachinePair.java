/*
 * Pairs a before machine with its matched after machine for comparison reports. It orders pairs by
 * the before machine's name, builds a display name that shows both names when they differ, and
 * merges the process group given names of both machines into one sorted list.
 */
package com.zenlavio.factfinder.ui.report.comparison;

import com.zenlavio.factfinder.model.Machine;
import com.zenlavio.factfinder.model.ProcessGroup;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

public class MachinePair implements Comparable<MachinePair> {
	private final Machine before;
	private final Machine after;
	public MachinePair(Machine before, Machine after) {
		this.before = before;
		this.after = after;
	}
	public Machine getBefore() {
		return before;
	}
	public Machine getAfter() {
		return after;
	}
	public String getNameWithPossibleChange(String breakString) {
		if (before.getName().equals(after.getName())) {
			return getName();
		}
		// For example, "db1" renamed to "db2" with a newline break gives "Before: db1\nAfter:
		// db2".
		return "Before: " + before.getName() + breakString + "After: " + after.getName();
	}
	public String getName() {
		return before.getName();
	}

	public int compareTo(MachinePair otherMP) {
		String thisName = this.getName();
		String otherName = otherMP.getName();
		if (!thisName.equals(otherName)) {
			return thisName.compareTo(otherName);
		}

		// Pairs with equal before names are ordered by identity hash, so distinct pair objects
		// sharing a name still both stay in a TreeSet.
		return System.identityHashCode(this) - System.identityHashCode(otherMP);
	}

	private Set<String> getProcessGroupGivenNames() {
		Set<String> ret = new TreeSet<String>();
		for(ProcessGroup pg : before.getGroups()) {
			String name = pg.getGivenName();
			ret.add(name);
		}
		for(ProcessGroup pg : after.getGroups()) {
			String name = pg.getGivenName();
			if (!ret.contains(name)) {
				ret.add(name);
			}
		}
		return ret;
	}

	/**
	 * Returns a new list on every call, holding each given name once even when both machines have
	 * it.
	 */
	public List<String> getSortedProcessGroupGivenNames() {
		List<String> ret = new ArrayList<String>(getProcessGroupGivenNames());
		Collections.sort(ret);
		return ret;
	}
}
