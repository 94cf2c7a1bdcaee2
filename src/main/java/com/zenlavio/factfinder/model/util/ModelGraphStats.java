/*
 * Gathers size statistics from a model graph in one pass and formats them as a compact text line.
 * The private constructor walks every machine, its processes and each process's outgoing composite
 * links. It sums bound ports, groups, processes, links, request metrics and auto-trace events, and
 * keeps per-item maxima. Process pools with a causality manager add into the shared
 * causalityStats. Graph-wide counts for alerts, request ids, DNS addresses and agents are read
 * afterwards. getStats builds one snapshot, and getLongText prints it.
 */
package com.zenlavio.factfinder.model.util;

import com.zenlavio.factfinder.model.ClientCreatedLink;
import com.zenlavio.factfinder.model.CompositeLink;
import com.zenlavio.factfinder.model.Machine;
import com.zenlavio.factfinder.model.ModelGraph;
import com.zenlavio.factfinder.model.Process;
import com.zenlavio.factfinder.model.ProcessPool;
import com.zenlavio.factfinder.model.tx.CausalityStats;

import java.util.Set;

public class ModelGraphStats {
    public int numBoundPorts;
    public int maxBoundPorts;
    public int numGroups;
    public int maxGroups;
    public int numProcesses;
    public int maxProcesses;
    public int numOutLinks;
    public int maxOutLinks;
    public int numClientRequestMetrics;
    public int maxClientRequestMetrics;
    public int numServerRequestMetrics;
    public int maxServerRequestMetrics;
    public int autoTraceEvents;
    public int numActiveAlerts;
    public int numClearedAlerts;
    public int numRequestIds;
    public int numMachines;
    public int numDomainNameIPs;
    public int numFullVolumeAgents;
    public int numConnectedAgents;
    
    /**
     * Created per instance and filled by markStats on each process pool that has a causality
     * manager; its four counters end the long text.
     */
    public CausalityStats causalityStats = new CausalityStats();
    
    /**
     * Totals cover the whole graph, while each max field is the largest single value: ^b/m, ^g/m
     * and ^p/m are per machine, ^l/p per process, ^sr/p per process pool and ^cr/l per
     * client-created link.
     */
    private ModelGraphStats(ModelGraph modelGraph) {
        Set<Machine> machines = modelGraph.getAllMachines();
        numMachines = machines.size();
        for (Machine m : machines) {
            int numBoundPorts = m.getAllBoundPorts().size();
            this.numBoundPorts += numBoundPorts;
            maxBoundPorts = Math.max(maxBoundPorts, numBoundPorts);

            int numGroups = m.getGroups().size();
            this.numGroups += numGroups;
            maxGroups = Math.max(maxGroups, numGroups);

            Set<Process> processes = m.getAllProcesses();
            int numProcesses = processes.size();
            this.numProcesses += numProcesses;
            maxProcesses = Math.max(maxProcesses, numProcesses);

            // Server request metrics and auto-trace events come only from ProcessPool instances;
            // other processes contribute only their outgoing links.
            for (Process p : processes) {
                if (p instanceof ProcessPool) {
                    ProcessPool pp = (ProcessPool)p;
                    int numRequestMetrics = pp.getRequestMetricCount();
                    this.numServerRequestMetrics += numRequestMetrics;
                    maxServerRequestMetrics = Math.max(maxServerRequestMetrics, numRequestMetrics);
                    this.autoTraceEvents += pp.getNumAutoTraceEvents();
                    
                    if (pp.getCausalityManager() != null) {
                        pp.getCausalityManager().markStats(causalityStats);
                    }
                }
                
                int numOutLinks = p.getOutCompositeLinks().size();
                this.numOutLinks += numOutLinks;
                maxOutLinks = Math.max(maxOutLinks, numOutLinks);
                
                // Client request metrics are counted only on ClientCreatedLink instances, and
                // auto-trace events from these links add to the same total as those from process
                // pools.
                for (CompositeLink cl : p.getOutCompositeLinks()) {
                    if (cl instanceof ClientCreatedLink) {
                        int numRequestMetrics = ((ClientCreatedLink)cl).getRequestMetricCount();
                        this.numClientRequestMetrics += numRequestMetrics;
                        maxClientRequestMetrics = Math.max(maxClientRequestMetrics, numRequestMetrics);
                        this.autoTraceEvents += ((ClientCreatedLink)cl).getNumAutoTraceEvents();
                    }
                }
            }
        }
        
        // Graph-wide counts are read once after the walk and do not depend on the loops above.
        numActiveAlerts     = modelGraph.getAlertHistory().getNumActiveAlerts();
        numClearedAlerts    = modelGraph.getAlertHistory().getNumClearedAlerts();
        numRequestIds       = modelGraph.getRequestIdManager().getNumRequestIds();
        numDomainNameIPs    = modelGraph.getDomainNameSystem().getNumIps();
        numFullVolumeAgents = modelGraph.getNumFullVolumeAgents();
        numConnectedAgents  = modelGraph.getNumConnectedAgents();
    }
    
    public static ModelGraphStats getStats(ModelGraph modelGraph) {
        return new ModelGraphStats(modelGraph);
    }
    
    public static String getText(ModelGraph modelGraph, int numEvents, int numBoundPorts) {
        // Prefixes the caller's event and bound-port counts, so 120 and 8 give ev=120 bu=8 before
        // the long text; this bound-port argument is separate from the b total computed from the
        // graph.
        return String.format("ev=%d bu=%d ", numEvents, numBoundPorts) + getText(modelGraph);
    }
    
    public static String getText(ModelGraph mg) {
        return getStats(mg).getLongText();
    }
    
    public String getLongText() {
        // Pairs each total with its maximum; c shows full-volume agents over connected agents, for
        // example c=2/5.
        return String.format("c=%d/%d m=%d dns=%d b=%d ^b/m=%d g=%d ^g/m=%d p=%d ^p/m=%d l=%d ^l/p=%d rid=%d sr=%d ^sr/p=%d cr=%d ^cr/l=%d at=%d aa=%d ca=%d c.i=%d c.n=%d c.o=%d c.ol=%d", 
                             this.numFullVolumeAgents, this.numConnectedAgents, this.numMachines, this.numDomainNameIPs,
                             this.numBoundPorts,    this.maxBoundPorts,
                             this.numGroups,        this.maxGroups,
                             this.numProcesses,     this.maxProcesses,
                             this.numOutLinks,      this.maxOutLinks,
                             this.numRequestIds,
                             this.numServerRequestMetrics, this.maxServerRequestMetrics,
                             this.numClientRequestMetrics, this.maxClientRequestMetrics,
                             this.autoTraceEvents,
                             this.numActiveAlerts,
                             this.numClearedAlerts,
                             this.causalityStats.numICObjects,
                             this.causalityStats.numNoOutputLongs,
                             this.causalityStats.numOCObjects,
                             this.causalityStats.numOCLongs);
    }
    
    /**
     * Sum of server-side pool metrics and client-side link metrics.
     */
    public int getTotalNumRequestMetrics() {
        return this.numServerRequestMetrics + this.numClientRequestMetrics;
    }
}
