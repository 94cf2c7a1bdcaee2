/*
 * Writes collector alerts to the warning log. Each entry names the machine that owns the agent
 * session when the graph knows it, then gives the session id and the whole event with its children
 * on one line.
 */
package com.zenlavio.factfinder.model.handlers;

import com.zenlavio.data.IEventNode;
import com.zenlavio.factfinder.model.Machine;
import com.zenlavio.factfinder.model.ModelGraph;
import com.zenlavio.ms.server.Globals;

import java.util.UUID;

public class CollectorAlertHandler extends AModelEventHandler {

  public CollectorAlertHandler(ModelGraph g) {
    super(g);
  }

  public String getType() {
    return "CollectorAlert";
  }

  public void eventHappened(UUID sessionId, IEventNode event, long timeCreated) {
    Machine machine = graph.getMachineByAgentSessionId(sessionId);
    String name = machine == null ? "": machine.getName() + ", ";
    Globals.Log.warn("Collector Alert from " + name + sessionId + ": " + event.toSingleLineStringWithKids());
  }
}
