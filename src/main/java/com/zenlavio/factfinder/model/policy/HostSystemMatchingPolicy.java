/*
 * Matches host systems by comparing names with a name captured from a sample host system at
 * construction. Equality, hashing, the string form and the unique text all rest on that one name.
 */
package com.zenlavio.factfinder.model.policy;

import com.zenlavio.factfinder.model.HostSystem;

/**
 * Policy for matching host systems by name.
 * @see com.zenlavio.factfinder.model.HostSystem
 */
public class HostSystemMatchingPolicy implements
		ModelElementMatchingPolicy<HostSystem> {
	public static final long serialVersionUID = -5936325536105307912L;
	private final String hostSystemName;

	public HostSystemMatchingPolicy(HostSystem hostSystem) {
		// Only the name is kept, so any host system with the same name matches, not just this
		// instance.
		this.hostSystemName = hostSystem.getName();
	}

	@Override
	public boolean matches(HostSystem hostSystem) {
		return hostSystemName.equals(hostSystem.getName());
	}

	@Override
	public String toString() {
		return hostSystemName;
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof HostSystemMatchingPolicy)) {
			return false;
		}

		HostSystemMatchingPolicy rhs = (HostSystemMatchingPolicy) obj;
		return hostSystemName.equals(rhs.hostSystemName);
	}

	@Override
	public int hashCode() {
		return hostSystemName.hashCode();
	}

	@Override
	public String getUniqueText() {
		return "HostSystemMatchingPolicy=" + hostSystemName;
	}
}
