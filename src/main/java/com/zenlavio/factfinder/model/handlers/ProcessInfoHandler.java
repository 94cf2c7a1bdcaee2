/*
 * Builds or refreshes a process from a ProcessInfo event. After rejecting non-positive Pids, it
 * reuses a live process with a matching persistent key, searching first by Pid and then across all
 * pools on the machine; otherwise it creates a new ProcessPool. A first ProcessInfo, or any
 * ProcessInfo without children, sets the zone, zone name, start time and executable name. A repeat
 * with children only replaces the service list. In every case, each child with a ServiceName
 * becomes a service, the event is stored as the last ProcessInfo, and the machine's rules are
 * applied again.
 */
package com.zenlavio.factfinder.model.handlers;

import com.zenlavio.data.DataDictionary;
import com.zenlavio.data.IEventNode;
import com.zenlavio.factfinder.model.Machine;
import com.zenlavio.factfinder.model.ModelGraph;
import com.zenlavio.factfinder.model.ProcessPool;
import com.zenlavio.factfinder.model.Zone;
import com.zenlavio.ms.server.Globals;

import java.util.Date;
import java.util.UUID;

/**
 * Handles events of type "ProcessInfo".
 */
public class ProcessInfoHandler extends AModelEventHandler implements DataDictionary
{
    public ProcessInfoHandler(ModelGraph graph)
    {
        super(graph);
    }

    public String getType()
    {
        return "ProcessInfo";
    }

    public void eventHappened(UUID guid, IEventNode event, long timestampLogged)
    {
        Machine machine = this.getLocalMachine(guid);
        Date processStartTime = new Date(event.getDateData("ProcessStartTime"));
        String rawProcessPersistentKey = event.getStringData("ProcessPersistentKey");
        int pid = event.getIntData("Pid");
        // Zero and negative Pids are both rejected before any lookup or creation.
        if (pid <= 0)
        {
            Globals.Log.error("Received event with negative PID: " + event + " from " + guid);
            return;
        }

        // See if an old version of this ProcessPool exists for the agent that is reconnecting.
        ProcessPool pp =
            this.findAndClearProcess(machine, pid, rawProcessPersistentKey);
        if (pp == null)
            pp = new ProcessPool(machine, pid);
        pp.setOptionalFirstPid(event.getOptionalIntData("FirstPid"));
        // For example, when a process that already received ProcessInfo sends one with two service
        // children, its services are cleared and re-added while its zone, start time and name keep
        // their old values. Without children, the else branch runs even for a known process.
        if (pp.hasReceivedProcessInfo() && (event.getNumKids() != 0))
        {
            // Only reset the service set when seeing multi-line output for an already known
            // process; the services are added again below.
            pp.removeAllServices();
        }
        else
        {
            // A ZoneID in the event wins. Otherwise zone 0 is set only if the machine has seen a
            // ZoneInfo event; failing both, the zone id is left unchanged.
            if (event.containsKey("ZoneID"))
                pp.setZoneId(event.getIntData("ZoneID"));
            else if (null != machine.getLastEventOfType("ZoneInfo"))
                pp.setZoneId(0); // Machine has zone info but the event has no ZoneID.

            String processZoneName = null;
            // The name of the zone found for the process takes priority; the event's
            // ProcessZoneName is only a fallback and may itself be null.
            Zone zone = pp.findZone();
            if (zone != null)
                processZoneName = zone.getName();
            if (processZoneName == null)
                processZoneName = event.getStringData("ProcessZoneName");

            pp.setProcessZoneName(processZoneName);
            pp.setStartTime(processStartTime);
            // ProcessName is required, unlike the other fields read in this branch.
            pp.setExecutableName(getRequiredString(event, "ProcessName"));
        }
        this.addAllServices(event, pp);
        pp.setLastEventOfType(getType(), event);
        machine.applyRules();
    }

    /**
     * Tries the pool registered under the Pid first, then scans every pool on the machine. A match
     * must be a live process with the same persistent key; it is cleared of its reconnecting state
     * and given the new Pid. Returns null when nothing matches.
     */
    private ProcessPool findAndClearProcess(Machine machine, int pid, String rawProcessPersistentKey)
    {
        ProcessPool pp = machine.getProcessByFFPid(pid);
        if ((pp != null) &&
            this.processMatches(pp, rawProcessPersistentKey))
        {
            pp.clearAgentReconnectingAndUpdatePid(pid);
            return pp;
        }

        for (ProcessPool processPool: machine.getAllProcessPools())
        {
            if (this.processMatches(processPool, rawProcessPersistentKey))
            {
                processPool.clearAgentReconnectingAndUpdatePid(pid);
                return processPool;
            }
        }
        return null;
    }

    private boolean processMatches(ProcessPool pp, String rawProcessPersistentKey)
    {
        // A null key never matches, so a ProcessInfo without ProcessPersistentKey always leads to
        // a new ProcessPool.
        return ((!pp.hasExited()) &&
                (rawProcessPersistentKey != null) &&
                (rawProcessPersistentKey.equals(pp.getProcessPersistentKey())));
    }

    private void addAllServices(IEventNode event, ProcessPool pp)
    {
        for (IEventNode kid : event.getKids())
        {
            String serviceName = kid.getStringData("ServiceName");
            String serviceDisplayName = kid.getStringData("ServiceDisplayName");
            // Children without a ServiceName are skipped; a null display name is passed through as
            // is.
            if (serviceName != null)
                pp.addService(serviceName, serviceDisplayName);
        }
    }
}
