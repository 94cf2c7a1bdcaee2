/*
 * Converts between the integer transport codes and their lowercase names; 6 and 17 are the IP
 * protocol numbers for TCP and UDP.
 */
package com.zenlavio.data;

import java.security.InvalidParameterException;

public abstract class TransportConstants
{
	public static final int TCP = 6;
	public static final int UDP = 17;

	public static String toString(int transport)
	{
		switch (transport)
		{
		case TCP:
			return "tcp";
		case UDP:
			return "udp";
		default:
			// Any other code comes back as its decimal digits, e.g. 132 gives "132", which parse
			// would reject.
			return transport + "";
		}
	}
	
	public static String toSpecializedString(int transport)
	{
		// Only UDP gets a suffix; TCP and every other code give an empty string.
		return (transport == UDP) ? "/udp" : "";
	}
	
	public static int parse(String st)
	{
		// Matching ignores case, so "TCP" and "tcp" both parse; a null argument throws
		// NullPointerException instead of InvalidParameterException.
		if (st.equalsIgnoreCase("tcp"))
			return TCP;
		else if (st.equalsIgnoreCase("udp"))
			return UDP;
		else
			throw new InvalidParameterException("Unsupported transport: " + st);
	}
}
