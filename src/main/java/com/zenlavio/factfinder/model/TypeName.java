/*
 * Lists the kinds of model element an alert can come from. Each constant renders an event node's
 * context either as HTML, with escaped values and "<br>" separators, or as plain text.
 * formatContextHtml and formatContextPlain read the node's "SourceType", pick the constant with
 * that name and call its getContext; without a source type they fall back to "TargetName".
 * Constants build on one another: several append Machine's context, ProcessServingProtocol embeds
 * Process, and ProtocolDependency embeds TcpDependency. Private helpers read values by their alert
 * source names and build the port, container, app and request-pattern fragments.
 */
package com.zenlavio.factfinder.model;

import com.zenlavio.data.IEventNode;
import com.zenlavio.data.MetricDisplayManager;
import com.zenlavio.data.TransportConstants;
import com.zenlavio.util.BlueStringUtils;

import org.apache.commons.lang3.StringUtils;

public enum TypeName {

	App {

		@Override
		public String getContext(final IEventNode node, final boolean html, final boolean addLineBreaks) {
			return getValue(node, ContextName.AppName, html);
		}
	},
	HostSystem {

		@Override
		public String getContext(final IEventNode node, final boolean html, final boolean addLineBreaks) {
			return getValue(node, ContextName.HostSystem, html);
		}
	},
	/** A network port on a machine on which a process can listen for connections. */
	IpPort {

		@Override
		public String getContext(final IEventNode node, final boolean html, final boolean addLineBreaks) {
			// The parenthesised process part appears only when a Process value exists. For
			// example, with port 53 and transport UDP this gives "Port 53/UDP (dns) on host1", and
			// without a process it gives "Port 53/UDP on host1".
			final String processAndContainer = getValue(node, ContextName.Process, html) == null ? null
					: getProcessAndContainer(node, html);
			final String processStr = processAndContainer == null ? "" : " (" + processAndContainer + ")";
			return getPortAndTransport(node, html) + processStr + " on "
					+ Machine.getContext(node, html, addLineBreaks);
		}
	},
	Machine {

		@Override
		public String getContext(final IEventNode node, final boolean html, final boolean addLineBreaks) {
			return getValue(node, ContextName.Machine, html);
		}
	},
	Process {

		@Override
		public String getContext(final IEventNode node, final boolean html, final boolean addLineBreaks) {
			final String result = getProcessAndContainer(node, html) + " on "
					+ Machine.getContext(node, html, addLineBreaks);
			// Without a measurement category the text is just "process on machine". HTML appends
			// the category's display name after a line break, while plain text lets
			// MetricDisplayManager combine the category with the text.
			final String measurementCategory = getValue(node, ContextName.MeasurementCategory, html);
			if (measurementCategory == null) {
				return result;
			}

			if (html) {
				return result + "<br>"
						+ MetricDisplayManager.getMetricDisplayName(measurementCategory);
			}

			return MetricDisplayManager.getMetricDisplayName(measurementCategory,
																result);
		}
	},
	ProcessGroup {

		@Override
		public String getContext(final IEventNode node, final boolean html, final boolean addLineBreaks) {
			return getValue(node, ContextName.ProcessGroup, html)
					+ getContainer(node, ContextName.Container, html) + " on "
					+ Machine.getContext(node, html, addLineBreaks);
		}
	},
	/** A process using a particular ip/protocol/port. */
	ProcessServingIpPort {

		@Override
		public String getContext(final IEventNode node, final boolean html, final boolean addLineBreaks) {
			return getPortAndTransport(node, html) + " (" + getProcessAndContainer(node, html) + ") on "
					+ Machine.getContext(node, html, addLineBreaks);
		}
	},
	ProcessServingProtocol {

		@Override
		public String getContext(final IEventNode node, final boolean html, final boolean addLineBreaks) {
			// Protocol name plus " Served", for example "HTTP Served".
			final String protocol = "" + getValue(node, ContextName.Protocol, html) + ServedText;
			final String portText = getPortAndTransport(node, html);
			// The port is optional; when there is none, the " through ..." part is dropped.
			final String ipPort = portText == null ? "" : " through " + portText;

			final String process = Process.getContext(node, html, addLineBreaks) + ipPort;
			final String app = getAppName(node, html);

			final String requestPattern = getRequestPattern(node, html, addLineBreaks);

			if (html) {
				return protocol + "<br>Server: " + process + app + "<br>Transaction: " + requestPattern;
			}

			return protocol + " by " + process + app + " with " + requestPattern;
		}
	},
	ProcessServingProtocolAggregate {

		@Override
		public String getContext(final IEventNode node, final boolean html, final boolean addLineBreaks) {
			return getTransactionRollupText(node, ServedText, html, addLineBreaks);
		}
	},
	ProtocolDependency {

		@Override
		public String getContext(final IEventNode node, final boolean html, final boolean addLineBreaks) {
			final String protocol = "" + getValue(node, ContextName.Protocol, html) + SentText;
			final String tcpDependency = TcpDependency.getContext(node, html, addLineBreaks);
			final String app = getAppName(node, html);

			final String requestPattern = getRequestPattern(node, html, addLineBreaks);

			if (html) {
				return protocol + "<br>" + tcpDependency + app + "<br>Transaction: " + requestPattern;
			}

			return protocol + " from " + tcpDependency + app + " with " + requestPattern;
		}
	},
	ProtocolDependencyAggregate {

		@Override
		public String getContext(final IEventNode node, final boolean html, final boolean addLineBreaks) {
			return getTransactionRollupText(node, SentText, html, addLineBreaks);
		}
	},
	Storage {

		@Override
		public String getContext(final IEventNode node, final boolean html, final boolean addLineBreaks) {
			return getValue(node, ContextName.Disk, html) + " on "
					+ Machine.getContext(node, html, addLineBreaks);
		}
	},
	TcpDependency {

		@Override
		public String getContext(final IEventNode node, final boolean html, final boolean addLineBreaks) {
			// Client side reads "process [container] on machine"; a missing or "global" container
			// adds nothing.
			final String client = getValue(node, ContextName.ClientProcess, html)
					+ getContainer(node, ContextName.ClientContainer, html) + " on "
					+ getValue(node, ContextName.ClientMachine, html);
			final String serverProcess = BlueStringUtils.nonNull(getValue(node, ContextName.ServerProcess, html));
			final String serverContainer = getContainer(node, ContextName.ServerContainer, html);
			// With no server process, only the container suffix follows the port. So "Port 5432
			// [z1] on db1" and "Port 5432 (postgres [z1]) on db1" are both possible.
			final String serverProcessAndContainer =
					serverProcess.isEmpty() ? serverContainer : " (" + serverProcess + serverContainer + ")";
			final String server = getPortAndTransport(node, html)
					+ serverProcessAndContainer + " on "
					+ getValue(node, ContextName.ServerMachine, html);
			if (html) {
				return "Client: " + client + "<br>Server: " + server;
			}

			// For example: "app on web1 to Port 5432 (postgres) on db1".
			return client + " to " + server;
		}
	},
	TxGroup {

		@Override
		public String getContext(final IEventNode node, final boolean html, final boolean addLineBreaks) {
			return getValue(node, ContextName.TxGroupName, html);
		}
	};

