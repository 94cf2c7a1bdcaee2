/*
 * Flags the reporting machine as having incomplete information, and flags the named process too
 * when the event carries a Pid.
 */
package com.zenlavio.factfinder.model.handlers;

import com.zenlavio.data.IEventNode;
import com.zenlavio.factfinder.model.ModelGraph;
import com.zenlavio.factfinder.model.ProcessPool;

import java.util.UUID;

public class IncompleteInfoHandler extends AModelEventHandler {

  public IncompleteInfoHandler(ModelGraph g) {
    super(g);
  }

  public String getType() {
    return "IncompleteInfo";
  }

  public void eventHappened(UUID sessionId, IEventNode incompleteInfo, long timeCreated) {
    // The machine is marked before the process lookup, so it stays marked even when the process is
    // not found.
    getLocalMachine(sessionId).markIncompleteInfo();
    if (incompleteInfo.containsKey("Pid")) {
      ProcessPool process = findLocalProcess(sessionId, incompleteInfo);
      if (process == null) {
        logError("Process", sessionId, incompleteInfo);
        return;
      }
      process.setIncompleteInfo(true);
    }
  }
}
