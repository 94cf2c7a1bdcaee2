/*
 * Content pane of the system summary that plugs the system-summary attractions panel, app map and
 * summary pane into the superclass through its factory methods.
 */
package com.zenlavio.factfinder.ui.appcenter.system;

import com.zenlavio.factfinder.ui.appcenter.AppCenter;
import com.zenlavio.factfinder.ui.appcenter.AppCenterAppMap;
import com.zenlavio.factfinder.ui.appcenter.AppCenterContentPane;
import com.zenlavio.factfinder.ui.appcenter.AppCenterSummaryPane;
import com.zenlavio.factfinder.ui.map.attraction.AttractionsPanel;
import com.zenlavio.factfinder.ui.report.ReportType;
import com.zenlavio.ms.server.Globals;
import com.zenlavio.util.FakeException;

public class SystemSummaryContentPane extends AppCenterContentPane {

	public SystemSummaryContentPane(AppCenter holder) {
		super(holder);
		// If the holder says the system summary should be hidden, this logs a warning and prints
		// the construction stack trace. The pane is still built.
		if (holder.shouldHideSystemSummary()) {
			Globals.Log.warn("SystemSummaryContentPane.SystemSummaryContentPane()");
			new FakeException().printStackTrace();
		}
	}

	@Override
	protected AttractionsPanel buildAttractionsPanel(AppCenter appCenter) {
		return new SystemSummaryAttractionsPanel(appCenter);

	}

	@Override
	protected AppCenterAppMap buildAppMap(AppCenter holder) {
		return new SystemSummaryAppMap(holder);
	}

	@Override
	protected AppCenterSummaryPane buildSummaryPane(AppCenter holder) {
		return new SystemSummarySummaryPane(holder);
	}

	@Override
	public boolean hasAppForReports(ReportType reportType) {
		// Only inventory reports are offered from this pane.
		return reportType == ReportType.Inventory;
	}

	@Override
	public boolean isStillValid() {
		return true;
	}

}
