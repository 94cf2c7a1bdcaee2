package com.zenlavio.factfinder.ui.appcenter;

import com.zenlavio.ms.alerts.metric.MetricAlertRule;
import com.zenlavio.util.BlueStringUtils;
import com.google.common.base.Function;
import com.google.common.base.Objects;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterators;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import javax.annotation.Nullable;
import javax.annotation.concurrent.NotThreadSafe;
import javax.swing.ImageIcon;

import org.apache.commons.lang3.StringEscapeUtils;

/**
 * The TrafficLightState object bundles up a set of all of the "status" events
 * that would affect the color of a traffic light (currently Red, Yellow and Green
 * exist). Each color has more than one path in which it can be set, and any one
 * of them set it. Each event adds a more descriptive message that explains more.
 */
@NotThreadSafe
public class TrafficLightState implements Comparable<TrafficLightState> {

	/**
	 * These alias the status messages, so both names always give the same text.
	 */
	public static final String YellowFailedConnectionMessage = TrafficLightStatus.FAILED_CONNECTION.message;
	public static final String YellowBackendMessage = TrafficLightStatus.DEPENDENCY.message;
	public static final String YellowLoadMessage = TrafficLightStatus.LOAD.message;
	public static final String YellowMaxRTMessage = TrafficLightStatus.MAX_RT.message;
	public static final String RedMessage = TrafficLightStatus.SERVICE_LEVEL_VIOLATION.message;

	private static final String GreenSmallIconPath = "/com/zenlavio/factfinder/ui/resource/green2_25x25.png";
	private static final String RedSmallIconPath = "/com/zenlavio/factfinder/ui/resource/red2_25x25.png";
	private static final String YellowSmallIconPath = "/com/zenlavio/factfinder/ui/resource/Yellow7_25x25.png";
	private static final String GreySmallIconPath = "/com/zenlavio/factfinder/ui/resource/gray7_25x25.png";

	private static final String GreenLargeIconPath = "/com/zenlavio/factfinder/ui/resource/green_41x41.png";
	private static final String RedLargeIconPath = "/com/zenlavio/factfinder/ui/resource/red_41x41.png";
	private static final String YellowLargeIconPath = "/com/zenlavio/factfinder/ui/resource/yellow_41x41.png";
	private static final String GreyLargeIconPath = "/com/zenlavio/factfinder/ui/resource/gray_41x41.png";

	/**
	 * The colors a traffic light can show, each with its small and large icon.
	 * The natural order runs from EMPTY up to RED, the most severe.
	 */
	public enum TrafficLightColor {
		/**
		 * Declaration order is the severity order. applyStatusWithDetail, applyTrafficLightState
		 * and compareTo all rely on it, so reordering these constants changes which color wins.
		 */
		EMPTY(GreySmallIconPath, GreyLargeIconPath),
		GREEN(GreenSmallIconPath, GreenLargeIconPath),
		YELLOW(YellowSmallIconPath, YellowLargeIconPath),
		RED(RedSmallIconPath, RedLargeIconPath);

		private final ImageIcon smallIcon;
		private final ImageIcon largeIcon;

		TrafficLightColor(String smallIconPath, String largeIconPath) {
			assert(smallIconPath != null) : "null smallIconPath in TrafficLightColor." + name();
			assert(largeIconPath != null) : "null largeIconPath in TrafficLightColor." + name();
			// Icons load once when the enum initializes, and each path must resolve as a class
			// resource.
			smallIcon = new ImageIcon(TrafficLightColor.class.getResource(smallIconPath));
			largeIcon = new ImageIcon(TrafficLightColor.class.getResource(largeIconPath));
		}

		public ImageIcon getSmallIcon() {
			return smallIcon;
		}

		public ImageIcon getLargeIcon() {
			return largeIcon;
		}
	}

	/**
	 * The Status enum includes all traffic light states a machine can be in, along with the reason why
	 * (more detail added to the TrafficLightState separately). Each status carries a summary message
	 * and the color it puts the light in.
	 */
	public enum TrafficLightStatus {
		SERVICE_LEVEL_VIOLATION("Service Level Violation", TrafficLightColor.RED),
		LOAD("Load Threshold Exceeded", TrafficLightColor.YELLOW),
		MAX_RT("Max Response Time Threshold Exceeded", TrafficLightColor.YELLOW),
		DEPENDENCY("Dependency Threshold Exceeded", TrafficLightColor.YELLOW),
		FAILED_CONNECTION("Failed Connection", TrafficLightColor.YELLOW),
		;

		public final String message;
		public final TrafficLightColor color;

		TrafficLightStatus(String message, TrafficLightColor color) {
			assert(message != null) : "null message in TrafficLightStatus." + name();
			assert(color != null) : "null color in TrafficLightStatus." + name();
			this.message = message;
			this.color = color;
		}

	}

