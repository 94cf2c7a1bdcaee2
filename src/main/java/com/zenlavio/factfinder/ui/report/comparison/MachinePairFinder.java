/*
 * Matches machines from the before map to machines in the after map when it is built, and keeps
 * the results as a name-ordered set of MachinePair. For each before machine, its own matching
 * policy is tried first against non-faded after machines and then against faded ones. Each matched
 * after machine is removed from the working copy, so it can belong to at most one pair.
 */
package com.zenlavio.factfinder.ui.report.comparison;

import com.zenlavio.factfinder.model.Machine;
import com.zenlavio.factfinder.model.policy.MachineMatchingPolicy;
import com.zenlavio.util.BlueCollections;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public class MachinePairFinder {
	private final Set<MachinePair> pairs = new TreeSet<MachinePair>();

	private final Set<Machine> machinesInMapBefore;
	private final Set<Machine> machinesInMapAfter;

	public MachinePairFinder(Set<Machine> machinesInMapBefore, Set<Machine> machinesInMapAfter) {
		// The input sets are copied because matching removes entries from the after set.
		this.machinesInMapBefore = new HashSet<Machine>(machinesInMapBefore);
		this.machinesInMapAfter = new HashSet<Machine>(machinesInMapAfter);

		findMatches();
	}

	public Set<MachinePair> getMachinePairs() {
		return BlueCollections.unmodifiableSet(pairs);
	}

	/**
	 * If one before machine matched several after machines, the map keeps only the pair that comes
	 * last in name order.
	 */
	public Map<Machine, Machine> getBeforeToAfterMap() {
		Map<Machine, Machine> ret = new HashMap<Machine, Machine>();
		for(MachinePair mp : pairs) {
			ret.put(mp.getBefore(), mp.getAfter());
		}
		return ret;
	}

	private void findMatches() {

		for(Machine beforeMachine : machinesInMapBefore) {

			MachineMatchingPolicy machineMatchingPolicy = beforeMachine.createMachineMatchingPolicy();

			// The loop walks a snapshot array because addPair removes from the set during
			// iteration. Every matching machine is paired, not just the first.
			Machine[] afterMachines = machinesInMapAfter.toArray(new Machine[0]);

			for(int i=afterMachines.length-1; i>=0; i--) {
				Machine afterMachine = afterMachines[i];

				if (!afterMachine.isFaded() && machineMatchingPolicy.matches(afterMachine)) {
					addPair(beforeMachine, afterMachine);
				}
			}

			// second pass with faded machines
			afterMachines = machinesInMapAfter.toArray(new Machine[0]);

			for(int i=afterMachines.length-1; i>=0; i--) {
				Machine afterMachine = afterMachines[i];

				if (afterMachine.isFaded() && machineMatchingPolicy.matches(afterMachine)) {
					addPair(beforeMachine, afterMachine);
				}
			}
		}
	}

	private void addPair(Machine machineBefore, Machine machineAfter) {
		machinesInMapAfter.remove(machineAfter);
		pairs.add(new MachinePair(machineBefore, machineAfter));
	}
}
