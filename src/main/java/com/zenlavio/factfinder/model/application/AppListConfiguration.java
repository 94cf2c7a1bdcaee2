/*
 * Holds the user's edits to the app list, keyed by application root policy: roots the user
 * created, per-root inclusion and exclusion process matchers, and per-root name lists whose first
 * entry is the primary name. The copy constructor and the two diff methods let callers compare an
 * edited copy with the current configuration and learn which roots changed, with name changes
 * reported apart from inclusion or exclusion changes. getConfiguredAppPolicies turns every root
 * found in any of the four stores into an application policy. Equality and hashing cover all four
 * stores.
 */
package com.zenlavio.factfinder.model.application;

import com.zenlavio.factfinder.model.Process;
import com.zenlavio.factfinder.model.policy.ApplicationPolicy;
import com.zenlavio.factfinder.model.policy.ApplicationPolicyBuilder;
import com.zenlavio.factfinder.model.policy.ApplicationRootPolicy;
import com.zenlavio.factfinder.model.policy.ModelElementMatchingPolicy;
import com.zenlavio.factfinder.model.policy.OrOverSetPolicy;
import com.zenlavio.factfinder.model.policy.ProcessMatchingPolicy;
import com.zenlavio.util.BlueCollections;
import com.zenlavio.util.MapToSet;
import com.zenlavio.util.io.XstreamSerializable;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.ObjectUtils;

/**
 * Stores changes to an application's contents or organization in the app list. Does
 *	not contain changes in discovery. I.e., allows for removal of roots, not apps.
 */
public class AppListConfiguration implements XstreamSerializable {
	public static final long serialVersionUID = 4941618522864691630L;

	public static final File ConfigFile;
    static {
        // A relative path, so it resolves against the working directory of the running process.
        ConfigFile = new File("config/AppListConfiguration.xml");

    }

	/**
	 * Roots the user created by hand; a root here may also have entries in the other three stores.
	 */
	private final Set<ApplicationRootPolicy> userDefinedPolicies = new HashSet<>();
	private final MapToSet<ApplicationRootPolicy, ModelElementMatchingPolicy<Process>> inclusions = new MapToSet<>();
	private final MapToSet<ApplicationRootPolicy, ModelElementMatchingPolicy<Process>> exclusions = new MapToSet<>();
	/**
	 * Index 0 is the primary name. An entry holding the default name is stored by
	 * getRawApplicationNames the first time a root's names are read or set, after which the root
	 * counts as renamed in getAppConfigText and as configured in getConfiguredAppPolicies.
	 */
	private final Map<ApplicationRootPolicy, List<String>> names = new HashMap<>();


    public AppListConfiguration() {
    }

    /**
     * Deep copy (not copies of descendants, but of lists and sets), though policies themselves
     * are immutable.
     */
    public AppListConfiguration(AppListConfiguration otherConfig) {
        // A null source leaves this instance as an empty configuration.
        if (otherConfig == null)
            return;

        userDefinedPolicies.addAll(otherConfig.userDefinedPolicies);

        for (Map.Entry<ApplicationRootPolicy, List<String>> entry : otherConfig.names.entrySet()) {
            // Each name list is copied, so setApplicationNameAsPrimary on one configuration does
            // not reorder the other's list.
            this.names.put(entry.getKey(), new ArrayList<>(entry.getValue()));
        }

        this.inclusions.addAll(otherConfig.inclusions);
        this.exclusions.addAll(otherConfig.exclusions);

    }


    /**
     * Returns sets of roots whose inclusions or exclusions changed versus the other object.
     * Omits diffs solely relating to name changes.
     */
    public Set<ApplicationRootPolicy> getAppsWithModifiedInclusionsAndExclusionsFrom(AppListConfiguration otherConfig)
    {
        // Both stores feed one accumulator, so a root is reported if either its inclusions or its
        // exclusions differ.
        HashSet<ApplicationRootPolicy> roots = new HashSet<>();
        checkDiffs(roots, otherConfig.inclusions, inclusions);
        checkDiffs(roots, otherConfig.exclusions, exclusions);
        return roots;
    }
    /**
     * Two passes, first over the other side's keys and then over this side's, so a root keyed on
     * only one side is still visited and compared. Sets are compared as whole sets, ignoring
     * order.
     */
    private void checkDiffs(HashSet<ApplicationRootPolicy> rootAccumulator, MapToSet<ApplicationRootPolicy, ModelElementMatchingPolicy<Process>> otherIncls, MapToSet<ApplicationRootPolicy, ModelElementMatchingPolicy<Process>> myIncls) {
        Collection<ApplicationRootPolicy> rootsInOtherIncls = otherIncls.keySet();
		for (ApplicationRootPolicy root : rootsInOtherIncls) {
			Set<ModelElementMatchingPolicy<Process>> theseRootsOtherInclusions = otherIncls.getOrEmpty(root);
			Set<ModelElementMatchingPolicy<Process>> theseRootsInclusions      = myIncls.getOrEmpty(root);
			if (! theseRootsOtherInclusions.equals(theseRootsInclusions)) {
                rootAccumulator.add(root);
            }
		}

        Collection<ApplicationRootPolicy> rootsIn = myIncls.keySet();
        for (ApplicationRootPolicy root : rootsIn) {
            Set<ModelElementMatchingPolicy<Process>> theseRootsOtherInclusions = otherIncls.getOrEmpty(root);
            Set<ModelElementMatchingPolicy<Process>> theseRootsInclusions      = myIncls.getOrEmpty(root);
            if (! theseRootsInclusions.equals(theseRootsOtherInclusions)) {
                rootAccumulator.add(root);
            }
        }

    }


