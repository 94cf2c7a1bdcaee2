/*
 * Handles ZoneInfo events, each treated as a complete snapshot of the zones on the collector's
 * machine. Every child node creates or updates one zone with its id, name and local IPv4
 * addresses. Any zone that was active before the event but is missing from the snapshot is then
 * marked inactive.
 */
package com.zenlavio.factfinder.model.handlers;

import com.zenlavio.data.IEventNode;
import com.zenlavio.factfinder.model.Machine;
import com.zenlavio.factfinder.model.ModelGraph;
import com.zenlavio.factfinder.model.Zone;
import com.zenlavio.util.IPv4;

import java.util.HashSet;
import java.util.UUID;

public class ZoneInfoHandler extends AModelEventHandler
{
	public ZoneInfoHandler(ModelGraph graph)
	{
		super(graph);
	}

	@Override
	public void eventHappened(UUID collectorId, IEventNode node, long receivedAt)
	{
		Machine machine = getLocalMachine(collectorId);
		// Copied so that removeAll below changes only this local set and not whatever collection
		// the machine returned.
		HashSet<Integer> previouslyActiveIds = new HashSet<>(machine.getActiveZoneIds());
		
		HashSet<Integer> seenZoneIds = new HashSet<>();
		
		// iterate zones to teach machine
		for (IEventNode childNode : node.getKids())
			handleZone(machine, childNode, seenZoneIds);
		
		// mark zones no longer reported as inactive
		previouslyActiveIds.removeAll(seenZoneIds);
		// Worked example: previously active {1,2,3} and reported {2,4} leave {1,3}, and those two
		// zones are marked inactive. Zone 4 is created or updated by handleZone and is not touched
		// here.
		for (int id : previouslyActiveIds)
			machine.markZoneInactive(id);
		
		machine.setLastEventOfType("ZoneInfo", node);
	}

	private void handleZone(Machine machine, IEventNode zoneNode, HashSet<Integer> seenZoneIds)
	{
		int zoneId = zoneNode.getIntData("ZoneID");
		String zoneName = getRequiredString(zoneNode, "ZoneName");
		
		HashSet<IPv4> localIPv4Set = new HashSet<>();
		// Reads LocalIPv4.0, LocalIPv4.1 and so on, stopping at the first missing index, so a gap
		// ends the list. A zone with no such keys gets an empty IP set, which replaces any earlier
		// addresses.
		for (int i=0; zoneNode.containsKey(("LocalIPv4." + i).intern()); i++) {
			IPv4 ipv4 = IPv4.get(zoneNode.getIntData(("LocalIPv4." + i).intern()));
			localIPv4Set.add(ipv4);
		}
		
		Zone zone = machine.getOrCreateZone(zoneId);
		zone.setIPs(localIPv4Set);
		zone.setZoneName(zoneName);
		
		seenZoneIds.add(zoneId);
	}

	@Override
	public String getType()
	{
		return "ZoneInfo";
	}

}
