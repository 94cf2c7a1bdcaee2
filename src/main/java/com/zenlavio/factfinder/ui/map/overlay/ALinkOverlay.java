/*
 * Defines the overlays that turn each map edge into one long value, a display name and a
 * weak/strong color pair. Most subclasses read one metric type from the edge through
 * getValueReadWait, which takes a metric sum, or getValueArt, which takes a report value; both
 * turn a null Number into 0. The two trace explorer subclasses instead add up per-link int scalars
 * from a map given at construction. LinkStatus returns 0 for every edge and reports itself as not
 * colored. toString returns getName, so a combo box holding these objects lists them by name.
 */
package com.zenlavio.factfinder.ui.map.overlay;

import com.zenlavio.factfinder.model.BoxToBoxEdge;
import com.zenlavio.factfinder.model.CompositeLink;
import com.zenlavio.factfinder.model.metric.MetricDisplayInformation.MetricType;
import com.zenlavio.factfinder.ui.plaf.ZenlaVioColors;
import com.zenlavio.util.NumberUtils;

import gnu.trove.map.hash.TObjectIntHashMap;

import java.awt.Color;

/**
 * Subclasses must supply getValue and getName; only TraceExplorerLinkLatency replaces the default
 * colors.
 */
public abstract class ALinkOverlay {	
	public abstract long getValue(BoxToBoxEdge edge);
	public abstract String getName();
	
	public ALinkOverlay() {
	}
	
	/**
	 * Only LinkStatus overrides this to false; LinkOverlayPicker.hasLinkOverlay passes this flag
	 * on for the selected overlay.
	 */
	public boolean isOverlayColored() {
		return true;
	}
	
	/**
	 * Get the 'weak' color for the edge.
	 */
	public Color getWeakColor(BoxToBoxEdge edge) {
		return ZenlaVioColors.EDGE_OVERLAY_COLOR_WEAK;
	}
	
	/**
	 * Get the 'strong' color for the edge.
	 */
	public Color getStrongColor(BoxToBoxEdge edge) {
		return ZenlaVioColors.EDGE_OVERLAY_COLOR_STRONG;
	}

	/**
	 * Lets a combo box show overlays by name without a custom renderer.
	 */
	@Override
	public String toString() {
		return getName();
	}
	
	/**
	 * Shared helper.
	 */
	public static long getValueReadWait(BoxToBoxEdge edge, final MetricType type) {
		// Read-wait overlays use the metric sum. The Number goes through getZeroIfNullLong so it is
		// never unboxed directly.
		final Number l = edge.getReadWaitMetric().getSum(type);
		return NumberUtils.getZeroIfNullLong(l);
	}

	/**
	 * Shared helper.
	 */
	public static long getValueArt(BoxToBoxEdge edge, final MetricType type) {
		// Unlike getValueReadWait, this reads the report value of the average-response-time metric
		// rather than a sum; a null value becomes 0.
		return NumberUtils.getZeroIfNullLong(edge.getAverageResponseTimeFromServersMetric().getReportValue(type));
	}
	
	/**
	 * The max and min thickness for edge overlays.
	 */
	public static final float MAX_THICKNESS = 6;
	public static final float MIN_THICKNESS = 1;

	/**
	 * The value is the read-wait metric's ResponseTime sum.
	 */
	public static class TotalReadWaitTime extends ALinkOverlay {
		public String getName() {
			return "Total Response Time (ART x Load)";
		}
		public long getValue(BoxToBoxEdge edge) {
			return getValueReadWait(edge, MetricType.ResponseTime);
		}
	}
	
	/**
	 * This and the next two overlays read network I/O sums: both directions, then toward the back
	 * end only, then from it only.
	 */
	public static class TotalBytesSentAndReceived extends ALinkOverlay {
		public String getName() {
			return "Bytes Sent + Received";
		}
		public long getValue(BoxToBoxEdge edge) {
			return getValueReadWait(edge, MetricType.NetworkIo);
		}
	}
	
	public static class TotalBytesSent extends ALinkOverlay {
		public String getName() {
			return "Bytes Sent to Server";
		}
		public long getValue(BoxToBoxEdge edge) {
			return ALinkOverlay.getValueReadWait(edge, MetricType.NetworkIoToBackEnd);
		}
	}
	
