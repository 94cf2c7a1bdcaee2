package com.zenlavio.util;

import java.util.Arrays;

/**
 * An IPv6 address held as its 16 bytes in network order, as agents report them. Printed in the
 * short text form of RFC 5952: lower-case hex groups without leading zeros, the longest run of two
 * or more zero groups (the first, on a tie) written as "::".
 */
public class IPv6 extends IPvX
{
	public static final long serialVersionUID = 1912325300049360924L;

	private final byte[] bytes;
	private transient String asString;

	public IPv6(byte[] bytes)
	{
		if(bytes == null || bytes.length != 16) throw new IllegalArgumentException("An IPv6 address has 16 bytes, not " + (bytes == null ? "null" : String.valueOf(bytes.length)));
		this.bytes = bytes.clone();
	}

	@Override
	public boolean isWildcard()
	{
		for(byte b : bytes) if(b != 0) return false;
		return true;
	}

	@Override
	public byte[] get16Bytes()
	{
		return bytes;
	}

	/** Only ::1 is the IPv6 loopback address. */
	@Override
	public boolean isLoopback()
	{
		for(int i = 0; i < 15; i++) if(bytes[i] != 0) return false;
		return bytes[15] == 1;
	}

	@Override
	public String toString()
	{
		if(asString == null) asString = format();
		return asString;
	}

	/** Brackets keep the port apart from the address's own colons: "[fe80::1]:8080". */
	@Override
	public String toStringWithPort(int port)
	{
		return "[" + toString() + "]:" + port;
	}

	private String format()
	{
		int[] groups = new int[8];
		for(int i = 0; i < 8; i++) groups[i] = ((bytes[2 * i] & 0xff) << 8) | (bytes[2 * i + 1] & 0xff);

		int bestStart = -1, bestLen = 0;
		for(int i = 0; i < 8; )
		{
			if(groups[i] != 0) { i++; continue; }
			int j = i;
			while(j < 8 && groups[j] == 0) j++;
			if(j - i > bestLen) { bestStart = i; bestLen = j - i; }
			i = j;
		}
		if(bestLen < 2) bestStart = -1;

		StringBuilder sb = new StringBuilder(39);
		for(int i = 0; i < 8; i++)
		{
			if(i == bestStart)
			{
				sb.append("::");
				i += bestLen - 1;
				continue;
			}
			if(sb.length() > 0 && sb.charAt(sb.length() - 1) != ':') sb.append(':');
			sb.append(Integer.toHexString(groups[i]));
		}
		return sb.toString();
	}

	@Override
	public boolean equals(Object other)
	{
		if(this == other) return true;
		if(other instanceof IPv6) return Arrays.equals(bytes, ((IPv6)other).bytes);
		return super.equals(other);
	}

	@Override
	public int hashCode()
	{
		return Arrays.hashCode(bytes);
	}
}
