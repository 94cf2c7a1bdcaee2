package com.zenlavio.factfinder.ui.fulldetails.tab;

import com.zenlavio.factfinder.model.ClientCreatedLink;
import com.zenlavio.factfinder.model.Machine;
import com.zenlavio.factfinder.model.ProcessPool;
import com.zenlavio.factfinder.model.requestmetric.RequestMetricManager;
import com.zenlavio.factfinder.model.util.Protocol;
import com.zenlavio.factfinder.ui.FactFinderFrame;

import gnu.trove.list.array.TLongArrayList;
import gnu.trove.set.hash.TLongHashSet;

import java.io.IOException;
import java.rmi.RemoteException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Information as to what request-ids are available to trace for a request-metric-manager.
 */
public class TraceRequestIdInfo
{
    /**
     * Event ids per UUID, as given by the request-metric manager. availableIds may be null.
     */
    private final Map<UUID, TLongArrayList> indexedIds;
    private final TLongHashSet availableIds;
    
    public TraceRequestIdInfo(Map<UUID, TLongArrayList> indexedIds, TLongHashSet availableIds)
    {
        this.indexedIds = indexedIds;
        this.availableIds = availableIds;
    }

    public Map<UUID, TLongArrayList> getTraceEventIds()
    {
        return this.indexedIds;
    }
    
    /**
     * Returns false when no id set was supplied.
     */
    public boolean hasTraceForRequestId(long requestId)
    {
        return availableIds != null && availableIds.contains(requestId);
    }
    
    /**
     * Maps each protocol to the TraceRequestIdInfo of each client-link using it.
     * <b>The TraceRequestIdInfo can be null if no trace data is available.</b>
     * 
     * <p>
     * Calls {@link FactFinderFrame#queryTraceRequestIds(Map)} to get available request-ids.
     * <p> 
     * The {@link TraceRequestIdInfo#hasTraceForRequestId(long)} determines if that id is found in the set.
     */
    public static Map<Protocol, Map<ClientCreatedLink, TraceRequestIdInfo>> getClientTraceAvailability(
        Collection<ClientCreatedLink> clients, FactFinderFrame traceEventQueryClient) 
        throws RemoteException, IOException
    {
        // Every protocol seen gets an inner map, even when all of its values end up null.
        Map<Protocol, Map<ClientCreatedLink, TraceRequestIdInfo>> protoocolLinks = new HashMap<>();
        for (ClientCreatedLink client : clients)
        {
            for (Protocol protocol : client.getClientProtocols())
            {
                Map<ClientCreatedLink, TraceRequestIdInfo> linkProtocols = protoocolLinks.get(protocol);
                if (linkProtocols == null)
                {
                    linkProtocols = new HashMap<>();
                    protoocolLinks.put(protocol, linkProtocols);
                }
                // Null means no manager for this protocol, or no full trace-session data.
                TraceRequestIdInfo traceIds = null;
                RequestMetricManager requestMetricManager = client.findRequestMetricManager(protocol);
                if (requestMetricManager != null && requestMetricManager.hasFullTraceSessionData())
                {
                    Map<UUID, TLongArrayList> eventIds = requestMetricManager.getFullTraceSessionEventIds();
                    // One query per link and protocol. An exception aborts the whole build and
                    // nothing is returned.
                    TLongHashSet requestIds = traceEventQueryClient.queryTraceRequestIds(eventIds);
                    traceIds = new TraceRequestIdInfo(eventIds, requestIds);
                }
                // A null value is stored explicitly, so the link stays present with "no trace
                // data" rather than missing.
                linkProtocols.put(client, traceIds);
            }
        }
        return protoocolLinks;
    }

    /**
     * Maps each protocol to the TraceRequestIdInfo of each process-pool serving it.
     * <p>
     * Calls {@link FactFinderFrame#queryTraceRequestIds(Map)} to get available request-ids.
     * <p> 
     * The {@link TraceRequestIdInfo#hasTraceForRequestId(long)} determines if that id is found in the set.
     */
    public static Map<Protocol, Map<ProcessPool, TraceRequestIdInfo>> getServerTraceAvailability(Machine machine, 
    FactFinderFrame traceEventQueryClient) throws RemoteException, IOException
    {
        Map<Protocol, Map<ProcessPool, TraceRequestIdInfo>> protoocolPools = new HashMap<>();
        for (ProcessPool pool : machine.getAllProcessPools())
        {
            for (Protocol protocol : pool.getAllServerProtocols())
            {
                // Created per protocol even if the pool has no managers for it, which leaves an
                // empty inner map.
                Map<ProcessPool, TraceRequestIdInfo> PoolProtocols = protoocolPools.get(protocol);
                if (PoolProtocols == null)
                {
                    PoolProtocols = new HashMap<>();
                    protoocolPools.put(protocol, PoolProtocols);
                }

                // Each manager's non-null result overwrites the previous one, so the last manager
                // with trace info wins for this pool and protocol; null is kept only if none has it.
                for (RequestMetricManager requestMetricManager : pool.getAllServerRequestMetricManagers(protocol))
                {
                    TraceRequestIdInfo info = getTraceIdInfos(traceEventQueryClient, requestMetricManager);
                    if (info != null || PoolProtocols.get(pool) == null)
                    {
                        PoolProtocols.put(pool, info);
                    }
                }
            }
        }
        return protoocolPools;
    }

    /**
     * Returns null when the manager is null or has no full trace-session data. Otherwise it
     * queries the available request ids.
     */
    private static TraceRequestIdInfo getTraceIdInfos(FactFinderFrame traceEventQueryClient,
        RequestMetricManager requestMetricManager) throws IOException, RemoteException
    {
        TraceRequestIdInfo traceIds = null;
        if (requestMetricManager != null && requestMetricManager.hasFullTraceSessionData())
        {
            Map<UUID, TLongArrayList> eventIds = requestMetricManager.getFullTraceSessionEventIds();
            TLongHashSet requestIds = traceEventQueryClient.queryTraceRequestIds(eventIds);
            traceIds = new TraceRequestIdInfo(eventIds, requestIds);
        }
        return traceIds;
    }
}
