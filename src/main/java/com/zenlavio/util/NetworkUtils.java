/*
 * Collects the IPv4 addresses of every network interface, skipping loopback addresses and
 * everything that is not IPv4. Each address is converted through its textual form with IPv4.get.
 * The result has the shape that IpPort.matches expects for its local ip set.
 */
package com.zenlavio.util;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;

public class NetworkUtils {

  public static Set<IPv4> getAllLocalAddresses() throws IOException {
    Set<IPv4> out = new HashSet<>();
    Enumeration<NetworkInterface> nics = NetworkInterface.getNetworkInterfaces();
    while (nics.hasMoreElements()) {
      NetworkInterface nic = nics.nextElement();
      for (InterfaceAddress addr : nic.getInterfaceAddresses()) {
        if (addr == null) {
          continue;
        }
        InetAddress inetAddress = addr.getAddress();
        if (inetAddress.isLoopbackAddress()) {
          continue;
        }
        // IPv6 interface addresses are skipped here, so an interface with only IPv6 addresses adds
        // nothing.
        if (inetAddress instanceof Inet4Address) {
          Inet4Address v4 = (Inet4Address)inetAddress;
          out.add(IPv4.get(v4.getHostAddress()));
        }
      }
    }
    return out;
  }
  
}
