/*
 * Model of a named transaction group: an id, a name and a set of request finders. Each edit goes
 * through a copyWith method that returns a new TxGroup with the same id. TxGroupsConfiguration
 * keys its map by that id, so an edited copy replaces the original under the same key.
 */
package com.zenlavio.ms.txgroups;

import com.zenlavio.factfinder.model.metric.ARequestMetricFieldsFinder;
import com.zenlavio.factfinder.model.util.Protocol;
import com.zenlavio.util.BlueCollections;
import com.zenlavio.util.io.XstreamSerializable;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

/**
 * model object for a Transaction Group.
 */
public class TxGroup implements XstreamSerializable {
	public static final long serialVersionUID = 3755336886941517229L;
	
	private final UUID id;
	private final String name;
	private final Set<ARequestMetricFieldsFinder> finders;

	public TxGroup(String name) {
		this(UUID.randomUUID(), name, new HashSet<ARequestMetricFieldsFinder>());
	}
	
	public TxGroup(String name, ARequestMetricFieldsFinder finder) {
		this(UUID.randomUUID(), name, new HashSet<ARequestMetricFieldsFinder>());
		// Adds to the field, which is the set the delegated constructor just built.
		finders.add(finder);
	}

	/**
	 * Copies the given set into a new HashSet, so later changes to the caller's set do not reach
	 * this group; a null set is replaced by BlueCollections.EMPTY_SET.
	 */
	public TxGroup(UUID id, String name, Set<ARequestMetricFieldsFinder> finders) {
		this.id = id;
		this.name = name;
		this.finders = new HashSet<ARequestMetricFieldsFinder>(finders == null ? BlueCollections.EMPTY_SET : finders);
	}

	public TxGroup copyWithRename(String newName) {
		return new TxGroup(id, newName, new HashSet<ARequestMetricFieldsFinder>(finders));
	}

	public TxGroup copyWithTxRemoved(ARequestMetricFieldsFinder finder) {
		Set<ARequestMetricFieldsFinder> newFinders = new HashSet<ARequestMetricFieldsFinder>(finders);
		newFinders.remove(finder);
		return new TxGroup(id, name, newFinders);
	}
	
	public TxGroup copyWithTxAdded(ARequestMetricFieldsFinder finder) {
		Set<ARequestMetricFieldsFinder> newFinders = new HashSet<ARequestMetricFieldsFinder>(finders);
		newFinders.add(finder);
		return new TxGroup(id, name, newFinders);
	}

	public String getName() {
		return name;
	}

	public UUID getId() {
		return this.id;
	}

	public Set<ARequestMetricFieldsFinder> getFinders() {
		return BlueCollections.unmodifiableSet(finders);
	}

	public int getNumFinders() {
		return finders.size();
	}
	
	// the protocol of the group is taken from its first finder
	public Protocol getProtocol() {
		// Needs at least one finder: on an empty group iterator().next() throws
		// NoSuchElementException; TxGroupsConfiguration.validate rejects such groups.
		return finders.iterator().next().getProtocol();
	}

	@Override
	public String toString() {
		return name;
	}

	@Override
	public int hashCode() {
		// Hashes on id only, which stays consistent with equals because equal groups share an id;
		// a renamed copy hashes the same but is not equal.
		return this.id.hashCode();
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof TxGroup)) {
			return false;
		}
		TxGroup other = (TxGroup)o;
		return this.id.equals(other.id)
		&& this.name.equals(other.name)
		&& this.finders.equals(other.finders);
	}
	
	public String toDebugString() {
		return "TxGroup id=" + id + " name=" + name + " with " + finders.size() + " finders";
	}
}
