/*
 * Holds all transaction groups keyed by UUID and makes changes by copying. Each copyWith method
 * copies the map, checks the group's id against the existing keys, and returns a new
 * configuration, leaving this one unchanged. validate enforces the rules MsTxGroupsConfiguration
 * checks before storing a new configuration or accepting a loaded one. equals compares whole maps,
 * which is what its stale-configuration check relies on.
 */
package com.zenlavio.ms.txgroups;

import com.zenlavio.factfinder.model.metric.TxGroupMetricFieldsFinder;
import com.zenlavio.factfinder.model.policy.ApplicationPolicy;
import com.zenlavio.factfinder.model.policy.TxGroupApplicationPolicy;
import com.zenlavio.factfinder.model.util.Protocol;
import com.zenlavio.util.io.XstreamSerializable;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * model object for Transaction Group configuration.
 */
public class TxGroupsConfiguration implements XstreamSerializable {
	public static final long serialVersionUID = -2287693083954572725L;
	
	private final Map<UUID,TxGroup> id2group;
	
	public TxGroupsConfiguration() {
		this(new HashMap<UUID,TxGroup>());
	}
	
	public TxGroupsConfiguration(TxGroupsConfiguration denominator) {
		// Copies the map but shares the TxGroup objects, whose fields are final.
		this(denominator.id2group);
	}

	public TxGroupsConfiguration(Map<UUID,TxGroup> id2group) {
		this.id2group = new HashMap<UUID, TxGroup>(
				id2group == null ? Collections.<UUID, TxGroup>emptyMap() : id2group);
	}
	
	public TxGroup getGroupById(UUID id) {
		return this.id2group.get(id);
	}
	
	public Set<TxGroup> getAllGroups() {
		return new HashSet<TxGroup>(this.id2group.values());
	}

	public Set<TxGroup> getAllGroupsWithProtocol(Protocol protocol) {
		HashSet<TxGroup> filteredGroups = new HashSet<TxGroup>();
		for (TxGroup group: this.id2group.values()) {
			if (protocol.matchesForPolicy(group.getProtocol())) {
				filteredGroups.add(group);
			}
		}
		return filteredGroups;
	}

	public Set<ApplicationPolicy> getAppPoliciesForAllGroups() {
		// Builds one policy per group id, each wrapping a TxGroupMetricFieldsFinder made from that
		// id; the set is presized to the group count.
		HashSet<ApplicationPolicy> ret = new HashSet<ApplicationPolicy>(this.id2group.size());
		for (UUID id: id2group.keySet()) {
			TxGroupMetricFieldsFinder finder = new TxGroupMetricFieldsFinder(id);
			ret.add(new TxGroupApplicationPolicy(finder));
		}
		return ret;
	}

	public int getNumGroups() {
		return this.id2group.size();
	}

	public TxGroupsConfiguration copyWithNewGroup(TxGroup newGroup) {
		Map<UUID,TxGroup> newMap = new HashMap<UUID, TxGroup>(this.id2group);
		// An id already present means the group was derived from an existing one, for example by a
		// TxGroup copyWith method; such groups must go through copyWithModifiedGroup.
		if (this.id2group.containsKey(newGroup.getId())) {
			throw new IllegalArgumentException("New group was actually modified: " + newGroup.toDebugString());
		}
		newMap.put(newGroup.getId(), newGroup);
		return new TxGroupsConfiguration(newMap);
	}

	public TxGroupsConfiguration copyWithModifiedGroup(TxGroup modifiedGroup) {
		if (!this.id2group.containsKey(modifiedGroup.getId())) {
			throw new IllegalArgumentException("Modified group was actually new: " + modifiedGroup.toDebugString());
		}
		Map<UUID,TxGroup> newMap = new HashMap<UUID, TxGroup>(this.id2group);
		newMap.put(modifiedGroup.getId(), modifiedGroup);
		return new TxGroupsConfiguration(newMap);
	}

	public TxGroupsConfiguration copyWithRemovedGroup(TxGroup removedGroup) {
		// Matching is by id only, so an older version of the group still removes the current
		// entry.
		if (!this.id2group.containsKey(removedGroup.getId())) {
			throw new IllegalArgumentException("Group did not exist: " + removedGroup.toDebugString());
		}
		Map<UUID,TxGroup> newMap = new HashMap<UUID, TxGroup>(this.id2group);
		newMap.remove(removedGroup.getId());
		return new TxGroupsConfiguration(newMap);
	}
	
	/**
	 * Throws IOException on the first broken rule: a map key that differs from its group's id, a
	 * group with no finders, or a repeated name (case-sensitive; with two groups named "A",
	 * whichever is visited second fails).
	 */
	public void validate() throws IOException {
		Set<String> seenNames = new HashSet<String>();
		for (Map.Entry<UUID,TxGroup> entry: id2group.entrySet()) {
			TxGroup group = entry.getValue();
	
			if (!group.getId().equals(entry.getKey())) {
				throw new IOException("TxGroup internal ID does not match map ID: " + group);
			}
			
			int num = group.getNumFinders(); 
			if (num == 0) {
				throw new IOException("TxGroup has 0 finders: " + group);
			}
			
			if (seenNames.contains(group.getName())) {
				throw new IOException("Two or more TxGroups have the same name: " + group);
			}
			else {
				seenNames.add(group.getName());
			}
		}
	}
	
	@Override
	public int hashCode() {
		return this.id2group.hashCode();
	}

	@Override
	public boolean equals(Object other) {
		if (!(other instanceof TxGroupsConfiguration)) {
			return false;
		}
		TxGroupsConfiguration cp = (TxGroupsConfiguration)other;
		// Compares the maps entry by entry with TxGroup.equals, so a rename or a finder change
		// makes two configurations unequal even when they hold the same ids.
		return this.id2group.equals(cp.id2group);
	}
}
