package com.zenlavio.factfinder.ui.map.render;

import com.zenlavio.factfinder.model.Process;
import com.zenlavio.factfinder.model.ProcessGroup;
import com.zenlavio.factfinder.model.application.AppContents;
import com.zenlavio.factfinder.model.metric.MetricDisplayInformation;
import com.zenlavio.factfinder.ui.model.YFilesModelMapper;

import java.util.Comparator;

/**
 * This comparator implements a default comparison semantics for process groups,
 * which mostly revolve around visibility criteria, but eventually fall onto
 * naming differences.
 */
public class ProcessGroupComparator implements Comparator<ProcessGroup> {

    private final YFilesModelMapper yFilesModelMapper;
    private final AppContents appContents;

	/**
	 * @param yFilesModelMapper The {@link YFilesModelMapper} instance this comparator will use in querying the application model.
	 */
	public ProcessGroupComparator(YFilesModelMapper yFilesModelMapper) {
	    this.yFilesModelMapper = yFilesModelMapper;
	    this.appContents = yFilesModelMapper.getAppContents();
	}
	
	@Override
	public int compare(ProcessGroup pg1, ProcessGroup pg2) {
	    // Zone ordering applies if either group's machine shows non-app groups. Groups without a zone go after those with
	    // one, and zone names equal apart from case fall through.
	    if (yFilesModelMapper.isShowingNonAppGroups(pg1.getMachine())
	            || yFilesModelMapper.isShowingNonAppGroups(pg2.getMachine())) {
	        String zone1 = pg1.getGroupZoneNamePossiblyGlobal();
	        String zone2 = pg2.getGroupZoneNamePossiblyGlobal();
            if (zone1 == null && zone2 != null) {
                return 1;
            } else if (zone1 != null && zone2 == null) {
                return -1;
            } else if (zone1 != null && zone2 != null) {
                // both have zones - if they differ, use the string comparison results
                if (zone1.compareToIgnoreCase(zone2) != 0) {
                    return zone1.compareToIgnoreCase(zone2);
                }
            }
        }
        
	    // put all nodes associated with the application first
        boolean pg1InApplication = appContents.intersectsWithProcessGroup(pg1);
        boolean pg2InApplication = appContents.intersectsWithProcessGroup(pg2);
		if (!pg1InApplication && pg2InApplication) {
			return 1;
		}
		if (pg1InApplication && !pg2InApplication) {
			return -1;
		}
		
		if (pg1InApplication && pg2InApplication) {
		    // put all entry points top
            boolean pg1isEntryPoint = appContents.isEntryPoint(pg1);
            boolean pg2isEntryPoint = appContents.isEntryPoint(pg2);
            if (!pg1isEntryPoint && pg2isEntryPoint) {
                return 1;
            } else if (pg1isEntryPoint && !pg2isEntryPoint) {
                return -1;
            }
		}
		
		// put all faded nodes last
		if (pg1.indicatesAsFaded() && !pg2.indicatesAsFaded()) {
			return 1;
		}
		if (!pg1.indicatesAsFaded() && pg2.indicatesAsFaded()) {
			return -1;
		}
		
		// put nodes with attractions top, if there is a difference
		boolean pg1HasAttractions = processGroupHasAttractions(pg1, yFilesModelMapper);
        boolean pg2HasAttractions = processGroupHasAttractions(pg2, yFilesModelMapper);
        if (!pg1HasAttractions && pg2HasAttractions) {
            return 1;
        }
        if (pg1HasAttractions && !pg2HasAttractions) {
            return -1;
        }

		// put nodes with higher visibility first
		if (pg1.getVisibility() != pg2.getVisibility()) {
			return pg2.getVisibility().compareTo(pg1.getVisibility());
		}

		// A group has visible edges if any of its processes does. Each scan stops at the first
		// hit, and a group with no processes counts as having none.
		boolean pg1HasVisibleEdges = false;
		boolean pg2HasVisibleEdges = false;
		ProcessComparator pc = new ProcessComparator(yFilesModelMapper);
		for (Process pd : pg1.getProcesses()) {
			boolean visible = pc.hasVisibleEdges(pd);
			if (visible) {
				pg1HasVisibleEdges = true;
				break;
			}
		}

		for (Process pd : pg2.getProcesses()) {
			boolean visible = pc.hasVisibleEdges(pd);
			if (visible) {
				pg2HasVisibleEdges = true;
				break;
			}
		}

		// put groups with visible edges top
		if (!pg1HasVisibleEdges && pg2HasVisibleEdges) {
			return 1;
		}
		if (pg1HasVisibleEdges && !pg2HasVisibleEdges) {
			return -1;
		}

		Number m1v = pg1.getAverageResponseTimeToClientsMetric().getReportValue(MetricDisplayInformation.MetricType.AverageResponseTime);
		Number m2v = pg2.getAverageResponseTimeToClientsMetric().getReportValue(MetricDisplayInformation.MetricType.AverageResponseTime);

		// Same response-time rule as ProcessComparator: groups with a value come first, then
		// larger values first. E.g. 250 against 400 gives 1, putting pg2 ahead.
		if (m1v != null) {
			if (m2v == null) {
				return -1;
			}

			// put higher metric values top (i.e. metric 1 value larger than 2 --> negative)
			long m1 = m1v.longValue();
			long m2 = m2v.longValue();
			if (m1 != m2) {
				return Long.compare(m2, m1);
			}
		} else if (m2v != null) {
			return 1;
		}

		// Case-insensitive name order, then identity hash codes as the last tie-breaker.
		int ci = pg1.getName().compareToIgnoreCase(pg2.getName());
		if (ci != 0) {
			return ci;
		}

		return System.identityHashCode(pg1) - System.identityHashCode(pg2);
	}

	/**
	 * Checks if the ProcessGroup has attractions, by looking at all processes.
	 * 
	 * @param processGroup The ProcessGroup to look at
	 * @return true if any process of the ProcessGroup has attractions
	 */
	public static boolean processGroupHasAttractions(ProcessGroup processGroup, YFilesModelMapper yFilesModelMapper)  {
	    // Returns true as soon as one process has an attraction. An empty group yields false.
	    for (Process process : processGroup.getProcesses()) {
	        if (ProcessComparator.processHasAttractions(process, yFilesModelMapper)) {
	            return true;
	        }
	    }
	    return false;
	}
}
