/*
 * Carries one polled batch to the client: the gzip-compressed event records plus a set of
 * discovered application policies.
 */
package com.zenlavio.ms.rmi;

import com.zenlavio.factfinder.model.policy.ApplicationPolicy;
import com.zenlavio.util.io.BlueSerializable;

import java.util.Set;

public class ModelSubscriptionUpdate implements BlueSerializable
{
	public static final long serialVersionUID = -6229416222471750006L;

	private final byte[] compressedEventBundles;
	private final Set<ApplicationPolicy> policies;
	
	public ModelSubscriptionUpdate(byte[] data, Set<ApplicationPolicy> policies)
	{
		compressedEventBundles = data;
		this.policies = policies;
	}
	
	public byte[] getCompressedEventBundles()
	{
		return compressedEventBundles;
	}
	
	/**
	 * Integer division rounds down, so 2047 bytes reports 1 and anything under 1024 reports 0.
	 */
	public int getCompressedSizeInKB()
	{
	     return compressedEventBundles.length / 1024;
	}
	
	public Set<ApplicationPolicy> getApplicationPolicies()
	{
		return policies;
	}
	
	public int getNumApps()
	{
		return policies.size();
	}
}
