/*
 * Builds response-time metrics for a machine, a process group or a single process, limited to the
 * contents of one application when one is set. Front-end figures take one of two routes: a request
 * rollup wrapped in ArtMetric, or server-response and placeholder read-wait rollups combined in
 * ArtToClientsMetric. The request route applies when the application's transaction policy rolls
 * requests up and one of the target's processes is an application root. Back-end figures roll up
 * read-wait metrics of outgoing links. The get...MetricType methods make the same hasRequestData
 * test, so a label matches the metric built for the same target.
 */
package com.zenlavio.factfinder.ui.model;

import com.zenlavio.factfinder.model.BoundPort;
import com.zenlavio.factfinder.model.CompositeLink;
import com.zenlavio.factfinder.model.Machine;
import com.zenlavio.factfinder.model.Process;
import com.zenlavio.factfinder.model.ProcessGroup;
import com.zenlavio.factfinder.model.ProcessPool;
import com.zenlavio.factfinder.model.application.Application;
import com.zenlavio.factfinder.model.metric.IMetric;
import com.zenlavio.factfinder.model.metric.MetricDisplayInformation;
import com.zenlavio.factfinder.model.metric.derived.ArtMetric;
import com.zenlavio.factfinder.model.metric.derived.ArtToClientsMetric;
import com.zenlavio.factfinder.model.metric.derived.AverageResponseTimeMetric;
import com.zenlavio.factfinder.model.metric.derived.BidirectionalRequestRollupMetric;
import com.zenlavio.factfinder.model.metric.derived.RollupMetric;
import com.zenlavio.factfinder.model.metric.derived.RollupMetricFinder;
import com.zenlavio.factfinder.model.policy.ApplicationPolicy;
import com.zenlavio.factfinder.model.policy.TransactionApplicationPolicy;
import com.zenlavio.factfinder.ui.map.render.ABlueNodeRenderer;
import com.zenlavio.ms.alerts.metric.MetricSource;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class AppFilteredMetricBuilder {

	/**
	 * May be null: isRequestRollup then returns false, and every rollup finder skips its
	 * membership checks, so all processes, ports and links count.
	 */
	private final Application app;

	public AppFilteredMetricBuilder(Application app) {
		this.app = app;
	}

	/**
	 * Request route only when hasRequestData is true; otherwise the response route is used,
	 * including whenever app is null.
	 */
	public AverageResponseTimeMetric getRequestOrResponseArtFrontEnd(Machine machine) {
		if (hasRequestData(machine)) {
			return getRequestArtFrontEnd(machine);
		}

		return getResponseArtFrontEnd(machine);
	}

	public AverageResponseTimeMetric getResponseArtFrontEnd(Machine machine) {
		Set<Process> processes = machine.getAllProcesses();

		// The machine is the metric source for both rollups that ArtToClientsMetric combines.
		MetricSource MetricSource = machine;
		return new ArtToClientsMetric(getServerMetric(processes, MetricSource), getFakeServerMetric(processes, MetricSource));
	}

	public AverageResponseTimeMetric getRequestArtFrontEnd(Machine machine) {
		BidirectionalRequestRollupMetric rawRequest = new BidirectionalRequestRollupMetric(app, machine);
		return new ArtMetric(rawRequest);
	}

	public AverageResponseTimeMetric getRequestOrResponseArtFrontEnd(ProcessGroup pg) {
		if (hasRequestData(pg)) {
			return getRequestArtFrontEnd(pg);
		}

		return getResponseArtFrontEnd(pg);
	}

	public AverageResponseTimeMetric getResponseArtFrontEnd(ProcessGroup pg) {
		Collection<Process> processes = pg.getProcesses();
		MetricSource MetricSource = pg;
		return new ArtToClientsMetric(getServerMetric(processes, MetricSource), getFakeServerMetric(processes, MetricSource));
	}

	public AverageResponseTimeMetric getRequestArtFrontEnd(ProcessGroup pg) {
		BidirectionalRequestRollupMetric rawRequest = new BidirectionalRequestRollupMetric(app, pg);
		return new ArtMetric(rawRequest);
	}
	
	public AverageResponseTimeMetric getRequestOrResponseArtFrontEnd(Process process) {
		if (hasRequestData(process)) {
			return getRequestArtFrontEnd(process);
		}

		return getResponseArtFrontEnd(process);
	}
	
	public AverageResponseTimeMetric getResponseArtFrontEnd(Process process) {
		// A singleton lets one process reuse the collection-based rollup finders.
		Collection<Process> processes = Collections.singleton(process);
		MetricSource MetricSource = process;
		return new ArtToClientsMetric(getServerMetric(processes, MetricSource), getFakeServerMetric(processes, MetricSource));
	}

	public AverageResponseTimeMetric getRequestArtFrontEnd(Process process) {
		BidirectionalRequestRollupMetric rawRequest = new BidirectionalRequestRollupMetric(app, process);
		return new ArtMetric(rawRequest);
	}
	
	public boolean hasRequestData(ProcessGroup pg) {
		// app is read below without a null check, which holds because isRequestRollup returns true
		// only when app is set.
		if (isRequestRollup()) {
			Collection<Process> processes = pg.getProcesses();
			for (Process process : processes) {
				// One root among the group's processes is enough; the loop returns on the first
				// match.
				if (app.getAppContents().getRoots().contains(process)) {
					return true;
				}
			}	
    }
    
    return false;
  }
  
  public boolean hasRequestData(Machine machine) {
    if (isRequestRollup()) {
      Collection<Process> processes = machine.getAllProcesses();
      for (Process process : processes) {
        if (app.getAppContents().getRoots().contains(process)) {
          return true;
        }
      }	
    }
    
    return false;
  }
  
  public boolean hasRequestData(Process process) {
    // The && evaluates the root lookup only after isRequestRollup succeeds, so a null app is never
    // dereferenced here.
    return isRequestRollup() && app.getAppContents().getRoots().contains(process);
  }

  public ABlueNodeRenderer.AnchorType getAnchorType() {
    // Depends only on the application's policy, not on any machine, group or process.
    return isRequestRollup() ? ABlueNodeRenderer.AnchorType.TxAppEntry : ABlueNodeRenderer.AnchorType.AppEntry;
  }
    
  private boolean isRequestRollup() {
		if (app != null) {
			ApplicationPolicy appPolicy = app.getAppPolicy();
			if (appPolicy instanceof TransactionApplicationPolicy) {
				// Only a TransactionApplicationPolicy can turn rollup on; any other policy, or a
				// null app, yields false.
				return ((TransactionApplicationPolicy) appPolicy).getFinder().isRollup();
			}
		}

		return false;
	}
	
	public AverageResponseTimeMetric getArtBackEnd(Machine machine) {
		Set<Process> processes = machine.getAllProcesses();
		// The back-end figure averages read-wait on links going out of these processes, as
		// collected by getReadWait.
		IMetric readWaitCaller = getReadWait(processes, machine);

		return new ArtMetric(readWaitCaller);
	}

	public AverageResponseTimeMetric getArtBackEnd(ProcessGroup pg) {
		Collection<Process> processes = pg.getProcesses();

		IMetric readWaitCaller = getReadWait(processes, pg);

		return new ArtMetric(readWaitCaller);
	}
	
	public AverageResponseTimeMetric getArtBackEnd(Process process) {
		Collection<Process> processes = Collections.singleton(process);

		IMetric readWaitCaller = getReadWait(processes, process);

		return new ArtMetric(readWaitCaller);
	}

	public IMetric getReadWait(Collection<Process> processes, MetricSource MetricSource) {
		// The finder computes its components each time getRollupComponents is called, walking the
		// captured processes collection; the HashSet keeps one copy of equal metrics.
		return new RollupMetric(new RollupMetricFinder() {

			public static final long serialVersionUID = 1879983422049478092L;

			@Override
			public Collection<IMetric> getRollupComponents() {
				Set<IMetric> componentMetrics = new HashSet<IMetric>();

				for (Process process : processes) {
					// Check if process is in App
					if (app != null && !app.getAppContents().contains(process)) {
						continue;
					}

					Set<CompositeLink> processCompositeLinks = process.getOutCompositeLinks();
					for (CompositeLink oCompositeLink : processCompositeLinks) {
						// Check if CompositeLink is in App
						if (app != null && !app.getAppContents().contains(oCompositeLink)) {
							continue;
						}

						componentMetrics.add(oCompositeLink.getReadWaitMetric());
					}
				}

				return componentMetrics;
			}
		}, MetricSource);
	}

	private IMetric getFakeServerMetric(Collection<Process> processes, MetricSource MetricSource) {
		return new RollupMetric(new RollupMetricFinder() {

			public static final long serialVersionUID = 4232170672858021717L;

			@Override
			public Collection<IMetric> getRollupComponents() {
				Set<IMetric> componentMetrics = new HashSet<IMetric>();

				// Go through placeholder processes and their bound ports
				for (Process process : processes) {
					// Only placeholder processes contribute; their read-wait comes from links
					// arriving at their bound ports, where getReadWait uses outgoing links
					// instead.
					if (!process.isPlaceholderProcess()) {
						continue;
					}

					 // Check if process is in App
          if (app != null && !app.getAppContents().contains(process)) {
            continue;
          }

					Set<BoundPort> serverBoundPorts = process.getBoundPorts();
					for (BoundPort boundPort : serverBoundPorts) {
						if (app != null && !app.getAppContents().contains(boundPort)) {
							continue;
						}

						// Incoming links count only if the port passed its own membership check;
						// e.g. a port outside the application hides all its links.
						Set<CompositeLink> compositeLinks = boundPort.getInCompositeLinks();
						for (CompositeLink compositeLink : compositeLinks) {
							// Check if CompositeLink is in App
							if (app != null && !app.getAppContents().contains(compositeLink)) {
								continue;
							}

							componentMetrics.add(compositeLink.getReadWaitMetric());
						}
					}
				}

				return componentMetrics;
			}

		}, MetricSource);
	}

	public IMetric getServerMetric(Collection<Process> processes, MetricSource MetricSource) {
		return new RollupMetric(new RollupMetricFinder() {

			public static final long serialVersionUID = 4788500945342067160L;

			@Override
			public Collection<IMetric> getRollupComponents() {
				Set<IMetric> componentMetrics = new HashSet<IMetric>();

				//Go through processes, look for bound ports that correlate
				for (Process process : processes) {
					if (app != null && !app.getAppContents().contains(process)) {
						continue;
					}

        	// For these processes the ProcessPool's HTTP server request metric is used, and no
        	// bound port is examined, so the bound-port membership check does not apply.
        	if (process.isW3WP()) {
            ProcessPool pool = (ProcessPool)process;
            componentMetrics.add(pool.getHttpServerRequestMetric());
        	} else {
	    	    Set<BoundPort> serverBoundPorts = process.getBoundPorts();
	    	    for (BoundPort boundPort : serverBoundPorts) {
	    	      if (app != null && !app.getAppContents().contains(boundPort)) {
	    	        continue;
	    	      }

	    	      // The lookup is keyed by the port's IP and port; a null result is skipped. E.g.
	    	      // bound ports 80 and 443, with a response metric only for 80, give one
	    	      // component.
	    	      IMetric metric = process.findServerResponseMetricByIpPort(boundPort.getIpPort());
	    	      if (metric != null) {
	    	        componentMetrics.add(metric);
	    	      }
          }
        }
      }

				return componentMetrics;
			}
		}, MetricSource);
	}

	public MetricDisplayInformation getArtFrontEndMetricType(Process process) {
		// Picks the Request label in exactly the cases where getRequestOrResponseArtFrontEnd
		// builds the request-route metric for the same process.
		if (hasRequestData(process)) {
			return MetricDisplayInformation.MetricType.AverageResponseTimeRequest;
		} else {
			return MetricDisplayInformation.MetricType.AverageResponseTimeFrontEnd;
		}
	}
	
	public MetricDisplayInformation getArtFrontEndMetricType(Machine machine) {
		if (hasRequestData(machine)) {
			return MetricDisplayInformation.MetricType.AverageResponseTimeRequest;
		} else {
			return MetricDisplayInformation.MetricType.AverageResponseTimeFrontEnd;
		}
	}
	
	public MetricDisplayInformation getArtFrontEndMetricType(ProcessGroup pg) {
		if (hasRequestData(pg)) {
			return MetricDisplayInformation.MetricType.AverageResponseTimeRequest;
		} else {
			return MetricDisplayInformation.MetricType.AverageResponseTimeFrontEnd;
		}
	}
	
	public MetricDisplayInformation getMaxRtFrontEndMetricType(Machine machine) {
		// Max-response-time labels follow the same hasRequestData test as the ART labels.
		if (hasRequestData(machine)) {
			return MetricDisplayInformation.MetricType.MaxResponseTimeRequest;
		} else {
			return MetricDisplayInformation.MetricType.MaxResponseTimeFrontEnd;
		}
	}
	
	public MetricDisplayInformation getMaxRtFrontEndMetricType(ProcessGroup pg) {
		if (hasRequestData(pg)) {
			return MetricDisplayInformation.MetricType.MaxResponseTimeRequest;
		} else {
			return MetricDisplayInformation.MetricType.MaxResponseTimeFrontEnd;
		}
	}
	
	public MetricDisplayInformation getMaxRtFrontEndMetricType(Process process) {
    if (hasRequestData(process)) {
      return MetricDisplayInformation.MetricType.MaxResponseTimeRequest;
    } else {
      return MetricDisplayInformation.MetricType.MaxResponseTimeFrontEnd;
    }
	}
	
	public MetricDisplayInformation getLoadFrontEndMetricType(Machine machine) {
		// Load labels follow the same test as well, switching between the Request and FrontEnd
		// variants.
		if (hasRequestData(machine)) {
			return MetricDisplayInformation.MetricType.LoadRequest;
		} else {
			return MetricDisplayInformation.MetricType.LoadFrontEnd;
		}
	}
	
	public MetricDisplayInformation getLoadFrontEndMetricType(ProcessGroup pg) {
		if (hasRequestData(pg)) {
			return MetricDisplayInformation.MetricType.LoadRequest;
		} else {
			return MetricDisplayInformation.MetricType.LoadFrontEnd;
		}
	}
	
	public MetricDisplayInformation getLoadFrontEndMetricType(Process process) {
    if (hasRequestData(process)) {
      return MetricDisplayInformation.MetricType.LoadRequest;
    } else {
      return MetricDisplayInformation.MetricType.LoadFrontEnd;
    }
  }
}