	public static class TotalBytesReceived extends ALinkOverlay {
		public String getName() {
			return "Bytes Received from Server";
		}
		public long getValue(BoxToBoxEdge edge) {
			return ALinkOverlay.getValueReadWait(edge, MetricType.NetworkIoFromBackEnd);
		}
	}
	
	/**
	 * The display name comes from the metric type's short name, as in Stalls.
	 */
	public static class PendingReads extends ALinkOverlay {
		public String getName() {
			return MetricType.PendingReads.getShortName();
		}
		public long getValue(BoxToBoxEdge edge) {
			return getValueReadWait(edge, MetricType.PendingReads);
		}
	}
	
	public static class Stalls extends ALinkOverlay {
		public String getName() {
			return MetricType.Stalls.getShortName();
		}
		public long getValue(BoxToBoxEdge edge) {
			return ALinkOverlay.getValueReadWait(edge, MetricType.Stalls);
		}
	}
	
	public static class LinkStatus extends ALinkOverlay {
		public String getName() {
			return "Link Status (No weighting)";
		}
		/**
		 * Every edge gets 0, so no edge is weighted above another.
		 */
		public long getValue(BoxToBoxEdge edge) {
			return 0;
		}
		@Override
		public boolean isOverlayColored() {
			return false;
		}
	}
	
	public static class Load extends ALinkOverlay {
		public String getName() {
			return "Load (Responses/sec)";
		}
		public long getValue(BoxToBoxEdge edge) {
			return getValueArt(edge, MetricType.Load);
		}
	}
	
	public static class AverageResponseTime extends ALinkOverlay {
		public String getName() {
			return "ART (Avg Response Time)";
		}
		public long getValue(BoxToBoxEdge edge) {
			return getValueArt(edge, MetricType.AverageResponseTime);
		}
	}
	
	public static class MaxResponseTime extends ALinkOverlay {
		public String getName() {
			return "Max Response Time";
		}
		public long getValue(BoxToBoxEdge edge) {
			return getValueArt(edge, MetricType.MaxResponseTime);
		}
	}
	
	/**
	 * Trace explorer latency.
	 */
	public static class TraceExplorerLinkLatency extends ALinkOverlay {
		/**
		 * Stored as given, not copied, so later changes made by the map's owner show up in
		 * getValue.
		 */
		private final TObjectIntHashMap<CompositeLink> linkScalarMap;
		public TraceExplorerLinkLatency(TObjectIntHashMap<CompositeLink> linkScalarMap) {
			this.linkScalarMap = linkScalarMap;
		}
		
		public String getName() {
			return "Network Latency";
		}
		
		/**
		 * Adds the scalar of each composite link on the edge; with links mapped to 3 and 5 the
		 * value is 8, and a link absent from the map adds the map's no-entry value.
		 */
		public long getValue(BoxToBoxEdge edge) {
			long sum = 0;
			for (CompositeLink link : edge.getCompositeLinks()) {
				sum += linkScalarMap.get(link);
			}
			return sum;
		}
		
		/**
		 * This overlay is rendered using the front end request gradient color.
		 * @param edge
		 */
		public Color getWeakColor(BoxToBoxEdge edge) {
			// Weak and strong return the same color, so this overlay's color does not change
			// between its two ends.
			return ZenlaVioColors.COLOR_REQUEST_FRONT_END;
		}

		/**
		 * This overlay is rendered using the front end request gradient color.
		 * @param edge
		 */
		public Color getStrongColor(BoxToBoxEdge edge) {
			return ZenlaVioColors.COLOR_REQUEST_FRONT_END;
		}
	}

	/**
	 * Trace explorer total response time.
	 */
	public static class TraceExplorerTotalResponseTime extends ALinkOverlay {
		private final TObjectIntHashMap<CompositeLink> linkScalarMap;
		public TraceExplorerTotalResponseTime(TObjectIntHashMap<CompositeLink> linkScalarMap) {
			this.linkScalarMap = linkScalarMap;
		}
		
		public String getName() {
			return "Total Response Time";
		}
		
		/**
		 * Same summing as TraceExplorerLinkLatency over a different map, but with the default
		 * overlay colors.
		 */
		public long getValue(BoxToBoxEdge edge) {
			long sum = 0;
			for (CompositeLink link : edge.getCompositeLinks()) {
				sum += linkScalarMap.get(link);
			}
			return sum;
		}
	}
}
