package com.zenlavio.util;

import java.util.UUID;

/**
 * UUID encodings. The base-32 form uses only lower-case letters and the digits 2-7 and has no
 * padding, so it can go into file and Java class names.
 */
public class UUIDTools
{
	private static final char[] Base32 = "abcdefghijklmnopqrstuvwxyz234567".toCharArray();

	private UUIDTools() {}

	/** The 128 bits, most significant first, five bits per character: always 26 characters. */
	public static String uuidToBase32(UUID uuid)
	{
		long hi = uuid.getMostSignificantBits();
		long lo = uuid.getLeastSignificantBits();
		StringBuilder sb = new StringBuilder(26);
		for(int bit = 0; bit < 128; bit += 5)
		{
			int v = 0;
			for(int b = bit; b < bit + 5; b++)
			{
				int one = 0;
				if(b < 64) one = (int)(hi >>> (63 - b)) & 1;
				else if(b < 128) one = (int)(lo >>> (127 - b)) & 1;
				v = (v << 1) | one;
			}
			sb.append(Base32[v]);
		}
		return sb.toString();
	}
}
