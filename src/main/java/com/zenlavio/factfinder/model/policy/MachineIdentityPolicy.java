/*
 * Identifies one machine either by a durable ID alone or by a machine ID plus a set of IPv4
 * addresses, and keeps a last known name for display. matches, equals and hashCode all branch on
 * the durable flag: a durable policy compares only the ID, while a non-durable one tries the ID
 * first and then falls back to any shared address. toString picks the most readable label
 * available.
 */
package com.zenlavio.factfinder.model.policy;

import com.zenlavio.factfinder.model.Machine;
import com.zenlavio.util.BlueCollections;
import com.zenlavio.util.IPv4;

import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang3.ObjectUtils;

public class MachineIdentityPolicy implements MachineMatchingPolicy {
	public static final long serialVersionUID = -5066033607802292821L;
	private final String id; // may be null (when durable, machineID is required)
	private final boolean hasDurableIdentity;
	private final HashSet<IPv4> ips;
	private final String lastKnownName;

	/**
	 * Creates an exact instance of a machine identity (both name and IPs).
	 */
	public MachineIdentityPolicy(String machineName, boolean hasDurableIdentity, Set<IPv4> ips, String lastKnownName) {
		if (hasDurableIdentity && machineName == null) {
			// A durable identity is matched only by ID, so the ID cannot be missing; a non-durable
			// one may have no ID and rely on addresses.
			throw new NullPointerException("id");
		}

		this.id = machineName;
		this.hasDurableIdentity = hasDurableIdentity;
		// The addresses are copied, so later changes to the caller's set do not affect matching.
		this.ips = new HashSet<IPv4>(ips);
		this.lastKnownName = lastKnownName;
	}

	@Override
	public boolean matches(Machine machine) {
		if (hasDurableIdentity) {
			// Durable matching ignores the addresses entirely.
			return id.equals(machine.getDurableID());
		}

		// first, compare id (if specified)
		if (id != null) {
			if (id.equals(machine.getMachineID())) {
				return true;
			}
			
			//If another machine has the same ID, for sure we don't match!
			if (machine.getModelGraph().getMachineByID(id) != null) {
				return false;
			}
		}
		
		// next, compare ips
		for (IPv4 ip : ips) {
			// One shared address is enough; an empty address set never matches here.
			if (machine.getIPv4s().contains(ip)) {
				return true;
			}
		}

		return false;
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof MachineIdentityPolicy)) {
			return false;
		}

		MachineIdentityPolicy rhs = (MachineIdentityPolicy) obj;
		if (hasDurableIdentity != rhs.hasDurableIdentity || !ObjectUtils.equals(id, rhs.id)) {
			return false;
		}

		if (hasDurableIdentity) {
			// Durable identities are equal by ID alone, as in hashCode, which also ignores the
			// addresses in that case.
			return true;
		}

		return ObjectUtils.equals(ips, rhs.ips);
	}

	@Override
	public int hashCode() {
		if (hasDurableIdentity) {
			return ObjectUtils.hashCode(id);
		}
		return ObjectUtils.hashCode(id) ^ ObjectUtils.hashCode(ips);
	}

	@Override
	public String toString() {
		if (lastKnownName != null) {
			return lastKnownName;
		} else if (id != null) {
			return id;
		} else if (!ips.isEmpty()) {
			// A HashSet has no defined order, so when there are several addresses, which one is
			// shown is not fixed.
			return ips.iterator().next().toString();
		}
		return "???";
	}

	public Set<IPv4> getIPs() {
		return BlueCollections.unmodifiableSet(ips);
	}

	public String getLastKnownName() {
		return lastKnownName;
	}

	public String getId() {
		return this.id;
	}

	@Override
	public String getUniqueText() {
		return "MachineIdentityPolicy=" + id;
	}

}
