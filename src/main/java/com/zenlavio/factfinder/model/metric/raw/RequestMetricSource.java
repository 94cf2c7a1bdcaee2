/*
 * Identifies the metric for one request id within a request metric manager, names it by its
 * request pattern and exposes it as a MetricSource. Most queries delegate to the manager, and the
 * request pattern is read from the model graph once, at construction. The two fields finders
 * choose their finder class from the concrete kind of manager. encodeIdentifyingInformation and
 * the static findByIdentifyingInformation write and read a versioned record whose field order must
 * match.
 */
package com.zenlavio.factfinder.model.metric.raw;

import com.zenlavio.factfinder.model.ContextName;
import com.zenlavio.factfinder.model.IdentifyingInformationVersionException;
import com.zenlavio.factfinder.model.Machine;
import com.zenlavio.factfinder.model.ModelElement;
import com.zenlavio.factfinder.model.ModelGraph;
import com.zenlavio.factfinder.model.application.Application;
import com.zenlavio.factfinder.model.metric.ARequestMetricFieldsFinder;
import com.zenlavio.factfinder.model.metric.ClientRequestMetricFieldsFinder;
import com.zenlavio.factfinder.model.metric.IMetric;
import com.zenlavio.factfinder.model.metric.MetricDisplayInformation;
import com.zenlavio.factfinder.model.metric.MetricField;
import com.zenlavio.factfinder.model.metric.ServerRequestMetricFieldsFinder;
import com.zenlavio.factfinder.model.metric.derived.ArtMetric;
import com.zenlavio.factfinder.model.policy.ApplicationPolicy;
import com.zenlavio.factfinder.model.policy.IpPortMatchingPolicy;
import com.zenlavio.factfinder.model.policy.MachineIdentityPolicy;
import com.zenlavio.factfinder.model.policy.ProcessNamePolicy;
import com.zenlavio.factfinder.model.policy.ProcessOnMachinePolicy;
import com.zenlavio.factfinder.model.policy.RequestPatternMatchingPolicy;
import com.zenlavio.factfinder.model.requestmetric.ClientRequestMetricManager;
import com.zenlavio.factfinder.model.requestmetric.PidOnlyRequestMetricManager;
import com.zenlavio.factfinder.model.requestmetric.ProcessIpPortRequestMetricManager;
import com.zenlavio.factfinder.model.requestmetric.RequestMetricManager;
import com.zenlavio.factfinder.model.requestmetric.RequestMetricType;
import com.zenlavio.factfinder.ui.model.YFilesModelMapper;
import com.zenlavio.ms.alerts.metric.MetricAlertRule;
import com.zenlavio.ms.alerts.metric.MetricSource;
import com.zenlavio.util.BlueStringUtils;
import com.zenlavio.util.NumberUtils;
import com.zenlavio.util.io.BlueSerializable;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Collection;
import java.util.Map;

public class RequestMetricSource implements MetricSource, BlueSerializable
{
    public static final long serialVersionUID = 6470484262809827762L;

    private final RequestMetricManager rmm;
    private final long requestId;
    private final String requestPattern;

    /**
     * Written first by encodeIdentifyingInformation. Reading rejects any other value with
     * IdentifyingInformationVersionException, so records written under a different layout version
     * fail instead of being misread.
     */
    private static final int IdentifyingInformationVersion = 2;

    public RequestMetricSource(RequestMetricManager rmm, long requestId)
    {
        this.rmm = rmm;
        this.requestId = requestId;
        // The pattern is captured here, so later changes in the model graph for this id are not
        // reflected in getRequestPattern, getName or the encoded record.
        requestPattern = rmm.getModelGraph().getRequestPattern(requestId);
    }

    public RequestMetricManager getRequestMetricManager()
    {
        return rmm;
    }

    public long getRequestId()
    {
        return requestId;
    }

    public String getRequestPattern()
    {
        return requestPattern;
    }

    public IMetric getMetric()
    {
        // The metric is looked up in the manager on each call rather than held by this source.
        return rmm.getMetric(requestId);
    }

    @Override
    public Collection<? extends ModelElement> getAssociatedMachinesOrLink(YFilesModelMapper modelMapper)
    {
        return rmm.getAssociatedMachinesOrLink(modelMapper);
    }

    @Override
    public Machine getMachine()
    {
        return rmm.getMachine();
    }

