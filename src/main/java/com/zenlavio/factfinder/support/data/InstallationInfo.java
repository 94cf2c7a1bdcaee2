/*
 * Identifies an installation by its operating system name and product version, with value equality
 * over both strings. It also maps the OS name to a short operating system type, which
 * CollectorCount and MSVersionInfo use to group collectors.
 */
package com.zenlavio.factfinder.support.data;

import com.zenlavio.factfinder.model.util.OperatingSystem;
import com.zenlavio.util.io.BlueSerializable;

import org.apache.commons.lang3.StringUtils;

public class InstallationInfo implements BlueSerializable {
	
	public static final long serialVersionUID = -1758033277255878242L;
	
	public final String os;
	public final String productVersion;
	
	
	public InstallationInfo(String os, String productVersion) {
		this.os = os;
		this.productVersion = productVersion;
	}
	
	private InstallationInfo() {
		this(null, null);
	}

	
	@Override
	public int hashCode() {
		return os.hashCode()^productVersion.hashCode();
	}


	@Override
	public boolean equals(Object o) {
		if (!(o instanceof InstallationInfo))
			return false;
		InstallationInfo b = (InstallationInfo)o;
		return os.equals(b.os) && productVersion.equals(b.productVersion);
	}


	public String getOperatingSystemType() {
		// Converts the full OS name to an operating system type and takes its short name; when
		// that short name is null, "UNKNOWN" is returned instead.
		return StringUtils.defaultString(OperatingSystem.fullNameToOperatingSystemType(os).getShortName(), "UNKNOWN");
	}


}
