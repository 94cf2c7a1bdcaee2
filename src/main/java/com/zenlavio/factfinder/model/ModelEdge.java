/*
 * Models a link between a client machine and a server machine. Subclasses supply three metrics
 * (link state, read wait and average response time) plus link counts and failure flags.
 * getNumCreated derives a total from those counts. getMetricField routes each supported display
 * metric type to one of the three metrics. On the map, the edge stands for itself rather than for
 * any machine.
 */
package com.zenlavio.factfinder.model;

import com.zenlavio.factfinder.model.metric.IMetric;
import com.zenlavio.factfinder.model.metric.MetricDisplayInformation;
import com.zenlavio.factfinder.model.metric.MetricField;
import com.zenlavio.factfinder.ui.model.YFilesModelMapper;

import java.util.Collection;
import java.util.Collections;

/**
 * ModelEdge is an abstract class analogous to ModelNode but for edges.
 */
public abstract class ModelEdge extends ModelElement
{	public static final long serialVersionUID = 4781003522999818104L;

	public abstract Machine getClientMachine();

	public abstract Machine getServerMachine();

	public abstract IMetric getLinkStateMetric();

	public abstract IMetric getReadWaitMetric();

	public abstract IMetric getAverageResponseTimeFromServersMetric();

	public abstract boolean hasHungTransactions();

	public abstract boolean arePendingReadsGrowing();

	public abstract int getNumRecentlyLive();

	public abstract int getNumFailed();

	public abstract boolean areAnyFailed();

	public abstract boolean areAllFailed();

	public abstract int getNumTerminated();

	/**
	 * Counts every link seen, whether still live or already ended: for example, 3 recently live
	 * plus 2 terminated gives 5.
	 */
	public int getNumCreated()
	{
		return getNumRecentlyLive() + getNumTerminated();
	}

	/**
	 * Unlike the ModelElement default, which returns the element's machine, an edge associates
	 * only with itself.
	 */
	@Override
	public Collection<? extends ModelElement> getAssociatedMachinesOrLink(YFilesModelMapper mapper)
	{
		return Collections.singleton(this);
	}

	@Override
	public MetricField getMetricField(MetricDisplayInformation metricDisplayInfo)
	{
		// Only MetricType values are routed. Any other MetricDisplayInformation, and any
		// MetricType not listed below, reaches the IllegalArgumentException at the end.
		if (metricDisplayInfo instanceof MetricDisplayInformation.MetricType)
		{
			final MetricDisplayInformation.MetricType metricType = (MetricDisplayInformation.MetricType) metricDisplayInfo;
			switch (metricType)
			{

			case LinksEstablished:
			case LinksEstablishedBackEnd:
			case LinksEstablishedFrontEnd:
			case LinksLive:
			case LinksLiveBackEnd:
			case LinksLiveFrontEnd:
			case LinksTerminated:
			case LinksTerminatedBackEnd:
			case LinksTerminatedFrontEnd:
				// The plain, BackEnd and FrontEnd variants share one underlying metric; only the
				// metricType passed along tells them apart.
				return new MetricField<>(getLinkStateMetric(), metricType);

			case AverageResponseTime:
			case AverageResponseTimeBackEnd:
			case AverageResponseTimeFrontEnd:
				return new MetricField<>(getAverageResponseTimeFromServersMetric(), metricType);

			// All of these are served from the read-wait metric.
			case MaxResponseTime:
			case MaxResponseTimeBackEnd:
			case MaxResponseTimeFrontEnd:
			case Load:
			case LoadBackEnd:
			case LoadFrontEnd:
			case FailedConnections:
			case FailedConnectionsBackEnd:
			case FailedConnectionsFrontEnd:
			case PendingReads:
			case PendingReadsBackEnd:
			case PendingReadsFrontEnd:
			case Stalls:
			case StallsBackEnd:
			case StallsFrontEnd:
			case ResponseTime:
			case ResponseTimeBackEnd:
			case ResponseTimeFrontEnd:
			case TotalNetworkBytes:
			case NetworkIo:
			case NetworkIoBackEnd:
			case NetworkIoToBackEnd:
			case NetworkIoFromBackEnd:
			case NetworkIoFrontEnd:
			case NetworkIoFromFrontEnd:
			case NetworkIoToFrontEnd:
				return new MetricField<>(getReadWaitMetric(), metricType);
			// Unlisted types leave the switch without a return, so they end in the exception
			// below.
			default:
				// do nothing . . .
			}

		}

		throw new IllegalArgumentException("MetricType=" + metricDisplayInfo.toString());
	}

}
