/*
 * Represents a network endpoint as an ip, a port, an optional zone id and a transport, for
 * display, matching and binary encoding. Equality is exact, but matches lets a wildcard ip stand
 * for any local, loopback or wildcard ip on the same port and transport, and containsMatch applies
 * that to a set of candidates. The zone counts in comparisons only when a loopback or two wildcard
 * ips are involved. encodeIdentifyingInformation and findByIdentifyingInformation write and read
 * the same int sequence, and the decoder still accepts the older layout that has no transport.
 */
package com.zenlavio.util;

import com.zenlavio.data.TransportConstants;
import com.zenlavio.factfinder.model.ContextName;
import com.zenlavio.factfinder.model.IdentifyingInformationVersionException;
import com.zenlavio.factfinder.model.util.PortNames;
import com.zenlavio.util.io.BlueSerializable;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Map;
import java.util.Set;

public class IpPort implements BlueSerializable {

  public static final long serialVersionUID = -5042461538556897761L;
  
  private final IPvX ip;
  /**
   * The port is stored as given; neither the constructors nor parse check its range.
   */
  private final int port;
  /**
   * -1 means no zone; hasZoneId and toStringWithZone rely on that value.
   */
  private final int zoneId;
  /**
   * A TransportConstants code; constructors without a transport argument set TCP.
   */
  private final int transport;
  
  /**
   * Version 2 encodings include the transport. Version 1 encodings have no
   * transport and are decoded as TCP.
   */
  private static final int IdentifyingInformationVersion = 2;

  public IpPort(IPvX ip, int port) {
    // Uses zone -1, so the zone is treated as absent.
    this(ip, port, -1);
  }
  
  public IpPort(IPvX ip, int port, int zoneId) {
    // TCP is the same default that version 1 decoding uses.
    this(ip, port, zoneId, TransportConstants.TCP);
  }
  
  public IpPort(IPvX ip, int port, int zoneId, int transport) {
    this.ip = ip;
    this.port = port;
    this.zoneId = zoneId;
    this.transport = transport;
  }
  
  public IpPort(int port) {
    // IPv4.ANY is the wildcard ip, so such an instance can match local addresses through matches.
    this(IPv4.ANY, port);
  }
  
  public IPvX getIp() {
    return ip;
  }
  
  public int getTransport() {
    return transport;
  }

  public int getPort() {
    return port;
  }
  
  public String getPortAndTransportString() {
    return port + TransportConstants.toSpecializedString(transport);
  }
  
  /**
   * -1 means "not present".
   */
  public int getZoneId() {
    return zoneId;
  }
  
  public boolean hasZoneId() {
    return zoneId != -1;
  }
  
  @Override
  public String toString() {
    return ip.toStringWithPort(port) + TransportConstants.toSpecializedString(transport);
  }
  
  /**
   * toString() followed by the zone id in parentheses, if there is one.
   */
  public String toStringWithZone() {
    String zone;
    if (hasZoneId()) {
      // For example, an instance with zone 3 gets "(3)" appended to toString().
      zone = "(" + zoneId + ")";
    } else {
      zone = "";
    }
    return toString()+zone;
  }
   
  public String toStringWithLabeledPortUnlessWildcard() {
    return ip.toStringWithLabeledPortUnlessWildcard(port) + TransportConstants.toSpecializedString(transport);
  }
  
  public String toStringWithPortUnlessWildcard() {
    return ip.toStringWithPortUnlessWildcard(port) + TransportConstants.toSpecializedString(transport);
  }
  
  public String toStringWithPortAndLabelUnlessWildcard() {
    String out = toStringWithPortUnlessWildcard();
    String label = PortNames.getName(this);
    if (label != null) {
      out += " (" + label + ")";
    }
    return out;
  }

  /**
   * Exact equals (no wildcard matching).
   * Implies identical hashcodes.
   */
  @Override
  public boolean equals(Object other) {
    if (!(other instanceof IpPort)) {
      return false;
    }
    IpPort otherIpPort = (IpPort)other;
    return ip.equals(otherIpPort.ip) && port == otherIpPort.port
        && transport == otherIpPort.transport && zonesMatch(this, otherIpPort);
  }

