/*
 * Helper lookups for Express licenses: where the collector host comes from, and whether a host
 * string names the local machine.
 */
package com.zenlavio.license;

import com.zenlavio.factfinder.ui.console.ClientMsConfiguration;
import com.zenlavio.ms.server.MsServerConfiguration;
import com.zenlavio.ms.server.ServerConfiguration;
import com.zenlavio.util.IPv4;

public class LicenseUtils {
	/**
	 * FactFinderExpress takes the host from the license; FactFinderExpressTrial tries the server
	 * configuration, then the client one, and returns null if neither is available.
	 */
	public static String getCollectorIpOrHostName(License license) {
		if (!license.type.isExpressEdition()) {
			throw new IllegalStateException("collectorIpOrHostName is only valid for Express");
		}

		if (license.type == LicenseType.FactFinderExpress) {
			return license.getCollectorIpOrHostName();
		} else {
			ServerConfiguration configuration = MsServerConfiguration.getCurrentCopy();

			if (configuration != null) {
				return configuration.getExpressTrialIpOrHostname();
			}

			configuration = ClientMsConfiguration.getCurrentCopy();

			if (configuration != null) {
				return configuration.getExpressTrialIpOrHostname();
			} else {
				return null;
			}
		}
	}

	public static boolean isLocalAddress(String ipOrHostName) {
		if ("localhost".equalsIgnoreCase(ipOrHostName)) {
			return true;
		}

		// Any failure to parse the value as IPv4 counts as not local.
		try {
			IPv4 ip = IPv4.get(ipOrHostName);
			return ip.isLoopback();
		} catch (Exception e) {
			return false;
		}
	}
}
