/*
 * Pairs an installation (operating system and product version) with a collector count. Equality
 * and hashing cover both fields, so arrays of these compare element by element in MSVersionInfo.
 */
package com.zenlavio.factfinder.support.data;

import com.zenlavio.util.io.BlueSerializable;

public class CollectorCount implements BlueSerializable {

	public static final long serialVersionUID = 9122159885453024466L;
	
	public final InstallationInfo info;
	public final int count;
	
	
	public CollectorCount(InstallationInfo info, int count) {
		this.info = info;
		this.count = count;
	}
	
	private CollectorCount() {
		this(null, -1);
	}
	
	
	@Override
	public int hashCode() {
		// Integer's hash is its int value, so this is the info hash XORed with the count itself;
		// instances that are equal under equals get equal hashes.
		return info.hashCode()^(new Integer(count).hashCode());
	}


	@Override
	public boolean equals(Object o) {
		if (!(o instanceof CollectorCount))
			return false;
		CollectorCount b = (CollectorCount)o;
		return info.equals(b.info) && this.count==b.count;
	}


	public String getOperatingSystemType() {
		return info.getOperatingSystemType();
	}

}
