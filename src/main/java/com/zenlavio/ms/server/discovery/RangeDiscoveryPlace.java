/*
 * Expands an IPv4 last-octet range or a CIDR block into a fixed list of socket addresses at
 * construction. On every sendPings it pings each address in order through a Pinger that this place
 * alone uses and that its shutdown stops.
 */
package com.zenlavio.ms.server.discovery;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;

public class RangeDiscoveryPlace implements DiscoveryPlace
{
  // CONFIGURATION
  private final Pinger pinger;

  private final ArrayList<InetSocketAddress> addresses =
      new ArrayList<InetSocketAddress>();

  public RangeDiscoveryPlace(InetAddress startAddress, int startPort,
      int endPort, int port, Pinger pinger) throws UnknownHostException
  {
    byte[] startAddressBytes = startAddress.getAddress();
    for (int i = startPort; i <= endPort; ++i)
    {
      // set the last octet (3) to index (i)
      startAddressBytes[3] = (byte) i;

      InetSocketAddress address = new InetSocketAddress(
          InetAddress.getByAddress(startAddressBytes),
          port);
      addresses.add(address);
    }
    this.pinger = pinger;
  }
  
  public RangeDiscoveryPlace(InetAddress startAddress, int prefixLength,
      int port, Pinger pinger) throws UnknownHostException
  {
    byte[] startAddressBytes = startAddress.getAddress();
    int subnetSize = 1 << (32 - prefixLength);
    int startOffset =
        ((startAddressBytes[0] & 0xFF) << 24) |
        ((startAddressBytes[1] & 0xFF) << 16) |
        ((startAddressBytes[2] & 0xFF) << 8) |
        ((startAddressBytes[3] & 0xFF) << 0);
    startOffset &= ~(subnetSize - 1);
    // skip the network address and the broadcast address
    for (int i = 1, stopPort = subnetSize - 2; i <= stopPort; ++i)
    {
      startAddressBytes[0] = (byte) ((startOffset + i) >> 24);
      startAddressBytes[1] = (byte) ((startOffset + i) >> 16);
      startAddressBytes[2] = (byte) ((startOffset + i) >> 8);
      startAddressBytes[3] = (byte) ((startOffset + i) >> 0);
      InetSocketAddress address = new InetSocketAddress(
          InetAddress.getByAddress(startAddressBytes), port);
      addresses.add(address);
    }
    this.pinger = pinger;
  }

  @Override public void sendPings()
  {
    for (InetSocketAddress addr : addresses)
      pinger.ping(addr);
  }

  @Override public String toString()
  {
    return "Range discovery: " + addresses.get(0) + "-" +
        addresses.get(addresses.size() - 1);
  }

  @Override public void addKnownAddressesToQueue(
      AddressQueueManager aAddressQueueManager)
  {
    // nothing to do here - we can't know this yet
  }

  /**
   * The pinger was created for this place alone by DiscoveryManager.
   */
  @Override public void shutdown() throws InterruptedException
  {
    pinger.shutdown();
  }
}
