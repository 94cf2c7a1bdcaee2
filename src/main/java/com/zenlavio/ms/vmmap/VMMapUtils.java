/*
 * Helpers for vCenter access over a connected BlueServiceConnection: reading one property of a
 * managed object, formatting a reference for logs, and turning a failure into a one-line warning.
 */
package com.zenlavio.ms.vmmap;

import com.zenlavio.ms.server.Globals;
import com.zenlavio.util.BlueStringUtils;
import com.vmware.vim25.DynamicProperty;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.ObjectContent;
import com.vmware.vim25.ObjectSpec;
import com.vmware.vim25.PropertyFilterSpec;
import com.vmware.vim25.PropertySpec;

import java.util.Collections;
import java.util.List;

import org.apache.log4j.Logger;

public final class VMMapUtils {

	private static final Logger DEBUG = Logger.getLogger(VMMapUtils.class);

	/**
	 * 60 × 1000 = 60000 ms.
	 */
	public static final long TIME_BETWEEN_VM_MAP_REFRESH = 60 /*secs*/ * 1000 /*sec:ms*/;
	public static final int EXPECTED_REFRESH_RATE_IN_SECONDS = 20;
	public static final int EXPECTED_REFRESH_RATE_IN_MILLIS = EXPECTED_REFRESH_RATE_IN_SECONDS * 1000;

	/**
	 * Logs a short warning describing why the given operation failed.
	 */
	public static void printException(String what, Exception e) {
	
		// Classifies the failure by substrings of toString, and the first match wins; for example,
		// any text containing "503" is reported as service unavailable.
		String errStr = e.toString();
		String moreInfo = null;
		if (errStr.indexOf("java.net.SocketTimeoutException") != -1) {
			moreInfo = "  Timeout";
		}
		else {
			if (errStr.indexOf("503") != -1) {
				moreInfo = " 503 Service Unavailable";
			}
			else {
				int index = errStr.indexOf("java.net.UnknownHostException");
				if (index != -1) {
					index = errStr.indexOf(':', index);
					// Skips the colon and the space after it, so "java.net.UnknownHostException:
					// vc01" yields "vc01".
					String hostName = errStr.substring(index + 2);
					moreInfo = " Unknown host: " + hostName;
				}
				else {
					index = errStr.indexOf("java.net.NoRouteToHostException");
					if (index != -1) {
						moreInfo = "  " + "No route to host (possible network failure)";
					}
					else {
						// Only this unrecognized case logs the full stack trace, at debug level,
						// and it returns early so the warning below is not written twice.
						moreInfo = "  Unknown reason: " + e;
						Globals.Log.warn(what + moreInfo);
						DEBUG.debug(what + "  Full stack trace: " + e, e);
						return;
					}
				}
			}
		}
		Globals.Log.warn(what + moreInfo);
	}
	
	public static Object getProperty(BlueServiceConnection connection,
			ManagedObjectReference mor, String property) throws Exception {
		
		PropertySpec propspec = new PropertySpec();
		propspec.setType(mor.getType());
		propspec.getPathSet().add(property);
		
		ObjectSpec objspec = new ObjectSpec();
		objspec.setObj(mor);
		objspec.setSkip(false);
		
		PropertyFilterSpec propFilterSpec = new PropertyFilterSpec();
		propFilterSpec.getPropSet().add(propspec);
		propFilterSpec.getObjectSet().add(objspec);
		
		List<PropertyFilterSpec> propFilterSpecList = Collections.singletonList(propFilterSpec);
		
		// Needs a connection on which connect() has succeeded, because getService and
		// getServiceContent return null until connect sets them.
		List<ObjectContent> ocs = connection.getService().retrieveProperties(
				connection.getServiceContent().getPropertyCollector(), propFilterSpecList);
		
		Object ret = null;
		// Returns a value only when exactly one object with exactly one property comes back, so
		// null means absent or ambiguous.
		if (ocs != null && ocs.size() == 1) {
			List<DynamicProperty> dps = ocs.get(0).getPropSet();
			if (dps.size() == 1) {
				ret = dps.get(0).getVal();
			}
		}

		return ret;
	}
	
	public static String getMorToString(ManagedObjectReference mor) {
		if (mor == null) {
			// Null type or value parts go through BlueStringUtils.nonNull, and the result reads
			// "type,value".
			return "null";
		}
		return BlueStringUtils.nonNull(mor.getType()) + "," + BlueStringUtils.nonNull(mor.getValue());
	}
}
