/*
 * A callback that receives a collector's socket address together with the UUID from its ping
 * response.
 */
package com.zenlavio.ms.server.discovery;

import java.net.SocketAddress;
import java.util.UUID;

public interface PingResponseHandler
{
  void handlePingResponse(SocketAddress addr, UUID collectorUuid);
}
