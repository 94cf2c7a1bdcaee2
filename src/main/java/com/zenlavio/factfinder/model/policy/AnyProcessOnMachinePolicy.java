package com.zenlavio.factfinder.model.policy;

import com.zenlavio.factfinder.model.Machine;

/** Matches any process on the machine/machine pool matched by the embedded MachineMatchingPolicy */


public class AnyProcessOnMachinePolicy extends ProcessOnMachinePolicy
{
    public static final long serialVersionUID = 2264897579487573156L;

    public AnyProcessOnMachinePolicy(Machine machine)
    {
        super(WildcardPolicy.createProcess(),
            machine.createMachineMatchingPolicy());
    }

// ---------------------------------------------------------------------
// implemented interface methods

    @Override
    public String getUniqueText()
    {
        return "AnyProcessOnMachinePolicy=" + getMachinePolicy().getUniqueText();
    }
}
