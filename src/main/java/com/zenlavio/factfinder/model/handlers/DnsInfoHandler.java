/*
 * Records a DNS name for a remote IPv4 address in the graph's name table. When
 * findRemoteMachineByIp returns a machine for that address, it also adds the name to that machine
 * and reapplies its rules.
 */
package com.zenlavio.factfinder.model.handlers;

import com.zenlavio.data.IEventNode;
import com.zenlavio.factfinder.model.Machine;
import com.zenlavio.factfinder.model.ModelGraph;
import com.zenlavio.ms.server.Globals;
import com.zenlavio.util.IPv4;

import java.util.UUID;

import org.apache.commons.lang3.StringUtils;

public class DnsInfoHandler extends AModelEventHandler {

  public DnsInfoHandler(ModelGraph g) {
    super(g);
  }

  public String getType() {
    return "DnsInfo";
  }

  public void eventHappened(UUID sessionId, IEventNode dns, long timeCreated) {
    IPv4 ip = (IPv4) getRemoteIP(dns);
    // A wildcard address is rejected in the same way as a missing one.
    if (ip == null || ip.isWildcard()) {
      Globals.Log.error("Incomplete DnsInfo, missing IP for " + sessionId + " " + dns);
      return;
    }
    String name = dns.getStringData("DnsName");
    // StringUtils.isEmpty rejects both a null name and an empty one.
    if (StringUtils.isEmpty(name)) {
      Globals.Log.error("Incomplete DnsInfo, missing DnsName for " + sessionId + " " + dns);
      return;
    }
    graph.getDomainNameSystem().add(ip, name);
    Machine m = findRemoteMachineByIp(sessionId, ip);
    if (m != null) {
      m.addDNSName(name);
      m.applyRules();
    }
  }

}