	/**
	 * RollupText starts aggregate titles; SentText and ServedText are added after protocol names.
	 */
	public static final String RollupText = "Rollup ";
	public static final String IndividualText = "";
	public static final String SentText = " Sent";
	public static final String ServedText = " Served";

	public abstract String getContext(IEventNode node, boolean html, boolean addLineBreaks);

	/**
	 * No constant overrides toString, so this is the constant's declared name, the same string
	 * that valueOf expects in "SourceType".
	 */
	public String getName() {
		return toString();
	}

	/**
	 * Format the event node context, using standard html formatting.
	 * <p>
	 * Escapes the text taken from the event node.
	 */
	public static String formatContextHtml(final IEventNode eventNode, final boolean addLineBreaks) {
		// "SourceType" must match a constant name exactly; any other non-null value makes valueOf
		// throw IllegalArgumentException.
		final String sourceType = eventNode.getStringData("SourceType");
		if (sourceType == null) {
			// The fallback target name is escaped here, but formatContextPlain returns it
			// unescaped.
			return BlueStringUtils.escapeHtml(getTargetName(eventNode));
		} else {
			return TypeName.valueOf(sourceType).getContext(eventNode, true, addLineBreaks);
		}
	}

	public static String formatContextPlain(final IEventNode eventNode) {
		final String sourceType = eventNode.getStringData("SourceType");
		if (sourceType == null) {
			return getTargetName(eventNode);
		} else {
			return TypeName.valueOf(sourceType).getContext(eventNode, false, false);
		}
	}

