/*
 * Feeds the management server health page from the console's live model graph. init gives the
 * machine panel its explore action. It also registers two triggers that call
 * refreshViewFromRemoteModel: the view becoming visible, and each dirty-model event from the live
 * subscription when one exists. A refresh fills the summary fields from graph statistics and a
 * transaction rollup, and shows or hides the collector-dependent sections. Only when a management
 * server process is present does it go on to fill machine and process properties and rebuild the
 * three charts. Each chart update copies points from DatasetBuilder metric data into
 * BlueTimeSeries objects and replaces the plot's whole dataset.
 */
package com.zenlavio.factfinder.ui.admin.health;

import com.zenlavio.data.MetricDisplayManager;
import com.zenlavio.factfinder.model.Machine;
import com.zenlavio.factfinder.model.ModelGraph;
import com.zenlavio.factfinder.model.ProcessPool;
import com.zenlavio.factfinder.model.application.Application;
import com.zenlavio.factfinder.model.metric.MetricDisplayInformation;
import com.zenlavio.factfinder.model.metric.MetricField;
import com.zenlavio.factfinder.model.metric.generic.GenericMetric;
import com.zenlavio.factfinder.model.metric.generic.GenericMetricStore;
import com.zenlavio.factfinder.model.metric.raw.IRawMetric;
import com.zenlavio.factfinder.model.util.ModelGraphStats;
import com.zenlavio.factfinder.ui.admin.AbstractAdminPanel;
import com.zenlavio.factfinder.ui.appcenter.TransactionRollupAnalyzer;
import com.zenlavio.factfinder.ui.charts.AMetricData;
import com.zenlavio.factfinder.ui.charts.ChartColorHelper;
import com.zenlavio.factfinder.ui.charts.DatasetBuilder;
import com.zenlavio.factfinder.ui.charts2.BlueDataSet;
import com.zenlavio.factfinder.ui.charts2.BlueTimeSeries;
import com.zenlavio.factfinder.ui.charts2.TimeRange;
import com.zenlavio.factfinder.ui.console.ConsoleMain;
import com.zenlavio.factfinder.ui.console.ConsoleUiClientModelSubscription;
import com.zenlavio.factfinder.ui.map.timenavigation.Duration;
import com.zenlavio.factfinder.ui.mvc.ViewAdapter;
import com.zenlavio.ms.server.Globals;
import com.zenlavio.util.BlueEventListener;
import com.zenlavio.util.DateUtils;

import java.awt.event.ActionEvent;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.text.NumberFormat;
import java.util.HashSet;
import java.util.Set;

import javax.swing.AbstractAction;

public class MsHealthFFAdapter implements ViewAdapter {
	private MsHealthPanel view;
	/**
	 * Kept as a field so that the listener registered with the live subscription is one known
	 * instance; it refreshes on every dirty-model-graph event.
	 */
	private BlueEventListener liveModelListener;

	public MsHealthFFAdapter(MsHealthPanel view) {
		this.view = view;
	}

	@Override
	public ViewAdapter init() {
		// Setting a button's Action also copies the action's name, so this gives the explore link
		// its "Open Explorer" text as well as its click handler.
		view.getMachinePanel().setExploreMachineAction(new ExploreMachineAction());

		view.addHierarchyListener(new HierarchyListener() {
			@Override
			public void hierarchyChanged(HierarchyEvent e) {
				// Refreshes only when the showing state flipped and the view is now showing; hide
				// events and other hierarchy changes are ignored.
				if ((HierarchyEvent.SHOWING_CHANGED & e.getChangeFlags()) != 0 && view.isShowing()) {
					refreshViewFromRemoteModel();
				}
			}
		});
		liveModelListener = new BlueEventListener() {

			@Override
			public void eventHappened(Object obj) {
				refreshViewFromRemoteModel();
			}
		};

		// With no live subscription, no dirty-model listener is added, and the view updates only
		// when it becomes visible again.
		ConsoleUiClientModelSubscription liveSubscription = ConsoleMain.getLiveSubscription();
		if (liveSubscription != null)
			liveSubscription.addDirtyModelGraphListener(liveModelListener);

		return this;
	}

