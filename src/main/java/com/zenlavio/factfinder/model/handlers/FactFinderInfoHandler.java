/*
 * Registers a fact-finder collector session with the graph and records the port and the local IPv4
 * addresses it reports.
 */
package com.zenlavio.factfinder.model.handlers;

import com.zenlavio.data.IEventNode;
import com.zenlavio.factfinder.model.ModelGraph;
import com.zenlavio.util.IPv4;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public class FactFinderInfoHandler extends AModelEventHandler {

  public FactFinderInfoHandler(ModelGraph g) {
    super(g);
  }

  public String getType() {
    return "FactFinderInformation";
  }

  public void eventHappened(UUID sessionId, IEventNode factFinderInfo, long timeCreated) {
    int port = factFinderInfo.getIntData("Port");

    Set<IPv4> localIPAddrs = new HashSet<IPv4>();
    int ipIndex = 0;
    // Reads LocalIPv4.0, LocalIPv4.1 and so on until the first missing index, duplicates collapse
    // in the set, and an event with none passes an empty set.
    while (factFinderInfo.containsKey(("LocalIPv4." + ipIndex).intern())) {
        localIPAddrs.add(IPv4.get(factFinderInfo.getIntData(("LocalIPv4." + ipIndex).intern())));
        ipIndex++;
    }

    graph.addModelLevelCollectorSession(sessionId);
    graph.setFactFinderIPsAndPort(localIPAddrs, port);
  }
}
