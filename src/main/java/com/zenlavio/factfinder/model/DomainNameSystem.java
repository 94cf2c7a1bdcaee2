/*
 * Records, for each IPv4 address, the set of host names seen for it. It answers lookups for one or
 * several addresses and can replay the whole mapping to a listener as a single event bundle.
 */
package com.zenlavio.factfinder.model;

import com.zenlavio.data.EventBundle;
import com.zenlavio.data.EventNode;
import com.zenlavio.ms.server.ZenlaVioEventListener;
import com.zenlavio.util.IPv4;
import com.zenlavio.util.MapToSet;
import com.zenlavio.util.io.BlueSerializable;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public class DomainNameSystem implements BlueSerializable {
    
    public static final long serialVersionUID = 4505437295740234412L;
    
    private final MapToSet<IPv4,String> ip2names = new MapToSet<IPv4, String>();
    
    public void add(IPv4 theIP, String name) {
        // Loopback addresses are dropped, so lookups for them never return names recorded here.
        if (theIP.isLoopback()) {
            return;
        }
        ip2names.add(theIP, name);

    }
    
    public Set<String> getNamesForIp(IPv4 ip){
        return ip2names.getOrEmpty(ip);
    }
    
    public Set<String> getNamesForAllIps(Collection<IPv4> ips) {
        // Unions the names of all given IPs; a name shared by several IPs appears once.
        Set<String> ret = new HashSet<String>();
        for (final IPv4 ip : ips){
            ret.addAll(getNamesForIp(ip));
        }
        return ret;
    }

    public void clear() {
        ip2names.clear();
    }

    public void serializeToEvents(final UUID uuid, final long time, ZenlaVioEventListener eventListener) {
        // Emits one event per IP/name pair, all under the same uuid and time. The listener is not
        // called when the mapping is empty.
        EventBundle eventBundle = new EventBundle(uuid, time);
        for (IPv4 ip : ip2names.keySet()) {
            for (String name : ip2names.getOrEmpty(ip)) {
                EventNode event = new EventNode();
                event.addStringData("Type", "DnsInfo");
                event.addIntData("RemoteIPv4", ip.getInt());
                event.addStringData("DnsName", name);
                eventBundle.addEvent(event);
            }
        }
        if (eventBundle.getNumEvents() > 0) {
            eventListener.eventsHappened(eventBundle);
        }
    }

    public int getNumIps() {
        return ip2names.getNumKeys();
    }
}
