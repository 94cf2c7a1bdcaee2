/*
 * Placeholder server process used on shared-IP machines, whose outgoing links lead to the members'
 * bound ports. Its server-response metric rolls up those ports, and each incoming causality fans
 * out once per outgoing link. Identity is encoded as version 2: machine, then full IpPort. The
 * decoder also accepts version 1, which stored only a port number.
 */
package com.zenlavio.factfinder.model;

import com.zenlavio.factfinder.model.metric.IMetric;
import com.zenlavio.factfinder.model.metric.derived.RollupMetric;
import com.zenlavio.factfinder.model.metric.derived.RollupMetricFinder;
import com.zenlavio.factfinder.model.tx.OutputCausality;
import com.zenlavio.util.BlueCollections;
import com.zenlavio.util.IpPort;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

class SharedIpPlaceholderServerProcess extends PlaceholderServerProcess
{
	public static final long	serialVersionUID				= -2684665888570868772L;	// modify to force acceptance of
																						// new fields
	private static final int	IdentifyingInformationVersion	= 2;

	public SharedIpPlaceholderServerProcess(Machine machine, IpPort ipPort)
	{
		super(machine, ipPort);
	}

	@Override
	public IMetric getServerResponseMetric()
	{
		return new RollupMetric(new SharedIpServerResponseMetricFinder(), this);
	}

	@Override
	public void encodeIdentifyingInformation(DataOutputStream out) throws IOException
	{
		out.writeInt(SharedIpPlaceholderServerProcess.IdentifyingInformationVersion);

		// machine = Machine
		this.machine.encodeIdentifyingInformation(out);
		// ipPort = our port
		this.getIpPort().encodeIdentifyingInformation(out);
	}

	@Override
	public SharedIpPlaceholderServerProcess findByIdentifyingInformation(DataInputStream in) throws IOException
	{
		return SharedIpPlaceholderServerProcess.findByIdentifyingInformation(this.getModelGraph(), in);
	}

	public static SharedIpPlaceholderServerProcess findByIdentifyingInformation(ModelGraph model, DataInputStream in)
			throws IOException
	{
		final int identifyingInformationVersion = in.readInt();
		// Versions 1 and 2 are both readable; anything else throws.
		if(identifyingInformationVersion < 1 || identifyingInformationVersion > 2) {
			throw new IdentifyingInformationVersionException(
					"Unexpected IdentifyingInformationVersion for SharedIpPlaceholderServerProcess: "
					+ identifyingInformationVersion);
		}

		final Machine machine = Machine.findByIdentifyingInformation(model, in);

		// Version 1 matches on port alone, returning the first shared-IP placeholder whose port
		// equals it; for example, a stored 443 matches a process on x:443.
		if(identifyingInformationVersion == 1) {
			// Version 1 stored only the port number
			final int containingPort = in.readInt();
			for(final Process process : machine.getAllProcesses()) {
				if(process instanceof SharedIpPlaceholderServerProcess == true) {
					final SharedIpPlaceholderServerProcess serverProcess = (SharedIpPlaceholderServerProcess) process;
					if(containingPort == serverProcess.getIpPort().getPort()) {
						return serverProcess;
					}
				}
			}
			throw new IOException("Failed to locate PlaceholderServerProcess on machine " + machine.getName() + ", Port="
					+ containingPort);
		}

		// Version 2 requires the whole IpPort to be equal.
		final IpPort ipPort = IpPort.findByIdentifyingInformation(in);
		for(final Process process : machine.getAllProcesses()) {
			if(process instanceof SharedIpPlaceholderServerProcess == true) {
				final SharedIpPlaceholderServerProcess serverProcess = (SharedIpPlaceholderServerProcess) process;
				if(ipPort.equals(serverProcess.getIpPort())) {
					return serverProcess;
				}
			}
		}

		throw new IOException("Failed to locate SharedIpPlaceholderServerProcess on machine " + machine.getName() + ", Port="
				+ ipPort);
	}

	@Override
	public Set<OutputCausality> getCausedTransactionsFor(OutputCausality incomingCausality)
	{
		// Returns null, not an empty set, when there are no outgoing links.
		if(this.hasOutCompositeLinks() == false) return null;

		// One caused transaction per outbound (member) link
		final Set<OutputCausality> extantCausality = new HashSet<>();
		for(final CompositeLink outLink : this.getOutCompositeLinks()) {
			// Each outgoing link contributes a copy of the incoming causality carrying that link;
			// three member links give up to three entries.
			extantCausality.add(incomingCausality.copyOfWithLink(outLink));
		}
		return extantCausality;
	}

	private final class SharedIpServerResponseMetricFinder implements RollupMetricFinder
	{
		public static final long	serialVersionUID	= 7144044684198686102L;

		@Override
		public Collection<IMetric> getRollupComponents()
		{
			final Set<IMetric> rollupComponents = new HashSet<>();
			for(final CompositeLink link : SharedIpPlaceholderServerProcess.this.getOutCompositeLinks()) {
				// As on the machine, one wildcard target empties the whole component set.
				if(link.getBoundPort().getIpPort().getIp().isWildcard() == true) {
					return BlueCollections.emptySet();
				}
				rollupComponents.add(link.getBoundPort().getServerResponseRollup());
			}
			return rollupComponents;
		}
	}
}
