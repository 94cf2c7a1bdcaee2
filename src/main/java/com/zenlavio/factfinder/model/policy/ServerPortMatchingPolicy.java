package com.zenlavio.factfinder.model.policy;

import com.zenlavio.factfinder.model.BoundPort;
import com.zenlavio.factfinder.model.Process;

import java.util.Set;

/** Matches placeholder Processes bound to exactly one port with the given port number.*/
@Deprecated
@SuppressWarnings({"ClassNameSameAsAncestorName", "DeprecatedIsStillUsed"})
public class ServerPortMatchingPolicy implements ProcessMatchingPolicy {
	public static final long serialVersionUID = 2926326811402717817L;

	private final int port;

	public ServerPortMatchingPolicy(int port) {
		this.port = port;
	} // end ctor

	@Override
	public boolean matches(Process proc) {
		Set<BoundPort> boundPorts = proc.getBoundPorts();
		// The same single-port placeholder rule as ServerIpPortMatchingPolicy, but only the port
		// number is compared, so any IP on that port matches.
		return proc.isPlaceholderProcess() && 1 == boundPorts.size() &&
		       boundPorts.iterator().next().getPort() == port;
	} // end matches()

	@SuppressWarnings("ReturnOfToStringBaseClassDefaultImplementation")
	@Override
	public String toString() {
		return "Port " + port;
	} // end toString()

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof ServerPortMatchingPolicy)) {
			return false;
		}

		ServerPortMatchingPolicy that = (ServerPortMatchingPolicy) o;
		return this.port == that.port;
	} // end equals()

	@Override
	public int hashCode() {
		// The port itself serves as the hash, consistent with equality on the port alone.
		return port;
	} // end hashCode()

	@Override
	public String getUniqueText() {
		return "PortMatchingPolicy=" + port;
	}

} // end class ServerPortMatchingPolicy