    /**
     * Returns sets of roots whose names changed versus the other object.
     */
    public Set<ApplicationRootPolicy> getAppsWithModifiedNamesFrom(AppListConfiguration otherConfig)
    {
        // ObjectUtils.equals treats two nulls as equal and null versus a list as different, so a
        // root named on only one side is reported. Lists compare in order: ["B","A"] against
        // ["A","B"] counts as a change, since only the primary name moved.
        HashSet<ApplicationRootPolicy> roots = new HashSet<>();
        Collection<ApplicationRootPolicy> rootsInOtherNames = otherConfig.names.keySet();
        for (ApplicationRootPolicy root : rootsInOtherNames) {
            List<String> theseRootsOtherNames   = otherConfig.names.get(root);
            List<String> theseRootsNames        = this.names.get(root);
            if (! ObjectUtils.equals(theseRootsOtherNames, theseRootsNames)) {
                roots.add(root);
            }
        }

        Collection<ApplicationRootPolicy> rootsInNames = this.names.keySet();
        for (ApplicationRootPolicy root : rootsInNames) {
            List<String> theseRootsOtherNames   = otherConfig.names.get(root);
            List<String> theseRootsNames        = this.names.get(root);
            if (! ObjectUtils.equals(theseRootsNames, theseRootsOtherNames)) {
                roots.add(root);
            }
        }
        return roots;
    }

	public Set<ApplicationRootPolicy> getUserDefinedAppRootPolicies() {
		// The live set is returned, so a caller's changes alter this configuration.
		return userDefinedPolicies;
	}

	public Set<ApplicationPolicy> getConfiguredAppPolicies() {
		Set<ApplicationPolicy> result = new HashSet<>();

		// One policy is built per store a root appears in; the result set merges them as far as
		// ApplicationPolicy equality allows.
		for (ApplicationRootPolicy root : userDefinedPolicies) {
		    result.add(ApplicationPolicyBuilder.makeAppListAppPolicy(root));
		}
		for (ApplicationRootPolicy root : inclusions.keySet()) {
		    result.add(ApplicationPolicyBuilder.makeAppListAppPolicy(root));
		}
		for (ApplicationRootPolicy root : exclusions.keySet()) {
		    result.add(ApplicationPolicyBuilder.makeAppListAppPolicy(root));
		}
		for (ApplicationRootPolicy root : names.keySet()) {
		    result.add(ApplicationPolicyBuilder.makeAppListAppPolicy(root));
		}

		return result;
	}
	public void addUserDefinedApp(ApplicationRootPolicy root) {
		// assuming this is not in inclusions or exclusions
		userDefinedPolicies.add(root);
	}
	public boolean removeAppModifications(ApplicationRootPolicy root) {
		boolean success = false;
		// Uses |= rather than ||, so all four removals run even after one succeeds; the result is
		// true if any store held the root.
		success |= userDefinedPolicies.remove(root);
		success |= inclusions.remove(root);
		success |= exclusions.remove(root);
		success |= (names.remove(root) != null);
		return success;
	}
	public boolean isUserDefined(ApplicationPolicy policy) {
		// A null policy gives false rather than throwing.
		return policy != null && userDefinedPolicies.contains(policy.getRootProcessPolicy());
	}

	public void removeCustomApplicationName(ApplicationRootPolicy root) {
		names.remove(root);
	}

	public void setApplicationNameAsPrimary(ApplicationRootPolicy root, String name) {

        // The local list shadows the field and is the stored list itself, so edits below change
        // the configuration directly.
        List<String> names = getRawApplicationNames(root);

        // Drops the earlier occurrence so the name is not listed twice. Example: ["A","B"] with
        // "B" becomes ["B","A"]; with no stored entry, "X" becomes ["X", default name].
        if (names.contains(name)) {
            names.remove(name);
        }

        names.add(0, name);
	}

	/**
	 * Returns an unmodifiable structure with a non-null entry, which is also at position 0.
	 */
	public List<String> getApplicationNames(ApplicationRootPolicy root) {

		List<String> result = BlueCollections.unmodifiableList(getRawApplicationNames(root));
		return(result);
	}


