/*
 * Stores a request pattern in the graph under the numeric request id carried by a
 * DefineRequestIdKey event.
 */
package com.zenlavio.factfinder.model.handlers;

import com.zenlavio.data.DataDictionary;
import com.zenlavio.data.IEventNode;
import com.zenlavio.factfinder.model.ModelGraph;
import com.zenlavio.ms.server.Globals;

import java.util.UUID;

public class DefineRequestIdKeyHandler extends AModelEventHandler implements DataDictionary {

  public DefineRequestIdKeyHandler(ModelGraph g) {
    super(g);
  }

  public String getType() {
    return "DefineRequestIdKey";
  }

  public void eventHappened(UUID sessionId, IEventNode defineRequestIdKey, long timeCreated) {
    long requestId = defineRequestIdKey.getLongData("RequestID");
    String contents = defineRequestIdKey.getStringData("RequestPattern");
    // A missing pattern drops the event, so setRequestPattern is never reached.
    if (null == contents) {
        logError("RequestPattern", sessionId, defineRequestIdKey);
        return;
    }
    // A zero id only draws a warning, and the id and pattern are still passed to setRequestPattern
    // below.
    if (requestId == 0)
      Globals.Log.warn("Received a DefineRequestIdKey event from " + sessionId +
                       " with a RequestID of zero, RequestPattern: " +
                       contents);
    graph.setRequestPattern(requestId, contents);
  }
  
}
