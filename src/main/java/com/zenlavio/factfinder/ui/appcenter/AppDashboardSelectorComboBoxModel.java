package com.zenlavio.factfinder.ui.appcenter;

import com.zenlavio.factfinder.ProfileConfiguration;
import com.zenlavio.factfinder.model.policy.ApplicationPolicy;
import com.zenlavio.factfinder.ui.console.ClientDashboardsConfiguration;
import com.zenlavio.factfinder.ui.console.ClientProfileConfiguration;
import com.zenlavio.ms.dashboards.Dashboard;
import com.zenlavio.ms.dashboards.DashboardsConfiguration;

import java.util.Set;
import java.util.UUID;

/**
 * Combo box model for the application dashboards selection. All dashboards, including the
 * "My App Dashboard", are listed in the combo box.
 * 
 */
public class AppDashboardSelectorComboBoxModel extends ADashboardSelectorComboBoxModel<ApplicationPolicy> {

	@Override
	protected Dashboard<ApplicationPolicy> createMyDashboardAdapter() {
		return new MyAppDashboardAdapter();
	}

	@Override
	protected String getMyDashboardDisplayName() {
		return "My App Dashboard";
	}

	@Override
	protected UUID getMyDashboardUUID() {
		// A fixed id lets this entry be recognized among all the dashboards.
		return DashboardsConfiguration.MyAppDashboardId;
	}

	@Override
	protected Set<Dashboard<ApplicationPolicy>> getAllDashboards() {
		// Reads from the current configuration copy at each call.
		return ClientDashboardsConfiguration.getCurrentCopy().getAllAppDashboards();
	}

	/**
	 * Adapt the ClientProfileConfiguration's notion of an "Watched App" set into a Dashboard, and
	 * return the resulting Dashboard.
	 * 
	 */
	static class MyAppDashboardAdapter extends Dashboard<ApplicationPolicy> {

		/**
		 * Fixed for serialization compatibility.
		 */
		public static final long serialVersionUID = 3656939601500127447L;

		public MyAppDashboardAdapter() {
			super(DashboardsConfiguration.MyAppDashboardId, "My App Dashboard");
		}

		@Override
		public boolean contains(ApplicationPolicy policy) {
			// Goes through getElements, so it always tests against the current watched apps.
			return this.getElements().contains(policy);
		}

		@Override
		public boolean isEmpty() {
			return this.getElements().isEmpty();
		}

		/**
		 * Retrieve the elements of this dashboard from ClientProfileConfiguration current copy.
		 * 
		 * @return The records that are on this dashboard.
		 */
		@Override
		public Set<ApplicationPolicy> getElements() {
			ProfileConfiguration clientProfile = ClientProfileConfiguration.getCurrentCopy();
			return clientProfile.getWatchedApps();
		}

		/**
		 * @return true if the name of this dashboard is user-changeable
		 */
		@Override
		public boolean isUserDashboard() {
			// Always true for this dashboard.
			return true;
		}
	}
}
