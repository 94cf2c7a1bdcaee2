/*
 * Finds collectors by pinging a set of discovery places on a repeating timer. startup starts the
 * address queue, creates the shared single-place pinger, builds the places from the configuration,
 * and then schedules a PeriodicTask that calls discoverNow while automatic discovery is on.
 * reloadAndApplyConfiguration can run again later: it tears down the current places and their
 * range pingers and rebuilds both from a fresh configuration copy. The shared pinger has to exist
 * before any place is built, because each place keeps the Pinger reference it was given at
 * construction. shutdown cancels the timer and stops every pinger this class created.
 */
package com.zenlavio.ms.server.discovery;

import com.zenlavio.ms.rmi.MsDiscoveryConfiguration;
import com.zenlavio.ms.server.Collector;
import com.zenlavio.ms.server.Globals;
import com.zenlavio.util.AsyncWorkPool;
import com.zenlavio.util.BlueTimer;
import com.zenlavio.util.LoggingRunnable;
import com.zenlavio.util.PeriodicTask;

import java.io.IOException;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.TimerTask;

/** This class is the manager for discovering collectors at periodic intervals.
 * Many objects are involved in this functionality, and this class is their
 * "master." A summary of the components of discovery, roughly in order of
 * their use/activation:
 * <ul><li><strong>DiscoveryManager</strong> high level functionality</li>
 * <li><strong>DiscoveryPlace</strong> is an IP-port or set of IP-ports</li>
 * <ul><li><strong>SingleDiscoveryPlace</strong> contains only one IP-port</li>
 * <li><strong>RangeDiscoveryPlace</strong> contains a range of IP addresses</li>
 * <li><strong>SubnetDiscoveryPlace</strong> contains an entire subnet</li></ul>
 * <li><strong>PingPacketHandler</strong> handles incoming UDP ping responses</li>
 * <ul><li><strong>PingResponseHandler</strong> object is the one that handles
 * incoming ping response packets.</li></ul>
 * <li><strong>Pinger</strong> takes an InetSocketAddress and sends a ping</li>
 * <ul><li><strong>UdpPinger</strong> sends ping packets using UDP.</li></ul>
 * <li><strong>AddressQueueManager</strong> manages a queue of addresses</li>
 * </ul>
 */
public class DiscoveryManager
{
  /**
   * This is a synchronized view, so discoverNow's copy goes through the locked toArray while
   * reloadAndApplyConfiguration clears and refills the collection.
   */
  private final Collection<DiscoveryPlace> discoveryPlaces =
      Collections.synchronizedCollection(new ArrayList<DiscoveryPlace>());
  
  private final AddressQueueManager addressQueueManager;  
  /**
   * Created once in startup and handed to every SingleDiscoveryPlace and every subnet broadcast
   * ping; places never stop it, only shutdown does.
   */
  private Pinger singlePlacesPinger;  // for discrete targets & subnets
  /**
   * Each entry is a separate UdpPinger created for one range or subnet place; the list is stopped
   * and emptied on every reload and on shutdown.
   */
  private final ArrayList<Pinger> rangeAndSubnetPingers =
      new ArrayList<Pinger>();  // for discrete ranges & subnets
  private PeriodicTask discoveryTimer;
  private boolean forceLocalSubnetDiscovery;
  /**
   * Holds the configuration copy from the last reload, possibly with local subnet discovery forced
   * on; the timer task reads it on every run.
   */
  private DiscoveryConfiguration activeConfig; // don't reference config directly

  public DiscoveryManager(AddressQueueManager addressQueueManager)
  {
    this.addressQueueManager = addressQueueManager;
  }