    @Override
    public ARequestMetricFieldsFinder getMetricsFinder()
    {
        // Limits matching to the manager's owning process on this source's machine.
        ProcessNamePolicy pnp = new ProcessNamePolicy(rmm.getOwningProcess());
        MachineIdentityPolicy machinePolicy = getMachine().createMachineMatchingPolicy();
        ProcessOnMachinePolicy pomp = new ProcessOnMachinePolicy(pnp, machinePolicy);

        ARequestMetricFieldsFinder result;
        RequestPatternMatchingPolicy pattern = RequestPatternMatchingPolicy.createExact(requestId, requestPattern);
        // With no application filter and Individual aggregation, the finder targets this one
        // process's metric for the exact request id and pattern.
        ApplicationPolicy applicationPolicy = null;
        ARequestMetricFieldsFinder.AggregationType type = ARequestMetricFieldsFinder.AggregationType.Individual;
        // The concrete manager class picks the finder. A client manager gets a client finder, and
        // both server kinds get a server finder, with an IP/port policy taken from the owner only
        // for ProcessIpPortRequestMetricManager. Any other manager class throws
        // UnsupportedOperationException.
        if (rmm instanceof ClientRequestMetricManager)
        {
            result = new ClientRequestMetricFieldsFinder(pomp, rmm.getProtocol().makeProtocolForPolicy(), pattern, applicationPolicy, type);
        }
        else if (rmm instanceof PidOnlyRequestMetricManager)
        {
            result = new ServerRequestMetricFieldsFinder(pomp, rmm.getProtocol().makeProtocolForPolicy(), null, pattern, applicationPolicy, type);
        }
        else if (rmm instanceof ProcessIpPortRequestMetricManager)
        {
            ProcessIpPortRequestMetricManager asIp = (ProcessIpPortRequestMetricManager) rmm;
            IpPortMatchingPolicy ippp = new IpPortMatchingPolicy(asIp.getOwner().getIpPort());
            result = new ServerRequestMetricFieldsFinder(pomp, rmm.getProtocol().makeProtocolForPolicy(), ippp, pattern, applicationPolicy, type);
        }
        else
        {
            throw new UnsupportedOperationException("Unexpected subclass of RequestMetricManager " + rmm.getClass().getSimpleName());
        }
        return result;
    }

    @Override
    public ModelGraph getModelGraph()
    {
        return rmm.getModelGraph();
    }

    @Override
    public String getName()
    {
        // For example, a manager named "web" and the pattern "/login" give "web matching /login".
        return rmm.getName() + " matching " + requestPattern;
    }

    @Override
    public Map<ContextName, String> getNameTuples()
    {
        // Puts the request pattern under ContextName.RequestPattern into the map returned by the
        // manager, replacing any value already stored for that key.
        Map<ContextName, String> result = rmm.getNameTuples();
        result.put(ContextName.RequestPattern, requestPattern);
        return result;
    }

    @Override
    public boolean isAssociatedWithApp(Application app)
    {
        return rmm.isAssociatedWithApp(app);
    }

    @Override
    public boolean isAssociatedWithAppRightward(Application app)
    {
        return rmm.isAssociatedWithAppRightward(app);
    }

    @Override
    public boolean isAssociatedForMap(ModelElement mapScope)
    {
        return rmm.isAssociatedForMap(mapScope);
    }

    @Override
    public boolean isAssociatedForTable(ModelElement mapScope)
    {
        return rmm.isAssociatedForTable(mapScope);
    }

    @Override
    public MetricDisplayInformation[] getPossibleAlertFields()
    {
        return MetricAlertRule.TypesForTransactions;
    }

    @Override
    public boolean isRemoved()
    {
        // The source counts as removed when its manager is removed, or when the manager no longer
        // holds a metric for this request id.
        if (rmm.isRemoved())
            return true;

        if (rmm.hasMetricForRequestId(requestId))
            return false;

        return true;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (!(obj instanceof RequestMetricSource))
            return false;
        RequestMetricSource other = (RequestMetricSource) obj;
        // The cached pattern is not compared. hashCode combines the same two parts, which keeps
        // the two methods consistent.
        return rmm.equals(other.rmm) && (requestId == other.requestId);
    }

    @Override
    public int hashCode()
    {
        return rmm.hashCode() ^ NumberUtils.longHashCode(requestId);
    }

