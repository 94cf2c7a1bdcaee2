/*
 * Maintains the applications shown in the app list, built from four policy sources (alerts, app
 * list configuration, discovery and the profile) plus transaction-group applications kept in a
 * separate set. Each source's update method replaces its policy set only when the contents differ,
 * then rebuilds the active applications and fires the apps-updated event. Application objects are
 * cached per policy through weak references, so the same instance comes back while something still
 * holds it. Subclasses supply the alert, profile and transaction-group policies and register the
 * listeners; the constructor calls these abstract methods, so they run before any subclass
 * constructor body.
 */
package com.zenlavio.factfinder.model.application;

import com.zenlavio.factfinder.model.ModelGraph;
import com.zenlavio.factfinder.model.policy.ApplicationPolicy;
import com.zenlavio.factfinder.model.policy.ApplicationRootPolicy;
import com.zenlavio.factfinder.ui.util.BlueSwingUtilities;
import com.zenlavio.ms.server.Globals;
import com.zenlavio.util.BlueEventListener;
import com.zenlavio.util.EventDispatcher;
import com.zenlavio.util.ui.BlueListModel;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.WeakHashMap;

import javax.annotation.Nullable;
import javax.swing.ListModel;

public abstract class AppModel {

	/**
	 * Fired without a payload after every rebuild of the active or transaction-group applications.
	 */
	private final EventDispatcher appsUpdatedEventDispatcher = new EventDispatcher();

	/**
	 * Both key and value are weak, so an Application leaves the cache once nothing else holds it;
	 * activeApplications and txGroupApplications keep listed ones alive.
	 */
	private final WeakHashMap<ApplicationPolicy, WeakReference<Application>> policyToApplications = new WeakHashMap<>();

	private final ModelGraph modelGraph;
	protected final BlueEventListener<Set<ApplicationRootPolicy>> appListConfigurationListener;
	protected final BlueEventListener alertConfigurationListener;
	protected final BlueEventListener profileConfigurationListener;
	protected final BlueEventListener txGroupsConfigurationListener;

	private Set<ApplicationPolicy> alertedAppPolicies = new HashSet<>(0);
	private Set<ApplicationPolicy> configuredAppPolicies = new HashSet<>(0);

	private Set<ApplicationPolicy> discoveredAppPolicies = new HashSet<>(0);

	private Set<ApplicationPolicy> profileAppPolicies = new HashSet<>(0);
	private Set<ApplicationPolicy> txGroupAppPolicies = new HashSet<>(0);

	private Set<Application> activeApplications = new HashSet<>(0);
	private Set<Application> txGroupApplications = new HashSet<>(0);



	public AppModel(final ModelGraph modelGraph) {
		this.modelGraph = modelGraph;

		appListConfigurationListener = new BlueEventListener<Set<ApplicationRootPolicy>>() {
			public void eventHappened(Set<ApplicationRootPolicy> configChanges) {
				// Removing cached apps whose root changed forces findOrCreateApplication to build
				// fresh ones with the new configuration; the forced update rebuilds even when the
				// policy set itself is unchanged.
				BlueSwingUtilities.checkSwingThread();

				boolean doWipeCompletely = false;
				Iterator<ApplicationPolicy> appPolicyIterator = policyToApplications.keySet().iterator();
				while (appPolicyIterator.hasNext()) {
					ApplicationRootPolicy rootPolicy = appPolicyIterator.next().getRootProcessPolicy();
					if (configChanges.contains(rootPolicy)) {
						appPolicyIterator.remove();
						doWipeCompletely = true;
					}
				}

				updateConfiguredAppPolicies(doWipeCompletely);
			}
		};

		// Runs before any listener is registered and while the other policy sets are still empty,
		// so the first rebuild lists configured apps only, and it already fires the apps-updated
		// event.
		updateConfiguredAppPolicies(false);
		// Listeners are created before the abstract add methods run, so those methods see non-null
		// fields.
		alertConfigurationListener = createAlertConfigListener();
		profileConfigurationListener = createProfileConfigListener();
		txGroupsConfigurationListener = createTxGroupConfigListener();

		addAppListConfigListener();
		addAlertConfigListener();
		addProfileConfigListener();
		addTxGroupsConfigListener();
	}

	protected abstract void addAppListConfigListener();
	protected abstract void addAlertConfigListener();
	protected abstract void addProfileConfigListener();
	protected abstract void addTxGroupsConfigListener();


	protected BlueEventListener createTxGroupConfigListener()
	{
		return new BlueEventListener()
		{
			public void eventHappened(Object configChangeObj)
			{
				updateTxGroupApplications();
			}
		};
	}

	protected BlueEventListener createProfileConfigListener() {
		return new BlueEventListener() {
			public void eventHappened(Object configChangeObj) {
				updateProfileAppPolicies();
			}
		};
	}

	protected BlueEventListener createAlertConfigListener() {
		return new BlueEventListener() {
			public void eventHappened(Object configChangeObj) {
				updateAlertedAppPolicies();
			}
		};
	}

	public void addAppsUpdatedListener(BlueEventListener appsUpdatedListener) {
		appsUpdatedEventDispatcher.add(appsUpdatedListener);
	}

	@Nullable
	public Application findApplication(ApplicationPolicy appPolicy) {
		WeakReference<Application> appRef = policyToApplications.get(appPolicy);
		// Null either when no application was made for the policy or when it has been collected.
		return (appRef == null) ? null : appRef.get();
	}

