package com.zenlavio.ms.server.discovery;

public interface DiscoveryPlace
{
  /** Sends the pings needed to discover collectors at this place. In most
   * cases, this means sending on a Pinger.
   */
  void sendPings();

  /** Adds the addresses this place already knows to the given queue. For
   * single places, it adds its own address to the queue; the others do
   * nothing. */
  void addKnownAddressesToQueue(AddressQueueManager aAddressQueueManager);
  
  /**
   * Stops the pingers this place alone holds; DiscoveryManager calls it on a pool thread.
   */
  void shutdown() throws InterruptedException;
}