	private class ExploreMachineAction extends AbstractAction {

		public ExploreMachineAction() {
			super("Open Explorer");
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			// Looks up the management server process at click time; when the live model has none,
			// the click does nothing.
			ModelGraph conModel = ConsoleMain.getConsoleLiveModel();
			ProcessPool mgmtProcessPool = conModel.getManagementServerProcess();
			if (mgmtProcessPool != null) {
				Machine mgmtMachine = mgmtProcessPool.getMachine();
				Application mgmtApp = mgmtMachine.faultInMachineListApplication();
				view.getAdminContext().getFactFinderFrame().showAppExplorer(mgmtApp, true);
			}
		}
	}

	@Override
	public AbstractAdminPanel getView() {
		return view;
	}

	@Override
	public void refreshViewFromLocalModel() {
	}

	@Override
	public void refreshViewFromRemoteModel() {
		// Returns at once while the view is hidden, so live-model events cost nothing off screen;
		// the showing listener from init catches up once the page appears.
		if (view == null || !view.isShowing())
			return;
		ModelGraph model = ConsoleMain.getConsoleLiveModel();
		ModelGraphStats stats = ModelGraphStats.getStats(model);

		// Get Summary Panel Data
		int appCount = model.getAppModel().getDiscoveredAppCount();
		// A new analyzer is built for each refresh and loaded with the configured transaction
		// blacklist before the finder runs.
		TransactionRollupAnalyzer rollupAnalyzer = new TransactionRollupAnalyzer();
		rollupAnalyzer.addBlacklist(Globals.getConfigStrings("zenlavio.factfinder.transactionBlacklist"));

		// Each scope set holds the single entry "All". With a top-N of 1 and a ten-minute window,
		// the finder runs only for its side effect on the total count, and its result is
		// discarded.
		Set<String> appScope = new HashSet<>();
		appScope.add("All");
		Set<String> txScope = new HashSet<>();
		txScope.add("All");
		// Run the finder so the analyzer's total transaction count is populated
		rollupAnalyzer.getTopNFinder(1, model, appScope, txScope, MetricDisplayInformation.MetricType.AverageResponseTime, null, Duration.TEN_MINUTES
				.getTicks()).getResult();

		// Uses locale-aware grouping, so 12345 shows as "12,345" in an English locale; the same
		// formatter serves every summary field.
		NumberFormat nf = NumberFormat.getNumberInstance();
		String totalTransactionCount = nf.format(rollupAnalyzer.getTotalTransactionCount());

		view.getSummaryPanel().setFieldValue("Active Collectors", nf.format(stats.numFullVolumeAgents), null);
		view.getSummaryPanel().setFieldValue("Machines", nf.format(stats.numMachines), "(includes clients)");
		view.getSummaryPanel().setFieldValue("Discovered Apps", nf.format(appCount), null);
		// Shows the request-metric total with the unique pattern count as its note, e.g. "1,200"
		// beside "(35 unique tx patterns)".
		view.getSummaryPanel().setFieldValue("Transactions", nf.format(stats.getTotalNumRequestMetrics()), "(" + totalTransactionCount
				+ " unique tx patterns)");
		view.getSummaryPanel().setFieldValue("Processes", nf.format(stats.numProcesses), null);
		view.getSummaryPanel().setFieldValue("Links", nf.format(stats.numOutLinks), null);
		view.getSummaryPanel().setFieldValue("Active Alerts", nf.format(stats.numActiveAlerts), null);

		// Get Machine and Process Panel Data
		ProcessPool mgmtServerProcess = model.getManagementServerProcess();
		// A null management server process hides the machine and process sections, and the method
		// then stops after the summary.
		boolean collectorPresent = mgmtServerProcess != null;

		// Null-propagating chain: heap data counts as available only when the process, its generic
		// metric store, the named heap metric and recorded data all exist.
		GenericMetricStore gmStore = mgmtServerProcess != null ? mgmtServerProcess.findGenericMetricStore() : null;
		GenericMetric heapMetric = gmStore != null ? gmStore.findGenericMetric("Java:Virtual Machine:Memory:Heap") : null;
		boolean heapDataAvailable = heapMetric != null && heapMetric.getMetric().hasData();

		// Visibility is set before the early return, so if the process disappears later, the stale
		// machine and process sections are hidden too.
		view.setCollectorDataAvailable(collectorPresent);
		view.getProcessHeapChartPanel().setHeapDataAvailable(heapDataAvailable);
		if (!collectorPresent)
			return;
		// Any exception while filling machine or process details is logged and swallowed; the
		// summary already written stays, and panels not yet reached keep their old values.
		try {
			// Get Machine Properties
			Machine mgmtMachine = mgmtServerProcess.getMachine();
			view.getMachinePanel().getPropertiesPanel().setFieldValue(MsMachineHealthPanel.NAME_LABEL, mgmtMachine.getName(), null);
			// Update Machine CPU and Memory charts:
			MetricField cpuMetricField = mgmtMachine.getMetricField(MetricDisplayInformation.MetricType.Cpu);
			MetricField memMetricField = mgmtMachine.getMetricField(MetricDisplayInformation.MetricType.Memory);
			updateCpuMemChart(view.getMachinePanel().getChartPanel(), cpuMetricField, memMetricField);

			// Get Process Properties
			String startDate = DateUtils.DATE_TIME_SHORT.format(mgmtServerProcess.getStartTime());
			// trim() runs on the executable name directly, so a null name ends up in the catch
			// below.
			view.getLeftProcessPropertiesPanel().setFieldValue(MsHealthPanel.NAME_LABEL, mgmtServerProcess.getExecutableName().trim(), null);
			view.getLeftProcessPropertiesPanel().setFieldValue(MsHealthPanel.START_TIME_LABEL, startDate, null);

			// Update Process CPU chart
			MetricField processCpuField = mgmtServerProcess.getMetricField(MetricDisplayInformation.MetricType.Cpu);
			updateProcessCpuChart(view.getProcessCpuChartPanel(), processCpuField);
			// The heap chart is rebuilt only when data exists; otherwise its panel was told above
			// that none is available, and its previous dataset stays untouched.
			if (heapDataAvailable)
				updateProcessHeapChart(view.getProcessHeapChartPanel(), heapMetric);

		} catch (Exception ex) {
			Globals.Log.error(ex.toString(), ex);
		}
	}