  /**
   * Rebuilds everything from scratch: old places are handed off for asynchronous shutdown, range
   * pingers are stopped, and new places are created. A failure in one rule is logged and the
   * remaining rules are still built.
   */
  public void reloadAndApplyConfiguration() throws IOException
  {
    activeConfig = MsDiscoveryConfiguration.getCurrentCopy();
    // The debug flag is applied to each new copy, so it survives every reload.
    if (forceLocalSubnetDiscovery)
      activeConfig.setDiscoverLocalSubnet(true);
    
    logCurrentConfiguration();
    
    // Passes a snapshot so the collection can be cleared right away while the shutdowns run on
    // pool threads.
    shutdownDiscoveryPlaces(new HashSet<DiscoveryPlace>(discoveryPlaces));
    discoveryPlaces.clear();
    // Stopped synchronously here, including pingers held by subnet places that built no range
    // place of their own.
    for (Pinger pinger : rangeAndSubnetPingers)
      shutdownPinger(pinger);
    rangeAndSubnetPingers.clear();
    
    if (activeConfig.isDiscoverLocalSubnet())
    {
      try
      {
        addPlacesForLocalSubnets();
      }
      catch (Exception e)
      {
        Globals.Log.warn("Unable to set up discovery for local subnets, port" +
            " " + activeConfig.getDefaultDiscoveryPort() + " " + e);
      }
    }

    // The descriptors are copied into a HashSet, so descriptors that are equal by equals produce
    // only one place.
    for (DiscoveryConfiguration.PlaceDescriptor descriptor :
      new HashSet<DiscoveryConfiguration.PlaceDescriptor>(activeConfig.getDiscoveryPlaces()))
    {
      try
      {
        // Disabled rules are skipped. makePlace can throw IOException or NumberFormatException
        // from validation or name resolution, and the catch below logs it.
        if (descriptor.isEnabled())
          discoveryPlaces.add(makePlace(descriptor));
      }
      catch (Exception e)
      {
        Globals.Log.warn("Unable to set up discovery for " + descriptor +
            " " + e);
      }
    }
  }

  /**
   * Each place's shutdown runs as its own AsyncWorkPool task, so the reload does not wait for
   * pingers to stop.
   */
  private void shutdownDiscoveryPlaces(HashSet<DiscoveryPlace> hashSet)
  {
    for (final DiscoveryPlace discoveryPlace : hashSet)
    {
      AsyncWorkPool.execute(new LoggingRunnable()
      {
        @Override public void doRun() throws Exception
        {
          discoveryPlace.shutdown();
        }
      });
    }
  }

  private void logCurrentConfiguration()
  {
    if (activeConfig.isAutomaticDiscoveryEnabled())
      Globals.Log.info("Discovery is in automatic mode.");
    else
      Globals.Log.info("Discovery is in manual mode.");

    if (activeConfig.isDiscoverLocalSubnet())
      Globals.Log.info("Discovery enabled for local subnets using default port " +
          activeConfig.getDefaultDiscoveryPort());
    else
      Globals.Log.info("Discovery NOT enabled for local subnets");
    
    for (DiscoveryConfiguration.PlaceDescriptor descriptor : activeConfig.getDiscoveryPlaces())
    {
      if (descriptor.isEnabled())
      {
        Globals.Log.info("Discovery enabled for " +
            formatPlaceDescriptor(descriptor));
      }
      else
      {
        Globals.Log.info("Discovery NOT enabled for " +
            formatPlaceDescriptor(descriptor));
      }
    }
    
    // The interval is in milliseconds, so 30000 is logged as 30.0 seconds.
    Globals.Log.info("Discovery interval " +
        ((double) activeConfig.getTimerInterval() / 1000.0) + " seconds");
  }

  private String formatPlaceDescriptor(DiscoveryConfiguration.PlaceDescriptor descriptor)
  {
    String name = descriptor.getName();
    if (name == null || name.isEmpty())
      return descriptor.getAddresses() + ":" + descriptor.getPort();
    else
      return name + " (" + descriptor.getAddresses() +
          ":" + descriptor.getPort() + ")";
  }

  /**
   * Returns 2^(32-prefixLength): /24 gives 256 and /30 gives 4. Java masks the shift count to five
   * bits, so a prefix of 0 gives 1.
   */
  private int subnetSize(short prefixLength)
  {
    return 1<<(32-prefixLength);
  }