	/**
	 * An enum TreeSet iterates in declaration order and ignores duplicates, so
	 * SERVICE_LEVEL_VIOLATION always comes first in getSummaryMessages.
	 */
	private final Set<TrafficLightStatus> compositeStatus = new TreeSet<TrafficLightStatus>();

	private final transient List<String> detailMessages = new ArrayList<String>();

	private TrafficLightColor color = TrafficLightColor.EMPTY;

	private transient String toolTipText;

	public Set<String> getSummaryMessages() {
		return ImmutableSet.copyOf(Iterators.transform(compositeStatus.iterator(), new Function<TrafficLightStatus, String>() {
			@Override
			@Nullable
			public String apply(@Nullable TrafficLightStatus fromStatus) {
				if (fromStatus == null)
					return null;
				return fromStatus.message;
			}
		}));
	}

	public void setColor(TrafficLightColor color) {
		this.color = color;
	}

	public TrafficLightColor getColor() {
		return color;
	}

	/**
	 * The status is always recorded, but the color and detail change only when the status is at
	 * least as severe as the current color. Example: after RED, applying LOAD adds LOAD to the
	 * statuses but keeps RED and drops the load detail. A second RED status adds its detail.
	 */
	public void applyStatusWithDetail(TrafficLightStatus status, String detail) {
		addStatus(status);
		if (this.color.compareTo(status.color) <= 0) {
			this.setColor(status.color);
			addDetailMessage(detail);
		}
	}

	public void addStatus(TrafficLightStatus status) {
		compositeStatus.add(status);
	}

	public void addAllStatus(Collection<TrafficLightStatus> statuses) {
		compositeStatus.addAll(statuses);
	}

	/**
	 * Apply the Other status to this one -- generally used to add assessed status to an inherent state.
	 * @param trafficLightState additional status assessed to the machine
	 */
	public void applyTrafficLightState(TrafficLightState trafficLightState) {
		// Same rule as applyStatusWithDetail: statuses always merge, but the other's color and
		// details are taken only if its color is at least as severe. Its tool tip text is never
		// copied.
		compositeStatus.addAll(trafficLightState.compositeStatus);
		if (this.color.compareTo(trafficLightState.color) <= 0) {
			this.setColor(trafficLightState.color);
			detailMessages.addAll(trafficLightState.detailMessages);
		}
	}

	/*
		Orders states by the natural order of their colors.
	 */
	@Override
	public int compareTo(TrafficLightState trafficLightState) {
		// Compares colors only, so two states with the same color but different details compare as
		// 0.
		return color.compareTo(trafficLightState.color);
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(color, detailMessages, compositeStatus);
	}

	@Override
	public boolean equals(Object that) {
		if (that instanceof TrafficLightState) {
			TrafficLightState tls = (TrafficLightState) that;
			// Colors and statuses must match exactly. Details must match as lists, in the same
			// order and with the same repeats.
			return this.color == tls.color
			       && Objects.equal(this.compositeStatus, tls.compositeStatus)
			       && Objects.equal(this.detailMessages, tls.detailMessages);
		} else
			return false;
	}

	public void addDetailMessage(String detailMessage) {
		detailMessages.add(detailMessage);
	}

	public void addAllDetailMessages(Collection<String> detailMessages) {
		this.detailMessages.addAll(detailMessages);
	}

	/**
	 * Returns the live list; changes made through it alter this state.
	 */
	public List<String> getDetailMessages() {
		return detailMessages;
	}

	public void setToolTipText(String toolTipText) {
		this.toolTipText = toolTipText;
	}

	public String getToolTipText() {
		return toolTipText;
	}

	/**
	 * @param metricAlertRule the rule the reverse operator name in effect
	 * @return A base-escaped description of the reverse operator.  The description is from the point of view the
	 * overall aggregate value is now *outside* the correct (desired) service-level.
	 * The String escaping here is for proper HTML rendering (in case the comparison includes characters we don't want
	 * built into non-entity forms of HTML -- e.g., "<" is a valid use of a comparison operator, but it also is the
	 * beginning of an HTML tag).
	 */
	public static String getReverseOperatorName(MetricAlertRule metricAlertRule) {
		return BlueStringUtils.escapeHtml(metricAlertRule.getOperator().getOpposite().getShortName());
	}

	@Override
	public String toString() {
		/*
		Joins at most the first three detail messages with "; " for display in Lists.
		The result is unescaped and stripped of HTML tags.
	  */
		String result = "";
		// Example: details "A", "B", "C", "D" give "A; B; C". HTML tags are removed before
		// entities are unescaped.
		Iterator<String> itr = getDetailMessages().iterator();
		for (int i = 0; itr.hasNext() && i < 3; i++) {
			String msg = itr.next();
			result += (i == 0 ? "" : "; ") + msg;
		}

		return StringEscapeUtils.unescapeHtml4(result.replaceAll("<[^>]+>", ""));
	}
}