	/**
	 * Builds one "CPU" series spanning the builder's time selection and sets it as the chart's
	 * only dataset, so no points from earlier refreshes remain.
	 */
	protected void updateProcessCpuChart(ProcessCpuChartPanel panel, MetricField cpuField) {
		DatasetBuilder dbuilder = DatasetBuilder.start();
		AMetricData serializable = dbuilder.data(cpuField).getMetricData();
		TimeRange alreadyAdjustedForDst = new TimeRange(dbuilder.getTimeSelection().getLeftTime(), dbuilder.getTimeSelection().getRightTime());
		BlueTimeSeries series = new BlueTimeSeries(alreadyAdjustedForDst, "CPU");

		for (int i = 0; i < serializable.getItemCount(); i++) {
			series.addDataPoint(serializable.getXValue(i), serializable.getYValue(i));

		}

		BlueDataSet dataSet = new BlueDataSet();
		dataSet.addData(series);
		panel.getProcessCpuChart().getXYPlot().setDataset(dataSet);	
	}
	
	/**
	 * Plots used, committed and max heap bytes from one raw metric as three series. Each series
	 * gets its own builder, colour index (0, 1 and 2) and time range, and the series are added to
	 * the dataset in that order.
	 */
	protected void updateProcessHeapChart(ProcessHeapChartPanel panel, GenericMetric heapMetric) {
		String metricName = heapMetric.getMetricNameWithOwner();
		IRawMetric rawMetric = heapMetric.getMetric();
		
		DatasetBuilder dbuilder = DatasetBuilder.start();
		AMetricData usedSerializable = dbuilder.data(rawMetric, MetricDisplayManager.getField("MemoryUsedBytes"), metricName).getMetricData();
		dbuilder.color(ChartColorHelper.getColor(0));
		dbuilder.create();
		TimeRange usedTimeRange = new TimeRange(dbuilder.getTimeSelection().getLeftTime(), dbuilder.getTimeSelection().getRightTime());
		BlueTimeSeries usedSeries = new BlueTimeSeries(usedTimeRange, "Used");
		for (int i = 0; i < usedSerializable.getItemCount(); i++) {
			usedSeries.addDataPoint(usedSerializable.getXValue(i), usedSerializable.getYValue(i));
		}
		
		DatasetBuilder dbuilder1 = DatasetBuilder.start();
		AMetricData comittedMemSerializable = dbuilder1.data(rawMetric, MetricDisplayManager.getField("MemoryCommittedBytes"), metricName).getMetricData();
		dbuilder1.color(ChartColorHelper.getColor(1));
		TimeRange comittedTimeRange = new TimeRange(dbuilder1.getTimeSelection().getLeftTime(), dbuilder1.getTimeSelection().getRightTime());
		BlueTimeSeries comittedSeries = new BlueTimeSeries(comittedTimeRange, "Committed");
		for (int i = 0; i < comittedMemSerializable.getItemCount(); i++) {
			comittedSeries.addDataPoint(comittedMemSerializable.getXValue(i), comittedMemSerializable.getYValue(i));
		}
		
		DatasetBuilder dbuilder2 = DatasetBuilder.start();
		AMetricData maxMemSerializable = dbuilder2.data(rawMetric, MetricDisplayManager.getField("MemoryMaxBytes"), metricName).getMetricData();
		dbuilder2.color(ChartColorHelper.getColor(2));
		TimeRange maxTimeRange = new TimeRange(dbuilder2.getTimeSelection().getLeftTime(), dbuilder2.getTimeSelection().getRightTime());
		BlueTimeSeries maxSeries = new BlueTimeSeries(maxTimeRange, "Max");
		for (int i = 0; i < maxMemSerializable.getItemCount(); i++) {
			maxSeries.addDataPoint(maxMemSerializable.getXValue(i), maxMemSerializable.getYValue(i));
		}

		BlueDataSet dataSet = new BlueDataSet();
		dataSet.addData(usedSeries);
		dataSet.addData(comittedSeries);
		dataSet.addData(maxSeries);
		
		panel.getProcessHeapChart().getXYPlot().setDataset(dataSet);	
	}

