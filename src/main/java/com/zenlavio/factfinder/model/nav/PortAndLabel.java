/*
 * Wraps a port and transport as a map key that sorts by port, then by transport, and caches its
 * short and long display names from PortNames on first request.
 */
package com.zenlavio.factfinder.model.nav;

import com.zenlavio.factfinder.model.util.PortNames;
import com.zenlavio.util.IPv4;
import com.zenlavio.util.IpPort;

/**
 * Used as the map key, just holds a port and its transport, and shows
 * itself as the port's name
 */
public class PortAndLabel implements Comparable {

	private String str;
	private String longStr;
	private int port;
	private final int transport;
	
	public PortAndLabel(int port, int transport) {
		this.port = port;
		this.transport = transport;
	}
	
	@Override
	public String toString() {
		if (this.str == null) {
			this.str = PortNames.getNameParen(new IpPort(IPv4.ANY, this.port, -1, this.transport));
		}
		return this.str;
	}

	public String toLongString() {
		if (this.longStr == null) {
			this.longStr = PortNames.getNameAndComment(new IpPort(IPv4.ANY, this.port, -1, this.transport));
		}
		return this.longStr;
	}

	@Override
	public int hashCode() {
		// Hashes on port alone, so keys that differ only in transport share a hash but stay
		// distinct through equals.
		return this.port;
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof PortAndLabel && 
			   ((PortAndLabel)other).port == this.port && ((PortAndLabel)other).transport == this.transport; 
	}

	@Override
	public int compareTo(Object o) {
		PortAndLabel other = (PortAndLabel)o;
		// Same port falls back to transport; for example, port 80 with transport 1 against port 80
		// with transport 2 returns -1.
		if (this.port == other.port) {
			return this.transport - other.transport;
		} else {
			return this.port - other.port;
		}
	}

}
