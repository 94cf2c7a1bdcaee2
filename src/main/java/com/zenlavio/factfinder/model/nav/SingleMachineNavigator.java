package com.zenlavio.factfinder.model.nav;

import com.zenlavio.factfinder.model.Machine;
import com.zenlavio.factfinder.model.policy.ApplicationPolicy;
import com.zenlavio.factfinder.model.policy.MachineMatchingPolicy;
import com.zenlavio.factfinder.ui.model.YFilesModelMapper;

import java.util.Collections;
import java.util.Set;

/**
 * Base class for navigator items that are essentially one-hop views on a single machine.
 * Used for various "things happening on or near this machine" aspects.
 */
public abstract class SingleMachineNavigator implements Navigatable {
    protected final Machine machine;

    public SingleMachineNavigator(Machine machine)
    {
        this.machine = machine;
    }

    public Machine getMachine() { return machine; }

    @Override
    public ApplicationPolicy createAppPolicy() {
        return machine.makeMachineListPolicy();
    }

    protected abstract MachineMatchingPolicy createMachinePolicy();

    @Override
    public void setNavSelected(YFilesModelMapper ymm, boolean selected, boolean clearOthers) {
        ymm.setNavSelected(machine, selected, clearOthers);
    }

    /** A SingleMachineNavigator has only one content item - the machine it's for */
    @Override
    public Set<? extends Object> getContents() {
        return Collections.singleton(machine);
    }
}
