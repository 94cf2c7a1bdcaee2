/*
 * Adds VMware host resource data points to host systems already present in the graph's host map,
 * looked up by the event's Name.
 */
package com.zenlavio.factfinder.model.handlers;

import com.zenlavio.data.IEventNode;
import com.zenlavio.factfinder.model.HostSystem;
import com.zenlavio.factfinder.model.ModelGraph;
import com.zenlavio.ms.server.Globals;

import java.util.Map;
import java.util.UUID;

public class HostSystemMetricHandler extends AModelEventHandler {

  /**
   * Counts lookups that found no host, and is used only to throttle the warning below.
   */
  private int logLimit = 0;

  public HostSystemMetricHandler(ModelGraph g) {
    super(g);
  }

  public String getType() {
      return "HostSystemResourceMetric";
  }

  public void eventHappened(UUID agentSessionId, IEventNode resourceMetric, long timeCreated) {
      String hostname = resourceMetric.getStringData("Name");
      if (hostname == null) {
        Globals.Log.error("HostSystemResourceMetric from " + agentSessionId + " contains null hostSystemName");
        return;
      }
      Map<String, HostSystem> hostMap = graph.getHostSystemMap();
      HostSystem hostSystem = hostMap.get(hostname);
      if (hostSystem == null) {
        // Warns on the first miss and on every hundredth after it: counts 0, 100 and 200 log,
        // while 1 to 99 do not. An event for an unknown host is dropped and never creates one.
        if(logLimit%100==0)
              Globals.Log.warn("Can't find host system for resource: " + hostname);
        logLimit++;
        return;
      }
      hostSystem.addResourceDataPoint(resourceMetric, timeCreated);
  }
}
