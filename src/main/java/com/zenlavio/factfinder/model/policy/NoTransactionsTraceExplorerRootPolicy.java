package com.zenlavio.factfinder.model.policy;

import com.zenlavio.factfinder.model.Process;
import com.zenlavio.factfinder.model.metric.ARequestMetricFieldsFinder;

/**
 * TraceExplorer root policy for per-machine trace explorers on machines that
 * don't have any transaction data.
 */
public class NoTransactionsTraceExplorerRootPolicy extends
		TransactionApplicationRootPolicy {
	public static final long serialVersionUID = -5195359353416355929L;

	public NoTransactionsTraceExplorerRootPolicy(ARequestMetricFieldsFinder finder) {
		super(finder);
	}

	@Override
	public boolean matches(Process p) {
		// Matches only by the finder's process-on-machine policy; the cast relies on the finder
		// passed to the constructor.
		return ((ARequestMetricFieldsFinder) getFinder()).getProcessOnMachinePolicy().matches(p);
	}
}
