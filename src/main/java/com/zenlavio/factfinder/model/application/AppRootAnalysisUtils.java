/*
 * Finds a process's transactional neighbours. Clients are its IPC-group clients plus the clients
 * of links arriving on its transactional bound ports; servers are its IPC-group servers plus the
 * transactional acceptors of the ports its outgoing links reach. Non-transactional processes are
 * dropped from both results, and a non-transactional process gets only its IPC-group neighbours.
 */
package com.zenlavio.factfinder.model.application;

import com.zenlavio.factfinder.model.BoundPort;
import com.zenlavio.factfinder.model.CompositeLink;
import com.zenlavio.factfinder.model.Process;
import com.zenlavio.util.iterator.FilteringIterable;
import com.zenlavio.util.iterator.MultiIterable;

import java.util.HashSet;
import java.util.Set;

public class AppRootAnalysisUtils {
  /**
   * Returns a new set each call; proc is excluded from link clients so a link from a process to
   * itself does not count it as its own client.
   */
  public static Set<Process> findClients(Process proc) {
    Set<Process> clients = new HashSet<Process>();
    if (proc.isIpcGroupServer()) {
      for (Process client : proc.getIpcGroupClients(false) ) {
        if (isTraversable(client))
          clients.add(client);
      }
    }
    if (isTraversable(proc)) {
      for (BoundPort port : proc.getTransactionalBoundPorts()) {
        for (CompositeLink link : port.getInCompositeLinks()) {
          Process search = link.getClient();
          if (isTraversable(search) && search != proc)
            clients.add(search);
        }
      }
    }
    return clients;
  }

  /**
   * The isTraversable filter runs as the result is iterated rather than up front, so callers that
   * only test for a first element do no further work.
   */
  public static Iterable<Process> findServers(Process proc) {
    MultiIterable<Process> servers = new MultiIterable<Process>();
    if (proc.isIpcGroupClient()) {
      servers.add(proc.getIpcGroupServers(false));
    }
    if (isTraversable(proc)) {
      for (CompositeLink link : proc.getOutCompositeLinks()) {
        servers.add(link.getBoundPort().getTransactionalAcceptors());
      }
    }
    return new FilteringIterable<Process>(servers) {
      @Override
      protected boolean allow(Process t) {
        return isTraversable(t);
      }
    };
  }

  public static boolean isTraversable(Process proc) {
    return !proc.isNonTransactional();
  }
}
