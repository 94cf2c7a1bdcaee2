package com.zenlavio.factfinder.model.application;

import com.zenlavio.factfinder.model.BoundPort;
import com.zenlavio.factfinder.model.CompositeLink;
import com.zenlavio.factfinder.model.Machine;
import com.zenlavio.factfinder.model.Process;
import com.zenlavio.factfinder.model.ProcessGroup;
import com.zenlavio.factfinder.model.filter.ModelFilter;
import com.zenlavio.factfinder.model.policy.MachineIdentityPolicy;

import java.util.Collection;

/**
 * Membership and entry-point queries over one application's machines, processes, links and bound
 * ports, plus the switch for non-transactional components.
 */
public interface AppContents {

	public Collection<Process> getRoots();
	/**
	 * The contains and isEntryPoint overloads take unrelated types, so a bare null argument does
	 * not compile; cast it to pick the overload.
	 */
	public boolean contains(MachineIdentityPolicy machine);
	public boolean contains(Machine machine);
	public boolean isToTheRight(Machine machine);
	public boolean contains(Process process);
	public boolean contains(CompositeLink link);
	public boolean contains(BoundPort boundPort);

	public boolean isEntryPoint(Process proc);
	public boolean isEntryPoint(ProcessGroup procGroup);
	public boolean isEntryPoint(Machine machine);

	public boolean isMachineViewApp();
	public boolean intersectsWithProcessGroup(ProcessGroup procGroup);

	/**
	 * WARNING! Most of these processes won't have any flows associated with them, and so won't display any
	 * data because they are only showing flows associated with the current timeline frame. Don't
	 * connect these right away - instead check the flows. It is conceivable you can use
	 * these nodes, but you'd have to name them, etc, which is also costly. Be careful.
	 */
	public Collection<Process> getAllProcessesInApp();
	public Collection<Machine> getAllMachinesInApp();
	public Collection<CompositeLink> getAllLinksInApp();
	public Collection<BoundPort> getAllBoundPortsInApp();

	public boolean setShowNonTransactionalComponents(boolean showNonTransactionalComps);
	public boolean isShowingNonTransactionalComponents();
	public boolean canShowNonTransactionalComponents();
	public void sendAllMachinesAndLinksThroughFilter(ModelFilter modelFilter);

}