	public String getCustomAppName(ApplicationRootPolicy root) {
		List<String> rawNames = names.get(root);
		// Unlike getApplicationNames, this does not store a default; it gives null when the root
		// has no entry or an empty list.
		String customName = (rawNames == null || rawNames.isEmpty()) ? null : rawNames.get(0);

		return(customName);
	}

	/** Creates a default if none was found */
	private List<String> getRawApplicationNames(ApplicationRootPolicy root) {
		List<String> rawNames = names.get(root);

		if (rawNames == null) {
		    rawNames = new ArrayList<>();
		    // The default comes from the root's own name for the app list, so index 0 is never
		    // left empty on first read.
		    rawNames.add(root.getNameForAppList());
            names.put(root, rawNames);
        }
		return rawNames;
    }

	public void addApplicationInclusion(ApplicationRootPolicy appRoot, ProcessMatchingPolicy inclusion) {
		// An equal exclusion is removed first so the root does not both include and exclude the
		// same process matcher; the loop stops after the first match.
		Set<ModelElementMatchingPolicy<Process>> excls = exclusions.getOrEmpty(appRoot);
		for (ModelElementMatchingPolicy<Process> xcl : excls) {
			if (xcl.equals(inclusion)) {
				exclusions.remove(appRoot, xcl);
				break;
			}
		}
		inclusions.add(appRoot, inclusion);
	}

	public void removeApplicationInclusion(ApplicationRootPolicy appRoot, ModelElementMatchingPolicy<Process> inclusion) {
		inclusions.remove(appRoot, inclusion);
	}

	public ModelElementMatchingPolicy<Process> getPolicyForAllInclusions(ApplicationRootPolicy appRoot) {
		// Combines the root's current inclusions with OR; the policy is built from the set
		// returned at call time.
		return new OrOverSetPolicy<>(inclusions.getOrEmpty(appRoot));
	}

	public void addApplicationExclusion(ApplicationRootPolicy appRoot, ProcessMatchingPolicy exclusion) {
		// Unlike addApplicationInclusion, an equal existing inclusion is left in place.
		exclusions.add(appRoot, exclusion);
	}

	public void removeApplicationExclusion(ApplicationRootPolicy appRoot, ModelElementMatchingPolicy<Process> exclusion) {
		exclusions.remove(appRoot, exclusion);
	}

	public ModelElementMatchingPolicy<Process> getPolicyForAllExclusions(ApplicationRootPolicy appRoot) {
		return new OrOverSetPolicy<>(exclusions.getOrEmpty(appRoot));
	}

	public Set<ModelElementMatchingPolicy<Process>> getExclusions(ApplicationRootPolicy appRoot) {
		return exclusions.getOrEmpty(appRoot);
	}
	public Set<ModelElementMatchingPolicy<Process>> getInclusions(ApplicationRootPolicy appRoot) {
		return inclusions.getOrEmpty(appRoot);
	}

	/**
	 * Direct references to gut of object. Use only with care. Really only intended for testing purposes.
	 */
	public MapToSet<ApplicationRootPolicy, ModelElementMatchingPolicy<Process>> debug_getInclusions()
	{
		return inclusions;
	}

	/**
	 * Direct references to gut of object. Use only with care. Really only intended for testing purposes.
	 */
	public MapToSet<ApplicationRootPolicy, ModelElementMatchingPolicy<Process>> debug_getExclusions()
	{
		return exclusions;
	}

	/**
	 * Direct references to gut of object. Use only with care. Really only intended for testing purposes.
	 */
	public Map<ApplicationRootPolicy, List<String>> debug_getNames() {
		return names;
	}

	public List<String> getAppConfigText(ApplicationPolicy policy) {
		// The policy must be non-null. Labels come in a fixed order, and the list is empty when
		// the root has no stored edits.
		ApplicationRootPolicy root = policy.getRootProcessPolicy();
		ArrayList<String> theText = new ArrayList<>();
		if (this.userDefinedPolicies.contains(root))
			theText.add("User-Created");
		if (inclusions.containsKey(root))
			theText.add("Has Inclusions");
		if (exclusions.containsKey(root))
			theText.add("Has Exclusions");
		if (names.containsKey(root)) {
			theText.add("Renamed");
		}
		return theText;
	}

	@Override
	public boolean equals(Object other) {
		// instanceof is false for null, so equals(null) returns false.
		if (!(other instanceof AppListConfiguration))
			return false;
		AppListConfiguration config = (AppListConfiguration) other;
		return userDefinedPolicies.equals(config.userDefinedPolicies) &&
				inclusions.equals(config.inclusions) &&
				exclusions.equals(config.exclusions) &&
				names.equals(config.names);
	}

	@Override
	public int hashCode() {
		// XOR of the same four fields compared in equals, so equal configurations hash alike.
		return userDefinedPolicies.hashCode() ^
				inclusions.hashCode() ^
				exclusions.hashCode() ^
				names.hashCode();
	}
}
