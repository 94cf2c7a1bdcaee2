/*
 * Rebuilds a request metric finder with a different request pattern matching policy. It keeps the
 * process policy, protocol and aggregation type, and a server finder also keeps its IP and port
 * policy.
 */
package com.zenlavio.factfinder.ui.transactions;

import com.zenlavio.factfinder.model.metric.ARequestMetricFieldsFinder;
import com.zenlavio.factfinder.model.metric.ClientRequestMetricFieldsFinder;
import com.zenlavio.factfinder.model.metric.ServerRequestMetricFieldsFinder;
import com.zenlavio.factfinder.model.policy.IpPortMatchingPolicy;
import com.zenlavio.factfinder.model.policy.ProcessOnMachinePolicy;
import com.zenlavio.factfinder.model.policy.RequestPatternMatchingPolicy;
import com.zenlavio.factfinder.model.util.Protocol;

public class TxDialogUtils {

	public static ARequestMetricFieldsFinder getNewFinder(
			ARequestMetricFieldsFinder txMetricFinder, RequestPatternMatchingPolicy policy) {
		ProcessOnMachinePolicy processPolicy = txMetricFinder.getProcessOnMachinePolicy();
		Protocol protocol = txMetricFinder.getProtocol();
		ARequestMetricFieldsFinder.AggregationType aggregationType = txMetricFinder.getAggregationType();
			// Only client and server finders are handled; any other subclass throws
			// IllegalArgumentException. The new finder gets null for the argument after the
			// pattern policy, so that value is not copied from the old finder.
			if (txMetricFinder instanceof ClientRequestMetricFieldsFinder) {
			return new ClientRequestMetricFieldsFinder(processPolicy, protocol, policy, null, aggregationType);
		} else if (txMetricFinder instanceof ServerRequestMetricFieldsFinder) {
			IpPortMatchingPolicy ipPortPolicy = ((ServerRequestMetricFieldsFinder)txMetricFinder).getIpPortPolicy();
			return new ServerRequestMetricFieldsFinder(processPolicy, protocol, ipPortPolicy, policy, null,  aggregationType );
		} else {
			throw new IllegalArgumentException("Unexpected ARequestMetricFieldsFinder " + txMetricFinder);				
		}
	}
}