  /**
   * Adds discovery places representing local subnets.
   * @throws IOException if the places cannot be added
   */
  private void addPlacesForLocalSubnets() throws IOException
  {
    // A SocketException from enumerating interfaces is logged here and ends the scan. An
    // IOException from creating a pinger is thrown on to reload, which logs it.
    try
    {
      int discoveryPort = activeConfig.getDefaultDiscoveryPort();

      Enumeration<NetworkInterface> ethEnum =
          NetworkInterface.getNetworkInterfaces();
      for (; ethEnum.hasMoreElements(); )
      {
        NetworkInterface ni = ethEnum.nextElement();
        List<InterfaceAddress> interfaceAddresses = ni.getInterfaceAddresses();
        
        Globals.Log.info("Checking " + ni.getDisplayName() + " for local " +
            "discoverability (" + interfaceAddresses.size() + ")");
        for (InterfaceAddress interfaceAddress:interfaceAddresses)
        {
          InetAddress inetAddress = interfaceAddress.getAddress();
          InetAddress broadcastAddress = interfaceAddress.getBroadcast();
          
          // IPv6 addresses are only logged; each IPv4 address becomes either a loopback single
          // place or a subnet broadcast place.
          if (inetAddress instanceof Inet6Address)
          {
            Globals.Log.info("  Ignored " + inetAddress + " (IPv6 " +
                "addresses are not supported)");
          }
          else
          {
            // A loopback address has no broadcast address, so it is pinged directly through the
            // shared pinger.
            if (inetAddress.isLoopbackAddress())
            {
              discoveryPlaces.add(new SingleDiscoveryPlace(
                  inetAddress.getHostAddress(), discoveryPort, singlePlacesPinger));
              Globals.Log.info("  Enabled loopback address " + inetAddress);
            }
            else
            {
              if (isValidBroadcast(broadcastAddress))
              {
                short prefixLength = interfaceAddress.getNetworkPrefixLength();
                // This keeps the shift in subnetSize within an IPv4 prefix.
                if (prefixLength <= 32)
                {
                  // The new pinger is registered for shutdown, but the false flag below means the
                  // subnet place builds no range place and never uses it.
                  Pinger pinger = addRangeOrSubnetPinger();
                  discoveryPlaces.add(new SubnetDiscoveryPlace(
                      broadcastAddress, subnetSize(prefixLength), discoveryPort,
                      singlePlacesPinger, pinger, addressQueueManager, false));
                  Globals.Log.info("  Enabled broadcast address " +
                      broadcastAddress + " from inet address " + inetAddress);
                }
                else
                {
                  Globals.Log.info("  Ignored broadcast address " +
                      broadcastAddress + " (Invalid prefix length " +
                      prefixLength + " on inet address " + inetAddress + ")");
                }
              }
              else
              {
                Globals.Log.info("  Ignored broadcast address " +
                    broadcastAddress + " (Invalid broadcast from inet " +
                    "address " + inetAddress + ")");
              }
            }
          }
        }
      }
    }
    catch (SocketException e)
    {
      Globals.Log.error("Error in adding local subnet discovery", e);
    }
  }

  /**
   * A missing broadcast address, or one that is all zeros, is not
   * processed.
   * @param broadcastAddress the broadcast address
   * @return whether the address is valid or not
   */
  private boolean isValidBroadcast(InetAddress broadcastAddress)
  {
    // getBroadcast returns null when the interface address has no broadcast address.
    if (broadcastAddress == null)
      return false;
    
    byte[] addressBytes = broadcastAddress.getAddress();
    boolean result = false;
    for (byte addressByte : addressBytes)
    {
      if (addressByte != 0)
      {
        result = true;
        break;
      }
    }
    return result;
  }

  /**
   * Registering the pinger in the list is what lets reload and shutdown stop it later.
   */
  private Pinger addRangeOrSubnetPinger() throws IOException
  {
    Pinger pinger = makePinger();
    rangeAndSubnetPingers.add(pinger);
    return pinger;
  }

  /**
   * Wraps a fresh UdpPinger and skips any address Collector.isConnected already reports as
   * connected, so connected collectors are not pinged again.
   */
  private Pinger makePinger() throws IOException
  {
    final UdpPinger udpPinger = new UdpPinger(addressQueueManager);
    return new Pinger()
    {
      @Override public void ping(InetSocketAddress ping)
      {
        if (!Collector.isConnected(ping))
          udpPinger.ping(ping);
      }

      @Override public void shutdown() throws InterruptedException
      {
        udpPinger.shutdown();
      }
    };
  }

  /**
   * The timer's first run has no delay. Its interval is read only here, so a later reload changes
   * the automatic mode but not the period. Any Throwable is logged, which can leave discoveryTimer
   * null.
   */
  public void startup()
  {
    try
    {
      addressQueueManager.startup();
      singlePlacesPinger = makePinger();
      reloadAndApplyConfiguration();
      discoveryTimer = new PeriodicTask("Collector discovery",
          new Runnable()
          {
            @Override public void run()
            {
              if (activeConfig.isAutomaticDiscoveryEnabled())
                discoverNow();
            }
          }, 0L, activeConfig.getTimerInterval());
    }
    catch (Throwable e)
    {
      Globals.Log.error("Error in startup ", e);
    }
  }

  /**
   * Copies the places first, so pings are sent without holding the collection's lock and a
   * concurrent reload cannot disturb the iteration.
   */
  public void discoverNow()
  {
    ArrayList<DiscoveryPlace> arrayList =
        new ArrayList<DiscoveryPlace>(discoveryPlaces);
    for (DiscoveryPlace discoveryPlace : arrayList)
      discoveryPlace.sendPings();
  }

