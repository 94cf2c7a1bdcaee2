/*
 * Keeps one process-wide set of IPv4 addresses, as ints, that the demo has already taken, so an
 * address picked at random never matches a configured one. getCloudIp draws such a free address
 * once, reserves it and returns that same address on every later call.
 */
package com.zenlavio.ms.server.demo;

import com.zenlavio.util.IPv4;

import gnu.trove.set.hash.TIntHashSet;

public class DemoDHCP {
	private static DemoDHCP instance = new DemoDHCP();
	private Integer cloud;
	private final TIntHashSet leases = new TIntHashSet();
	
	private DemoDHCP() {}
	
	static boolean isLeased(int ip) {
		return instance.leases.contains(ip);
	}
	
	static boolean reserve(int ip) {
		return instance.leases.add(ip);
	}
	
	/** Lazily picks and reserves a random, not yet leased IP standing for 'the cloud'. */
	static int getCloudIp() {
		if (instance.cloud == null) {
			int ip;
			do {
				// The loop redraws until the address is not in the set. The set holds every
				// collector, out-link and DNS address from the spec.
				ip = IPv4.get(DemoValue.rand(0, Integer.MAX_VALUE)).getInt();
			} while (DemoDHCP.isLeased(ip));
			reserve(ip);
			instance.cloud = ip;
		}
		return instance.cloud;
	}
}
