/*
 * Factory methods that pick the ApplicationPolicy subclass for each kind of view. A search item
 * combines a machine policy and a process policy into a ProcessOnMachinePolicy wrapped with a
 * label; the single-policy overloads fill the missing side with a wildcard. Transaction keys are
 * dispatched on their runtime type.
 */
package com.zenlavio.factfinder.model.policy;

import com.zenlavio.factfinder.model.Machine;
import com.zenlavio.factfinder.model.SharedIpMachine;
import com.zenlavio.factfinder.model.metric.ATxMetricFieldsFinder;
import com.zenlavio.factfinder.model.metric.TxGroupMetricFieldsFinder;

public class ApplicationPolicyBuilder {
    public static ApplicationPolicy makeAppListAppPolicy(ApplicationRootPolicy prpp)
    {
        return new AppListApplicationPolicy(prpp);
    }

    public static ApplicationPolicy makeMachineListPolicy(final Machine machine)
    {
        return new MachineApplicationPolicy(machine);
    }

    public static ApplicationPolicy makeSharedIpPolicy(final SharedIpMachine sharedIpMachine)
    {
        return new SharedIPApplicationPolicy(sharedIpMachine);
    }

    public static ApplicationPolicy makeSearchItemPolicy(ModelElementMatchingPolicy<Machine> machinePolicy, ModelElementMatchingPolicy<com.zenlavio.factfinder.model.Process> processPolicy, final String label) {
        // Argument order flips here: the constructor takes the process policy first, the reverse
        // of this method's parameter order.
        ProcessOnMachinePolicy pompp = new ProcessOnMachinePolicy(processPolicy, machinePolicy);
        return new AdHocApplicationPolicy(pompp, label);
    }


    /**
     * @param label Label used for search explorer
     * @return ApplicationPolicy
     */
    public static ApplicationPolicy makeSearchItemPolicy(MachineMatchingPolicy machinePolicy, final String label) {
        // The process side is a wildcard. For example, a VM-name policy with label "Virtual
        // Machines" gives a search policy for any process on machines with that VM name.
        return makeSearchItemPolicy(machinePolicy, WildcardPolicy.createProcess(), label);
    }

    /**
     * Creates an application policy matching processes on any machine
     * @param label Label used for search explorer
     * @return ApplicationPolicy
     */
    public static ApplicationPolicy makeSearchItemPolicy(ProcessMatchingPolicy processPolicy, final String label) {
        // The machine side is a wildcard, so matching depends only on the process policy, wherever
        // the process runs.
        return makeSearchItemPolicy(WildcardPolicy.createMachine(), processPolicy, label);
    }

    public static ApplicationPolicy makeTransactionPolicy(ATxMetricFieldsFinder txKey) {
        // A transaction-group key gets a dedicated policy built directly from the key; any other
        // key is first wrapped in a transaction root policy.
        if (txKey instanceof TxGroupMetricFieldsFinder) {
            return new TxGroupApplicationPolicy((TxGroupMetricFieldsFinder)txKey);
        } else {
            TransactionApplicationRootPolicy prpp = new TransactionApplicationRootPolicy(txKey);
            return new TransactionApplicationPolicy(prpp);
        }
    }
}
