/*
 * Builds the system summary's top-five list of applications, drawing the active applications from
 * the app center's model and their values from the picker given to the constructor. A single click
 * on a row opens that application's summary after a short timer delay on the Swing thread. The two
 * nested pickers both read each application's ART metric: one reports it as load and the other as
 * average response time. Each picker's toString feeds the header title.
 */
package com.zenlavio.factfinder.ui.appcenter.system;

import com.zenlavio.factfinder.model.application.Application;
import com.zenlavio.factfinder.model.metric.IMetric;
import com.zenlavio.factfinder.model.metric.MetricDisplayInformation;
import com.zenlavio.factfinder.ui.appcenter.AppCenter;
import com.zenlavio.factfinder.ui.topten.TopNDataPicker;
import com.zenlavio.util.BlueTimer;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.TimerTask;

public class AppCenterTopApps
		extends AppCenterTopFive<Application> {

	/**
	 * Supplies both the active applications to rank and the target of click actions. The model
	 * mapper handed to the superclass also comes from here.
	 */
	private final AppCenter appCenter;

	public AppCenterTopApps(AppCenter appCenter, TopNDataPicker<Application> picker) {
		super(appCenter.getYFilesModelMapper(), picker);
		this.appCenter = appCenter;
	}

	@Override
	protected MouseListener createTopNMouseAdapter(final Application app) {
		return new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				// Only a click count of 1 schedules the summary. The second event of a double
				// click has count 2 and schedules nothing more. The delay of 300 goes to
				// BlueTimer.
				if (e.getClickCount() == 1) {
					BlueTimer.runOnceInFutureOnSwingThread(new TimerTask() {
						@Override
						public void run() {
							appCenter.showAppSummary(app);
						}
					}, 300);
				}
			}
		};
	}

	@Override
	protected Iterable<Application> getItemsToComputeTopN() {
		return appCenter.getAppModel().getActiveApplications();
	}

	@Override
	protected String createToolTipTitle(Application app) {
		return "<html>" + app.getPrimaryLabel() + "<br/>" + app.getSecondaryLabel();
	}

	@Override
	protected String createOneLineName(Application app) {
		return app.getPrimaryLabel();
	}

	@Override
	protected String createHeaderTitle() {
		// The header reads "ART" only when the picker's toString contains that text, and "Load"
		// for anything else. With ARTData, the result depends on the short name of
		// AverageResponseTimeFrontEnd.
		return "Top 5 Apps by " + (picker.toString().contains("ART") ? "ART" : "Load");
	}

	@Override
	protected String getLabelTooltip() {
		return "Click to View App Summary";
	}

	/**
	 * Returns the superclass's list reference itself, so the caller and this panel share the same
	 * list object.
	 */
	public ArrayList<Application> getTopApps() {
		return topItems;
	}

	/**
	 * Reads the ART metric's report value for the Load type. Units and header text come from
	 * LoadFrontEnd.
	 */
	public static class LoadData implements TopNDataPicker<Application> {
		@Override
		public Number getData(Application app) {
			return getMetric(app).getReportValue(MetricDisplayInformation.MetricType.Load);
		}

		@Override
		public IMetric getMetric(Application app) {
			return app.getArtMetric();
		}

		@Override
		public MetricDisplayInformation.MetricType getMetricType() {
			return MetricDisplayInformation.MetricType.LoadFrontEnd;
		}

		@Override
		public String toString() {
			return getMetricType().getShortName();
		}
	}

	/**
	 * Reads the ART metric's report value for AverageResponseTime. Units and header text come from
	 * AverageResponseTimeFrontEnd.
	 */
	public static class ARTData implements TopNDataPicker<Application> {
		@Override
		public Number getData(Application app) {
			return getMetric(app).getReportValue(MetricDisplayInformation.MetricType.AverageResponseTime);
		}

		@Override
		public IMetric getMetric(Application app) {
			return app.getArtMetric();
		}

		@Override
		public MetricDisplayInformation.MetricType getMetricType() {
			return MetricDisplayInformation.MetricType.AverageResponseTimeFrontEnd;
		}

		@Override
		public String toString() {
			return getMetricType().getShortName();
		}
	}

}
