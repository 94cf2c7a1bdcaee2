/*
 * Provides the transaction-dashboard variant of the dashboard selector model. The dashboards
 * listed are the tx dashboards from the current client dashboards configuration, plus a "My Tx
 * Dashboard" entry under a fixed id. That entry is an adapter whose elements are read live from
 * the client profile's watched transactions rather than stored in the dashboard.
 */
package com.zenlavio.factfinder.ui.transactions;

import com.zenlavio.factfinder.model.metric.ATxMetricFieldsFinder;
import com.zenlavio.factfinder.ui.appcenter.ADashboardSelectorComboBoxModel;
import com.zenlavio.factfinder.ui.console.ClientDashboardsConfiguration;
import com.zenlavio.factfinder.ui.console.ClientProfileConfiguration;
import com.zenlavio.ms.dashboards.Dashboard;
import com.zenlavio.ms.dashboards.DashboardsConfiguration;

import java.util.Set;
import java.util.UUID;

public class TxDashboardSelectorComboBoxModel extends ADashboardSelectorComboBoxModel<ATxMetricFieldsFinder> {

	@Override
	protected Dashboard<ATxMetricFieldsFinder> createMyDashboardAdapter() {
		return new MyTxDashboardAdapter();
	}

	@Override
	protected Set<Dashboard<ATxMetricFieldsFinder>> getAllDashboards() {
		return ClientDashboardsConfiguration.getCurrentCopy().getAllTxDashboards();
	}

	@Override
	protected String getMyDashboardDisplayName() {
		return "My Tx Dashboard";
	}

	@Override
	protected UUID getMyDashboardUUID() {
		return DashboardsConfiguration.MyTxDashboardId;
	}

	/**
	 * Each call to getElements, contains or isEmpty fetches the current profile copy, so
	 * membership tracks the latest watched set. The name passed to the parent matches
	 * getMyDashboardDisplayName.
	 */
	static class MyTxDashboardAdapter extends Dashboard<ATxMetricFieldsFinder> {
		public static final long serialVersionUID = -8928153943819161802L;


		public MyTxDashboardAdapter() {
			super(DashboardsConfiguration.MyTxDashboardId, "My Tx Dashboard");
		}

		@Override
		public boolean contains(ATxMetricFieldsFinder metricFinder) {
			Set<ATxMetricFieldsFinder> watched = getElements();				
			return watched.contains(metricFinder);
		}

		@Override
		public boolean isEmpty() {
			return getElements().isEmpty();	
		}
		

		@Override
		public Set<ATxMetricFieldsFinder> getElements() {
			return ClientProfileConfiguration.getCurrentCopy().getWatchedTransactions();
		}
		
		@Override
		public boolean isUserDashboard() {
			return true;
		}
	}
}
