package com.zenlavio.factfinder.model.nav;

import com.zenlavio.factfinder.model.ClientCreatedLink;
import com.zenlavio.factfinder.model.CompositeLink;
import com.zenlavio.factfinder.model.Process;
import com.zenlavio.factfinder.model.ProcessPool;
import com.zenlavio.factfinder.model.metric.ARequestMetricFieldsFinder;
import com.zenlavio.factfinder.model.metric.ServerRequestMetricFieldsFinder;
import com.zenlavio.factfinder.model.policy.ApplicationPolicy;
import com.zenlavio.factfinder.model.policy.ApplicationPolicyBuilder;
import com.zenlavio.factfinder.model.policy.ProcessMatchingPolicy;
import com.zenlavio.factfinder.model.policy.ProcessOnMachinePolicy;
import com.zenlavio.factfinder.model.policy.RequestPatternMatchingPolicy;
import com.zenlavio.factfinder.model.requestmetric.RequestMetricManager;
import com.zenlavio.factfinder.model.util.Protocol;
import com.zenlavio.ms.server.Globals;
import com.zenlavio.util.SneakyThrow;

/**
 * A navigator for request patterns. A process may contain (and have configured),
 * zero or more request patterns.
 */
public class RequestPatternNavigator extends ProcessNavigator {
	private final Protocol protocol;
	private final long requestId;

	/**
	 * The request pattern this instance represents.
	 */
	private final String requestPattern;

	/**
	 * Creates a navigator for the specified request pattern.
	 * 
	 * @param protocol
	 *            Request protocol
	 * @param requestId
	 *            Request ID
	 * @param requestPattern
	 *            <code>String</code> representation of the request pattern
	 */
	public RequestPatternNavigator(final Protocol protocol,
			final long requestId, final String requestPattern) {
		this.protocol = protocol;
		this.requestId = requestId;
		this.requestPattern = requestPattern;
	}

	@Override
	public ApplicationPolicy createAppPolicy() {
		// The wildcard machine policy admits processes on any machine. The exact request pattern
		// and the protocol narrow the result.
		ProcessOnMachinePolicy allProcessesPolicy = ProcessOnMachinePolicy
				.createWildcard();
		RequestPatternMatchingPolicy requestPolicy = RequestPatternMatchingPolicy
				.createExact(requestId, requestPattern);

		// Unlike the other navigators, this builds a transaction policy rather than a search-item
		// policy, so no folder label is passed.
		return ApplicationPolicyBuilder.makeTransactionPolicy(
				new ServerRequestMetricFieldsFinder(allProcessesPolicy,
						protocol, null, requestPolicy, null,
						ARequestMetricFieldsFinder.AggregationType.UniversalRollup));
	}

	/**
	 * {@link ProcessMatchingPolicy} implementation for request pattern navigation.
	 * A request pattern matches a process if that process has a server request metric manager,
	 * or an outgoing client-created link with a request metric manager, holding a metric for
	 * the request ID this policy represents.
	 */
	@Deprecated
	public static class RequestPatternPolicy implements ProcessMatchingPolicy {
		/**
		 * Changing this value makes previously serialized instances fail to deserialize.
		 */
		public static final long serialVersionUID = -448715715105904539L;

		private final String protocol;
		private final String requestPattern;
		private final long requestId;

		/**
		 * {@link RequestPatternNavigator}-specific constructor.
		 * 
		 * @param protocol
		 *            {@link String} protocol name
		 * @param requestId
		 *            {@code long} ID number of the request
		 * @param requestPattern
		 *            the textual representation of the request pattern
		 */
		@Deprecated
		private RequestPatternPolicy(String protocol, long requestId,
				String requestPattern) {
			super();
			this.protocol = protocol;
			this.requestId = requestId;
			this.requestPattern = requestPattern;
		}

		/**
		 * Returns {@code true} if the specified process has a request
		 * metric manager for the request pattern this policy encapsulates.
		 */
		@Override
		public boolean matches(final Process p) {
			// Any exception from realMatches is logged first and then handed to
			// SneakyThrow.sneakyThrow, which lets a checked exception pass through matches without
			// a throws clause.
			try {
				return realMatches(p);
			} catch (final Exception e) {
				Globals.Log.error("ACK! " + e, e);
				SneakyThrow.sneakyThrow(e);
			}
			return false;
		}

		/**
		 * Returns {@code true} if the specified process has a request
		 * metric manager for the request pattern this policy encapsulates.
		 */
		public boolean realMatches(final Process p) {
			// Only ProcessPool instances carry the metric managers checked below, so any other
			// process is rejected at once.
			if (!(p instanceof ProcessPool)) {
				return false;
			}

			// Server-side managers are checked before outgoing links. The stored protocol name is
			// turned into a Protocol with Protocol.get for each lookup.
			ProcessPool prc = ((ProcessPool) p);

			// Check Server Request metrics.
			for (final RequestMetricManager rmm : prc
					.getAllServerRequestMetricManagers(Protocol
							.get(this.protocol))) {
				if (rmm.hasMetricForRequestId(requestId)) {
					return true;
				}
			}

			// Check Client Request metrics.
			for (final CompositeLink cl : prc.getOutCompositeLinks()) {
				// Only client-created links count. Other composite link types are skipped, as are
				// links with no manager for the protocol.
				if (cl instanceof ClientCreatedLink) {
					final ClientCreatedLink ccl = ((ClientCreatedLink) cl);
					final RequestMetricManager rmm = ccl
							.findRequestMetricManager(Protocol
									.get(this.protocol));
					if (rmm != null) {
						if (rmm.hasMetricForRequestId(this.requestId)) {
							return true;
						}
					}
				}
			}

			return false;
		}

		@Override
		public boolean equals(final Object object) {
			// Protocol, request ID and pattern must all agree.
			return object instanceof RequestPatternPolicy ? ((RequestPatternPolicy) object).protocol
					.equals(this.protocol)
					&& ((RequestPatternPolicy) object).requestId == this.requestId
					&& ((RequestPatternPolicy) object).requestPattern
							.equals(this.requestPattern) : false;
		}

		@Override
		public int hashCode() {
			// The request ID is left out of the hash. This stays consistent with equals, since
			// equal policies share protocol and pattern.
			return this.protocol.hashCode() ^ this.requestPattern.hashCode();
		}

		@Override
		public String toString() {
			return this.requestPattern;
		}

		@Override
		public String getUniqueText() {
			return "RequestPatternPolicy=" + this.protocol + " "
					+ this.requestPattern;
		}
	}
}
