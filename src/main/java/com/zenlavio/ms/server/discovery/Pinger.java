package com.zenlavio.ms.server.discovery;

import java.net.InetSocketAddress;

public interface Pinger
{
  /** This method should send (or queue) a ping to the given address. */
  void ping(InetSocketAddress dest);
  
  /**
   * One instance may be shared by several places, so this can be called more than once.
   */
  void shutdown() throws InterruptedException;
}