  @Override
  public int hashCode() {
    // The zone is left out of the hash, which is consistent with equals because equal instances
    // always share ip, port and transport.
    return ip.hashCode() ^ port ^ transport;
  }
  
  /**
   * Adds the ip, port and transport as name tuples.
   */
  public void addNameTuples(Map<ContextName, String> sink) {
    sink.put(ContextName.Ip, String.valueOf(this.getIp()));
    sink.put(ContextName.Port, String.valueOf(this.getPort()));
    sink.put(ContextName.Transport, TransportConstants.toString(this.getTransport()));
  }
  
  /**
   * If this ip is a wildcard, matches any other with the same port and transport whose
   * ip is local, loopback or a wildcard (and whose zone matches). Otherwise requires equality.
   */
  public boolean matches(IpPort other, Set<IPv4> localIps) {
    // The match is one-way: only this side's wildcard widens it. So ANY:80 matches an instance
    // with a local ip on port 80, but not the reverse, since the reverse falls back to equals.
    if (this.ip.isWildcard()) {
      return this.getPort() == other.getPort()
        && this.getTransport() == other.getTransport()
        && (localIps.contains(other.getIp())
            || other.getIp().isLoopback()
            || other.getIp().isWildcard())
        && zonesMatch(this, other);
    } else {
      return this.equals(other);
    }
  }
  
  private static boolean zonesMatch(IpPort a, IpPort b) {
    if (a.getIp().isLoopback() || b.getIp().isLoopback()) {
      return a.getZoneId() == b.getZoneId();
    } else if (a.getIp().isWildcard() && b.getIp().isWildcard()) {
      return a.getZoneId() == b.getZoneId();
    } else {
      return true;
    }
  }

  public static IpPort parse(String fullStr) {
    // A null string throws inside the try, and so does a digit run too long for an int; both
    // cases, and any text neither pattern accepts, return null.
    try {
      // Port only, e.g. "12345": wildcard ip
      if (fullStr.matches("[0-9]+")) {
        return parseAsWildcardPlusPort(fullStr);
      }
      // "127.0.0.1:12345"
      if (fullStr.matches("[0-9.]+:[0-9]+")) {
        return parseAsIpPlusPort(fullStr);
      }
    } catch (Exception e) {
      return null;
    }
    return null;
  }

  private static IpPort parseAsWildcardPlusPort(String fullStr) throws NumberFormatException {
    int port= Integer.parseInt(fullStr);
    return new IpPort(IPv4.ANY, port);
  }

  private static IpPort parseAsIpPlusPort(String fullStr) throws NumberFormatException {
    // The regex allows exactly one colon, so the split always yields two tokens.
    String[] tokens = fullStr.split(":");
    IPvX address = IPv4.getStrict(tokens[0]);
    int port = Integer.parseInt(tokens[1]);
    return new IpPort(address, port);
  }

  public static boolean containsMatch(Set<IpPort> candidates, Set<IPv4> localIps, IpPort toFind) {
    for (IpPort ipport : candidates) {
      if (ipport.matches(toFind, localIps)) {
        return true;
      }
    }
    return false;
  }
  
  public void encodeIdentifyingInformation(DataOutputStream out) throws IOException {
    // The field order must stay the same as in findByIdentifyingInformation, because the stream
    // holds no field tags.
    out.writeInt(IdentifyingInformationVersion);
    ip.encodeIdentifyingInformation(out);
    out.writeInt(port);
    out.writeInt(zoneId);
    out.writeInt(transport);
  }
  
  public static IpPort findByIdentifyingInformation(DataInputStream in) throws IOException {
    int ver = in.readInt();
    // Versions 1 and 2 are accepted; anything else, including 0 and negatives, is rejected before
    // the ip is read.
    if (ver < 1 || ver > IdentifyingInformationVersion) {
      throw new IdentifyingInformationVersionException("Unexpected IdentifyingInformationVersion for IpPort: " + ver);
    }
    IPvX ip = IPvX.findByIdentifyingInformation(in);
    int port = in.readInt();
    int zone = in.readInt();
    int transport;
    // Version 1 streams end after the zone, so reading a transport from one would consume bytes
    // that belong to whatever follows.
    if (ver >= 2) {
      transport = in.readInt();
    } else {
      transport = TransportConstants.TCP;
    }
    return new IpPort(ip, port, zone, transport);
  }

}
