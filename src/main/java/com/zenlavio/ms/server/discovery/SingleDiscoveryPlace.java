/*
 * Represents one host name or address with a port, and resolves the name again on every ping and
 * every queue request. It pings through DiscoveryManager's shared pinger, so its own shutdown
 * leaves that pinger running.
 */
package com.zenlavio.ms.server.discovery;

import com.zenlavio.ms.server.Globals;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;

public class SingleDiscoveryPlace implements DiscoveryPlace
{
  // CONFIGURATION
  private final String addressString;
  private final int port;
  private final Pinger pinger;
  
  public SingleDiscoveryPlace(String addressString, int port, Pinger pinger)
  {
    this.addressString = addressString;
    this.port = port;
    this.pinger = pinger;
  }

  /**
   * If the name does not resolve, the failure is logged and no ping is sent for this run.
   */
  @Override public void sendPings()
  {
    try
    {
      pinger.ping(getSocketAddressByName(addressString, port));
    }
    catch (UnknownHostException e)
    {
      Globals.Log.warn("Unable to resolve discovery " +
          "address for ping: " + addressString);
    }
  }

  @Override public String toString()
  {
    return "Single discovery: " + addressString + ":" + port;
  }

  /**
   * Passes the resolved address to the queue manager so it can be considered before any ping is
   * answered; a resolution failure is only logged.
   */
  @Override public void addKnownAddressesToQueue(
      AddressQueueManager addressQueueManager)
  {
    try
    {
      addressQueueManager.handleKnownAddress(
          getSocketAddressByName(addressString, port));
    }
    catch (UnknownHostException e)
    {
      Globals.Log.warn("Unable to resolve discovery " +
          "address for queue: " + addressString);
    }
  }
  
  /**
   * Each call resolves the name again, so this class keeps no resolved address between runs.
   */
  private static InetSocketAddress getSocketAddressByName(
      String addressString, int port) throws UnknownHostException
  {
    // the result of resolving the name is not predictable
    InetAddress addr = InetAddress.getByName(addressString);
    
    InetSocketAddress addrPort = new InetSocketAddress(addr, port);
    return addrPort;
  }

  @Override public void shutdown() throws InterruptedException
  {
    // The pinger is DiscoveryManager's shared one; DiscoveryManager.shutdown stops it.
  }
}
