/*
 * Turns each given process into one or more app-list application policies. They are keyed on the
 * property that PropertyMapKeyManager picks as the best grouping key for that process. When no key
 * is found, a process-name policy is used instead and a warning is logged. The result is a
 * HashSet, so equal policies produced for different processes collapse into one entry.
 */
package com.zenlavio.factfinder.model.application;

import com.zenlavio.data.PropertyMapKey;
import com.zenlavio.data.PropertyMapKeyManager;
import com.zenlavio.factfinder.model.Process;
import com.zenlavio.factfinder.model.policy.ApplicationPolicy;
import com.zenlavio.factfinder.model.policy.ApplicationPolicyBuilder;
import com.zenlavio.factfinder.model.policy.ApplicationRootPolicy;
import com.zenlavio.factfinder.model.policy.ProcessNamePolicy;
import com.zenlavio.factfinder.model.policy.ProcessOnMachinePolicy;
import com.zenlavio.factfinder.model.policy.PropertyMapSameValuesPolicy;
import com.zenlavio.ms.server.Globals;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class StandardAppGrouper
{
    private final PropertyMapKeyManager propertyMapKeyManager;

    public StandardAppGrouper()
    {
        propertyMapKeyManager = PropertyMapKeyManager.getInstance();
    }

    public Set<ApplicationPolicy> getGroupedPolicies(Set<Process> processSet)
    {
        Set<ApplicationPolicy> appPolicies = new HashSet<ApplicationPolicy>();
        for (Process process : processSet)
        {
            createAppsIfNeeded(process, appPolicies);
        }
        return appPolicies;
    }

    private void createAppsIfNeeded(Process process, Set<ApplicationPolicy> appPolicies)
    {
        // A null key means no property grouping applies, so the fallback groups by process name.
        PropertyMapKey bestAppGroupingKey = propertyMapKeyManager.getBestAppGroupingKey(process);
        if (bestAppGroupingKey == null)
        {
            Globals.Log.warn("Unable to locate best grouping policy for root. Created ProcessNamePolicy for " + process.getName());
            addRootPolicy(appPolicies, new ProcessNamePolicy(process));
        }
        else
        {
            Set<String> bestAppGroupingValues = process.getPropertyMapOrSimilarValues(bestAppGroupingKey.getKey());
            // In All mode one policy matches the whole value set, for example values {a,b} give a
            // single policy on {a,b}. Other modes give one policy per value, here {a} and {b}. An
            // empty value set then adds no policy for the process.
            if (bestAppGroupingKey.getGroupingMode() == PropertyMapKey.GroupingMode.All)
            {
                ApplicationRootPolicy appPolicy = getRealRootPolicy(bestAppGroupingKey, bestAppGroupingValues, process);
                addRootPolicy(appPolicies, appPolicy);
            }
            else
            {
                for (String value : bestAppGroupingValues)
                {
                    ApplicationRootPolicy appPolicy = getRealRootPolicy(bestAppGroupingKey, Collections.singleton(value), process);
                    addRootPolicy(appPolicies, appPolicy);
                }
            }
        }
    }

    /**
     * The same-values policy is wrapped in a per-machine policy when the values contain the key's
     * split value. It is also wrapped when the key splits transactional apps and the process is
     * Transactional. Otherwise it is returned as is. A null value set skips only the first check.
     */
    private static ApplicationRootPolicy getRealRootPolicy(PropertyMapKey bestAppGroupingKey, Set<String> values, Process process)
    {
        PropertyMapSameValuesPolicy policy = new PropertyMapSameValuesPolicy(bestAppGroupingKey.getKey(), values);
        String splitByMachineIfValue = bestAppGroupingKey.getSplitByMachineIfValue();
        if (splitByMachineIfValue != null && values != null && values.contains(splitByMachineIfValue))
            return createPerMachinePolicy(policy, process);
        if (bestAppGroupingKey.isSplitByMachineIfTransactional() && process.getAppType() == AppType.Transactional)
            return createPerMachinePolicy(policy, process);
        return policy;
    }

    private static ProcessOnMachinePolicy createPerMachinePolicy(ApplicationRootPolicy policy, Process process)
    {
        // Pairs the root policy with a matcher for the process's own machine, so the app is split
        // per machine.
        return new ProcessOnMachinePolicy(policy, process.getMachine().createMachineMatchingPolicy());
    }

    /**
     * Every root policy is wrapped for the app list before it is stored.
     */
    private static void addRootPolicy(Set<ApplicationPolicy> appPolicies, ApplicationRootPolicy rootPolicy)
    {
        appPolicies.add(ApplicationPolicyBuilder.makeAppListAppPolicy(rootPolicy));
    }
}