	/**
	 * Combines machine CPU and memory into one dataset, with memory added before CPU; each series
	 * spans the time selection of its own builder.
	 */
	protected void updateCpuMemChart(MsCpuChartPanel2 chartPanel, MetricField cpuField, MetricField memoryField) {
		DatasetBuilder dbuilder = DatasetBuilder.start();
		AMetricData serializable = dbuilder.data(cpuField).getMetricData();
		TimeRange alreadyAdjustedForDst = new TimeRange(dbuilder.getTimeSelection().getLeftTime(), dbuilder.getTimeSelection().getRightTime());
		BlueTimeSeries cpuSeries = new BlueTimeSeries(alreadyAdjustedForDst, "CPU");

		for (int i = 0; i < serializable.getItemCount(); i++) {
			cpuSeries.addDataPoint(serializable.getXValue(i), serializable.getYValue(i));
		}

		DatasetBuilder dbuilder1 = DatasetBuilder.start();
		AMetricData memSerializable = dbuilder1.data(memoryField).getMetricData();
		TimeRange memAlreadyAdjustedForDst = new TimeRange(dbuilder1.getTimeSelection().getLeftTime(), dbuilder1.getTimeSelection().getRightTime());
		BlueTimeSeries memSeries = new BlueTimeSeries(memAlreadyAdjustedForDst, "Memory");

		for (int i = 0; i < memSerializable.getItemCount(); i++) {
			memSeries.addDataPoint(memSerializable.getXValue(i), memSerializable.getYValue(i));
		}
		BlueDataSet dataSet = new BlueDataSet();
		dataSet.addData(memSeries);
		dataSet.addData(cpuSeries);
		chartPanel.getCpuMemChart().getXYPlot().setDataset(dataSet);
	}
}
