/*
 * Pins down one process pool by its pid, executable name, start time and the identity policy of
 * its machine, all captured from a sample pool. A candidate must be a process pool and agree on
 * all four to match, and equality compares the same four. The hash and the text use only some of
 * them.
 */
package com.zenlavio.factfinder.model.policy;

import com.zenlavio.factfinder.model.Process;
import com.zenlavio.factfinder.model.ProcessPool;

import java.util.Date;

import org.apache.commons.lang3.ObjectUtils;

/**
 * Matches on the process pool identity -- pid/name/startTime of the process, and the machine identity it's on.
 */
public class ProcessIdentityPolicy implements ProcessMatchingPolicy {
	public static final long serialVersionUID = 8253827207339050188L;
	private final int ffPid;
	private final String execName;
	private final Date startTime;
	private final MachineIdentityPolicy machinePolicy;

	@Deprecated
	private ProcessIdentityPolicy(ProcessPool pool) {
		machinePolicy = pool.getMachine().createMachineMatchingPolicy();
		ffPid = pool.getFFPid();
		execName = pool.getExecutableName();
		startTime = pool.getStartTime();
	}

	@Override
	public boolean matches(Process process) {
		if (!(process instanceof ProcessPool)) {
			// Only process pools carry these identity fields, so any other process fails.
			return false;
		}

		ProcessPool pool = (ProcessPool) process;
		// Name and start time are compared null-tolerantly, so two nulls count as equal.
		return pool.getFFPid() == ffPid &&
				ObjectUtils.equals(pool.getExecutableName(), execName) &&
				ObjectUtils.equals(pool.getStartTime(), startTime) &&
				machinePolicy.matches(pool.getMachine());
	}

	@Override
	public String getUniqueText() {
		// Leaves out the start time and uses the machine policy's display string, for example
		// "Process Identity=1234/java on web01".
		return "Process Identity=" + ffPid + "/" + execName + " on " + machinePolicy;
	}

	@Override
	public int hashCode() {
		// Uses only the pid and machine, a subset of what equals compares, so equal policies still
		// hash alike.
		return ffPid ^ machinePolicy.hashCode();
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof ProcessIdentityPolicy)) {
			return false;
		}

		ProcessIdentityPolicy rhs = (ProcessIdentityPolicy) o;
		return rhs.ffPid == ffPid &&
				ObjectUtils.equals(rhs.execName, execName) &&
				ObjectUtils.equals(rhs.startTime, startTime) &&
				machinePolicy.equals(rhs.machinePolicy);
	}

	@Override
	public String toString() {
		return getUniqueText();
	}
}
