package com.zenlavio.util;

import java.util.Locale;

/**
 * Tells which operating system family this JVM runs on, from the os.name system property.
 */
public class OSUtils
{
	private static final String[] UnixNames = { "linux", "mac", "darwin", "sunos", "solaris", "aix", "hp-ux", "freebsd", "openbsd", "netbsd", "unix" };

	private OSUtils() {}

	public static String getOS()
	{
		return System.getProperty("os.name", "unknown");
	}

	public static boolean isWindows()
	{
		return getOS().toLowerCase(Locale.ENGLISH).startsWith("windows");
	}

	public static boolean isAnyUnix()
	{
		String os = getOS().toLowerCase(Locale.ENGLISH);
		for(String name : UnixNames)
		{
			if(os.contains(name)) return true;
		}
		return false;
	}
}
