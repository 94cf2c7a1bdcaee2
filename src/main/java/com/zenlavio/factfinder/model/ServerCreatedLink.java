/*
 * A composite link between a client process and a server bound port, keyed by the client's IP,
 * that carries only a link-state metric. Pending reads, hung transactions, read wait and response
 * time from servers are fixed as false or empty. Removal unregisters the link from the BoundPort
 * given at construction before the superclass removal runs. Deserialization re-registers the link
 * with its client and bound port. Identity is a versioned record of the client IP and two bound
 * ports, resolved by looking the link up by IP on the second bound port.
 */
package com.zenlavio.factfinder.model;

import com.zenlavio.factfinder.model.metric.IMetric;
import com.zenlavio.factfinder.model.metric.MetricDisplayInformation;
import com.zenlavio.factfinder.model.metric.MetricFieldsFinder;
import com.zenlavio.factfinder.model.metric.ServerCreatedLinkMetricFieldsFinder;
import com.zenlavio.factfinder.model.metric.derived.ArtMetric;
import com.zenlavio.factfinder.model.metric.raw.IRawMetric;
import com.zenlavio.factfinder.model.metric.raw.NullMetric;
import com.zenlavio.factfinder.model.metric.raw.NullRawMetric;
import com.zenlavio.factfinder.model.metric.raw.data.LinkStateDataPointField;
import com.zenlavio.factfinder.model.policy.IpPortMatchingPolicy;
import com.zenlavio.factfinder.model.policy.ProcessOnMachinePolicy;
import com.zenlavio.util.IPv4;
import com.zenlavio.util.IPvX;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;

public class ServerCreatedLink extends CompositeLink
{
    public static final long serialVersionUID = -6832328399246425015L;
    
    /**
     * IP of the client machine.
     */
    private final IPvX clientIP;
    
    /**
     * Created once in the constructor and never replaced; tickMetrics and stasis act only on this
     * metric.
     */
    private final IRawMetric<LinkStateDataPointField> linkStateMetric;
    
    /**
     * The BoundPort from which this link removes itself when it is removed.
     */
    private final BoundPort boundPortToRemoveFrom;
    
    /**
     * Written first by encodeIdentifyingInformation and required to match on read.
     */
    private static final int IdentifyingInformationVersion = 1;
    
    /**
     * The metric is created after super(client, server), from the graph reached through this link.
     * finalCreationWork runs last, once every field is set.
     */
    public ServerCreatedLink(IPvX clientIP,
                             Process client, BoundPort server,
                             BoundPort boundPortToRemoveFrom)
    {
        super(client, server);
        
        this.clientIP = clientIP;
        this.boundPortToRemoveFrom = boundPortToRemoveFrom;
        
        this.linkStateMetric = getModelGraph().getMetricFactory()
            .createRawMetric(LinkStateDataPointField.MyFieldTranslator, this);
        
        this.finalCreationWork();
    }

    @Override
    public IRawMetric<LinkStateDataPointField> getLinkStateMetric()
    {
        return linkStateMetric;
    }
    
    
    
    @Override
    public boolean arePendingReadsGrowing()
    {
        return false;
    }
    
    
    
    @Override
    public boolean hasHungTransactions()
    {
        return false;
    }
    
    
    
    public IPvX getClientIP()
    {
        return clientIP;
    }
    
    
    
    /**
     * The isRemoved check stops a repeated removal from asking the bound port again. The
     * deregistration happens before super.removeThyself, while isRemoved is still false.
     */
    @Override
    protected void removeThyself()
    {
        if (!this.isRemoved())
            this.boundPortToRemoveFrom.removeServerCreatedLink(this);
        
        super.removeThyself();
    }
    
    
    
    @Override
    public void tickMetrics(long currentAbsoluteTimeMs)
    {
        this.linkStateMetric.tick(currentAbsoluteTimeMs);
    }
    
    
    
    @Override
    public void stasis()
    {
        this.linkStateMetric.stasis();
    }
    
    
    
    @Override
    protected boolean shouldBeFaded()
    {
        // Always faded when the client machine's agent runs at full volume.
        if (this.getClient().getMachine().isAgentFullVolume())
            return true;
        
        return super.shouldBeFaded();
    }
    
    
    
