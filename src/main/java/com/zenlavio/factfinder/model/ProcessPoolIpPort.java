/*
 * Models one IP/port served by a process pool as a metric source. Identity, machine, removal state
 * and application association all come from the owning ProcessPool. The object itself holds
 * per-protocol request metric managers and a server response metric, and creates each only on
 * first use. tickMetrics and stasis pass through to whichever of these exist. Response time to
 * clients is derived from findServerResponseMetric: for UDP it rolls up each manager's parent
 * metric, and otherwise it uses the raw server response metric. Identity travels as a versioned
 * binary record: the version, then the pool's identity, then the IpPort.
 */
package com.zenlavio.factfinder.model;

import com.zenlavio.data.IEventNode;
import com.zenlavio.data.TransportConstants;
import com.zenlavio.factfinder.model.application.Application;
import com.zenlavio.factfinder.model.metric.IMetric;
import com.zenlavio.factfinder.model.metric.MetricDisplayInformation;
import com.zenlavio.factfinder.model.metric.MetricField;
import com.zenlavio.factfinder.model.metric.MetricFieldsFinder;
import com.zenlavio.factfinder.model.metric.ProcessPortMetricFieldsFinder;
import com.zenlavio.factfinder.model.metric.derived.ArtToClientsMetric;
import com.zenlavio.factfinder.model.metric.derived.RollupMetric;
import com.zenlavio.factfinder.model.metric.derived.RollupMetricFinder;
import com.zenlavio.factfinder.model.metric.raw.IRawMetric;
import com.zenlavio.factfinder.model.metric.raw.NullMetric;
import com.zenlavio.factfinder.model.metric.raw.data.ServerRequestDataPointField;
import com.zenlavio.factfinder.model.metric.raw.data.ServerResponseDataPointField;
import com.zenlavio.factfinder.model.policy.IpPortMatchingPolicy;
import com.zenlavio.factfinder.model.requestmetric.ProcessIpPortRequestMetricManager;
import com.zenlavio.factfinder.model.requestmetric.RequestMetricManager;
import com.zenlavio.factfinder.model.util.Protocol;
import com.zenlavio.factfinder.ui.model.YFilesModelMapper;
import com.zenlavio.ms.alerts.metric.MetricAlertRule;
import com.zenlavio.ms.alerts.metric.MetricSource;
import com.zenlavio.util.BlueCollections;
import com.zenlavio.util.IpPort;
import com.zenlavio.util.io.BlueSerializable;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class ProcessPoolIpPort implements MetricSource, BlueSerializable
{
    public static final long serialVersionUID = 2039388174926695873L;
    
    /**
     * The ProcessPool to which this is associated.
     */
    private final ProcessPool process;
    
    /**
     * The IpPort served by the ProcessPool.
     */
    private final IpPort ipPort;
    
    /**
     * Maps Protocols onto RequestMetricManagers.
     */
    private Map<Protocol, RequestMetricManager<ServerRequestDataPointField>> protocol2rmm;
    
    /**
     * Metric recording server response data points, created on first use.
     */
    private IRawMetric<ServerResponseDataPointField> serverResponseMetric;
    /**
     * Written first by encodeIdentifyingInformation and compared by findByIdentifyingInformation;
     * any other value read back raises IdentifyingInformationVersionException before the rest of
     * the stream is touched.
     */
    private static final int IdentifyingInformationVersion = 1;
    
    
    /**
     * ipPort must be non-null, because getName, getPossibleAlertFields, getMetricsFinder and the
     * identity encoding all dereference it; a null throws NullPointerException carrying the
     * parameter name.
     */
    public ProcessPoolIpPort(ProcessPool process, IpPort ipPort)
    {
        this.process = process;
        this.ipPort  = ipPort;
        
        if (ipPort == null)
            throw new NullPointerException("ipPort");
    }

    public IpPort getIpPort()
    {
        return ipPort;
    }
    
    public ProcessPool getProcessPool()
    {
        return process;
    }

    /**
     * Builds a fresh finder on each call from the pool's process-on-machine policy and a policy
     * matching this exact IpPort, so metric fields are narrowed to this process and this port.
     */
    @Override
    public MetricFieldsFinder getMetricsFinder()
    {
        return new ProcessPortMetricFieldsFinder(this.process.getProcessOnMachinePolicy(),
                new IpPortMatchingPolicy(this.ipPort));
    }

    @Override
    public void encodeIdentifyingInformation(DataOutputStream out) throws IOException
    {
        out.writeInt(IdentifyingInformationVersion);
        process.encodeIdentifyingInformation(out);
        ipPort.encodeIdentifyingInformation(out);
    }

    /**
     * Resolves against this element's own model graph; the stream must be positioned at a record
     * written by encodeIdentifyingInformation.
     */
    @Override
    public MetricSource findByIdentifyingInformation(DataInputStream in) throws IOException
    {
        return findByIdentifyingInformation(this.getModelGraph(), in);
    }
    
    /**
     * Reads in the order the encoder writes: version, pool identity, then IpPort. The result is
     * whatever the resolved pool's findExactIpPort returns for that IpPort.
     */
    public static ProcessPoolIpPort findByIdentifyingInformation(ModelGraph mg,
                                                                 DataInputStream in) throws IOException
    {
        int version = in.readInt();
        if (version != IdentifyingInformationVersion)
            throw new IdentifyingInformationVersionException
                ("Unexpected IdentifyingInformationVersion for ProcessPool: " + version);
        
        ProcessPool process = ProcessPool.findByIdentifyingInformation(mg, in);
        IpPort      ipPort  = IpPort.findByIdentifyingInformation(in);
        
        return process.findExactIpPort(ipPort);
    }

    @Override
    public MetricField getMetricField(MetricDisplayInformation fieldDisplayInfo)
    {
        // Every field is served from the average response time to clients metric.
        return new MetricField<>(getAverageResponseTimeToClientsMetric(),
                                 fieldDisplayInfo);
    }

    /**
     * UDP ports get their own set of alert types, and every other transport gets the general port
     * set.
     */
    @Override
    public MetricDisplayInformation[] getPossibleAlertFields()
    {
        if (this.ipPort.getTransport() == TransportConstants.UDP)
            return MetricAlertRule.TypesForUdpPorts;
        else
            return MetricAlertRule.TypesForPorts;
    }

    /**
     * Produces text of the form "<address> on <pool> on <machine>", using the pool's and machine's
     * string forms.
     */
    @Override
    public String getName()
    {
        return ipPort.toStringWithPortUnlessWildcard() +
               " on " + process + " on " + this.getMachine();
    }

    /**
     * Starts from the pool's tuples, overwrites the Type entry so the element reads as a process
     * serving an IP/port, then lets the IpPort add its own entries to the same map.
     */
    @Override
    public Map<ContextName, String> getNameTuples()
    {
        Map<ContextName, String> result =  process.getNameTuples();
        result.put(ContextName.Type, TypeName.ProcessServingIpPort.getName());
        ipPort.addNameTuples(result);
        
        return result;
    }

    /**
     * This method and those down to getMachine delegate to the owning pool, so this element shares
     * the pool's graph, machine, removal state and associations.
     */
    @Override
    public ModelGraph getModelGraph()
    {
        return this.process.getModelGraph();
    }

    @Override
    public Collection<? extends ModelElement> getAssociatedMachinesOrLink(YFilesModelMapper mapper)
    {
        return process.getAssociatedMachinesOrLink(mapper);
    }

    @Override
    public boolean isAssociatedWithApp(Application app)
    {
        return process.isAssociatedWithApp(app);
    }

    @Override
    public boolean isAssociatedWithAppRightward(Application app)
    {
        return process.isAssociatedWithAppRightward(app);
    }

    @Override
    public boolean isAssociatedForMap(ModelElement sourceOrDest)
    {
        return process.isAssociatedForMap(sourceOrDest);
    }

    @Override
    public boolean isAssociatedForTable(ModelElement sourceOrDest)
    {
        return process.isAssociatedForTable(sourceOrDest);
    }

    @Override
    public boolean isRemoved()
    {
        return process.isRemoved();
    }

    @Override
    public Machine getMachine()
    {
        return process.getMachine();
    }

    
    
    /**
     * Returns an empty set until the first manager is created; after that, the map's key set
     * wrapped as unmodifiable.
     */
    public Set<Protocol> getProtocols()
    {
        if (protocol2rmm == null)
            return BlueCollections.EMPTY_SET;
        
        return BlueCollections.unmodifiableSet(protocol2rmm.keySet());
    }
    
    
    
    /**
     * Creation is lazy at two levels. With makeNewIfRequired false, nothing is allocated, and null
     * comes back when either the map or the protocol's entry is missing. With true, the map is
     * created (capacity 1) and then a ProcessIpPortRequestMetricManager for the protocol, stored
     * so later calls return the same instance. Example: (P, true) creates both; a later (P, false)
     * returns that manager; (Q, false) returns null.
     */
    public RequestMetricManager<ServerRequestDataPointField> getRequestMetricManager
        (Protocol protocol,
         boolean   makeNewIfRequired)
    {
        if (protocol2rmm == null)
        {
            if (makeNewIfRequired)
                protocol2rmm = new HashMap<Protocol, RequestMetricManager<ServerRequestDataPointField>>(1);
            else
                return null;
        }
        
        RequestMetricManager<ServerRequestDataPointField> rmm = protocol2rmm.get(protocol);
        if (rmm == null)
        {
            if (makeNewIfRequired)
            {
                rmm = new ProcessIpPortRequestMetricManager(this, protocol);
                protocol2rmm.put(protocol, rmm);
            }
            else
            {
                return null;
            }
        }
        
        return rmm;
    }
    
    
    
    /**
     * Empty until any manager exists; stasis and tickMetrics iterate this collection.
     */
    public Collection<RequestMetricManager<ServerRequestDataPointField>> getAllRequestMetricManagers()
    {
        if (protocol2rmm == null)
            return BlueCollections.EMPTY_SET;
        
        return BlueCollections.unmodifiableCollection(protocol2rmm.values());
    }



    /**
     * Passes stasis to each request metric manager, and to the response metric only if a data
     * point has already created it.
     */
    public void stasis()
    {
        for (RequestMetricManager<ServerRequestDataPointField> rmm : this.getAllRequestMetricManagers())
            rmm.stasis();
        
        if (serverResponseMetric != null)
            serverResponseMetric.stasis();
    }



    /**
     * Each manager is ticked with NumCompletedResponses as the field argument. The response metric
     * is ticked only once it exists.
     */
    public void tickMetrics(long currentAbsoluteTimeMs)
    {
        // RequestMetricManager tick.
        for (RequestMetricManager<ServerRequestDataPointField> rmm : this.getAllRequestMetricManagers())
            rmm.tick(currentAbsoluteTimeMs, ServerRequestDataPointField.NumCompletedResponses);
        
        if (serverResponseMetric != null)
            serverResponseMetric.tick(currentAbsoluteTimeMs);
        
    }


    public void addServerResponseDataPoint(IEventNode responseDataPoint, long processTimeMs)
    {
        // The first data point creates the metric through the graph's metric factory, with this
        // element as its owner. Until then, findRawServerResponseMetric returns null.
        if (serverResponseMetric == null)
            serverResponseMetric = getModelGraph().getMetricFactory().createRawMetric
                (ServerResponseDataPointField.MyFieldTranslator, this);

        serverResponseMetric.addDataPoint(responseDataPoint, processTimeMs);
    }
    

    public IRawMetric findRawServerResponseMetric()
    {
        return serverResponseMetric;
    }

    /**
     * For non-UDP ports this returns null until a response data point has arrived;
     * getAverageResponseTimeToClientsMetric substitutes an empty metric in that case.
     */
    public IMetric findServerResponseMetric()
    {
        if (this.getIpPort().getTransport() == TransportConstants.UDP)
        {
            // For UDP, roll up the parent metrics of all the RequestMetricManagers.
            final RollupMetricFinder mdf = new RollupMetricFinder()
            {
                public static final long serialVersionUID = -6379612464529513390L;
                // Builds the component list from the current map each time it is called, so it
                // includes managers created after the rollup object was built.
                @Override
                public Collection<IMetric> getRollupComponents()
                {
                    if (protocol2rmm == null)
                        return BlueCollections.EMPTY_SET;
                    
                    ArrayList<IMetric> result = new ArrayList<IMetric>(1);
                    for (RequestMetricManager<?> rmm : protocol2rmm.values())
                        result.add(rmm.getParentMetric());
                    
                    return result;
                }
            };
            
            // A new rollup is built on every call, so the UDP branch never returns null, even with
            // no managers.
            return new RollupMetric(mdf, this);
        }
        else
        {
            return this.serverResponseMetric;
        }
    }

    /**
     * Pairs the response metric with an empty second input. For example, a TCP port with no data
     * points yields ArtToClientsMetric(empty, empty) rather than null.
     */
    public IMetric getAverageResponseTimeToClientsMetric()
    {
        IMetric serverResponseMetric = findServerResponseMetric();
            
        if (serverResponseMetric == null)
            serverResponseMetric = NullMetric.emptyMetric();
        
        return new ArtToClientsMetric(serverResponseMetric,
                                      NullMetric.emptyMetric());
    }
}
