/*
 * Builds the app center's summary pane for one application. It shows the app's two labels as a
 * title. Below them sit an average response time chart, a load chart, and a third chart: errors
 * for transaction groups, a load curve otherwise. Under the charts are an event and alert count
 * and a panel of action links. reloadUI rebuilds all of this from the current app whenever the
 * constructor, setApplication or appMapWasRedrawn runs. Background and header colors follow
 * whether the app's policy is a TxGroupApplicationPolicy. Mouse handlers turn a single left click
 * on a chart into a delayed details view and a double click into the app explorer.
 */
package com.zenlavio.factfinder.ui.appcenter.app;

import com.zenlavio.factfinder.model.application.Application;
import com.zenlavio.factfinder.model.metric.IMetric;
import com.zenlavio.factfinder.model.metric.MetricDisplayInformation;
import com.zenlavio.factfinder.model.metric.MetricDisplayInformation.MetricType;
import com.zenlavio.factfinder.model.policy.TxGroupApplicationPolicy;
import com.zenlavio.factfinder.ui.ActionItem;
import com.zenlavio.factfinder.ui.FactFinderFrame;
import com.zenlavio.factfinder.ui.LinkActionsPanel;
import com.zenlavio.factfinder.ui.alerts.MetricAlertDialog;
import com.zenlavio.factfinder.ui.appcenter.AppCenter;
import com.zenlavio.factfinder.ui.appcenter.AppCenterSummaryPane;
import com.zenlavio.factfinder.ui.charts.BlueChartPanel;
import com.zenlavio.factfinder.ui.charts.ChartDetailsPanel;
import com.zenlavio.factfinder.ui.charts.DatasetBuilder;
import com.zenlavio.factfinder.ui.charts.LineChartBuilder;
import com.zenlavio.factfinder.ui.charts.loadcurves.LoadCurveGenerator;
import com.zenlavio.factfinder.ui.components.BlueLabel;
import com.zenlavio.factfinder.ui.console.SwingRmiAction;
import com.zenlavio.factfinder.ui.console.SwingRmiAdminAction;
import com.zenlavio.factfinder.ui.fff.SaveSnapshot;
import com.zenlavio.factfinder.ui.fulldetails.tab.AFullDetailsTab;
import com.zenlavio.factfinder.ui.plaf.ZenlaVioColors;
import com.zenlavio.factfinder.ui.report.ReportType;
import com.zenlavio.factfinder.ui.report.wizard.ReportWizardFactory;
import com.zenlavio.factfinder.ui.snapshots.SnapshotManagementDialog;
import com.zenlavio.factfinder.ui.util.BlueSwingUtilities;
import com.zenlavio.util.BlueTimer;
import com.zenlavio.util.NumberUtils;

import java.awt.Color;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.TimerTask;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import net.miginfocom.swing.MigLayout;

public class AppSummarySummaryPane extends AppCenterSummaryPane {
	/**
	 * reloadUI reads this without a null check, so the constructor and setApplication expect a
	 * non-null app; only the color getters treat null as a plain app.
	 */
	private Application app;
	
	public AppSummarySummaryPane(AppCenter appCenter, Application app) {
		super(appCenter);
		this.app = app;
		
		setBackground(getSummaryColor());
		
		// Two columns, each at most 398 pixels wide, with a 5-pixel gap before the first row;
		// reloadUI's component constraints rely on this layout being set before it runs.
		bodyPanel.setLayout(new MigLayout("fillx, wrap 2, gap 5 0, ins 0", "[::398]", "5[shrink]"));
		bodyPanel.setOpaque(false);
		bodyPanel.setBackground(getSummaryColor());
		
		reloadUI();
	}
	
	/**
	 * Computed on every call, so the color tracks the app after setApplication even though
	 * setBackground is only called once in the constructor.
	 */
	@Override
	public Color getBackground() {
		return getSummaryColor();
	}
	
	/**
	 * Forced opaque so the summary color is painted behind the non-opaque bodyPanel.
	 */
	@Override
	public boolean isOpaque() {
		return true;
	}
	
	public void setApplication(Application app) {
		this.app = app;		
		reloadUI();
	}

	private Color getSummaryColor() {
		return app == null || !(app.getAppPolicy() instanceof TxGroupApplicationPolicy) ? ZenlaVioColors.APPCENTER_APP_SUMMARY_COLOR : ZenlaVioColors.APPCENTER_TX_GROUP_SUMMARY_COLOR;
	}

