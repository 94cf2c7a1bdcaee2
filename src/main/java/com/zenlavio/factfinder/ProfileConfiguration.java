/*
 * Holds one profile's settings: the watched applications and transactions, custom machine labels
 * keyed by a matching policy built from each machine, the rewind flag, and welcome and tutorial
 * state. The watched-app mutators keep a flag saying whether the set was edited by hand, and
 * isDefault and equals both read it. The copy constructor gives the new profile its own
 * collections that hold the same elements. readResolve, which Java serialization calls on each
 * object it reads back, replaces null collections so the other methods can use them directly.
 */
package com.zenlavio.factfinder;

import com.zenlavio.factfinder.model.Machine;
import com.zenlavio.factfinder.model.metric.ATxMetricFieldsFinder;
import com.zenlavio.factfinder.model.policy.ApplicationPolicy;
import com.zenlavio.factfinder.model.policy.MachineMatchingPolicy;
import com.zenlavio.util.BlueCollections;
import com.zenlavio.util.io.XstreamSerializable;

import java.io.ObjectStreamException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.ObjectUtils;

public class ProfileConfiguration implements XstreamSerializable {

	public static final long serialVersionUID = 2784727698242487244L;

	private Set<ApplicationPolicy> watchedApps;
	/**
	 * Set to true by addWatchedApp and removeWatchedApp, and set back to false by setWatchedApps.
	 */
	private boolean watchedAppsManuallySet;
	private Set<ATxMetricFieldsFinder> watchedTransactions;
	private HashMap<MachineMatchingPolicy, String> customMachineLabels;
	private boolean allowRewind;
	private boolean showWelcome;
	private Map<String, Boolean> tutorialDoneMap;
	private boolean tutorialMsgDisplayed;

	public ProfileConfiguration () {
		this.watchedApps = new HashSet<ApplicationPolicy>();
		this.watchedTransactions = new HashSet<ATxMetricFieldsFinder>();
		this.customMachineLabels = new HashMap<MachineMatchingPolicy, String>();
		this.allowRewind = false;
		this.showWelcome = true;
		this.tutorialDoneMap = new HashMap<String, Boolean>();
		this.tutorialMsgDisplayed = false;
	}

	/** Copy constructor. Copies the watched application and transaction sets, custom labels and tutorial map into new collections. */
	public ProfileConfiguration (ProfileConfiguration config) {
		// A null config gives the same values as the no-arg constructor. Each collection is also
		// checked for null on its own, so a source read back without some fields still copies
		// cleanly.
		this.watchedApps = (config != null && config.watchedApps != null) ? new HashSet<ApplicationPolicy>(
				config.watchedApps) : new HashSet<ApplicationPolicy>();
		this.watchedTransactions = (config != null && config.watchedTransactions != null) ? new HashSet<ATxMetricFieldsFinder>(
				config.watchedTransactions) : new HashSet<ATxMetricFieldsFinder>();
		this.customMachineLabels = (config != null && config.customMachineLabels != null) ? new HashMap<MachineMatchingPolicy, String>(
				config.customMachineLabels) : new HashMap<MachineMatchingPolicy, String>();
		this.watchedAppsManuallySet = (config == null) ? false : config.watchedAppsManuallySet;
		this.allowRewind = (config == null) ? false : config.allowRewind;
		this.showWelcome = (config == null) ? true : config.showWelcome;
		this.tutorialDoneMap = new HashMap<String, Boolean>();
		if (config != null && config.tutorialDoneMap != null) {
			this.tutorialDoneMap.putAll(config.tutorialDoneMap);
		}
		this.tutorialMsgDisplayed = (config == null) ? false : config.tutorialMsgDisplayed;

	}

	@Override
	public int hashCode () {
		// Only the three collections are hashed. They are a subset of the fields equals compares,
		// so equal profiles still hash alike, and profiles that differ only in their flags or
		// tutorial state collide.
		return (watchedApps.hashCode() ^ watchedTransactions.hashCode() ^ customMachineLabels.hashCode());
	}

	public boolean allowsRewind () {
		return allowRewind;
	}

	/**
	 * showWelcome and the tutorial fields are ignored here, so a profile whose only changes are
	 * tutorial progress still counts as default.
	 */
	public boolean isDefault () {
		return (watchedApps.isEmpty() && watchedTransactions.isEmpty() && customMachineLabels.isEmpty()
				&& (this.watchedAppsManuallySet == false) && (this.allowRewind == false));
	}

	public void setAllowRewind (boolean allowRewind) {
		this.allowRewind = allowRewind;
	}

	public void setShowWelcome (boolean showWelcome) {
		this.showWelcome = showWelcome;
	}

	public boolean isShowWelcome () {
		return showWelcome;
	}

