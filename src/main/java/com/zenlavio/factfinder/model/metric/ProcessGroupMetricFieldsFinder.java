/*
 * Selects process-group metrics for an alert rule using a machine policy and a process-group
 * policy. findMetricFields walks each machine the machine policy accepts and collects a field from
 * every group on it that the group policy accepts. wouldFind applies both policies to a single
 * group, checking the machine that group reports. Equality, hashing and the rule name are built
 * from the same two policies.
 */
package com.zenlavio.factfinder.model.metric;

import com.zenlavio.factfinder.model.Machine;
import com.zenlavio.factfinder.model.ModelGraph;
import com.zenlavio.factfinder.model.ProcessGroup;
import com.zenlavio.factfinder.model.policy.ModelElementMatchingPolicy;
import com.zenlavio.ms.alerts.metric.MetricAlertRule;
import com.zenlavio.ms.alerts.metric.MetricSource;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class ProcessGroupMetricFieldsFinder 
    extends MetricFieldsFinder
{
    public ProcessGroupMetricFieldsFinder (ModelElementMatchingPolicy<Machine> machinePolicy,
        ModelElementMatchingPolicy<ProcessGroup> processGroupPolicy)
    {
        // Neither policy is null-checked, yet every other method dereferences both, so callers
        // must pass non-null policies.
        this.machinePolicy = machinePolicy;
        this.processGroupPolicy = processGroupPolicy;
    }
    
    public static final long serialVersionUID = 6_724_726_373_097_084_364L;
    
    private final ModelElementMatchingPolicy<Machine> machinePolicy;
    private final ModelElementMatchingPolicy<ProcessGroup> processGroupPolicy;
    
    @Override
    public Collection<MetricField> findMetricFields (ModelGraph graph,
        MetricDisplayInformation mdi, boolean transactionalConsolidationWouldChangeResult)
    {
        final Collection<Machine> allMachines = graph.getAllMachines();
        final Collection<MetricField> result = new ArrayList<>();
        
        for (Machine m : allMachines)
        {
            if (machinePolicy.matches(m))
            {
                // Groups are only scanned on matching machines, so a group on a rejected machine
                // is never tested against the group policy.
                for (ProcessGroup pg : m.getGroups())
                {
                    if (processGroupPolicy.matches(pg))
                    {
                        // The flag is handed to the group, which decides how transactional
                        // consolidation shapes its field.
                        result.add(pg.getMetricField(mdi, transactionalConsolidationWouldChangeResult));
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
        // Decoding is delegated to ProcessGroup; the finder's policies play no part in which
        // source is returned.
        return ProcessGroup.findByIdentifyingInformation(graph, dataIn);
    }
    
    @Override
    public boolean wouldFind (MetricSource metricSrc)
    {
        if (metricSrc instanceof ProcessGroup)
        {
            final ProcessGroup pg = (ProcessGroup) metricSrc;
            // The group policy is tested first, so the machine lookup happens only for groups that
            // pass; any source that is not a ProcessGroup gives false.
            return processGroupPolicy.matches(pg) && machinePolicy.matches(pg.getMachine());
        }
        
        return false;
    }
    
    @Override
    public MetricDisplayInformation[] getTypesThatCanExcludeSomeTraffic ()
    {
        // Uses the same non-transactional filter types as machine rules.
        return MetricAlertRule.NonTransactionalFilterTypes;
    }
        
    @Override
    public String getRuleType ()
    {
        return "Process Group";
    }

    @Override
    public String getRuleName ()
    {
        // Example: a group policy printing "java" and a machine policy printing "host1" give "java
        // on host1".
        return processGroupPolicy.toString() + " on " + machinePolicy.toString();
    }
    
    @Override
    public boolean equals (Object o)
    {
        if (! (o instanceof ProcessGroupMetricFieldsFinder) ) { return false; }
        
        final ProcessGroupMetricFieldsFinder other = (ProcessGroupMetricFieldsFinder) o;
        return machinePolicy.equals(other.machinePolicy)
            && processGroupPolicy.equals(other.processGroupPolicy);
    }

    @Override
    public int hashCode ()
    {
        // XOR of the two hashes keeps equal finders hashing alike, since equals compares exactly
        // these two policies.
        return machinePolicy.hashCode() ^ processGroupPolicy.hashCode();
    }
    
} // end of class ProcessGroupMetricFieldsFinder
