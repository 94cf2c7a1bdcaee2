package com.zenlavio.ms.server.discovery;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.UUID;

/**
 * Sends a broadcast ping to the subnet on every discovery, plus ranged
 * pings when requested. Once a response comes back, ranged pings stop.
 */
public class SubnetDiscoveryPlace implements DiscoveryPlace, PingResponseHandler
{
  // CONFIGURATION
  private final InetSocketAddress broadcastAddress;
  private final RangeDiscoveryPlace rangePlace;
  private final Pinger broadcastPinger;
  private final PingResponseHandler handler;

  /**
   * Starts from the constructor argument and only ever goes from true to false, on the first
   * response.
   */
  private boolean needRangePings;

  /**
   * Constructs and immediately initializes a discovery place for a subnet.
   * @param broadcastAddress InetAddress of this subnet
   * @param subnetSize number of addresses in the subnet, used for ranged pings
   * @param port port portion of the subnet address
   * @param singlePlacePinger pinger for the broadcast address
   * @param rangePinger pinger for the ranged pings
   * @param handler receives the ping responses
   * @param needRangePings whether ranged pings are sent as well
   * @throws IOException if the range addresses cannot be built
   */
  public SubnetDiscoveryPlace(InetAddress broadcastAddress, int subnetSize,
      int port, Pinger singlePlacePinger, Pinger rangePinger,
      PingResponseHandler handler, boolean needRangePings) throws IOException
  {
    this.needRangePings = needRangePings;
    if (needRangePings)
    {
      // the hosts between the network and the broadcast address, for any prefix
      this.rangePlace = new RangeDiscoveryPlace(broadcastAddress,
          32 - Integer.numberOfTrailingZeros(subnetSize), port, rangePinger);
    }
    else
    {
      this.rangePlace = null;
    }
    this.broadcastAddress = new InetSocketAddress(broadcastAddress, port);
    this.broadcastPinger = singlePlacePinger;
    this.handler = handler;
  }

  @Override public void sendPings()
  {
    // Ranged pings go out before the broadcast, every round, until a response clears the flag.
    if (needRangePings)
      rangePlace.sendPings();
    broadcastPinger.ping(broadcastAddress);
  }

  /**
   * Every response is passed on unchanged; only the flag is affected.
   */
  @Override public void handlePingResponse(SocketAddress addr,
      UUID uuid)
  {
    // the broadcast was answered, so ranged pings are no longer needed
    needRangePings = false;
    handler.handlePingResponse(addr, uuid);
  }

  @Override public String toString()
  {
    return "Subnet discovery: " + broadcastAddress;
  }

  @Override public void addKnownAddressesToQueue(
      AddressQueueManager aAddressQueueManager)
  {
    // nothing to do here - we can't know this yet
  }
  
  @Override public void shutdown() throws InterruptedException
  {
    // The broadcast pinger is shared with other places and stopped by DiscoveryManager; the range
    // pinger belongs to this place alone.
    if (rangePlace != null)
      rangePlace.shutdown();
  }
}
