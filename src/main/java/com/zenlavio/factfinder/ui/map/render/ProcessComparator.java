package com.zenlavio.factfinder.ui.map.render;

import com.zenlavio.factfinder.model.CompositeLink;
import com.zenlavio.factfinder.model.Process;
import com.zenlavio.factfinder.model.application.AppContents;
import com.zenlavio.factfinder.model.metric.MetricDisplayInformation;
import com.zenlavio.factfinder.ui.map.attraction.AttractionManager;
import com.zenlavio.factfinder.ui.model.YFilesModelMapper;

import java.util.Comparator;

/**
 * This comparator implements a default comparison semantics for
 * {@link com.zenlavio.factfinder.model.Process}es, which mostly revolve
 * around visibility criteria, but eventually fall onto naming differences.
 * However, if {@link YFilesModelMapper#isShowingNonAppGroups} returns
 * true, the first criterion in effect is to sort by zone name.
 */
public class ProcessComparator implements Comparator<Process> {
	
	private final YFilesModelMapper yFilesModelMapper;
	private final AppContents appContents;
	
	/**
	 * @param yFilesModelMapper The {@link YFilesModelMapper} instance to use for application model queries.
	 */
	public ProcessComparator(YFilesModelMapper yFilesModelMapper) {
		this.yFilesModelMapper = yFilesModelMapper;
		this.appContents = yFilesModelMapper.getAppContents();
	}

	@Override
	public int compare(Process pd1, Process pd2) {
	    // Zone ordering applies only while non-app groups are shown for pd1's machine. Processes
	    // without a zone sort after those with one. Zones that differ only in case fall through to
	    // the later criteria.
	    if (yFilesModelMapper.isShowingNonAppGroups(pd1.getMachine())) {
    	    String zone1 = pd1.getProcessZoneNamePossiblyGlobal();
    	    String zone2 = pd2.getProcessZoneNamePossiblyGlobal();
            if (zone1 == null && zone2 != null) {
                return 1;
            } else if (zone1 != null && zone2 == null) {
                return -1;
            } else if (zone1 != null && zone2 != null) {
                // both have zones - if they differ, use the string comparison results
                if (!zone1.equalsIgnoreCase(zone2)) {
                    return zone1.compareToIgnoreCase(zone2);
                }
            }
        }
	    
	    // put all known application members first
        boolean pd1isApp = appContents.contains(pd1) || appContents.isEntryPoint(pd1);
        boolean pd2isApp = appContents.contains(pd2) || appContents.isEntryPoint(pd2);
		if (!pd1isApp && pd2isApp) {
			return 1;
		} else if (pd1isApp && !pd2isApp) {
			return -1;
		} else if (pd1isApp && pd2isApp) {
		    // put all entry points top
		    boolean pd1isEntryPoint = appContents.isEntryPoint(pd1);
            boolean pd2isEntryPoint = appContents.isEntryPoint(pd2);
		    if (!pd1isEntryPoint && pd2isEntryPoint) {
		        return 1;
		    } else if (pd1isEntryPoint && !pd2isEntryPoint) {
		        return -1;
		    }
		}

		// put all faded nodes last
		if (pd1.indicatesAsFaded() && !pd2.indicatesAsFaded()) {
			return 1;
		}
		if (!pd1.indicatesAsFaded() && pd2.indicatesAsFaded()) {
			return -1;
		}
	
		// put nodes with attractions top, if there is a difference
		boolean pd1HasAttractions = processHasAttractions(pd1, yFilesModelMapper);
		boolean pd2HasAttractions = processHasAttractions(pd2, yFilesModelMapper);
		if (!pd1HasAttractions && pd2HasAttractions) {
			return 1;
		}
		if (pd1HasAttractions && !pd2HasAttractions) {
			return -1;
		}

		// put nodes with higher visibility first
		if (pd1.getVisibility() != pd2.getVisibility() &&
            pd1.getVisibility() != null &&
            pd2.getVisibility() != null) {
			return pd2.getVisibility().compareTo(pd1.getVisibility());
		}

		// put nodes with visible edges top
		boolean pd1HasVisibleEdges = hasVisibleEdges(pd1);
		boolean pd2HasVisibleEdges = hasVisibleEdges(pd2);
		if (!pd1HasVisibleEdges && pd2HasVisibleEdges) {
			return 1;
		}
		if (pd1HasVisibleEdges && !pd2HasVisibleEdges) {
			return -1;
		}

		Number m1v = pd1.getAverageResponseTimeToClientsMetric().getReportValue(MetricDisplayInformation.MetricType.AverageResponseTime);
		Number m2v = pd2.getAverageResponseTimeToClientsMetric().getReportValue(MetricDisplayInformation.MetricType.AverageResponseTime);

		// A process with a response-time value sorts before one without. Between two values the
		// larger comes first, e.g. m1=300, m2=120 gives -1.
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

		// Names compare ignoring case. Identity hash codes then break ties, so distinct processes
		// with equal names seldom compare as 0.
		int ci = pd1.getName().compareToIgnoreCase(pd2.getName());
		if (ci != 0) {
			return ci;
		}

		return System.identityHashCode(pd1) - System.identityHashCode(pd2);
	}
	
	/**
	 * Checks if any potentially visual link of the process would have an attraction.
	 * 
	 * @param process The process to look at
	 * @return true if the process has attractions
	 */
	public static boolean processHasAttractions(Process process, YFilesModelMapper yFilesModelMapper) {
	    // Only links marked potentially visual count. Outgoing links are checked first, then
	    // incoming links to the effective process, and the first match returns true.
	    for (CompositeLink cl : process.getOutCompositeLinks()) {
	        if (yFilesModelMapper.isLinkMarkedAsPotentiallyVisual(cl)) {
	            if (AttractionManager.linkWouldHaveAttraction(cl)) {
	                return true;
	            }
	        }
	    }
	    
	    for (CompositeLink cl : process.getInCompositeLinksToEffectiveProcess()) {
            if (yFilesModelMapper.isLinkMarkedAsPotentiallyVisual(cl)) {
                if (AttractionManager.linkWouldHaveAttraction(cl)) {
                    return true;
                }
            }
        }
	    
	    return false;
	}
	
	/**
     * Checks whether the process has outgoing or incoming composite links that are visible.
     * 
     * @param process The process to check
     * @return <code>true</code> if the process has visible links, else <code>false</code>
     */
    public boolean hasVisibleEdges(Process process) {
        // Same scan as processHasAttractions but without the attraction test.
        // ProcessGroupComparator reuses it for each process.
        for (CompositeLink cl : process.getOutCompositeLinks()) {
            if (yFilesModelMapper.isLinkMarkedAsPotentiallyVisual(cl)) {
                return true;
            }
        }
        for (CompositeLink cl : process.getInCompositeLinksToEffectiveProcess()) {
            if (yFilesModelMapper.isLinkMarkedAsPotentiallyVisual(cl)) {
                return true;
            }
        }
        return false;
    }
}
