/*
 * Abstract base for IP addresses that compares, orders and hashes them through the common 16-byte
 * form from get16Bytes, and writes or reads that form as identifying information. Decoding returns
 * a cached IPv4 when the bytes carry the IPv4-mapped prefix, otherwise a new IPv6.
 */
package com.zenlavio.util;

import com.zenlavio.factfinder.model.IdentifyingInformationVersionException;
import com.zenlavio.util.io.BlueSerializable;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Arrays;

public abstract class IPvX implements Comparable<IPvX>, BlueSerializable
{
	public static final long serialVersionUID = -8208839971714964790L;
	
	public static final String PORT_PREFIX = "Port ";
	
	public abstract boolean isWildcard();
	public abstract byte[] get16Bytes();
	@Override
	public abstract String toString();
	public abstract String toStringWithPort(int port);

    /**
     * For the wildcard address this gives, for example, Port 80 instead of an address.
     */
    public String toStringWithLabeledPortUnlessWildcard(int port)
    {
    	if(isWildcard()) return PORT_PREFIX + port;
        return toStringWithPort(port);
    }

    public String toStringWithPortUnlessWildcard(int port)
    {
    	if(isWildcard()) return String.valueOf(port);
    	return toStringWithPort(port);
    }

	public abstract boolean isLoopback();

	/**
	 * Compares unsigned bytes from index 15 down to 0, so the last byte weighs most; for example,
	 * bytes ending 01 sort before bytes ending 02 whatever the earlier bytes are.
	 */
	@Override
	public int compareTo(IPvX o)
	{
		byte[] bytes = get16Bytes();
		byte[] otherBytes = o.get16Bytes();
		
		int limit = 16;
		for (int i = limit-1; i >= 0; i--)
		{
			if ((bytes[i] & 0xFF) > (otherBytes[i] & 0xFF))
				return 1;
			else if((bytes[i] & 0xFF) < (otherBytes[i] & 0xFF))
				return -1;
		}
		return 0;
	}
	
	@Override
	public boolean equals(Object other)
	{
		if(!(other instanceof IPvX)) return false;
		IPvX o = (IPvX)other;
		return Arrays.equals(get16Bytes(), o.get16Bytes());
	}
	
	@Override
	public int hashCode()
	{
		// Uses only the first byte, which equal 16-byte forms always share, so it stays consistent
		// with equals.
		return get16Bytes()[0];
	}
	
	private static final int IdentifyingInformationVersion = 1;
	/**
	 * Writes a version int followed by the 16 bytes. findByIdentifyingInformation reads the same
	 * layout and rejects any other version.
	 */
	public void encodeIdentifyingInformation(DataOutputStream os) throws IOException
	{
		os.writeInt(IdentifyingInformationVersion);
		os.write(get16Bytes(), 0, 16);
	}
	
	public static IPvX findByIdentifyingInformation(DataInputStream is) throws IOException
	{
		int version = is.readInt();
		if(version != IdentifyingInformationVersion) throw new IdentifyingInformationVersionException("Unexpected IdentifyingInformationVersion for IPvX: " + version);
		byte[] bytes = new byte[16];
		is.readFully(bytes);
		
		if(IPv4.are16BytesActuallyIPv4(bytes)) return IPv4.get(IPv4.getIntFrom16Bytes(bytes));
		return new IPv6(bytes);
	}
}
