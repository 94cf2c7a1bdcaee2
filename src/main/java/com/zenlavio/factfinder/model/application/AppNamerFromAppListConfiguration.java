/*
 * Builds the two labels shown for an application in the app list. The primary label is the
 * configured custom name when there is one, otherwise the root policy's own app-list name. The
 * secondary label scans the property-map display keys in order and takes the first key, other than
 * the one the root policy groups on, for which any root process has values. If no key qualifies,
 * the names of the roots' machines are used. The chosen values are then trimmed, de-duplicated,
 * sorted and joined after their label.
 */
package com.zenlavio.factfinder.model.application;

import com.zenlavio.data.PropertyMapKey;
import com.zenlavio.data.PropertyMapKeyManager;
import com.zenlavio.factfinder.model.Process;
import com.zenlavio.factfinder.model.policy.ApplicationRootPolicy;
import com.zenlavio.factfinder.model.policy.PropertyMapSameValuesPolicy;
import com.zenlavio.util.CollectionUtils;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

public class AppNamerFromAppListConfiguration implements AppNamer {
  /**
   * Pairs a heading with the values listed under it; the collection is stored exactly as passed
   * in.
   */
  private static class LabeledNames {
    public final String label;
    public final Collection<String> names;

    public LabeledNames(String label, Collection<String> names) {
      this.label = label;
      this.names = names;
    }
  }

  @Override
  public String getPrimaryLabel(ApplicationRootPolicy policy) {
    String customName = Application.getCustomAppName(policy);
    // getCustomAppName can return null when no configuration names this policy, so the policy's
    // own name is the fallback.
    return customName == null ? policy.getNameForAppList() : customName;
  }

  @Override
  public String getSecondaryLabel(Application app) {
    LabeledNames labeledNames = getLabeledNames(app);
    return formatLabeledNames(labeledNames);
  }

  private LabeledNames getLabeledNames(Application app) {
    final PropertyMapKeyManager manager = PropertyMapKeyManager.getInstance();

    Collection<Process> roots = app.getAppContents().getRoots();

    // Only a PropertyMapSameValuesPolicy yields a key to skip; for any other root policy skipKey
    // stays null, testKey.equals(null) is false, and no display key is skipped.
    String skipKey = null;
    ApplicationRootPolicy rootProcPolicy = app.getAppPolicy().getRootProcessPolicy();
    if (rootProcPolicy instanceof PropertyMapSameValuesPolicy) {
      PropertyMapSameValuesPolicy policy = (PropertyMapSameValuesPolicy) rootProcPolicy;
      skipKey = policy.getKey();
    }

    // find first available PropertyMapKey
    for (PropertyMapKey key : manager.getDisplayKeys()) {
      String testKey = key.getKey();
      if (testKey.equals(skipKey)) {
        continue;
      }
      // Values are unioned across all roots, so a value shared by several roots appears once; a
      // root returning null for the key adds nothing.
      Set<String> values = new HashSet<String>();
      for (Process root : roots) {
        Set<String> rootValues = root.getPropertyMapOrSimilarValues(testKey);
        if (rootValues != null) {
          values.addAll(rootValues);
        }
      }
      // we're done if the roots contain a value for this key
      if (!values.isEmpty()) {
        return new LabeledNames(key.getDisplayName(), values);
      }
    }

    // failing all else, fallback to machine names.
    Set<String> machineNames = new HashSet<String>();
    // Reached when no display key gave any value, including when there are no display keys; with
    // no roots the result is the "Machines" label with an empty set.
    for (Process root : roots) {
      machineNames.add(root.getMachine().getName());
    }
    return new LabeledNames("Machines", machineNames);
  }

  private String formatLabeledNames(LabeledNames namedValue) {
    // The TreeSet sorts and removes duplicates, and blank names are dropped after trimming; for
    // example label "Hosts" with {" web ", "", "db"} yields the set {db, web} after "Hosts: ".
    SortedSet<String> sorted = new TreeSet<String>();
    for (String name : namedValue.names) {
      String trimmed = name.trim();
      if (!trimmed.isEmpty()) {
        sorted.add(trimmed);
      }
    }
    StringBuilder builder = new StringBuilder();
    builder.append(namedValue.label);
    builder.append(": ");
    builder.append(CollectionUtils.toSimpleCommaSeparatedList(sorted));
    return builder.toString();
  }
}
