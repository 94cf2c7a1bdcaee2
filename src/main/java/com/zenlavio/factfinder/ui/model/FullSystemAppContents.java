/*
 * Presents the entire model graph as one application: every contains and intersects check answers
 * true, no process, process group or machine is an entry point, and the collections come from the
 * ModelGraph. Process and bound port collections are built by walking every machine in the graph
 * and merging what each reports into one set. Filtering is handed straight to the graph, and
 * toggling non-transactional components is not supported.
 */
package com.zenlavio.factfinder.ui.model;

import com.zenlavio.factfinder.model.BoundPort;
import com.zenlavio.factfinder.model.CompositeLink;
import com.zenlavio.factfinder.model.Machine;
import com.zenlavio.factfinder.model.ModelGraph;
import com.zenlavio.factfinder.model.Process;
import com.zenlavio.factfinder.model.ProcessGroup;
import com.zenlavio.factfinder.model.application.AppContents;
import com.zenlavio.factfinder.model.filter.ModelFilter;
import com.zenlavio.factfinder.model.policy.MachineIdentityPolicy;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

public class FullSystemAppContents implements AppContents {
  private final ModelGraph modelGraph;

  public FullSystemAppContents(ModelGraph modelGraph) {
    this.modelGraph = modelGraph;
  }

  public boolean contains(BoundPort boundPort) {
    return true;
  }

  public boolean contains(CompositeLink compositeLink) {
    return true;
  }

  public boolean contains(MachineIdentityPolicy machineIdentityPolicy) {
    return true;
  }

  public boolean contains(Machine machine) {
    return true;
  }

  public boolean contains(Process process) {
    return true;
  }

  /**
   * With no entry points anywhere, there is nothing to start from, so getRoots falls back to every
   * process.
   */
  public boolean isEntryPoint(Process p) {
    return false;
  }

  public boolean isEntryPoint(ProcessGroup pg) {
    return false;
  }

  public boolean isEntryPoint(Machine pg) {
    return false;
  }

  public boolean isMachineViewApp() {
    return false;
  }

  public boolean intersectsWithProcessGroup(ProcessGroup pg) {
    return true;
  }

  /**
   * Roots are the full process collection, since isEntryPoint answers false for every process.
   */
  public Collection<Process> getRoots() {
    return getAllProcessesInApp();
  }

  public Collection<Process> getAllProcessesInApp() {
    // A set, so a process reported by more than one machine appears only once in the result.
    Set<Process> rq = new HashSet<Process>();
    for (Machine machine : modelGraph.getAllMachines()) {
      rq.addAll(machine.getAllProcesses());
    }
    return rq;
  }

  public Collection<Machine> getAllMachinesInApp() {
    return modelGraph.getAllMachines();
  }

  public Collection<CompositeLink> getAllLinksInApp() {
    return modelGraph.getAllCompositeLinks();
  }

  public Collection<BoundPort> getAllBoundPortsInApp() {
    Set<BoundPort> rq = new HashSet<BoundPort>();
    for (Machine machine : modelGraph.getAllMachines()) {
      rq.addAll(machine.getAllBoundPorts());
    }
    return rq;
  }


  /**
   * Only a caller that skips canShowNonTransactionalComponents, which returns false, reaches this
   * exception.
   */
  public boolean setShowNonTransactionalComponents(boolean show) {
    throw new UnsupportedOperationException("FullSystemAppContents does not support setShowNonTransactionalComponents().");
  }

  public boolean isShowingNonTransactionalComponents() {
    return false;
  }

  public boolean canShowNonTransactionalComponents() {
    return false;
  }

  public void sendAllMachinesAndLinksThroughFilter(ModelFilter modelFilter) {
    modelGraph.sendAllMachinesAndLinksThroughFilter(modelFilter);
  }

  /**
   * Every machine is treated as lying to the right.
   */
  public boolean isToTheRight(Machine m) {
    return true;
  }
}