	public Application findOrCreateApplication(ApplicationPolicy appPolicy) {
		Application app = findApplication(appPolicy);
		if (app == null) {
			app = new Application(appPolicy, modelGraph);
			policyToApplications.put(appPolicy, new WeakReference<>(app));
		}
		return app;
	}

	public Collection<Application> getActiveApplications() {
		// A copy, so callers cannot change the internal set and later rebuilds do not alter what
		// they hold.
		return new ArrayList<>(activeApplications);
	}

	public Collection<Application> getTxGroupApplications()
	{
		return new ArrayList<>(txGroupApplications);
	}

	public Collection<Application> getActiveAndTxGroupApplications()
	{
		ArrayList<Application> result = new ArrayList<>();
		result.addAll(activeApplications);
		result.addAll(txGroupApplications);
		return result;
	}



	public Set<ApplicationPolicy> getAppListPolicies() {
		Set<ApplicationPolicy> appPolicies = new HashSet<>();
		// Transaction-group policies are not part of this union.
		appPolicies.addAll(alertedAppPolicies);
		appPolicies.addAll(configuredAppPolicies);
		appPolicies.addAll(discoveredAppPolicies);
		appPolicies.addAll(profileAppPolicies);
		return appPolicies;
	}

	public ListModel getAppListModel() {
		BlueListModel blm = new BlueListModel();
		// Active applications come first, then transaction-group ones; order within each follows
		// HashSet iteration.
		blm.addAll(activeApplications);
		blm.addAll(txGroupApplications);
		return blm;
	}

	public Application findAppListApplication(ApplicationPolicy appPolicy) {
		// Active applications are searched before transaction-group ones; null when neither set
		// holds the policy.
		for (Application app : activeApplications) {
			if (app.getAppPolicy().equals(appPolicy)) {
				return app;
			}
		}

		for (Application app : txGroupApplications) {
			if (app.getAppPolicy().equals(appPolicy)) {
				return app;
			}
		}

		return null;
	}

	public int getDiscoveredAppCount() {
		int count = 0;
		// Only active applications count, so a discovered policy whose application has no active
		// roots is left out.
		for (Application app : activeApplications) {
			if (discoveredAppPolicies.contains(app.getAppPolicy())) {
				count++;
			}
		}
		return count;
	}

	public int getAppListSize() {
		return activeApplications.size() + txGroupApplications.size();
	}

	protected void updateAlertedAppPolicies() {
		Set<ApplicationPolicy> appPolicies = findAlertedAppPolicies();
		// An equal set skips the rebuild and the event.
		if (! appPolicies.equals(this.alertedAppPolicies)) {
			this.alertedAppPolicies = appPolicies;
			updateActiveApplications();
		}
	}

	protected abstract Set<ApplicationPolicy> findAlertedAppPolicies();

	protected final void updateConfiguredAppPolicies(boolean forceUpdate) {
		Set<ApplicationPolicy> appPolicies = Application.getAppListConfiguration().getConfiguredAppPolicies();
		if (forceUpdate || ! appPolicies.equals(this.configuredAppPolicies)) {
			this.configuredAppPolicies = appPolicies;
			updateActiveApplications();
		}
	}

	public final void updateDiscoveredAppPolicies(Set<ApplicationPolicy> discoveredPolicies) {
		// A null set is logged and ignored, keeping the previous discovered policies.
		if (discoveredPolicies == null) {
			Globals.Log.warn("Ignoring null ApplicationPolicy update");
			return;
		}

		if (! discoveredPolicies.equals(this.discoveredAppPolicies)) {
			// The caller's set is kept by reference, not copied.
			this.discoveredAppPolicies = discoveredPolicies;
			updateActiveApplications();
		}
	}

	protected final void updateProfileAppPolicies() {
		Set<ApplicationPolicy> appPolicies = findWatchedAppsFromProfile();
		if (! appPolicies.equals(profileAppPolicies)) {
			profileAppPolicies = appPolicies;
			updateActiveApplications();
		}
	}

	protected abstract Set<ApplicationPolicy> findWatchedAppsFromProfile();

	protected final void updateTxGroupApplications()
	{
		//update internal tx group apps
		txGroupAppPolicies = findPoliciesForAllTxGroups();
		// Rebuilt and announced on every call with no equality check; active applications are left
		// untouched.
		txGroupApplications = new HashSet<>();

		for(ApplicationPolicy appPolicy : txGroupAppPolicies)
		{
			Application txGroupApp = findOrCreateApplication(appPolicy);
			txGroupApplications.add(txGroupApp);
		}

		//give appLists a chance to update
		appsUpdatedEventDispatcher.eventHappened();
	}

	protected abstract Set<ApplicationPolicy> findPoliciesForAllTxGroups();

	protected final void updateActiveApplications() {
		HashSet<Application> newActiveApps = new HashSet<>();

		for (ApplicationPolicy appPolicy : getAppListPolicies()) {
			Application app = findOrCreateApplication(appPolicy);

			// Applications without active roots are still created and cached here, but are left
			// out of the list.
			if (app.hasActiveRoots()) {
				newActiveApps.add(app);
			}
		}

		this.activeApplications = newActiveApps;

		appsUpdatedEventDispatcher.eventHappened();
	}

	public final boolean isDiscovered(ApplicationPolicy appPolicy) {
		// Checks only the latest discovered set, whether or not the application is currently
		// active.
		return discoveredAppPolicies.contains(appPolicy);
	}

}
