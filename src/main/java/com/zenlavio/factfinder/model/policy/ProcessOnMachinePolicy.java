/*
 * Combines a process policy, a machine policy and an optional zone policy into one application
 * root. A Process matches only when its machine passes the machine policy and the process passes
 * the process and zone policies. matchesMachine and matchesProcessAndZone expose the two halves
 * for separate use. Labels delegate to the process policy when it is itself an
 * ApplicationRootPolicy, show only the machine for a wildcard process policy, and otherwise fall
 * back to getTargetName. Equality, hashing and unique text use all three parts.
 */
package com.zenlavio.factfinder.model.policy;

import com.zenlavio.factfinder.model.Machine;
import com.zenlavio.factfinder.model.ModelGraph;
import com.zenlavio.factfinder.model.Process;

import javax.annotation.Nullable;

import org.apache.commons.lang3.ObjectUtils;

/** Matches Processes that satisfy a process policy on Machines that satisfy a machine policy, optionally limited to a zone.*/
@SuppressWarnings("DesignForExtension")
public class ProcessOnMachinePolicy implements ApplicationRootPolicy {
	public static final long serialVersionUID = 6490123271838403890L;

	private final ModelElementMatchingPolicy<Process> processPolicy;
	private final ModelElementMatchingPolicy<Machine> machinePolicy;

	// may be null to match all zones
	@Nullable private final ZonePolicy zonePolicy;

	public ProcessOnMachinePolicy(ModelElementMatchingPolicy<Process> processPolicy,
	                              ModelElementMatchingPolicy<Machine> machinePolicy) {
		this(processPolicy, machinePolicy, null);
	}

	/**
	 * @param zonePolicy may be null to match all zones
	 */
	public ProcessOnMachinePolicy(ModelElementMatchingPolicy<Process> processPolicy,
	                              ModelElementMatchingPolicy<Machine> machinePolicy,
	                              @Nullable ZonePolicy zonePolicy) {
		this.processPolicy = processPolicy;
		this.machinePolicy = machinePolicy;
		this.zonePolicy = zonePolicy;
	} // end ctor

	@Override
	public boolean matches(Process process) {
		// The machine check runs first and short-circuits, so the process and zone policies are
		// not consulted for a rejected machine.
		return matchesMachine(process.getMachine()) && matchesProcessAndZone(process);
	} // end matches()

	public boolean matchesMachine(Machine machine) {
		return machinePolicy.matches(machine);
	}

	public boolean matchesProcessAndZone(Process process) {
		// A null zonePolicy passes every process, so in that case only the process policy decides.
		return processPolicy.matches(process) && (null == zonePolicy || zonePolicy.matches(process));
	}

	@SuppressWarnings("ReturnOfToStringBaseClassDefaultImplementation")
	@Override
	public String toString() {
		return getNameForAppList();
	} // end toString()

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof ProcessOnMachinePolicy)) {
			return false;
		}
		ProcessOnMachinePolicy that = (ProcessOnMachinePolicy) o;

		return that.processPolicy.equals(this.processPolicy) &&
		       that.machinePolicy.equals(this.machinePolicy) && ObjectUtils.equals(that.zonePolicy, this.zonePolicy);
	}

	@Override
	public int hashCode() {
		// ObjectUtils.hashCode returns 0 for a null zone, so the hash then comes from the process
		// and machine policies alone.
		int hash = processPolicy.hashCode() ^ machinePolicy.hashCode() ^ ObjectUtils.hashCode(zonePolicy);
		return hash;
	} // end hashCode()

	public ModelElementMatchingPolicy<Process> getProcessPolicy() {
		return processPolicy;
	}

	public ModelElementMatchingPolicy<Machine> getMachinePolicy() {
		return machinePolicy;
	}

	@Nullable
	public ZonePolicy getZonePolicy() {
		return zonePolicy;
	}

	@Override
	public String getNameForAppList() {
		if (processPolicy instanceof ApplicationRootPolicy) {
			// Example: a root process policy labelled "java" and a machine policy printing "hostA"
			// give "java on hostA"; the zone is left out of this form.
			return ((ApplicationRootPolicy) processPolicy).getNameForAppList() + " on " + machinePolicy;
		} else if (processPolicy instanceof WildcardPolicy) {
			//noinspection MagicCharacter
			return machinePolicy.toString();
		} // end else
		// Reached for process policies that are neither roots nor wildcards; unlike the branches
		// above, this form includes the zone.
		return getTargetName();
	} // end getNameForAppList()

	@Override
	public String getNameForPropertyDisplay() {
		if (processPolicy instanceof ApplicationRootPolicy) {
			String inner = ((ApplicationRootPolicy) processPolicy).getNameForPropertyDisplay();
			// Inner text starting with "<html>" gets no comma before the machine suffix.
			String comma = inner.startsWith("<html>") ? "" : ", ";
			//noinspection MagicCharacter
			return inner + comma + "but only on machine " + machinePolicy;
		}
		return getTargetName();
	} // end getNameForPropertyDisplay()

	public String getTargetName() {
		// Example: process "P", zone "Z" and machine "M" give "P in Z on M"; without a zone the
		// result is "P on M".
		String zoneMod = (null == zonePolicy) ? "" : " in " + zonePolicy.toString();
		//noinspection MagicCharacter
		return processPolicy + zoneMod + " on "
		       + machinePolicy;
	}

	@Override
	public String getUniqueText() {
		// The zone's unique text is appended only when a zone is set, so zoned and unzoned
		// policies yield different text.
		final String zoneModifier = (null == zonePolicy)
		                            ? ""
		                            : " " + zonePolicy.getUniqueText();
		return "ProcessOnMachinePolicy=" + processPolicy.getUniqueText() + " " +
		       machinePolicy.getUniqueText() + zoneModifier;
	}

	/**
	 * Return whether this rule is the catch-all rule: wildcard process and machine policies and no zone policy.
	 *
	 * @return whether this rule matches every process on every machine in every zone.
	 */
	@SuppressWarnings("BooleanMethodIsAlwaysInverted")
	public boolean isDefaultForTransactionAlerts() {
		return ((processPolicy instanceof WildcardPolicy) && (machinePolicy instanceof WildcardPolicy) && (null == zonePolicy));
	} // end isDefaultForTransactionAlerts()

	public static ProcessOnMachinePolicy createWildcard() {
		ModelElementMatchingPolicy<Process> process = WildcardPolicy.createProcess();
		ModelElementMatchingPolicy<Machine> machine = WildcardPolicy.createMachine();

		ProcessOnMachinePolicy wildcardPolicy = new ProcessOnMachinePolicy(process, machine);
		return wildcardPolicy;
	} // end createWildcard

	@Override
	public boolean requestPatternMatches(ModelGraph modelGraph, long requestId) {
		// Only a process policy that is itself an ApplicationRootPolicy can match a request
		// pattern; the machine and zone policies are ignored here.
		return processPolicy instanceof ApplicationRootPolicy &&
		       ((ApplicationRootPolicy) processPolicy).requestPatternMatches(modelGraph, requestId);
	}

} // end class ProcessOnMachinePolicy
