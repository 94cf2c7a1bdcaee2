package com.zenlavio.factfinder.model.policy;

import com.zenlavio.data.TransportConstants;
import com.zenlavio.factfinder.model.ProcessPoolIpPort;
import com.zenlavio.util.IPvX;
import com.zenlavio.util.IpPort;
import com.zenlavio.util.io.XstreamSerializable;

import org.apache.commons.lang3.ObjectUtils;

/**
 * For matching server ports ({@link IpPort}) by IP address, port number and transport.
 * Each of these may be left unconstrained to match any value.
 */
public class IpPortMatchingPolicy implements XstreamSerializable {
	public static final long serialVersionUID = 6237134466908305790L;

	/** the ip address to match; may be null to indicate any ip */
	private final IPvX ip;
	/** the server port number to match; may be null to indicate any port */
	private final Integer port;
	/** the protocol/transport type to match; may be null to indicate any transport */
	private final Integer transport;

	/**
	 * Copies all three fields, so the policy matches only this IP, port and transport, unless the
	 * IP is a wildcard.
	 */
	public IpPortMatchingPolicy(IpPort ipPort) {
		this(ipPort.getIp(), ipPort.getPort(), ipPort.getTransport());
	}

	/**
	 * With every field null, this matches every server port.
	 */
	public IpPortMatchingPolicy() {
		this(null, null, null);
	}

	public IpPortMatchingPolicy(IPvX ip, Integer port, Integer transport) {
		this.ip = ip;
		this.port = port;
		this.transport = transport;
	}

	/**
	 * Examples: IP set, no port gives the IP text; no IP and no port gives "any port"; any IP and
	 * port 80 gives "port 80" plus the transport suffix. The no-port cases return early, with no
	 * transport suffix.
	 */
	public String getTargetName() {
		String asString;
		if (port == null) {
			if (matchesAnyIp()) {
				return "any port";
			} else {
				return ip.toString();
			}
		} else {
			if (matchesAnyIp()) {
				asString = "port " + port;
			} else {
				asString = ip.toStringWithPort(port);
			}
		}

		return asString + TransportConstants.toSpecializedString(transport);
	}

	public boolean matchesAnyIp() {
		// A wildcard IP is treated the same as a null one.
		return ip == null || ip.isWildcard();
	}

	public boolean matchesAll() {
		return matchesAnyIp() && port == null && transport == null;
	}

	public boolean matches(ProcessPoolIpPort ipPort) {
		return matches(ipPort.getIpPort());
	}

	/**
	 * Port and transport are checked first, and the IP is compared only if both pass; a null field
	 * matches any value.
	 */
	public boolean matches(IpPort ipPort) {
		// verify port matches
		if ((port == null || port == ipPort.getPort())
				&&
				// verify transport matches
				(transport == null || transport == ipPort.getTransport())) {
			// verify ip matches
			return ip == null || ip.isWildcard() || ip.equals(ipPort.getIp());
		} else {
			return false; // port and/or transport mismatch
		}
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof IpPortMatchingPolicy)) {
			return false;
		}

		IpPortMatchingPolicy rhs = (IpPortMatchingPolicy) o;
		return ObjectUtils.equals(ip, rhs.ip) &&
				ObjectUtils.equals(port, rhs.port) &&
				ObjectUtils.equals(transport, rhs.transport);
	}

	@Override
	public int hashCode() {
		// XOR of null-safe hashes over the same three fields that equals compares.
		return ObjectUtils.hashCode(ip) ^
				ObjectUtils.hashCode(port) ^
				ObjectUtils.hashCode(transport);
	}

	/**
	 * Get a phrase describing the policy for use in a sentence, for example " through port 80".
	 * 
	 * If ipPort is <code>null</code> or will match all values then this will return an empty string.
	 * 
	 * @param ipPort The policy to describe. May be <code>null</code>
	 * @return phrase describing the policy, or an empty string
	 */
	static public String getThroughTargetText(IpPortMatchingPolicy ipPort) {
		if (ipPort == null || ipPort.matchesAll()) {
			return "";
		} else {
			return " through " + ipPort.getTargetName();
		}
	}
}
