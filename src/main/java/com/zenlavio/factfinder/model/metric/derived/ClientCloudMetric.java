/*
 * Derives connection counts from a set of links, using each link's state metric, and returns
 * either total connections or the number of distinct connected client machines for each
 * downsample. Every series starts as numDownsamples Empty slots. Each link's LinksLive and
 * LinksTerminated values are added into those slots by index. For client counts, links are first
 * grouped by client machine; then each client with a non-empty combined slot adds to the running
 * total for that slot. The data-presence queries are true as soon as any link's state metric
 * reports data, and false for an empty link set.
 */
package com.zenlavio.factfinder.model.metric.derived;

import com.zenlavio.factfinder.model.CompositeLink;
import com.zenlavio.factfinder.model.Machine;
import com.zenlavio.factfinder.model.metric.IMetric;
import com.zenlavio.factfinder.model.metric.MetricDisplayInformation;
import com.zenlavio.factfinder.model.metric.raw.downsample.Downsample;
import com.zenlavio.ms.alerts.metric.MetricSource;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A metric that has derived values for connection counts to the cloud (from all the links)
 * This can display:
 * <ul>
 * <li>MetricDisplayInformation.MetricType.NumConnections
 * <li>MetricDisplayInformation.MetricType.ClientCloudClients
 * </ul>
 *
 */
public class ClientCloudMetric extends ADerivedMetric {
	public static final long serialVersionUID = -1379191572610986866L;
	private final Set<CompositeLink> links;
	private final MetricSource source;
	/**
	 * Fixed at construction from the source's time selection; every series is built with this
	 * length, and link series are read up to it, so they must have at least this many entries.
	 */
	private final int numDownsamples;

	public ClientCloudMetric(Set<CompositeLink> links, MetricSource source) {
		this.links = links;
		this.source = source;
		this.numDownsamples = this.source.getModelGraph().getTimeSelection().getNumDownsamples();
	}

	@Override
	public MetricSource getSource() {
		return source;
	}

	@Override
	public List<Downsample> getValueSeries(MetricDisplayInformation field) {
		if (field==MetricDisplayInformation.MetricType.ClientCloudClients) {
			// Get the number of links connected to each client
			Map<Machine, ArrayList<Downsample>> clientsToConnectionCounts = new HashMap<Machine, ArrayList<Downsample>>();
			for (CompositeLink link : links) {
				final Machine clientMachine = link.getClientMachine();
				if (!clientsToConnectionCounts.containsKey(clientMachine)) 
					clientsToConnectionCounts.put(clientMachine, getInitializedArrayList());
				combine(clientsToConnectionCounts.get(clientMachine), link.getLinkStateMetric());
			}
			// Count the clients that have any connection in each downsample
			ArrayList<Downsample> numClients = getInitializedArrayList();
			for (Map.Entry<Machine, ArrayList<Downsample>> clientEntry : clientsToConnectionCounts.entrySet()) {
				final ArrayList<Downsample> numConnections = clientEntry.getValue();
				for (int i=0; i<numDownsamples; i++) {
					Downsample numClientConnections = numConnections.get(i);
					// A client adds to slot i only when its combined connections there are
					// non-empty, so a client with no live or terminated links in that downsample
					// is not counted.
					if (!numClientConnections.isEmpty()) {
						// Adds a LongDS built from the client's cardinality and data presence to
						// the running value, so each connected client contributes one such value
						// to slot i.
						numClients.set(i, 
								new Downsample.LongDS(numClientConnections.cardinality(), 1L, numClientConnections.getDataPresence()).add(numClients.get(i)));
					}
				}
			}
			return numClients;
		} else if (field==MetricDisplayInformation.MetricType.NumConnections) {
			ArrayList<Downsample> connectionCounts = getInitializedArrayList();
			for (CompositeLink link : links)
				combine(connectionCounts, link.getLinkStateMetric());
			return connectionCounts;
		} else {
			// Only the two fields accepted by hasField are supported; asking for any other field
			// throws.
			throw new UnsupportedOperationException("Unknown field " + field);
		}
	}

	/**
	 * Each slot holds the shared Downsample.Empty placeholder; later steps store the result of add
	 * into the slot rather than changing this placeholder.
	 */
	private ArrayList<Downsample> getInitializedArrayList() {
		ArrayList<Downsample> initializedCounts = new ArrayList<Downsample>(numDownsamples);
		for (int i=0; i<numDownsamples; i++) {
			initializedCounts.add(Downsample.Empty);
		}
		return initializedCounts;
	}

	private void combine(ArrayList<Downsample> results, IMetric metric) {
		// Links whose state metric has no data are skipped and leave the slots unchanged;
		// otherwise both series must have at least numDownsamples entries.
		if (metric.hasData()) {
			List<Downsample> livesValues = metric.getValueSeries(MetricDisplayInformation.MetricType.LinksLive);
			List<Downsample> terminatedValues = metric.getValueSeries(MetricDisplayInformation.MetricType.LinksTerminated);
			for (int i=0; i<numDownsamples; i++) {
				// Live and terminated counts are both added, so a connection counts in a
				// downsample whether it was still open or had ended.
				results.set(i, results.get(i).add(livesValues.get(i)).add(terminatedValues.get(i)));
			}
		}
	}

	@Override
	public boolean hasData() {
		for (CompositeLink link : links) {
			if (link.getLinkStateMetric().hasData())
				return true;
		}
		return false;
	}

	@Override
	public boolean hasData(MetricDisplayInformation field) {
		for (CompositeLink link : links) {
			if (link.getLinkStateMetric().hasData(field))
				return true;
		}
		return false;
	}

	@Override
	public boolean hasNonZeroData(MetricDisplayInformation field) {
		for (CompositeLink link : links) {
			if (link.getLinkStateMetric().hasNonZeroData(field))
				return true;
		}
		return false;
	}

	@Override
	public boolean hasField(MetricDisplayInformation field) {
		return field==MetricDisplayInformation.MetricType.ClientCloudClients || field==MetricDisplayInformation.MetricType.NumConnections;
	}

	@Override
	public boolean isDataApproximate() {
		return false;
	}

}
