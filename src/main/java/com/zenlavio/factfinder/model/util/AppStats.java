/*
 * Builds a one-line summary of application contents. For each application it counts machines whose
 * agent has been full volume in recent memory, plus machines, roots, processes, bound ports and
 * links. Each count is added to a running total, and the largest per-application value is kept.
 * Totals are divided by the number of applications to give averages, and each average is printed
 * beside its maximum under a short label.
 */
package com.zenlavio.factfinder.model.util;

import com.zenlavio.factfinder.model.Machine;
import com.zenlavio.factfinder.model.application.AppContents;
import com.zenlavio.factfinder.model.application.Application;

import java.util.Collection;

public class AppStats {
    
    public static String getText(Collection<Application> apps) {
        
        // Each num/max pair holds a total across all applications and the largest
        // single-application value; maxima start at 0, so an empty collection reports 0 for both.
        int numFullVolumeAgents = 0;
        int maxFullVolumeAgents = 0;
        int numMachines = 0;
        int maxMachines = 0;
        int numRoots = 0;
        int maxRoots = 0;
        int numProcesses = 0;
        int maxProcesses = 0;
        int numBoundPorts = 0;
        int maxBoundPorts = 0;
        int numLinks = 0;
        int maxLinks = 0;
        
        for (Application app : apps) {
            AppContents ac = app.getAppContents();
            
            int numFvai = 0;
            
            // Counts only machines whose agent has been full volume recently; this per-application
            // count feeds the c and ^c figures.
            for (Machine m : ac.getAllMachinesInApp()) {
                if (m.hasAgentBeenFullVolumeInRecentMemory()) { 
                    ++numFvai;
                }
            }
            
            // Update machine full volume agent stats
            numFullVolumeAgents += numFvai;
            maxFullVolumeAgents = Math.max(maxFullVolumeAgents, numFvai);

            // Update machine stats
            int machines = ac.getAllMachinesInApp().size();
            numMachines += machines;
            maxMachines = Math.max(maxMachines, machines);
            
            // Update roots stats
            int roots = ac.getRoots().size();
            numRoots += roots;
            maxRoots = Math.max(maxRoots, roots);
            
            // Update process stats
            int processes = ac.getAllProcessesInApp().size();
            numProcesses += processes;
            maxProcesses = Math.max(maxProcesses, processes);

            // Update bound port stats
            int boundPorts = ac.getAllBoundPortsInApp().size();
            numBoundPorts += boundPorts;
            maxBoundPorts = Math.max(maxBoundPorts, boundPorts);

            // Update link stats
            int cLinks = ac.getAllLinksInApp().size();
            numLinks += cLinks;
            maxLinks = Math.max(maxLinks, cLinks);
        }
       
        int numApps = apps.size();
        // Averages are printed to one decimal place, so 3 applications with 7 machines in total
        // give m=2.3; maxima stay whole numbers.
        return String.format("a=%d  c=%.1f ^c=%d  m=%.1f ^m=%d  ro=%.1f ^ro=%d  p=%.1f ^p=%d  b=%.1f ^b=%d  l=%.1f ^l=%d", 
                             numApps,
                             div(numFullVolumeAgents, numApps), maxFullVolumeAgents,
                             div(numMachines,    numApps), maxMachines,
                             div(numRoots,       numApps), maxRoots,
                             div(numProcesses,   numApps), maxProcesses, 
                             div(numBoundPorts,  numApps), maxBoundPorts,
                             div(numLinks,       numApps), maxLinks);
    }
    
    /**
     * Returns 0 instead of dividing when there are no applications, so an empty collection yields
     * averages of 0.0 rather than NaN.
     */
    private static double div(int num, int denom) {
        return denom == 0 ? 0 : (double)num / denom;
    }
}
