/*
 * Logs a durable identity change and ends the collector session that reported it.
 */
package com.zenlavio.factfinder.model.handlers;

import com.zenlavio.data.IEventNode;
import com.zenlavio.factfinder.model.ModelGraph;
import com.zenlavio.ms.server.Collector;
import com.zenlavio.ms.server.Globals;
import com.zenlavio.ms.server.MsMain;

import java.util.UUID;

public class DurableIdentityChangedHandler extends AModelEventHandler {

  public DurableIdentityChangedHandler(ModelGraph g) {
    super(g);
  }

  public String getType() {
    return "DurableIdentityChanged";
  }

  public void eventHappened(UUID sessionId, IEventNode event, long timeCreated) {
    Globals.Log.info("Received DurableIdentityChanged from " + sessionId + ": " + event);
    // The session is terminated only when a server is running and the graph is live, and otherwise
    // the event is just logged.
    if (MsMain.getServer() == null || !graph.isLive()) return;

    Collector.terminateSession(sessionId);
  }

}
