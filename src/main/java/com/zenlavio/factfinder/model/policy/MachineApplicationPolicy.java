/*
 * Describes the per-machine explorer view. Its root policy matches any process on one machine, and
 * the overrides fix the view's label and flags, marking it as a one-hop machine view without
 * entry-point icons that shows non-transactional components by default. Its names come from the
 * root policy's app-list name.
 */
package com.zenlavio.factfinder.model.policy;

import com.zenlavio.factfinder.model.Machine;
import com.zenlavio.factfinder.model.application.AppNamer;
import com.zenlavio.factfinder.model.application.LiteralAppNamer;
import com.zenlavio.ms.server.Globals;

/**
 * Represents the "Machine Explorer" application pages dedicated to viewing
 * traffic on this one machine.
 */
public class MachineApplicationPolicy extends ApplicationPolicy {

	public static final long serialVersionUID = 456913610468262985L;

	MachineApplicationPolicy(Machine machine) {
		// The root matches every process on the given machine, regardless of group.
		super(new AnyProcessOnMachinePolicy(machine));
	}

	@Override
	public String getLabelForView() {
		return "Machine Explorer";
	}

	@Override
	public boolean isOneHopView() {
		return true;
	}

	@Override
	public boolean isMachineViewPolicy() {
		return true;
	}

	@Override
	public boolean hasAppEntryPointIcons() {
		return false;
	}

	@Override
	public boolean canShowNonTransactionalComponents() {
		return true;
	}

	@Override
	public boolean showNonTransactionalComponentsByDefault() {
		return true;
	}

	@Override
	public AppNamer getAppNamer() {
		// A new namer is built on each call from the root policy's current app-list name.
		return new LiteralAppNamer(getRootProcessPolicy().getNameForAppList());
	}

	@Override
	public boolean equals(Object o) {
		// Rejects any object that is not a MachineApplicationPolicy before the inherited
		// comparison runs.
		if (!(o instanceof MachineApplicationPolicy)) {
			return false;
		}
		return super.equals(o);
	}

	@Override
	protected Object readResolve() {
		// Logs the root's name each time this hook runs and returns this same object, so no
		// substitute replaces it.
		Globals.Log.info("MachineApplicationPolicy readResolve: " + getRootProcessPolicy().getNameForAppList());
		return this;
	}
}
