package com.zenlavio.factfinder.model;

import com.zenlavio.factfinder.model.metric.IMetric;
import com.zenlavio.factfinder.model.metric.MetricDisplayInformation;
import com.zenlavio.factfinder.model.metric.MetricFieldsFinder;
import com.zenlavio.factfinder.model.metric.raw.NullMetric;
import com.zenlavio.factfinder.model.policy.ProcessNamePolicy;
import com.zenlavio.factfinder.model.policy.ProcessOnMachinePolicy;

import org.apache.commons.lang3.StringUtils;

/**
 * The PlaceholderClientProcess class represents a set of client links connected to a single
 * Server Boundport that we have not really traced back to a Client.  To this end, it contains
 * no actual metrics
 *
 */
public class PlaceholderClientProcess extends PlaceholderProcess
{
	public static final long serialVersionUID = 5799137363397816872L;
	public static final String DefaultGroupName = "Clients";
	private final BoundPort boundPort;

    public PlaceholderClientProcess(Machine machine, BoundPort boundPort)
    {	super(machine);
        this.boundPort = boundPort;
        // Runs after boundPort is assigned, so anything it reaches that reads the port sees it
        // set.
        doFinalConstuctorWork();
    }

    /** Return the client process nodes to just be the link address so the user can make the correlation */
	@Override
	public String getSimpleName() {
        // A null or empty display name falls back to the server machine name and the port with its
        // transport.
        return StringUtils.isEmpty(processDisplayName)  ? 	("Clients of " + boundPort.getMachine().getName() + ":" + boundPort.getIpPort().getPortAndTransportString()) :
                                                            processDisplayName;
	}
    public BoundPort getServerBoundPort()
    {   return boundPort;
    }

	@Override
	public String getDefaultGroupName()
	{
		return DefaultGroupName;
	}
	@Override
	protected boolean shouldBeFaded() {
		// Faded as soon as no out-link is live.
		return !hasLiveOutLinks();
	}

	@Override
	public IMetric getServerReadWaitMetric() {
		// This class carries no metrics, so it returns the empty metric instead of null.
		return NullMetric.emptyMetric();
	}

	@Override
	public ProcessOnMachinePolicy getProcessOnMachinePolicy() {
		ProcessNamePolicy namePolicy = new ProcessNamePolicy(getName());
		return new ProcessOnMachinePolicy(namePolicy, machine.createMachineMatchingPolicy());
	}

	@Override
	public MetricDisplayInformation[] getPossibleAlertFields() {
		// Returns null, not an empty array. Callers must check for it.
		return null;
	}

	@Override
	public MetricFieldsFinder getMetricsFinder() {
		// Always throws, because this process type has no metrics finder.
		throw new UnsupportedOperationException("getMetricsFinder() is unsupported for PlaceholderClientProcesses");
	}

	@Override
	public String getProcessZoneNamePossiblyGlobal() {
		// You can't name your client process thingy so we null it out.
		return null;
	}

}
