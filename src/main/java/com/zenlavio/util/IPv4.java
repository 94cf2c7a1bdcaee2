/*
 * Represents an IPv4 address as one int, sharing instances through a cache keyed by that int so
 * equal addresses are usually the same object. It supplies the 16-byte form IPvX uses for
 * ordering, equality and encoding, built as an IPv4-mapped IPv6 address. That form and the dotted
 * string are both built lazily and cached.
 */
package com.zenlavio.util;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class IPv4 extends IPvX
{
	public static final long serialVersionUID = 3130421226105643648L;
	
	/**
	 * Cache of instances by int value. It must be initialized before the two constants below,
	 * which call get during class initialization.
	 */
	private static final WeakValueIntMap<IPv4> ips = new WeakValueIntMap<IPv4>();
	public static final IPv4 IP127dot0dot0dot1 = get(DataUtils.ip4ToInt("127.0.0.1"));
	public static final IPv4 ANY = get(DataUtils.ip4ToInt("0.0.0.0"));
	private final int asInt;
	private String asString;
	/**
	 * Transient, so get16Bytes rebuilds it lazily after deserialization.
	 */
	private transient byte[] as16Bytes;
	
	/**
	 * Synchronized so two threads asking for the same uncached int do not create and store two
	 * instances.
	 */
	public static synchronized IPv4 get(int asInt)
	{
		IPv4 ip = ips.get(asInt);
		if(ip == null)
		{
			ip = new IPv4(asInt);
			ips.put(asInt, ip);
		}
		return ip;
	}
	
	public static IPv4 get(String asString)
	{
		return get(DataUtils.ip4ToInt(asString));
	}
	
	public static IPv4 getStrict(String asString) throws NumberFormatException
	{
		return get(DataUtils.ip4ToIntStrict(asString));
	}
	
	private IPv4(int asInt)
	{
		this.asInt = asInt;
	}
	
	@Override
	public boolean isWildcard()
	{
		return getInt() == 0;
	}
	
	/**
	 * Bytes 0 to 9 stay zero, 10 and 11 are 0xff, and 12 to 15 hold the int high byte first; for
	 * example, 0x0A000001 ends in 0A 00 00 01.
	 */
	private byte[] make16Bytes(int ipv4Bytes)
	{
		byte[] bytes = new byte[16];
		bytes[10] = (byte)0xff;
		bytes[11] = (byte)0xff;
		bytes[12] = (byte)(ipv4Bytes >> 24 & 0xff);
		bytes[13] = (byte)(ipv4Bytes >> 16 & 0xff);
		bytes[14] = (byte)(ipv4Bytes >> 8 & 0xff);
		bytes[15] = (byte)(ipv4Bytes >> 0 & 0xff);
		return bytes;
	}
	
	/**
	 * True when bytes starts with the prefix make16Bytes writes, ten zeros then two 0xff bytes.
	 * The last four bytes are not checked.
	 */
	public static boolean are16BytesActuallyIPv4(byte[] bytes)
	{
		for(int i = 0; i < 10; i++) if(bytes[i] != 0) return false;
		if(bytes[10] != (byte)0xff || bytes[11] != (byte)0xff) return false;
		return true;
	}

	public static int getIntFrom16Bytes(byte[] bytes)
	{
		return (bytes[12] & 0xff) << 24 | (bytes[13] & 0xff) << 16 | (bytes[14] & 0xff) << 8 | (bytes[15] & 0xff);
	}
	
	@Override
	public byte[] get16Bytes()
	{
		if(as16Bytes == null) as16Bytes = make16Bytes(asInt);
		return as16Bytes;
	}
	
	@Override
	public boolean isLoopback()
	{
		return (asInt & 0xFF) == 127;
	}

	@Override
	public String toString()
	{
		if(asString == null) asString = DataUtils.IPv4ToString(asInt);
		return asString;
	}
	
	public boolean equals(IPv4 other)
	{
		return asInt == other.getInt();
	}
	
	@Override
	public boolean equals(Object other)
	{
		// Identity is checked first because cached instances are usually shared; otherwise IPvX
		// compares the 16-byte forms.
		if(this == other) return true;
		return super.equals(other);
	}
	
	@Override
	public int hashCode()
	{
		return Integer.reverse(asInt); // bit-reversed so low-order bits land in the high bits
	}

	public int getInt()
	{
		return asInt;
	}
	
	/**
	 * Uses the low byte of asInt as the first octet, the same low-byte reading isLoopback uses;
	 * for example, asInt 0x0100007F gives 127.0.0.1. Returns null if getByAddress throws.
	 */
	public InetAddress getInetAddress()
	{
		byte[] bytes = new byte[4];
		bytes[0] = (byte)(asInt & 0xFF);
		bytes[1] = (byte)((asInt >> 8) & 0xFF);
		bytes[2] = (byte)((asInt >> 16) & 0xFF);
		bytes[3] = (byte)((asInt >> 24) & 0xFF);
		try { return Inet4Address.getByAddress(bytes); } 
		catch (UnknownHostException e) { return null; }
	}

	@Override
	public String toStringWithPort(int port)
	{
		return toString() + ":" + port;
	}
	
	public static boolean isValidIPv4DottedQuad(String ipStr)
	{
		if (ipStr == null)
		{
			return false;
		}
		
	    String ipPattern = "(\\d{1,3})\\.(\\d{1,3})\\.(\\d{1,3})\\.(\\d{1,3})";
	    Pattern pattern = Pattern.compile(ipPattern);
	    Matcher matcher = pattern.matcher(ipStr);
	    if (matcher.matches())
	    {
	    	for (int i = 1; i <= matcher.groupCount(); i++)
	    	{
	    		String str = matcher.group(i);
	            int value = Integer.parseInt(str);
	            if (value > 255)
	            {
	            	return false;
	            }
	            
	            // 0 needs to be a single 0 while [1-9] cannot begin with a 0.
	            if (value == 0)
	            {
		            if (str.length() != 1)
		            {
		            	return false;
		            }
		           }
	            else if (str.startsWith("0"))
	            {
	            	return false;
	            }
	    	}
	    	return true;
	    }
	    return false;
	}
}