    @Override
    public void encodeIdentifyingInformation(DataOutputStream dos) throws IOException
    {
        // Layout: the version int, the manager's own identifying data, the request id as a long,
        // then the pattern after BlueStringUtils.nonNull. writeUTF throws UTFDataFormatException
        // if the modified UTF-8 form of the pattern exceeds 65535 bytes.
        dos.writeInt(IdentifyingInformationVersion);
        rmm.encodeIdentifyingInformation(dos);
        dos.writeLong(requestId);
        dos.writeUTF(BlueStringUtils.nonNull(requestPattern));
    }

    @Override
    public RequestMetricSource findByIdentifyingInformation(DataInputStream dis) throws IOException
    {
        ModelGraph modelGraph = getModelGraph();
        // Finds a source in this source's own model graph, reading the record with this manager's
        // request metric type.
        return findByIdentifyingInformation(modelGraph, dis, rmm.getRequestMetricType());
    }

    public static RequestMetricSource findByIdentifyingInformation(ModelGraph modelGraph, DataInputStream dis, RequestMetricType requestMetricType) throws IOException
    {
        // Reads the fields in the same order that encodeIdentifyingInformation writes them. A
        // wrong version is rejected before anything else is read.
        int identifyingInformationVersion = dis.readInt();
        if (identifyingInformationVersion != IdentifyingInformationVersion)
        {
            throw new IdentifyingInformationVersionException("Unexpected IdentifyingInformationVersion for ProcessPool: "
                    + identifyingInformationVersion);
        }

        RequestMetricManager manager = RequestMetricManager.findByIdentifyingInformation(modelGraph, dis, requestMetricType);

        long requestId = dis.readLong();
        String expectedPattern = dis.readUTF();

        // The pattern now registered for the id must equal the recorded one. A record whose id now
        // maps to a different pattern, or to none, fails with IOException instead of returning a
        // different request's metric.
        String actualPattern = modelGraph.getRequestIdManager().get(requestId);
        if (!expectedPattern.equals(actualPattern))
        {
            throw new IOException("Unexpected pattern mismatch: " + requestId + " Expected=" + expectedPattern + " Actual=" + actualPattern);
        }
        // Returns the source held by the manager's metric, cast to RequestMetricSource. A manager
        // with no metric for the id falls through to the IOException below.
        if (manager.hasMetricForRequestId(requestId))
        {
            IMetric metric = manager.getMetric(requestId);
            return (RequestMetricSource) metric.getSource();
        }

        throw new IOException("Failed to locate RequestMetricSource: " + manager.getName() + " " + requestId + " " + expectedPattern);
    }

    public ARequestMetricFieldsFinder getGlobalMetricsFinder()
    {
        // Unlike getMetricsFinder, this uses a wildcard process policy and UniversalRollup
        // aggregation, and passes no IP/port or application policy for any manager kind, including
        // ProcessIpPortRequestMetricManager.
        ProcessOnMachinePolicy pomp = ProcessOnMachinePolicy.createWildcard();
        RequestPatternMatchingPolicy pattern = RequestPatternMatchingPolicy.createExact(requestId, requestPattern);
        ARequestMetricFieldsFinder.AggregationType type = ARequestMetricFieldsFinder.AggregationType.UniversalRollup;
        ARequestMetricFieldsFinder result;
        if (rmm instanceof ClientRequestMetricManager)
        {
            result = new ClientRequestMetricFieldsFinder(pomp, rmm.getProtocol().makeProtocolForPolicy(), pattern, null, type);
        }
        else if (rmm instanceof PidOnlyRequestMetricManager)
        {
            result = new ServerRequestMetricFieldsFinder(pomp, rmm.getProtocol().makeProtocolForPolicy(), null, pattern, null, type);
        }
        else if (rmm instanceof ProcessIpPortRequestMetricManager)
        {
            result = new ServerRequestMetricFieldsFinder(pomp, rmm.getProtocol().makeProtocolForPolicy(), null, pattern, null, type);
        }
        else
        {
            throw new UnsupportedOperationException("Unexpected subclass of RequestMetricManager " + rmm.getClass().getSimpleName());
        }
        return result;
    }

    @Override
    public MetricField getMetricField(MetricDisplayInformation fieldType)
    {
        IMetric metric = getMetric();
        // The field is built over an ArtMetric that wraps the metric looked up now, not over the
        // raw metric itself.
        final ArtMetric artMetric = new ArtMetric(metric);
        return new MetricField(artMetric, fieldType);
    }
}
