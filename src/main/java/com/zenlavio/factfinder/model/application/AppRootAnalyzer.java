/*
 * Finds the root processes of applications in a model graph. Starting points are transactional
 * processes on any machine that have at least one traversable client or server. Each starting
 * point is passed to SccFinder together with a search set and a result set that are shared across
 * all the calls, and the result set is returned.
 */
package com.zenlavio.factfinder.model.application;

import com.zenlavio.factfinder.model.Machine;
import com.zenlavio.factfinder.model.ModelGraph;
import com.zenlavio.factfinder.model.Process;

import java.util.HashSet;
import java.util.Set;

public class AppRootAnalyzer {
  private final ModelGraph modelGraph;

  public AppRootAnalyzer(ModelGraph model) {
    modelGraph = model;
  }

  public Set<Process> findRoots() {
    HashSet<Process> roots = new HashSet<Process>();
    // Created once and shared by every starting point, so anything SccFinder leaves in it during
    // one search is still there for the next.
    Set<Process> stillSearching = new HashSet<Process>();
    Set<Process> startingPoints = getStartingPoints();
    for (Process proc : startingPoints) {
      SccFinder.findRoots(proc, stillSearching, roots);
    }
    return roots;
  }

  public Set<Process> getStartingPoints() {
    Set<Process> startingPoints = new HashSet<Process>();
    for (Machine machine : modelGraph.getAllMachines()) {
      for (Process proc : machine.getAllProcesses()) {
        if (proc.getAppType() == AppType.Transactional && !isOrphan(proc)) {
          startingPoints.add(proc);
        }
      }
    }
    return startingPoints;
  }

  /**
   * A process is an orphan when it has neither traversable clients nor traversable servers;
   * servers are only looked up when no client was found.
   */
  private boolean isOrphan(Process proc) {
    Set<Process> clients = AppRootAnalysisUtils.findClients(proc);
    if (clients.iterator().hasNext())
      return false;
    Iterable<Process> servers = AppRootAnalysisUtils.findServers(proc);
    return !servers.iterator().hasNext();
  }
}