	@Override
	public boolean equals (Object ob) {
		if (ob instanceof ProfileConfiguration) {
			ProfileConfiguration config = (ProfileConfiguration) ob;
			// ObjectUtils.equals accepts a null tutorialDoneMap on either side. The other
			// collections are dereferenced directly and must be non-null.
			return (this.watchedApps.equals(config.watchedApps)
					&& this.watchedTransactions.equals(config.watchedTransactions)
					&& this.customMachineLabels.equals(config.customMachineLabels)
					&& (this.watchedAppsManuallySet == config.watchedAppsManuallySet)
					&& (this.allowRewind == config.allowRewind) && this.showWelcome == config.showWelcome
					&& ObjectUtils.equals(this.tutorialDoneMap, config.tutorialDoneMap) && this.tutorialMsgDisplayed == config.tutorialMsgDisplayed);
		}
		return false;
	}

	public Set<ATxMetricFieldsFinder> getWatchedTransactions () {
		return BlueCollections.unmodifiableSet(watchedTransactions);
	}

	public void removeWatchedTransaction (ATxMetricFieldsFinder atx) {
		watchedTransactions.remove(atx);
	}

	public void addWatchedTransaction (ATxMetricFieldsFinder atx) {
		watchedTransactions.add(atx);
	}

	public boolean isTransactionWatched (ATxMetricFieldsFinder atx) {
		return watchedTransactions.contains(atx);
	}

	public boolean areWatchedAppsManuallySet () {
		return this.watchedAppsManuallySet;
	}

	public Set<ApplicationPolicy> getWatchedApps () {
		return BlueCollections.unmodifiableSet(watchedApps);
	}

	// Atypically, resets this.watchedAppsManuallySet
	public void setWatchedApps (Set<ApplicationPolicy> watchedApps) {
		// The caller's set is stored as is, not copied, so later changes the caller makes to it
		// show up here. The manual flag is cleared even if that set was built by hand.
		this.watchedApps = watchedApps;
		this.watchedAppsManuallySet = false;
	}

	// Atypically, always update this.watchedAppsManuallySet
	public boolean removeWatchedApp (ApplicationPolicy policy) {
		// The flag is set before removing, so it becomes true even when the policy was absent and
		// false is returned.
		this.watchedAppsManuallySet = true;
		return this.watchedApps.remove(policy);
	}

	// Atypically, always update this.watchedAppsManuallySet
	public void addWatchedApp (ApplicationPolicy policy) {
		watchedApps.add(policy);
		this.watchedAppsManuallySet = true;
	}

	public boolean isAppWatched (ApplicationPolicy policy) {
		return watchedApps.contains(policy);
	}

	// return READ ONLY map
	public Map<MachineMatchingPolicy, String> getCustomMachineLabelMap () {
		return BlueCollections.unmodifiableMap(customMachineLabels);
	}

	public void setCustomMachineLabel (Machine machine,
			String customLabel) {
		if (customLabel != null) {
			// A new policy is created from the machine on every call, so put and remove only match
			// earlier entries through the policy's equals and hashCode. A null label removes the
			// entry instead of storing null.
			this.customMachineLabels.put(machine.createMachineMatchingPolicy(), customLabel);
		} else {
			this.customMachineLabels.remove(machine.createMachineMatchingPolicy());
		}
	}

	public boolean isTutorialDone (String url) {
		if (this.tutorialDoneMap == null) {
			return false;
		}
		// A null map, an unknown url and a stored null value all give false. For example, after
		// setTutorialDone(url, null), this returns false.
		Boolean bool = this.tutorialDoneMap.get(url);
		if (bool == null) {
			bool = false;
		}
		return bool;
	}

	public void setTutorialDone (String url,
			Boolean tutorialDone) {
		// The map is created lazily in case this object still has a null map. The value stored may
		// itself be null.
		if (this.tutorialDoneMap == null) {
			this.tutorialDoneMap = new HashMap<String, Boolean>();
		}
		this.tutorialDoneMap.put(url, tutorialDone);
	}

	public boolean isTutorialMsgDisplayed () {
		return this.tutorialMsgDisplayed;
	}

	public void setTutorialMsgDisplayed (boolean tutorialMsgDisplayed) {
		this.tutorialMsgDisplayed = tutorialMsgDisplayed;
	}

	private Object readResolve () throws ObjectStreamException {
		// Data saved without these fields reads back with null collections. Without this step
		// hashCode, equals, isDefault and the add and remove methods would throw
		// NullPointerException.
		if (this.customMachineLabels == null) {
			this.customMachineLabels = new HashMap<MachineMatchingPolicy, String>();
		}
		if (this.watchedTransactions == null) {
			this.watchedTransactions = new HashSet<ATxMetricFieldsFinder>();
		}
		if (this.watchedApps == null) {
			this.watchedApps = new HashSet<ApplicationPolicy>();
		}
		if (this.tutorialDoneMap == null) {
			this.tutorialDoneMap = new HashMap<String, Boolean>();
		}
		return this;
	}

}
