/*
 * Stateless machine policy that accepts exactly the machines reporting themselves as virtual; with
 * no fields, every instance behaves the same.
 */
package com.zenlavio.factfinder.model.policy;

import com.zenlavio.factfinder.model.Machine;

/** matches all "virtual machines" (not physical machines) */
public class AllVirtualMachinesPolicy implements MachineMatchingPolicy
{
    public static final long serialVersionUID = 1317597215323811865L;

// ---------------------------------------------------------------------
// implemented MachineMatchingPolicy interface

    @Override
    public boolean matches(Machine machine)
    {
        return machine.isVM();
    }

// ---------------------------------------------------------------------
// implemented Object (or equivalent) methods

    @Override
    public String toString()
    {
        return "any virtual machine";
    }

    @Override
    public int hashCode()
    {
        // A fixed value shared by every instance, consistent with equals treating any two
        // instances as equal.
        return 8675309;
    }

    @Override
    public boolean equals(Object obj)
    {
        return obj instanceof AllVirtualMachinesPolicy;
    }

    /**
     * The unique text is constant because the policy carries no parameters.
     */
    @Override
    public String getUniqueText() { return "AllVirtualMachinesPolicy"; }
}