    /**
     * Always an ART metric over an empty metric, so this link reports no response time from
     * servers.
     */
    @Override
    public IMetric getAverageResponseTimeFromServersMetric()
    {
        return new ArtMetric(NullMetric.emptyMetric());
    }
    
    

    @Override
    public IRawMetric getReadWaitMetric()
    {
        return NullRawMetric.emptyMetric();
    }
    
    
    
    /**
     * Reports the IPv4 wildcard address in place of a specific server address.
     */
    @Override
    public IPvX getSpecificServerIP()
    {
        return IPv4.ANY;
    }



    /**
     * The link's machine is the server's machine, not the client's.
     */
    @Override
    public Machine getMachine()
    {
        return this.getServerMachine();
    }
    
    
    
    /**
     * Runs default field restoration first, then re-registers this link with its client process
     * and its bound port through their deserialization hooks.
     */
    private void readObject(ObjectInputStream stream) throws IOException, ClassNotFoundException
    {
        stream.defaultReadObject();
        this.getClient().addCompositeLinkForDeserialization(this);
        this.getBoundPort().addCompositeLinkForDeserialization(this);
    }

    /**
     * Writes the version, the client IP, the bound port from getBoundPort, then
     * boundPortToRemoveFrom; the static reader consumes them in that order.
     */
    @Override
    public void encodeIdentifyingInformation(DataOutputStream out) throws IOException
    {
        out.writeInt(IdentifyingInformationVersion);
        clientIP.encodeIdentifyingInformation(out);
        this.getBoundPort().encodeIdentifyingInformation(out);
        boundPortToRemoveFrom.encodeIdentifyingInformation(out);
    }

    @Override
    public ServerCreatedLink findByIdentifyingInformation(DataInputStream in) throws IOException
    {
        return findByIdentifyingInformation(this.getModelGraph(), in);
    }
    
    public static ServerCreatedLink findByIdentifyingInformation(ModelGraph mg,
                                                                 DataInputStream in) throws IOException
    {
        int version = in.readInt();
        if (version != IdentifyingInformationVersion)
            throw new IdentifyingInformationVersionException
                ("Unexpected IdentifyingInformationVersion for ClientCreatedLink: " + version);
        
        IPvX       ip                = IPvX.findByIdentifyingInformation(in);
        
        // The first BoundPort is read only to advance the stream; the link is looked up
        // on the BoundPort it is registered with.
        BoundPort.findByIdentifyingInformation(mg, in);
        // This second value is the one written from boundPortToRemoveFrom, and the link is
        // searched for among its server-created links by client IP.
        BoundPort boundPort        = BoundPort.findByIdentifyingInformation(mg, in);

        // Both a missing link and a link of another CompositeLink type become an IOException, so
        // callers never receive null.
        CompositeLink existing = boundPort.getServerCreatedLink(ip);
        
        if (existing == null)
            throw new IOException("Failed to locate ServerCreatedLink: " + ip + " to " +
                                  boundPort.getName());
        
        if (!(existing instanceof ServerCreatedLink))
            throw new IOException("Located a CompositeLink, but hoped to find a ServerCreatedLink: "
                                  + ip + " to " + boundPort.getName());
        
        return (ServerCreatedLink)existing;
    }

    /**
     * Returns null rather than an empty array.
     */
    @Override
    public MetricDisplayInformation[] getPossibleAlertFields()
    {
        return null;
    }

    /**
     * Combines the client's process policy, the bound port's effective process policy and a
     * matcher for the bound port's IpPort, so the finder covers both ends of this link.
     */
    @Override
    public MetricFieldsFinder getMetricsFinder()
    {
        ProcessOnMachinePolicy po1 = this.getClient().getProcessOnMachinePolicy();
        ProcessOnMachinePolicy po2 = this.getBoundPort().getEffectiveProcessOnMachinePolicy();
        IpPortMatchingPolicy   ipm = new IpPortMatchingPolicy(this.getBoundPort().getIpPort());
        
        return new ServerCreatedLinkMetricFieldsFinder(po1, po2, ipm);
    }
}