	/**
	 * Deferred with invokeLater so the rebuild runs on the Swing event thread, after the event
	 * that reported the redraw.
	 */
	public void appMapWasRedrawn() {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				reloadUI();				
			}
		});
	}

	/**
	 * The response time chart is 340x150 and spans both columns; the load and third charts are
	 * 158x125 and sit side by side below it.
	 */
	private static final int GRAPH_HEIGHT = 150;
	private static final int RESPONSE_TIME_WIDTH = 340;
	private static final int SMALL_CHART_WIDTH = 158;
	private static final int SMALL_CHART_HEIGHT = 125;
	
	private void reloadUI() {
	    BlueLabel appMarketNameLabel = new BlueLabel(app.getPrimaryLabel()).fontSize(14).fontStyle(Font.BOLD);
	    appMarketNameLabel.setToolTipText(app.getPrimaryLabel());
	    
	    // Cleared first so repeated reloads replace the title labels instead of appending more.
	    titlePanel.removeAll();
	    titlePanel.add(appMarketNameLabel, "growx, spanx 2, wmax " + getNameLabelMaxWidth());
	    
	    BlueLabel appTechNameLabel = new BlueLabel(app.getSecondaryLabel()).fontSize(10);
	    appTechNameLabel.setToolTipText(app.getSecondaryLabel());
	    
	    titlePanel.add(appTechNameLabel, "growx, wmax " + getNameLabelMaxWidth());

		// Selects the request-based metric types for transaction groups and the front-end types
		// otherwise, for every chart below.
		boolean isTxGroup = app.isTxGroup();
		IMetric metric = app.getArtMetric();

		// Dashed, optional series for the maximum response time, used only as an overlay on the
		// average chart.
		DatasetBuilder artMaxBuilder = DatasetBuilder.start().data(metric, (isTxGroup ? MetricType.MaxResponseTimeRequest : MetricType.MaxResponseTimeFrontEnd),
				app.getName()).optional(true).dashed().create();

		LineChartBuilder builder = LineChartBuilder.start().borderColor(getSummaryColor()).data(metric,
				(isTxGroup ? MetricType.AverageResponseTimeRequest : MetricType.AverageResponseTime), app.getName());

		// The max series is added only when its summed value is above zero; for example, an app
		// whose max data sums to 0 gets a chart with just the average line.
		if (NumberUtils.isBiggerThanZeroAsDouble(metric.getSum(isTxGroup ? MetricType.MaxResponseTimeRequest : MetricType.MaxResponseTimeFrontEnd))) {
			builder.addData(artMaxBuilder);
		}

		JPanel artChart = builder.chart();
		
		JComponent artWrapper = formatChartWithTitle((isTxGroup ? MetricType.AverageResponseTimeRequest : MetricType.AverageResponseTime), artChart, RESPONSE_TIME_WIDTH, GRAPH_HEIGHT);
		// Click handling and the magnifier cursor are attached only when chart() returns a
		// BlueChartPanel. The chart and its wrapper each get their own handler instance, so each
		// keeps a separate double-click flag.
		if (artChart instanceof BlueChartPanel) {
			BlueChartPanel artChartPanel = (BlueChartPanel) artChart;
			artChartPanel.addMouseListener(new GraphClickHandler(artChartPanel));
			artWrapper.addMouseListener(new GraphClickHandler(artChartPanel));
			artWrapper.setCursor(LineChartBuilder.getMagnifierCursor());
		}

		builder = LineChartBuilder.start().borderColor(getSummaryColor()).data(metric,
				(isTxGroup ? MetricType.LoadRequest : MetricType.Load), app.getName());
		JPanel loadChart = builder.chart();

		JComponent loadWrapper = formatChartWithTitle((isTxGroup ? MetricType.LoadRequest : MetricType.Load), loadChart, SMALL_CHART_WIDTH, SMALL_CHART_HEIGHT);
		if (loadChart instanceof BlueChartPanel) {
			BlueChartPanel loadChartPanel = (BlueChartPanel) loadChart;
			loadChartPanel.addMouseListener(new GraphClickHandler(loadChartPanel));
			loadWrapper.addMouseListener(new GraphClickHandler(loadChartPanel));
			loadWrapper.setCursor(LineChartBuilder.getMagnifierCursor());
		}

		// Third chart is either error rate or load curve
		JPanel thirdChart;
		JComponent thirdWrapper;
		
		// Only this third chart differs by app kind; the load curve plots load against average
		// response time.
		if (isTxGroup) {
			builder = LineChartBuilder.start().borderColor(getSummaryColor()).data(metric, MetricType.ErrorsRequest,
					app.getName());
			thirdChart = builder.chart();
			thirdWrapper = formatChartWithTitle(MetricType.ErrorsRequest, thirdChart, SMALL_CHART_WIDTH, SMALL_CHART_HEIGHT);
		} else {
			thirdChart = LoadCurveGenerator.create(metric, MetricType.Load, MetricType.AverageResponseTime, app.getName());
			thirdWrapper = formatChartWithTitle(MetricType.LoadCurve, thirdChart, SMALL_CHART_WIDTH, SMALL_CHART_HEIGHT);
		}

		// The third chart is recolored to the summary color, with a matte border of 6 pixels on
		// top and 2 on the other sides.
		if (thirdChart instanceof BlueChartPanel) {
			BlueChartPanel thirdChartPanel = (BlueChartPanel) thirdChart;
			thirdChartPanel.getChart().setBackgroundPaint(getSummaryColor());
			thirdChartPanel.getChart().setBorderPaint(getSummaryColor());
			thirdChartPanel.setBorder(BorderFactory.createMatteBorder(6, 2, 2, 2, getSummaryColor()));
			// Load curves get LoadCurveHandler, which has no right-click menu; error charts get
			// the full GraphClickHandler.
			if (isTxGroup) {
				thirdChartPanel.addMouseListener(new GraphClickHandler(thirdChartPanel));
				thirdWrapper.addMouseListener(new GraphClickHandler(thirdChartPanel));
			} else {
				thirdChartPanel.addMouseListener(new LoadCurveHandler(thirdChartPanel));
				thirdWrapper.addMouseListener(new LoadCurveHandler(thirdChartPanel));
			}
			thirdWrapper.setCursor(LineChartBuilder.getMagnifierCursor());
		}

		int eventAndAlertCount = appCenter.getYFilesModelMapper().getAttractionManager().getEventAndAlertCount();
		// For example, a count of 1 gives "1 Event or Alert" and 0 gives "0 Events and Alerts".
		String eventAlertText = (eventAndAlertCount == 1 ? "1 Event or Alert" : eventAndAlertCount + " Events and Alerts");
		JLabel alertEventLabel = new JLabel(eventAlertText);
		alertEventLabel.setFont(alertEventLabel.getFont().deriveFont(11f));
		
		// The old body is removed only after all new charts are built, so the pane holds its
		// previous content until the swap.
		bodyPanel.removeAll();

		// Row one holds the response time chart across both columns. Row two holds the load chart
		// and the third chart. Row three holds the count label and the actions panel, which spans
		// three rows and is pushed down from the top.
		bodyPanel.add(artWrapper, "gap left 20, span 2, wrap");
		bodyPanel.add(loadWrapper, "gap left 20, gap top 5");
		bodyPanel.add(thirdWrapper, "gap left 20, gap top 5, wrap");
		bodyPanel.add(alertEventLabel, "gap left 40, gap top 10");
		bodyPanel.add(new AppSummaryActionsPanel(), "gap left 40, gap top push, spany 3, aligny baseline, wrap");
		
		BlueSwingUtilities.reallyReallyRevalidate(this);
	}
	
	/**
	 * Wraps a chart in a two-column panel: a bold short name, then the long unit name in
	 * parentheses, or an empty label when it is null. The chart goes below across both columns,
	 * and the "!" in its constraint fixes the chart at exactly width by height.
	 */
	private JComponent formatChartWithTitle(MetricDisplayInformation metricType, JComponent realChart, int width, int height) {
		JPanel wrapper = new JPanel(new MigLayout("ins 0, gap 0 0", "[]5[]")) {
			@Override
			public Color getBackground() {
				return getSummaryColor();
			}

			@Override
			public boolean isOpaque() {
				return true;
			}
		};

		JLabel shortName = new JLabel(metricType.getShortName());
		shortName.setFont(shortName.getFont().deriveFont(Font.BOLD, 11f));
		wrapper.add(shortName);

		JLabel unit = new JLabel(metricType.getLongUnitsName() != null ? "(" + metricType.getLongUnitsName() + ")" : "");
		unit.setFont(unit.getFont().deriveFont(10f));
		wrapper.add(unit, "wrap");

		wrapper.add(realChart, "span 2, w " + width + "!, h " + height + "!, wrap");

		return wrapper;
	}
	
	/**
	 * Uses the same policy test as getSummaryColor, with the header color variants.
	 */
	@Override
	protected Color getHeaderColor() {
		return app == null || !(app.getAppPolicy() instanceof TxGroupApplicationPolicy) ? ZenlaVioColors.APPCENTER_APP_SUMMARY_HEADER_COLOR : ZenlaVioColors.APPCENTER_TX_GROUP_SUMMARY_HEADER_COLOR;
	}

	@SuppressWarnings("serial")
	private class AppSummaryActionsPanel extends LinkActionsPanel {
		@Override
		public Color getBackground() {
			return getHeaderColor();
		}
		
		@Override
		protected void initActions() {
			// The label names the Tx Group Explorer for TxGroupApplicationPolicy apps, but both
			// labels open the same showAppExplorer call.
			add(new ActionItem(new AbstractAction(app.getAppPolicy() instanceof TxGroupApplicationPolicy ? "Open Tx Group Explorer..." : "Open App Explorer...") {
				public void actionPerformed(ActionEvent ae) {
					appCenter.getOwningFrame().showAppExplorer(app);
				}
			}));
			
			add(new ActionItem(new SwingRmiAction("Save Snapshot...") {
				public void actionPerformed(ActionEvent ae) {
					new SaveSnapshot(appCenter.getOwningFrame(), appCenter.getAppMap()).actionPerformed(ae);
				}
			}));
			
			add(new ActionItem(new AbstractAction("View Snapshots...") {
				public void actionPerformed(ActionEvent ae) {
					SnapshotManagementDialog.showDialog(appCenter.getOwningFrame());
				}
			}));
		
			add(new ActionItem(new AbstractAction("Run Triage Report...") {
				public void actionPerformed(ActionEvent ae) {
					FactFinderFrame owner = appCenter.getOwningFrame();
					
					ReportWizardFactory.createReportWizard(ReportType.TriageConclusion, appCenter, app.getAppPolicy(), null).packAndShow(owner);
				}
			}));
			
			// Live, non-snapshot data offers Add Alerts if the app reports possible alert fields, and
			// non-live, non-snapshot data offers View Live Data. A snapshot frame gets neither link.
			if (app.getPossibleAlertFields() != null && app.getModelGraph().isLive() && !appCenter.getOwningFrame().isSnapshot()) {
				add(new ActionItem(new SwingRmiAdminAction("Add Alerts...") {
					public void actionPerformed(ActionEvent ae) {
						new MetricAlertDialog(app, null).show(AppSummaryActionsPanel.this);
					}
				}));
			}
			
			if (!app.getModelGraph().isLive() && !appCenter.getOwningFrame().isSnapshot()) {
				add(new ActionItem(new AbstractAction("View Live Data") {
					public void actionPerformed(ActionEvent ae) {
						appCenter.setLive();
					}
				}));				
			}
		}
	}
	
	/**
	 * Same click logic as GraphClickHandler but without the right-click context menu.
	 */
	private class LoadCurveHandler extends MouseAdapter {
		private final BlueChartPanel chart;
		private boolean wasDoubleClick = false;

		public LoadCurveHandler(BlueChartPanel chart) {
			this.chart = chart;
		}

		/**
		 * A single left click schedules the details view 300 ms ahead on the Swing thread.
		 * Example: a click at 0 ms schedules a task for 300 ms. A second click at 200 ms arrives
		 * with click count 2, opens the explorer and sets the flag. At 300 ms the task sees the
		 * flag, clears it and shows no details.
		 */
		public void mouseClicked(MouseEvent e) {
			if (SwingUtilities.isLeftMouseButton(e)) {
				if (e.getClickCount() > 1) {
					wasDoubleClick = true;
					appCenter.getOwningFrame().showAppExplorer(app);
				} else {
					BlueTimer.runOnceInFutureOnSwingThread(new TimerTask() {
						public void run() {
							if (wasDoubleClick) {
								wasDoubleClick = false;
							} else {
								ChartDetailsPanel.showResizeable(chart);
							}
						}
					}, 300);
				}
			}
			
			
		}
	}

	
	
	/**
	 * Handles clicks on response time, load and error charts; the left-click handling matches
	 * LoadCurveHandler.
	 */
	private class GraphClickHandler extends MouseAdapter {
		private final BlueChartPanel chart;
		private boolean wasDoubleClick = false;

		public GraphClickHandler(BlueChartPanel chart) {
			this.chart = chart;
		}

		public void mouseClicked(MouseEvent e) {
			if (SwingUtilities.isLeftMouseButton(e)) {
				if (e.getClickCount() > 1) {
					wasDoubleClick = true;
					appCenter.getOwningFrame().showAppExplorer(app);
				} else {
					BlueTimer.runOnceInFutureOnSwingThread(new TimerTask() {
						public void run() {
							if (wasDoubleClick) {
								wasDoubleClick = false;
							} else {
								ChartDetailsPanel.showResizeable(chart);
							}
						}
					}, 300);
				}
			} else if (SwingUtilities.isRightMouseButton(e)) {
				// A right click opens the full details context menu for this app, built from the
				// dataset builders of the clicked chart.
				new AFullDetailsTab.FullDetailsContextMenu(appCenter.getAppMap(), app, null, chart.getChartBuilder().getDatasetBuilders(true), app.getAppPolicy()).show(e);
			}
		}
	}
}