	private static String getValue(final IEventNode node, final ContextName obj, final boolean html) {
		// Each value is escaped on its own before it is joined, so the "<br>" tags added by
		// getContext stay as markup.
		final String value = node.getStringData(obj.getAlertSourceName());
		return html ? BlueStringUtils.escapeHtml(value) : value;
	}

	private static String getProcessAndContainer(final IEventNode node, final boolean html) {
		final String process = getValue(node, ContextName.Process, html);
		final String container = getContainer(node, ContextName.Container, html);

		return process + container;
	}

	private static String getContainer(final IEventNode node, final ContextName containerKey, final boolean html) {
		final String value = getValue(node, containerKey, html);
		// Delegates to Zone.getZoneSuffix: null or "global" give an empty string, and any other
		// name gives " [name]".
		return Zone.getZoneSuffix(value);
	}

	private static String getPortAndTransport(final IEventNode node, final boolean html) {
		final String port = getValue(node, ContextName.Port, html);
		// A missing or empty port gives null, and callers test for that.
		if (StringUtils.isEmpty(port)) {
			return null;
		}

		final StringBuilder builder = new StringBuilder();
		builder.append("Port ");
		builder.append(port);

		final String transport = getValue(node, ContextName.Transport, html);
		// TCP is left implicit, compared case-insensitively. Any other non-empty transport gives "Port <port>/<transport>".
		if (StringUtils.isNotEmpty(transport) && !transport.equalsIgnoreCase(TransportConstants.toString(TransportConstants.TCP))) {
			builder.append("/");
			builder.append(transport);
		}

		return builder.toString();
	}

	private static String getAppName(final IEventNode node, final boolean html) {
		final String value = node.getStringData("RuleAppName");
		if (value == null) {
			return "";
		}
		// Reads "RuleAppName" directly rather than through a ContextName. HTML gives "<br>App:
		// name", plain text gives " for App name", and a missing value gives an empty string.
		return html ? "<br>App: " + BlueStringUtils.escapeHtml(value) : " for App " + value;
	}

	private static String getRequestPattern(final IEventNode eventNode, final boolean html,
			final boolean addLineBreaks) {
		final String requestPattern = TypeName.getValue(eventNode, ContextName.RequestPattern, html);
		if (addLineBreaks) {
			// Line breaking depends only on addLineBreaks, not on html; 100 is the width passed to
			// addLineBreaksToHtmlString.
			return BlueStringUtils.addLineBreaksToHtmlString(requestPattern, 100);
		}
		return requestPattern;
	}

	private static String getTransactionRollupText(final IEventNode node, final String transactionText,
			final boolean html, final boolean addLineBreaks) {
		final String protocolText = getValue(node, ContextName.Protocol, html);
		// The title looks like "Rollup HTTP Served". HTML adds "<br><matching type> Match:
		// <pattern>", and plain text adds " with pattern <pattern>".
		final String title = TypeName.RollupText + protocolText + transactionText;

		final String requestPattern = getRequestPattern(node, html, addLineBreaks);
		final String matchingType = getValue(node, ContextName.RequestPatternMatchingType, html);
		return html ? title + "<br>" + matchingType + " Match: " + requestPattern
				: title + " with pattern " + requestPattern;
	}

	public static String getTargetName(final IEventNode node) {
		return node.getStringData("TargetName");
	}
}
