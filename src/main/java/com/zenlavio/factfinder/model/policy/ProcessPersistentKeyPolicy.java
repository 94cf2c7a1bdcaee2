/*
 * Captures a ProcessPool's persistent key, and a machine-identity policy built from its machine,
 * at construction. It then matches only ProcessPool instances whose key equals the captured one
 * and whose machine satisfies that policy. Both parts feed equality, hashing and the unique text,
 * which toString reuses.
 */
package com.zenlavio.factfinder.model.policy;

import com.zenlavio.factfinder.model.Process;
import com.zenlavio.factfinder.model.ProcessPool;

import org.apache.commons.lang3.ObjectUtils;

@SuppressWarnings("ClassNameSameAsAncestorName")
public class ProcessPersistentKeyPolicy implements ProcessMatchingPolicy {
	public static final long serialVersionUID = 7212317195452242561L;

	private final String processPersistentKey;
	private final MachineIdentityPolicy machinePolicy;

	public ProcessPersistentKeyPolicy(ProcessPool processPool) {
		processPersistentKey = processPool.getProcessPersistentKey();
		machinePolicy = processPool.getMachine().createMachineMatchingPolicy();
	} // end ctor

	@Override
	public boolean matches(Process process) {
		// Plain Processes never match, since only a ProcessPool has a persistent key to compare.
		if (!(process instanceof ProcessPool)) {
			return false;
		}
		// ObjectUtils.equals treats two null keys as equal, so a keyless pool matches other
		// keyless pools on a matching machine.
		return ObjectUtils.equals(processPersistentKey, ((ProcessPool) process).getProcessPersistentKey()) &&
		       machinePolicy.matches(process.getMachine());
	}

	@Override
	public String getUniqueText() {
		return "Process Persistent Key Policy: " + processPersistentKey + " on " + machinePolicy;
	}

	@Override
	public int hashCode() {
		return ObjectUtils.hashCode(processPersistentKey) ^ machinePolicy.hashCode();
	} // end hashCode()

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof ProcessPersistentKeyPolicy)) {
			return false;
		}
		ProcessPersistentKeyPolicy that = (ProcessPersistentKeyPolicy) o;

		return ObjectUtils.equals(that.processPersistentKey, this.processPersistentKey) &&
		       that.machinePolicy.equals(this.machinePolicy);
	} // end equals()

	@Override
	public String toString() {
		return getUniqueText();
	}

}
