/*
 * Wraps a vSphere ManagedObjectReference so that equality and hashing go by its type and value
 * strings, letting it serve as a map key or set element.
 */
package com.zenlavio.ms.vmmap;

import com.vmware.vim25.ManagedObjectReference;

import org.apache.commons.lang3.ObjectUtils;

/**
 * Immutable wrapper class for VMWare's 'ManagedObjectReference' object.
 */
public class BlueManagedObjectReference {
	
	private final ManagedObjectReference mor;
	
	public BlueManagedObjectReference(ManagedObjectReference mor) {
		if (mor == null) {
			throw new IllegalArgumentException("'mor' must be non-null.", new NullPointerException());
		}
		this.mor = mor;
	}

	public ManagedObjectReference getMor() {
		return mor;
	}
	
	@Override
	public int hashCode() {
		// ObjectUtils treats a null hash as 0 and null as equal to null, so a reference with null
		// type and value hashes to 0.
		return ObjectUtils.hashCode(mor.getType()) ^ ObjectUtils.hashCode(mor.getValue());
	}
	
	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof BlueManagedObjectReference)) {
			return false;
		}
		BlueManagedObjectReference other = (BlueManagedObjectReference)obj;
		return ObjectUtils.equals(this.mor.getType(), other.mor.getType())
				&& ObjectUtils.equals(this.mor.getValue(),  other.mor.getValue());
	}
}
