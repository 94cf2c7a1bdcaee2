/*
 * Selects the client-to-server link metrics for a link alert rule. A client process policy, a
 * server process policy and a through IP/port policy decide which composite links qualify.
 * findMetricFields walks the graph from client machines down to each process's outgoing composite
 * links. wouldFind answers the same question for a single link, or for a box-to-box edge holding
 * several. Both hand the server side to matchesServerPolicies, and readResolve turns two older
 * stored forms into the current three-policy shape.
 */
package com.zenlavio.factfinder.model.metric;

import com.zenlavio.factfinder.model.BoundPort;
import com.zenlavio.factfinder.model.BoxToBoxEdge;
import com.zenlavio.factfinder.model.ClientCreatedLink;
import com.zenlavio.factfinder.model.CompositeLink;
import com.zenlavio.factfinder.model.Machine;
import com.zenlavio.factfinder.model.ModelGraph;
import com.zenlavio.factfinder.model.policy.IpPortMatchingPolicy;
import com.zenlavio.factfinder.model.policy.LinkMatchingPolicy;
import com.zenlavio.factfinder.model.policy.ModelElementMatchingPolicy;
import com.zenlavio.factfinder.model.policy.ProcessOnMachinePolicy;
import com.zenlavio.factfinder.model.policy.WildcardPolicy;
import com.zenlavio.factfinder.ui.alerts.AMetricAlertContextPanel;
import com.zenlavio.factfinder.ui.alerts.LinkContextPanel;
import com.zenlavio.ms.alerts.metric.MetricAlertRule;
import com.zenlavio.ms.alerts.metric.MetricSource;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class LinkMetricFieldsFinder
    extends MetricFieldsFinder
{
    /**
     * Uses a freshly built IpPortMatchingPolicy as the through-port policy; readResolve also
     * relies on this constructor to fill that policy in for older stored forms.
     */
    public LinkMetricFieldsFinder (ProcessOnMachinePolicy client, ProcessOnMachinePolicy server)
    {
        this(client, server, new IpPortMatchingPolicy());
    }
    
    public LinkMetricFieldsFinder (ProcessOnMachinePolicy client, ProcessOnMachinePolicy server, 
        IpPortMatchingPolicy throughIpPortPolicy)
    {
        // Each null is rejected here, so equals, hashCode and the matching code can dereference
        // all three fields without further checks.
        if (client == null) {
            throw new NullPointerException("clientPolicy");
        }
        if (server == null) {
            throw new NullPointerException("serverPolicy");
        }
        if (throughIpPortPolicy == null) {
            throw new NullPointerException("serverIpPortPolicy");
        }
        this.clientPolicy = client;
        serverPolicy = server;
        serverIpPortPolicy = throughIpPortPolicy;
    }
    
    public static final long serialVersionUID = -4_706_702_125_183_690_529L;

    private final ProcessOnMachinePolicy clientPolicy;
    private final ProcessOnMachinePolicy serverPolicy;
    private final IpPortMatchingPolicy serverIpPortPolicy;
    private transient String targetName;
    
    public ProcessOnMachinePolicy getClientPolicy() { return clientPolicy; }
    public ProcessOnMachinePolicy getServerPolicy() { return serverPolicy; }
    public IpPortMatchingPolicy getServerIpPortPolicy() { return serverIpPortPolicy; }
    
    @Override
    public Collection<MetricField> findMetricFields (ModelGraph graph, 
        MetricDisplayInformation mdi, boolean transactionalConsolidationWouldChangeResult)
    {
        final Collection<Machine> allMachines = graph.getAllMachines();
        final Collection<MetricField> result = new ArrayList<>();
        
        for (Machine m : allMachines)
        {
            // The machine test is made once per machine, before the process loop, so processes on
            // a non-matching machine are never examined.
            if (clientPolicy.matchesMachine(m))
            {
                for (com.zenlavio.factfinder.model.Process p : m.getAllProcesses())
                {
                    if (clientPolicy.matchesProcessAndZone(p))
                    {
                        // Unless the caller says transactional consolidation would change the
                        // result, processes flagged non-transactional are skipped along with all
                        // their outgoing links.
                        if (transactionalConsolidationWouldChangeResult || ! p.isNonTransactional())
                        {
                            for (CompositeLink cl : p.getOutCompositeLinks())
                            {
                                if (matchesServerPolicies(cl))
                                {
                                    // The same flag governs the server side: without it, a link
                                    // counts only when its bound port has a transactional
                                    // acceptor. With the flag true, both transactional filters are
                                    // bypassed and every link passing the policies is added.
                                    if (transactionalConsolidationWouldChangeResult || cl.getBoundPort().hasTransactionalAcceptor())
                                    {
                                        result.add(cl.getMetricField(mdi));
                                    }
                                }
                            }
                        }

                    }
                }
            }
        }
        
        return result;
    } // end of findMetricFields()
    
    /**
     *  @see com.zenlavio.factfinder.model.metric.MetricFieldsFinder#findByIdentifyingInformation(com.zenlavio.factfinder.model.ModelGraph, java.io.DataInputStream)
     */
    @Override
    public MetricSource findByIdentifyingInformation (final ModelGraph graph, final DataInputStream dataIn) 
        throws IOException 
    {
        // Decoding is delegated to ClientCreatedLink, so the stream must be in the form it reads;
        // this finder's policies play no part in what is returned.
        return ClientCreatedLink.findByIdentifyingInformation(graph, dataIn);
    }
    

    @Override
    public boolean wouldFind (MetricSource metricSrc)
    {
        // An edge matches if any of its composite links matches, each link being tested through
        // the CompositeLink branch below; an edge none of whose links match falls through to the
        // remaining checks.
        if (metricSrc instanceof BoxToBoxEdge)
        {
            for (CompositeLink cl : ((BoxToBoxEdge) metricSrc).getCompositeLinks())
            {
                if (wouldFind(cl))
                {
                    return true;
                }
            }
        }
        
        if (metricSrc instanceof CompositeLink)
        {
            final CompositeLink cl = (CompositeLink) metricSrc;
            // The client is checked with one matches call on the link's client rather than the
            // machine-then-process steps of findMetricFields, and no transactional filtering is
            // applied here.
            if (clientPolicy.matches(cl.getClient()))
            {
                if (matchesServerPolicies(cl))
                {
                    return true;
                }
            }
        }
            
        return false;
    } // end of wouldFind()



    @Override
    public MetricDisplayInformation[] getTypesThatCanExcludeSomeTraffic ()
    {
        return MetricAlertRule.TypesForLinks;
    }

    @Override
    public String getRuleType ()
    {
        return "Link";
    }
    
    @Override
    public String getRuleName ()
    {
        // Example: client target "web" and server target "db" give "web to db", followed by
        // whatever through-text the IP/port policy yields.
        return clientPolicy.getTargetName() + " to " + serverPolicy.getTargetName()
                + IpPortMatchingPolicy.getThroughTargetText(serverIpPortPolicy);
    }
    
    @Override
    public String getAlertsTabContext ()
    {
        // Puts client and server on separate lines of the HTML label, with "to" between them,
        // instead of the single-line rule name used by the base class.
        return "<html>" + getRuleType() + "<br><b>" + clientPolicy.getTargetName() + "<br>to<br>" 
                + serverPolicy.getTargetName() + IpPortMatchingPolicy.getThroughTargetText(serverIpPortPolicy);
    }

    @Override
    public boolean equals (Object o)
    {
        if ( ! (o instanceof LinkMetricFieldsFinder) ) { return false; }
        final LinkMetricFieldsFinder other = (LinkMetricFieldsFinder) o;
        
        return clientPolicy.equals(other.clientPolicy)
                && serverPolicy.equals(other.serverPolicy)
                && serverIpPortPolicy.equals(other.serverIpPortPolicy);
    } // end of equals()

    @Override
    public int hashCode ()
    {
        // XOR makes the hash ignore order, so a finder with client and server policies swapped
        // hashes the same but is not equal; equal finders still always hash alike.
        return (clientPolicy.hashCode() ^ serverPolicy.hashCode())
            ^ serverIpPortPolicy.hashCode();
    }
    
    protected Object readResolve ()
    {
        // A non-null policy marks the older stored form that held one link policy. It is rebuilt
        // as a server policy matching any process on the link policy's server machines, paired
        // with the old client policy.
        if (policy != null)
        {
            // older serialized form that stored a single link policy
            final LinkMatchingPolicy linkPolicy = (LinkMatchingPolicy) policy;
            
            final ProcessOnMachinePolicy serverPolicy = new ProcessOnMachinePolicy(
                WildcardPolicy.createProcess(), linkPolicy.getServerMachinePolicy());
            
            return new LinkMetricFieldsFinder(linkPolicy.getClientPolicy(), serverPolicy);
        }
        
        // Forms stored before the IP/port policy existed come back with this field null; the
        // two-argument constructor supplies the default policy.
        if (serverIpPortPolicy == null)
        {
            // older serialized form without an IP/port policy
            return new LinkMetricFieldsFinder(clientPolicy, serverPolicy);
        }
        
        return this;
    }

    /**
     * Set to null at construction and never assigned by this class; readResolve reads it only to
     * recognise the older single-policy stored form.
     */
    private final ModelElementMatchingPolicy<CompositeLink> policy = null;
    
    @Override
    public AMetricAlertContextPanel createContextPanel (MetricSource metricSrc)
    {
        // The panel shape follows the source type: an edge, a single link, or no source at all for
        // anything else, including null.
        if (metricSrc instanceof BoxToBoxEdge)
        {
            return new LinkContextPanel(this, (BoxToBoxEdge) metricSrc);
        }
        
        if (metricSrc instanceof CompositeLink)
        {
            return new LinkContextPanel(this, (CompositeLink) metricSrc);
        }
        
        return new LinkContextPanel(this);
    }
    
    /**
     *  @return True if the specified CompositeLink would match any server policy
     */
    private boolean matchesServerPolicies (CompositeLink compositeLink)
    {
        final BoundPort boundPort = compositeLink.getBoundPort();
        
        // (note: this looks for possible alert metric fields instead of visible
        // metric fields.)
        if (compositeLink.getPossibleAlertFields() != null
                && serverIpPortPolicy.matches(boundPort.getIpPort()))
        {
            // Returns true on the first accepting process that satisfies the server policy; a port
            // with no accepting processes never matches.
            for (com.zenlavio.factfinder.model.Process potentialServerProcess : boundPort.getAcceptingProcesses())
            {
                if (serverPolicy.matches(potentialServerProcess))
                {
                    return true;
                }
            }
        }
        
        return false;
    } // end of matchesServerPolicies()

} // end of class LinkMetricFieldsFinder
