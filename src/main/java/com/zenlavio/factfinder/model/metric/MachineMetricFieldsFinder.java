/*
 * Selects per-machine metrics for a machine alert rule using one machine matching policy.
 * findMetricFields collects a field from every machine in the graph that the policy accepts, and
 * wouldFind applies the same test to a single metric source. Equality, hashing and the rule name
 * are all derived from that policy.
 */
package com.zenlavio.factfinder.model.metric;

import com.zenlavio.factfinder.model.Machine;
import com.zenlavio.factfinder.model.ModelGraph;
import com.zenlavio.factfinder.model.policy.ModelElementMatchingPolicy;
import com.zenlavio.factfinder.model.policy.OrOverSetPolicy;
import com.zenlavio.factfinder.model.policy.WildcardPolicy;
import com.zenlavio.factfinder.ui.alerts.AMetricAlertContextPanel;
import com.zenlavio.factfinder.ui.alerts.MachineContextPanel;
import com.zenlavio.ms.alerts.metric.MetricAlertRule;
import com.zenlavio.ms.alerts.metric.MetricSource;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class MachineMetricFieldsFinder 
    extends MetricFieldsFinder
{
    public MachineMetricFieldsFinder (ModelElementMatchingPolicy<Machine> machinePolicy)
    {
        // The policy is not null-checked, yet every other method dereferences it, so callers must
        // pass a non-null policy.
        this.policy = machinePolicy;
    }
    
    public static final long serialVersionUID = 6_239_311_992_662_338_537L;

    /**
     * Shared constant returned by getRuleType, so the type label is written in one place.
     */
    public static final String RuleType = "Machine";
    
    private final ModelElementMatchingPolicy<Machine> policy;
    private transient MetricDisplayInformation.MetricType[] possibleMetricTypes;
    private transient String targetName;
    
    @Override
    public Collection<MetricField> findMetricFields (ModelGraph graph, MetricDisplayInformation mdi, boolean transactionalConsolidationWouldChangeResult)
    {
        final Collection<Machine> allMachines = graph.getAllMachines();
        final Collection<MetricField> result = new ArrayList<>();
        
        for (Machine m : allMachines)
        {
            if (policy.matches(m))
            {
                // The flag is passed through to the machine, which decides how transactional
                // consolidation shapes its field.
                result.add(m.getMetricField(mdi, transactionalConsolidationWouldChangeResult));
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
        // Decoding is delegated to Machine; the finder's policy plays no part in which source is
        // returned.
        return Machine.findByIdentifyingInformation(graph, dataIn);
    }
    
    @Override
    public boolean wouldFind (MetricSource metricSrc)
    {
        // Only Machine sources can match; any other source type, including null, gives false.
        if (metricSrc instanceof Machine)
        {
            final Machine m = (Machine) metricSrc;
            return policy.matches(m);
        }
        
        return false;
    }
    
    @Override
    public MetricDisplayInformation[] getTypesThatCanExcludeSomeTraffic ()
    {
        return MetricAlertRule.NonTransactionalFilterTypes;
    }

    @Override
    public String getRuleType ()
    {
        return RuleType;
    }

    @Override
    public String getRuleName ()
    {
        // A set-based policy with more than one member is summarised by its count, e.g. 3 members
        // give "3 machines"; a single-member set or any other policy falls back to its own
        // toString.
        if (policy instanceof OrOverSetPolicy)
        {
            final int numItems = ((OrOverSetPolicy) policy).getNumItems();
            if (numItems > 1)
            {
                return numItems + " machines";
            }
        }
        return policy.toString();
    }

    public ModelElementMatchingPolicy<Machine> getPolicy ()
    {
        return policy;
    }

    @Override
    public boolean equals (Object o)
    {
        if (! (o instanceof MachineMetricFieldsFinder) ) { return false; }
        
        final MachineMetricFieldsFinder other = (MachineMetricFieldsFinder) o;
        return policy.equals(other.policy);
    }

    @Override
    public int hashCode ()
    {
        return policy.hashCode();
    }
    
    @Override
    public AMetricAlertContextPanel createContextPanel (MetricSource metricSrc)
    {
        // The panel receives this finder together with a second finder that matches every machine.
        final MachineMetricFieldsFinder placeholderFinder = 
            new MachineMetricFieldsFinder(WildcardPolicy.createMachine());
        return new MachineContextPanel(this, placeholderFinder, metricSrc);
    }

} // end of class MachineMetricFieldsFinder
