/*
 * Navigates to one machine and builds a matching policy keyed on that machine's VM name, so any
 * machine reporting the same VM name matches. VmNamePolicy holds just that name string, and its
 * equality, hash, display text and unique text all derive from it, so equal policies are
 * interchangeable in hashed collections.
 */
package com.zenlavio.factfinder.model.nav;

import com.zenlavio.factfinder.model.Machine;
import com.zenlavio.factfinder.model.policy.MachineMatchingPolicy;

/**
 * Navigates on a single machine, identified by name.
 */
public class VmNameNavigator extends SingleMachineNavigator
{
    public static final String FolderLabel = "Virtual Machines";

    public VmNameNavigator(Machine vm)
    {
        super(vm);
    }

    @Override
    protected MachineMatchingPolicy createMachinePolicy()
    {
        // The name is read once, when the policy is created, so a later change to the machine does
        // not alter an existing policy.
        return new VmNamePolicy(machine.getVMName());
    }


    public static class VmNamePolicy implements MachineMatchingPolicy {
        public static final long serialVersionUID = -1852990051160720584L;

        private String vmName;

        public VmNamePolicy(String vmName)
        {
            this.vmName = vmName;
        }

        @Override
        public boolean matches(Machine machine)
        {
            // Calls equals on the stored name: a policy built with a null name throws here, while
            // a machine with a null VM name simply fails to match.
            return vmName.equals(machine.getVMName());
        }

        @Override
        public boolean equals(Object obj)
        {
            return (obj instanceof VmNamePolicy)
                && ((VmNamePolicy)obj).vmName.equals(this.vmName);
        }
        @Override
        public int hashCode() { return vmName.hashCode(); }
        @Override
        public String toString() { return vmName; }

        @Override
        public String getUniqueText() { return "VmNamePolicy=" + vmName; }
    }
}
