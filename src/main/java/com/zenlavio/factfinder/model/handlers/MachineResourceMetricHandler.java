/*
 * Adds a machine resource data point, stamped with the event's creation time, to the machine bound
 * to the reporting agent session.
 */
package com.zenlavio.factfinder.model.handlers;

import com.zenlavio.data.IEventNode;
import com.zenlavio.factfinder.model.ModelGraph;

import java.util.UUID;

public class MachineResourceMetricHandler extends AModelEventHandler {

  public MachineResourceMetricHandler(ModelGraph g) {
    super(g);
  }

  public String getType() {
    return "MachineResourceMetric";
  }

  public void eventHappened(UUID sessionId, IEventNode metric, long timeCreated) {
    getLocalMachine(sessionId).addMachineResourceDataPoint(metric, timeCreated);
  }

}
