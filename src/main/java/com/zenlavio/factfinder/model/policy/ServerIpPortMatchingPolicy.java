package com.zenlavio.factfinder.model.policy;

import com.zenlavio.factfinder.model.BoundPort;
import com.zenlavio.factfinder.model.Process;
import com.zenlavio.util.IpPort;

import java.util.Set;

/** Matches placeholder Processes bound to exactly one port with the given IP and port.*/
@SuppressWarnings("ClassNameSameAsAncestorName")
public class ServerIpPortMatchingPolicy implements ProcessMatchingPolicy {
	public static final long serialVersionUID = -7386985273876122816L;
	private final IpPort ipPort;

	public ServerIpPortMatchingPolicy(IpPort ipPort) {
		this.ipPort = ipPort;
	} // end ctor

	@Override
	public boolean matches(Process proc) {
		// Only placeholder processes bound to exactly one port qualify; a process with zero or
		// several bound ports never matches, even if one of them has this IpPort.
		Set<BoundPort> boundPorts = proc.getBoundPorts();
		return proc.isPlaceholderProcess() && 1 == boundPorts.size() &&
		       ipPort.equals(boundPorts.iterator().next().getIpPort());
	} // end matches()

	@SuppressWarnings("ReturnOfToStringBaseClassDefaultImplementation")
	@Override
	public String toString() {
		return ipPort.toString();
	} // end toString()

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof ServerIpPortMatchingPolicy)) {
			return false;
		}

		ServerIpPortMatchingPolicy that = (ServerIpPortMatchingPolicy) o;
		return this.ipPort.equals(that.ipPort);
	} // end equals()

	@Override
	public int hashCode() {
		// Hash and equality both use only the IpPort.
		return ipPort.hashCode();
	} // end hashCode()

	@Override
	public String getUniqueText() {
		return "PortMatchingPolicy=" + ipPort.toString();
	}

} // end class ServerIpPortMatchingPolicy
