/*
 * Holds one management server's version record: licensee, id, host, the server's own installation
 * and an array of collector counts. A map of installations to counts is turned into that array at
 * construction. versionSummary reduces the array to the oldest collector version per OS type, plus
 * the server version. The timestamp is mutable and left out of equals and hashCode.
 */
package com.zenlavio.factfinder.support.data;

import com.zenlavio.util.BlueCollections;
import com.zenlavio.util.VersionUtils;
import com.zenlavio.util.io.BlueSerializable;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class MSVersionInfo implements BlueSerializable {
	
	public static final long serialVersionUID = -3524599191814098026L;
	
	public final String licensee;
	public final String id;
	public final String host;
	public final InstallationInfo ms;
	public final CollectorCount[] collectors;
	/**
	 * Set after construction; because equals and hashCode ignore it, two records that differ only
	 * in timestamp are equal.
	 */
	private long timestamp;
	
	/**
	 * Contains the "FactFinder" key that versionSummary uses for the server version, followed by
	 * four OS names.
	 */
	public static final String[] ProductVersionFields = {
		"FactFinder", "Windows", "Solaris", "Linux", "AIX"
	};
	
	
	
	public MSVersionInfo(String licensee, String id, String host, InstallationInfo ms, 
						Map<InstallationInfo, Integer> collectors) {
		this(licensee, id, host, ms, createCollectorCountArray(collectors));
	}

	private static CollectorCount[] createCollectorCountArray(Map<InstallationInfo, Integer> collectors) {
		// Array order follows the map's key iteration order, so two maps with the same entries but
		// different iteration orders give arrays that Arrays.equals treats as different.
		CollectorCount[] counts = new CollectorCount[collectors.size()];
		int i=0;
		for (InstallationInfo info: collectors.keySet()) {
			// Auto-unboxing; a null count in the map throws a NullPointerException here.
			int count = collectors.get(info);
			counts[i] = new CollectorCount(info, count);
			i++;
		}
		return counts;
	}

	public MSVersionInfo(String licensee, String id, String host, InstallationInfo ms, CollectorCount[] collectors) {
		this.licensee = licensee;
		this.id = id;
		this.host = host;
		this.ms = ms;
		this.collectors = collectors;
	}

	protected MSVersionInfo() {
		this(null, null, null, null, (CollectorCount[])null);
	}

	
	
	public long getTimestamp() {
		return timestamp;
	}
	
	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}
	
	@Override
	public int hashCode() {
		return licensee.hashCode()^id.hashCode()^host.hashCode()^ms.hashCode()^Arrays.hashCode(collectors);
	}


	@Override
	public boolean equals(Object o) {
		if (!(o instanceof MSVersionInfo))
			return false;
		MSVersionInfo b = (MSVersionInfo)o;
		return licensee.equals(b.licensee) && id.equals(b.id) && host.equals(b.host) && 
				ms.equals(b.ms) && Arrays.equals(collectors, b.collectors);
	}
	

	// Oldest collector version per operating system type, plus the management server version.
	public final Map<String, String> versionSummary() {
		Map<String, String> result = new HashMap<>();
		for (CollectorCount count : collectors) {
			String os = count.getOperatingSystemType();
			// result.get(os) is null the first time an OS type is seen, so oldest receives null
			// for that first collector.
			String old = VersionUtils.oldest(result.get(os), count.info.productVersion);
			result.put(os, old);
		}
		// Written after the loop, so this entry replaces any collector entry whose OS type is also
		// "FactFinder".
		result.put("FactFinder", ms.productVersion);
		return BlueCollections.unmodifiableMap(result);
	}
	
	
}