  /**
   * The timer is cancelled first so no discovery run starts while the pingers are being stopped.
   */
  public void shutdown()
  {
    if (discoveryTimer != null)
      discoveryTimer.cancel();
    addressQueueManager.shutdown();
    shutdownPinger(singlePlacesPinger);
    for (Pinger pinger : rangeAndSubnetPingers)
      shutdownPinger(pinger);
    rangeAndSubnetPingers.clear();
  }

  /**
   * An interruption while stopping one pinger is ignored, so callers go on to stop the rest.
   */
  private void shutdownPinger(Pinger pinger)
  {
    try
    {
      pinger.shutdown();
    }
    catch (InterruptedException e)
    { /* ignore it */ }
  }

  private DiscoveryPlace makePlace(DiscoveryConfiguration.PlaceDescriptor descriptor) throws IOException
  {
    // validate - might throw an IOException or NumberFormatException
    DiscoveryValidator.validateAndNormalize(descriptor);
    
    String addresses = descriptor.getAddresses();
    int port = descriptor.getPort();

    int prefixLength = 24; // by default

    // When there is no dot, lastDotIndex is -1 and base is empty.
    int lastDotIndex = addresses.lastIndexOf('.');
    String base = addresses.substring(0, lastDotIndex + 1);

    if (DiscoveryValidator.rangePattern.matcher(addresses).find())
    {
      // The split uses one or more hyphens, so "5--20" gives ["5","20"].
      String[] parts = addresses.substring(
          lastDotIndex + 1).split("-+");
      int fromAddress = Integer.parseInt(parts[0]);
      int toAddress = Integer.parseInt(parts[1]);

      RangeDiscoveryPlace place = new RangeDiscoveryPlace(
          InetAddress.getByName(base + fromAddress),
          fromAddress, toAddress, port, addRangeOrSubnetPinger());
      
      return place;
    }
    else if (DiscoveryValidator.wildcardPattern.matcher(addresses).find())
    {
      // prefixLength is still 24 on this path, so a wildcard always means 256 addresses with
      // ranged pings enabled.
      int subnetSize = subnetSize((short) prefixLength);
      SubnetDiscoveryPlace place = new SubnetDiscoveryPlace(
          InetAddress.getByName(base + "255"),
          subnetSize, port, singlePlacesPinger, addRangeOrSubnetPinger(),
          addressQueueManager, prefixLength >= 24);
      
      return place; 
    }
    else if (DiscoveryValidator.cidrPattern.matcher(addresses).find())
    {
      int slashPosition = addresses.lastIndexOf('/');

      String leader = addresses.substring(0, slashPosition);
      // The prefix was already limited to 22..32 by the validator.
      prefixLength = Short.parseShort(addresses.substring(slashPosition + 1));
      // resolves the name in an unknown way
      // (if given FQDN, this might be misinterpreted)
      RangeDiscoveryPlace place = new RangeDiscoveryPlace(
          InetAddress.getByName(leader),
          prefixLength, port, addRangeOrSubnetPinger());
   
      return place;
    }
    else
    {
      // if we've gotten here, it's a single place (not a range or subnet)
      final SingleDiscoveryPlace place = new SingleDiscoveryPlace(
          addresses, port, singlePlacesPinger);
      
      // Handed to BlueTimer.runOnceNow rather than called inline, because the call resolves the
      // host name and can block on DNS.
      BlueTimer.runOnceNow(new TimerTask()
      {
          @Override public void run()
          {
              place.addKnownAddressesToQueue(addressQueueManager);
          }
      });
      
      return place;
    }
  }

  /**
   * The flag takes effect on the next reloadAndApplyConfiguration.
   */
  public void debug_forceLocalSubnetDiscovery()
  {
    forceLocalSubnetDiscovery = true;
  }

  /**
   * Only single places add anything; range and subnet places ignore the call.
   */
  public void considerDiscoveryAddresses()
  {
    for (DiscoveryPlace place : discoveryPlaces)
      place.addKnownAddressesToQueue(addressQueueManager);
  }

  /**
   * Name and address are both set to the given source, and the rule is enabled with the default
   * discovery port.
   */
  public static DiscoveryConfiguration.PlaceDescriptor createSinglePlaceDescriptor(
      final String updateSource)
  {
    return new DiscoveryConfiguration.PlaceDescriptor(
        updateSource, updateSource,/*port*/
        DiscoveryConfiguration.DefaultPort,/*enabled*/true);
  }
}
