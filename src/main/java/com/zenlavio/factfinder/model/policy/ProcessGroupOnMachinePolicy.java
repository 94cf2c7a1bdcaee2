/*
 * Matches a process group that has the same given name as a sample group and sits on a machine
 * accepted by the sample machine's own matching policy.
 */
package com.zenlavio.factfinder.model.policy;

import com.zenlavio.factfinder.model.ProcessGroup;

/**
 * Matches another process group on the same (or similar) machine
 * 
 */
public class ProcessGroupOnMachinePolicy implements ModelElementMatchingPolicy<ProcessGroup> {
	public static final long serialVersionUID = -1016127993636598665L;
	private final MachineMatchingPolicy machineMatchingPolicy;
	private final ModelElementMatchingPolicy<ProcessGroup> groupMatchingPolicy;

	public ProcessGroupOnMachinePolicy(ProcessGroup group) {
		// The machine policy is created by the sample group's machine, so how strict the match is
		// depends on that machine.
		machineMatchingPolicy = group.getMachine().createMachineMatchingPolicy();
		groupMatchingPolicy = new ProcessGroupByNamePolicy(group);
	}

	@Override
	public boolean matches(ProcessGroup g) {
		// The machine is checked first, and the name is compared only if it matches.
		return machineMatchingPolicy.matches(g.getMachine()) && groupMatchingPolicy.matches(g);
	}

	@Override
	public String getUniqueText() {
		// Example: "ProcessGroupByNamePolicy=httpd on " followed by the machine policy's unique
		// text.
		return groupMatchingPolicy.getUniqueText() + " on " + machineMatchingPolicy.getUniqueText();
	}
}
