/*
 * Reads typed settings from a raw Map by key, falling back to a caller-supplied default. Only
 * String values are parsed, so a missing key, a null value or a non-String value all return the
 * default without any message. A String that fails to parse is logged through Globals.Log, and the
 * default is returned. The clone helper copies a Properties instance and passes null straight
 * through.
 */
package com.zenlavio.util;

import com.zenlavio.ms.server.Globals;

import java.util.Map;
import java.util.Properties;

/**
 * Utility methods for dealing with java.util.Properties
 * 
 */
public class PropertyUtils {

	/** Return the extracted value. */
	public static int getInt(Map map, String name, int def) {
		int retValue = def;
		Object valueAsObj = map.get(name);
		if (valueAsObj instanceof String) {
			String valueAsString = (String) valueAsObj;
			try {
				// The text is not trimmed first, so a value such as " 42" throws, is logged, and
				// the default is kept.
				retValue = Integer.parseInt(valueAsString);
			} catch (Exception ex) {
				Globals.Log.error("Can't parse value of \"" + valueAsString + "\" for " + name + ", using default of "
						+ def + " instead: " + ex, ex);
			}
		}
		return retValue;
	}

	/** Return the extracted value. */
	public static long getLong(Map map, String name, long def) {
		long retValue = def;
		Object valueAsObj = map.get(name);
		if (valueAsObj instanceof String) {
			String valueAsString = (String) valueAsObj;
			try {
				retValue = Long.parseLong(valueAsString);
			} catch (Exception ex) {
				Globals.Log.error("Can't parse value of \"" + valueAsString + "\" for " + name + ", using default of "
						+ def + " instead: " + ex, ex);
			}
		}
		return retValue;
	}

	/** Return the extracted value. */
	public static double getDouble(Map map, String name, double def) {
		double retValue = def;
		Object valueAsObj = map.get(name);
		if (valueAsObj instanceof String) {
			String valueAsString = (String) valueAsObj;
			try {
				// Double.parseDouble trims surrounding whitespace itself, so " 2.5" parses to 2.5,
				// unlike the int and long getters.
				retValue = Double.parseDouble(valueAsString);
			} catch (Exception ex) {
				Globals.Log.error("Can't parse value of \"" + valueAsString + "\" for " + name + ", using default of "
						+ def + " instead: " + ex, ex);
			}
		}
		return retValue;
	}

	/** Return the extracted value. */
	public static boolean getBoolean(Map map, String name, boolean def) {
		boolean retValue = def;
		Object valueAsObj = map.get(name);
		if (valueAsObj instanceof String) {
			// Here the value is trimmed, so " TRUE " gives true, while text such as "yes" or "1"
			// is logged and the default is kept.
			String valueAsString = ((String) valueAsObj).trim();
			if (valueAsString.equalsIgnoreCase("true")) {
				retValue = true;
			} else if (valueAsString.equalsIgnoreCase("false")) {
				retValue = false;
			} else {
				Globals.Log.error("Can't parse value of \"" + valueAsString + "\" for " + name + ", using default of "
						+ def + " instead");
			}
		}
		return retValue;
	}

	/** Return the extracted value. */
	public static String getString(Map map, String name, String def) {
		String retValue = def;
		Object valueAsObj = map.get(name);
		if (valueAsObj instanceof String) {
			// Nothing is parsed here, so an empty string is returned as it is rather than replaced
			// by the default.
			retValue = (String) valueAsObj;
		}
		return retValue;
	}

	/** Return a clone of the specified Properties instance. */
	public static Properties clone(Properties props) {
		Properties clone = null;
		if (props != null) {
			clone = (Properties) props.clone();
		}
		return clone;
	}
}
