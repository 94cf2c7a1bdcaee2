/*
 * Builds a Swing tab that lists the server-side request patterns of a machine's process pools for
 * one protocol label. Each row shows process details and lazily loaded charts for average response
 * time, load, response time and errors. The constructor walks every ProcessPool's server request
 * metric managers whose protocol label matches, and addRow turns each (requestId, metric) pair
 * into a table row, a ServerRequestInfo kept in requests, and one element in each bar chart set.
 * The table model is wrapped by a quick filter, a checkbox filter and a FactFinder filter model;
 * in detailed mode the charts are rebuilt from that outermost model whenever it changes. Rows that
 * have manual or auto trace ids get an action that queries both kinds of trace data, merges them
 * and opens a trace window.
 */
package com.zenlavio.factfinder.ui.fulldetails.tab;

import com.zenlavio.data.IEventNode;
import com.zenlavio.factfinder.model.Machine;
import com.zenlavio.factfinder.model.ModelElement;
import com.zenlavio.factfinder.model.Process;
import com.zenlavio.factfinder.model.ProcessPool;
import com.zenlavio.factfinder.model.ProcessPoolIpPort;
import com.zenlavio.factfinder.model.metric.MetricDisplayInformation.MetricType;
import com.zenlavio.factfinder.model.metric.derived.ArtMetric;
import com.zenlavio.factfinder.model.metric.derived.AverageResponseTimeMetric;
import com.zenlavio.factfinder.model.metric.raw.IRawMetric;
import com.zenlavio.factfinder.model.metric.raw.IRequestMetric;
import com.zenlavio.factfinder.model.metric.raw.RequestMetricSource;
import com.zenlavio.factfinder.model.metric.raw.data.ServerRequestDataPointField;
import com.zenlavio.factfinder.model.requestmetric.ProcessIpPortRequestMetricManager;
import com.zenlavio.factfinder.model.requestmetric.RequestMetricManager;
import com.zenlavio.factfinder.model.time.HistoricalTime;
import com.zenlavio.factfinder.model.util.Protocol;
import com.zenlavio.factfinder.ui.charts.BarChartBuilder;
import com.zenlavio.factfinder.ui.charts.DatasetBuilder;
import com.zenlavio.factfinder.ui.charts.LazyLoadChart;
import com.zenlavio.factfinder.ui.components.BlueLabel;
import com.zenlavio.factfinder.ui.components.BlueQuickTableFilterField;
import com.zenlavio.factfinder.ui.components.model.FilterCheckboxTableModel;
import com.zenlavio.factfinder.ui.components.model.FilterFactFinderTableModel;
import com.zenlavio.factfinder.ui.console.SwingRmiAction;
import com.zenlavio.factfinder.ui.console.SwingRmiCall;
import com.zenlavio.factfinder.ui.fulldetails.FullDetails;
import com.zenlavio.factfinder.ui.fulldetails.FullDetailsTable;
import com.zenlavio.factfinder.ui.fulldetails.FullDetailsUtils;
import com.zenlavio.factfinder.ui.fulldetails.MachineFullDetails;
import com.zenlavio.factfinder.ui.map.fancytips.AFancyTip;
import com.zenlavio.factfinder.ui.plaf.ZenlaVioColors;
import com.zenlavio.factfinder.ui.trace.TraceActionBuilder;
import com.zenlavio.factfinder.ui.trace.TraceViewerUtils;
import com.zenlavio.factfinder.ui.util.BlueFrame;
import com.zenlavio.factfinder.ui.util.BlueSwingUtilities;
import com.zenlavio.ms.alerts.metric.MetricSource;
import com.zenlavio.ms.trace.MultiTraceQuery;
import com.zenlavio.util.BlueStringUtils;
import com.zenlavio.util.CollectionUtils;
import com.zenlavio.util.NumberUtils;
import com.zenlavio.util.ObjectHolder;
import com.jidesoft.grid.CellStyle;
import com.jidesoft.grid.HierarchicalPanel;
import com.jidesoft.grid.HierarchicalTable;
import com.jidesoft.grid.HierarchicalTableComponentFactory;
import com.jidesoft.grid.RowStripeTableStyleProvider;
import com.jidesoft.grid.TableModelWrapperUtils;

import gnu.trove.procedure.TLongObjectProcedure;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.Vector;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToolTip;
import javax.swing.ScrollPaneConstants;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;

import net.miginfocom.swing.MigLayout;

/**
 * The server request tab for the full details frame
 */
public class ServerRequestsTab extends ARequestsTab
{
	/**
	 * Holds every ServerRequestInfo built by addRow across all pools; getRequestsForProcess reads
	 * it after construction.
	 */
	private final Set<ServerRequestInfo> requests = new HashSet<ServerRequestInfo>();
	/**
	 * Shared by the table and each expanded-row panel, so a child panel can take the same stripe
	 * colour as its parent row.
	 */
	private final RowStripeTableStyleProvider rowStyleProvider;
	private final Machine machine;
	/**
	 * Bar chart elements, one set per chart choice, filled by addRow during construction and
	 * handed to the bar chart chooser.
	 */
	private Set<BarChartBuilder.BarChartDataElement> artElements;
	private Set<BarChartBuilder.BarChartDataElement> maxRtElements;
	private Set<BarChartBuilder.BarChartDataElement> loadElements;
	private Set<BarChartBuilder.BarChartDataElement> trtElements;
	private Set<BarChartBuilder.BarChartDataElement> errorsElements;

	public ServerRequestsTab(final Machine machine,
	                         Collection<Process> ipProcesses,
	                         final Map<Protocol, Map<ProcessPool, TraceRequestIdInfo>> traceRequestIdInfo,
	                         String typeLabel,
	                         final FullDetails details,
	                         boolean canTrace,
	                         boolean detailed)
	{

		// typeLabel is also the protocol label that request metric managers are matched against in
		// the loop below.
		super(details, typeLabel);

		this.machine = machine;

		// fill in the bar charts
		artElements = new TreeSet<BarChartBuilder.BarChartDataElement>();
		// These sets must exist before the loop below, because addRow adds to them from inside the
		// forEachMetric callbacks.
		maxRtElements = new TreeSet<BarChartBuilder.BarChartDataElement>();
		loadElements = new TreeSet<BarChartBuilder.BarChartDataElement>();
		trtElements = new TreeSet<BarChartBuilder.BarChartDataElement>();
		errorsElements = new TreeSet<BarChartBuilder.BarChartDataElement>();

		// set up the table, it's columns, etc.
		final ServerRequestsTableModel model = new ServerRequestsTableModel();

		// Column order must match ServerRequestsTableModel.getColumnClass and the order in which
		// addRow fills each row vector: checkbox, info cell, then the four chart columns.
		final String selectCol = "Select";
		final String infoCol = "Info";
		model.addColumn(selectCol);
		model.addColumn(infoCol);
		addTableColumn(model, MetricType.AverageResponseTime);
		addTableColumn(model, MetricType.Load);
		addTableColumn(model, MetricType.ResponseTime);
		addTableColumn(model, MetricType.Errors);

		// Every row uses the fixed chart height, so the charts in columns 2 to 5 fit their cells.
		table = new FullDetailsTable(details)
		{
			@Override
			public int getRowHeight()
			{
				return FullDetailsUtils.TABLE_CHART_HEIGHT;
			}
		};


		// Only ProcessPool instances supply server request metric managers here, so any other
		// process adds no rows.
		for(Process process : ipProcesses)
		{
			if (!(process instanceof ProcessPool))
			{
				// if it's not a pool, we skip it
				continue;
			}

			final ProcessPool pp = (ProcessPool) process;
			final Collection<? extends RequestMetricManager> rmms = pp.getAllServerRequestMetricManagers();

			for(final RequestMetricManager rmm : rmms)
			{
				// A pool may hold managers for several protocols, and only those whose label
				// equals this tab's typeLabel add rows.
				if (!rmm.getProtocol().getLabel().equals(typeLabel)) continue;

				// The protocol lookup is dereferenced directly, so the map must hold an entry for
				// every matching protocol or a NullPointerException follows. The inner lookup may
				// return null for this pool, and addRow then treats the request as having no
				// manual trace.
				final TraceRequestIdInfo traceRequestIdInfoForThisPp = traceRequestIdInfo.get(rmm.getProtocol()).get(pp);
				rmm.forEachMetric(new TLongObjectProcedure<IRequestMetric>()
				{
					@Override
					public boolean execute(final long requestId, final IRequestMetric metric)
					{
						// For per-IP-port managers the owner is cast to ProcessPoolIpPort so the
						// row can show the port; otherwise null is passed and the pool itself is
						// the trace metric source. Returning true keeps the iteration going over
						// every metric.
						addRow(model, pp, (rmm instanceof ProcessIpPortRequestMetricManager) ? (ProcessPoolIpPort) rmm.getOwner() : null, traceRequestIdInfoForThisPp, rmm, requestId, metric);
						return true;
					}
				});
			}
		}

		// The Load choice uses a label built from its short name and units, for example "name
		// (units)", instead of the MetricType itself.
		final List<MachineFullDetails.BarChartChoice> barChartChoices = new ArrayList<MachineFullDetails.BarChartChoice>(4);
		barChartChoices.add(new MachineFullDetails.BarChartChoice(MetricType.AverageResponseTime, artElements));
		barChartChoices.add(new MachineFullDetails.BarChartChoice(MetricType.MaxResponseTime, maxRtElements));
		barChartChoices.add(new MachineFullDetails.BarChartChoice(MetricType.Load.getShortName() + " (" + MetricType.Load.getShortUnitsName() + ")", loadElements));
		barChartChoices.add(new MachineFullDetails.BarChartChoice(MetricType.ResponseTime, trtElements));
		barChartChoices.add(new MachineFullDetails.BarChartChoice(MetricType.Errors, errorsElements));

		// Only column 1, the info cell, is searched by the quick filter.
		final int[] searchColumns = {1};
		final BlueQuickTableFilterField filterField = table.createFilterField(model, searchColumns);

		// The filter field's display model feeds the checkbox filter model, which feeds the
		// FactFinder filter model. Only the last is set on the table, so charts built from
		// filterFFTableModel follow every filter.
		final FilterCheckboxTableModel filterCheckboxTableModel = new FilterCheckboxTableModel(filterField.getDisplayTableModel(), table);
		final FilterFactFinderTableModel filterFFTableModel = new FilterFactFinderTableModel(filterCheckboxTableModel, table);
		table.setModel(filterFFTableModel);

		rowStyleProvider = new RowStripeTableStyleProvider(Color.WHITE, ZenlaVioColors.ROW_STRIPE_COLOR);
		table.setTableStyleProvider(rowStyleProvider);
		table.getColumn(selectCol).setMaxWidth(40);
		table.getColumn(infoCol).setPreferredWidth(475);
		// Passing -1 makes no column the hierarchical one.
		table.setHierarchicalColumn(-1);
		// The initial sort is on column 2, the average response time chart.
		table.sortColumn(2, true, false);

		table.enableExpandedRows(new HierarchicalTableComponentFactory() {
			public Component createChildComponent(final HierarchicalTable hierarchicalTable, Object value, final int row) {
				// Only values that are ServerRequestInfo get a child panel; returning null shows
				// nothing for other rows.
				if (!(value instanceof ServerRequestInfo)) return null;

				final ServerRequestInfo requestInfo = (ServerRequestInfo) value;
				// The model row index is mapped through the wrapped models to the table row. That
				// row is used both for the stripe colour and to fetch the same row's info cell.
				final int visualRow = TableModelWrapperUtils.getRowAt(table.getModel(), row);
				final JPanel panel = new JPanel(new MigLayout("flowy, gapy 1", "40[]"))
				{
					// The background is read from the stripe provider at the view position of
					// model column 0 in the captured row, and isOpaque returns true so Swing
					// paints it, so the expanded panel blends with its row.
					public Color getBackground()
					{
						final CellStyle cellStyleAt = rowStyleProvider.getCellStyleAt(table, visualRow, table.convertColumnIndexToView(0));
						return cellStyleAt.getBackground();
					}

					public boolean isOpaque() {
						return true;
					}
				};
				// The request pattern is wrapped in HTML with optional breaks so a long pattern
				// can wrap within the panel.
				final BlueLabel labelUrl = new BlueLabel(BlueStringUtils.addOptionalHtmlBreaks("<html>" + requestInfo.getRequestPattern())).fontStyle(Font.BOLD).html();
				panel.add(labelUrl, "spanx");

				final HierarchicalPanel hierarchicalPanel = new HierarchicalPanel(panel, BorderFactory.createMatteBorder(0, 0, 1, 0, ZenlaVioColors.DARK_GRAY_40));

				// The row's info cell is given to a mouse adapter that is attached to every
				// component of the expanded panel, so clicks inside the panel are routed through
				// that cell.
				final ServerRequestInfoCell requestInfoCell = (ServerRequestInfoCell) table.getValueAt(visualRow, table.convertColumnIndexToView(1));
				BlueSwingUtilities.recursivelyAddMouseListener(hierarchicalPanel, new RequestsTabMouseAdapter(requestInfoCell));

				return hierarchicalPanel;
			}

			// The child panel holds no resources, so nothing is released when it is destroyed.
			public void destroyChildComponent(final HierarchicalTable hierarchicalTable, Component component, final int rowIndex)
			{
			}
		});

		table.addMouseListener(new RequestsTabMouseAdapter());

		mainPanel.setLayout(new MigLayout("fill, gapx 20"));
		// Charts are built only in detailed mode; otherwise mainPanel holds only the search panel
		// and the table.
		if (detailed)
		{
			barChart =
				FullDetailsUtils.buildBarChartWithChooser(typeLabel, barChartChoices, filterFFTableModel, 0, false, null);
			barChart.getBarChart().setClickHander(FullDetailsUtils.createTableScrollClickHandler(table));
			mainPanel.add(barChart, "h 250, sgx charts");

			// Any change in the outermost filtered model, such as filtering or checking rows,
			// resets the bar chart dataset and rebuilds the line chart, so both charts follow the
			// visible rows.
			filterFFTableModel.addTableModelListener(new TableModelListener()
			{
				public void tableChanged(final TableModelEvent e)
				{
					barChart.resetDataset();
					FullDetailsUtils.rebuildLineChart(filterFFTableModel, lineChartPanel, barChart);
				}
			});

			// The listener above reacts only to later changes, so the bar chart is filled once
			// here for the initial rows.
			barChart.resetDataset();

			// Choosing another metric in the combo box rebuilds the line chart for that choice.
			barChart.getComboBox().addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					FullDetailsUtils.rebuildLineChart(filterFFTableModel, lineChartPanel, barChart);
				}
			});

			// The initial line chart is built here and placed beside the bar chart in the same
			// size group.
			FullDetailsUtils.rebuildLineChart(filterFFTableModel, lineChartPanel, barChart);
			mainPanel.add(lineChartPanel, "h 250, sgx charts, wrap");
		}

		// Called after the rows and the filter models are in place, so the count reflects the
		// filled table.
		table.setRowCountText();

		// Column 1 is interactive because the info cell can hold a clickable View Trace Data link.
		final int[] interactiveCols = new int[] { 1 };
		table.setInteractiveColumns(interactiveCols);
		final JPanel searchPanel = createSearchPanel("Transactions", table, filterField, false, false);
		// The trace hyperlink is added only when the machine reports that it can be traced for the
		// given canTrace flag.
		if (machine.canBeTraced(canTrace))
		{
			searchPanel.add(TraceActionBuilder.buildHyperlink(machine, details.getFactFinderFrame(), this, canTrace),
			                "align right, gapleft 10");
		}
		mainPanel.add(searchPanel, "spanx 2, growx, wrap");

		final JScrollPane scrollPane = new JScrollPane(table, ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
		mainPanel.add(scrollPane, "span, push, grow");
	}

	/**
	 * Builds one table row for a request metric. If the metric is null or the model graph has no
	 * pattern for requestId, it returns early, and that id then gets no row, no ServerRequestInfo
	 * and no bar chart elements.
	 */
	private void addRow(final ServerRequestsTableModel model,
	                    final ProcessPool pp,
	                    final ProcessPoolIpPort ppip,
	                    final TraceRequestIdInfo traceRequestIdInfo,
	                    final RequestMetricManager rmm,
	                    final long requestId,
	                    final IRequestMetric metric)
	{
		final String requestPattern = machine.getModelGraph().getRequestPattern(requestId);
		if (metric == null || requestPattern == null)
		{
			return;
		}

		// add it to the table
		final RequestMetricSource source = metric.getSource();
		final AverageResponseTimeMetric artMetric = new ArtMetric(metric);
		// Hash of a string naming the metric source and the pool. The same value is passed to the
		// row's info cell, to the trace window's cell and to all five bar chart elements of this
		// request.
		final int lazyLoadBase = new String("ServerRequestArtMetric on " + source.getName() + " on "  + pp.getName()).hashCode();
		final ServerRequestInfo requestInfo = new ServerRequestInfo(rmm, pp.getName(), ppip, requestPattern, metric, artMetric, requestId);
		requests.add(requestInfo);

		// Datasets for column 2: the average response time line, plus a dashed optional max
		// response time line when that sum is above zero.
		ArrayList datasets = new ArrayList();

		// create ART/MaxRT data set
		datasets.add(DatasetBuilder.start()
				.data(artMetric, MetricType.AverageResponseTimeFrontEnd, requestPattern)
				.create());

		// A max response time sum of zero or less adds no second line, so column 2 then shows the
		// average alone.
		if (NumberUtils.isBiggerThanZeroAsDouble(artMetric.getSum(MetricType.MaxResponseTimeFrontEnd)))
		{
			datasets.add(DatasetBuilder.start()
					.data(artMetric, MetricType.MaxResponseTimeFrontEnd, requestPattern)
					.optional(true)
					.dashed()
					.create());
		}


		// fill in auto and manual trace ids, if present
		final Map traceEvents = traceRequestIdInfo != null && traceRequestIdInfo.hasTraceForRequestId(requestId)
				? traceRequestIdInfo.getTraceEventIds() : null;
		// Manual trace ids apply only when traceRequestIdInfo exists and holds a trace for this
		// request id; auto trace ids apply only when the manager has auto trace data for it. If
		// either is non-null, the row gets a View Trace Data action.
		final Map autoTraceEvents = rmm.hasAutoTraceDataFor(requestId) ? rmm.getAutoTraceSessionEventIds() : null;

		// fill in trace for this request id
		SwingRmiAction viewTracesAction = null;
		if (traceEvents != null || autoTraceEvents != null)
		{
			// The time selection is captured as historical while the row is built, so the auto
			// trace query uses the window current at that moment, not the one current at click
			// time.
			final HistoricalTime historicalTime = pp.getModelGraph().getTimeSelection().makeHistorical();
			final Protocol protocol = rmm.getProtocol();
			viewTracesAction = new SwingRmiAction("View Trace Data")
			{
				@Override
				public void actionPerformed(final ActionEvent e)
				{
					// Taken at click time and passed on to the trace window together with the
					// results.
					final long startTime = System.currentTimeMillis();
					// frame stays null unless success assigns it, so doFinally makes a window
					// visible only when success has built one.
					new SwingRmiCall("Getting Trace Data", ServerRequestsTab.this.fullDetails.getFullDetailsFrame())
					{
						// Carries the merged trace results from call to success.
						private final ObjectHolder<Map<Map<String, String>,
								Map<String, ArrayList<IEventNode>>>> holder =
								new ObjectHolder<Map<Map<String, String>,
										Map<String, ArrayList<IEventNode>>>>();
						BlueFrame frame = null;

						@Override
						public void call() throws Exception
						{

								Map<Map<String, String>, Map<String, ArrayList<IEventNode>>> manualTraceResults = null;

								// if both traceEvents and autoTraceEvents are present, we have a "manual trace" and an "auto trace", so we query
								// both and combine them
								if (traceEvents != null) {
									// The trace metric source is the IP-port owner when there is
									// one, otherwise the pool; the auto trace query below uses the
									// same choice.
									manualTraceResults = ServerRequestsTab.this.fullDetails.getFactFinderFrame()
											.querySinglePatternTraces(TraceViewerUtils.getMetricSourceNameSet((MetricSource) (ppip == null ? pp : ppip), protocol),
													traceEvents, requestPattern, requestId);
								}

								Map<Map<String, String>, Map<String, ArrayList<IEventNode>>> autoTraceResults = null;
								if (autoTraceEvents != null) {
									autoTraceResults = ServerRequestsTab.this.fullDetails.getFactFinderFrame()
											.queryAutoTraceSinglePattern(TraceViewerUtils.getMetricSourceNameSet((MetricSource) (ppip == null ? pp : ppip), protocol),
													historicalTime,
													autoTraceEvents, requestPattern, requestId);
								}

								// Either input may be null when that kind of trace id was absent;
								// both results are merged into one map for the trace window.
								Map<Map<String, String>, Map<String, ArrayList<IEventNode>>> traceResults =
										MultiTraceQuery.combineMultiTraceData(manualTraceResults, autoTraceResults);

								holder.set(traceResults);

						}

						@Override
						public void success()
						{
							// Add a panel with the request pattern and server process info so that we know which trace
							// corresponds to which request
							final JPanel namePanel = new JPanel(new MigLayout("flowy, gapy 1"));
							final BlueLabel labelUrl = new BlueLabel(BlueStringUtils.addOptionalHtmlBreaks("<html>" + requestPattern)).fontStyle(Font.BOLD).html();
							namePanel.add(labelUrl, "spanx");
							// A fresh info cell without a trace action and with a transparent
							// background shows which pool and port the trace window belongs to.
							namePanel.add(new ServerRequestInfoCell(source, pp, ppip, lazyLoadBase, null)
							{
								public Color getBackground()
								{
									return ZenlaVioColors.TRANSPARENT;
								}
							}.renderCell());

							frame = FullDetailsUtils.showTraceDataForOneRequestPattern(
									ServerRequestsTab.this.fullDetails.getFullDetailsFrame(),
									ServerRequestsTab.this.machine,
									requestPattern,
									namePanel,
									holder.get(),
									ServerRequestsTab.this.fullDetails.getFactFinderFrame(),
									startTime);
						}

						@Override
						public void doFinally()
						{
							if (frame != null)
							{
								frame.setVisible(true);
							}
						}
					}.start();
				}
			};
		}

		// fill in the values for the table row
		final Vector<Object> vector = new Vector<Object>();
		// Fills the row in column order: unchecked select box, info cell carrying any trace
		// action, then the four charts.
		vector.add(Boolean.FALSE);
		vector.add(new ServerRequestInfoCell(source, pp, ppip, lazyLoadBase, viewTracesAction));

		vector.add(new LazyLoadChart(datasets));
		// The load column is charted from the derived average response time metric, while the next
		// two columns use the raw request metric.
		vector.add(new LazyLoadChart(artMetric, MetricType.LoadFrontEnd));
		vector.add(new LazyLoadChart(metric, MetricType.ResponseTimeFrontEnd));
		vector.add(new LazyLoadChart(metric, MetricType.ErrorsFrontEnd));

		// The row values and their ServerRequestInfo are added to the model one after the other.
		model.addRow(vector);
		model.addRequestInfo(requestInfo);

		// need to keep track of these to create the bar charts
		artElements.add(new BarChartBuilder.BarChartDataElement(requestPattern, MetricType.AverageResponseTime.getShortUnitsName(), requestInfo.getArtValue(), requestInfo.getArtData(), lazyLoadBase));
		maxRtElements.add(new BarChartBuilder.BarChartDataElement(requestPattern, MetricType.MaxResponseTime.getShortUnitsName(), requestInfo.getMaxRtValue(), requestInfo.getMaxRtData(), lazyLoadBase));
		loadElements.add(new BarChartBuilder.BarChartDataElement(requestPattern, MetricType.Load.getShortUnitsName(), requestInfo.getLoadValue(), requestInfo.getLoadData(), lazyLoadBase));
		trtElements.add(new BarChartBuilder.BarChartDataElement(requestPattern, MetricType.ResponseTime.getShortUnitsName(), requestInfo.getTrtValue(), requestInfo.getTrtData(), lazyLoadBase));
		errorsElements.add(new BarChartBuilder.BarChartDataElement(requestPattern, MetricType.Errors.getShortUnitsName(), requestInfo.getErrorsValue(), requestInfo.getErrorsData(), lazyLoadBase));
	}

	/**
	 * Uses the inherited protocol value; for a protocol printing as "HTTP" the title is "HTTP
	 * Served".
	 */
	public String getTitle()
	{
		return protocol + " Served";
	}

	/**
	 * Scans every collected request and keeps those whose process name equals processName exactly.
	 * The result is a new set and is empty when nothing matches.
	 */
	public Set<ServerRequestInfo> getRequestsForProcess(final String processName)
	{
		final Set<ServerRequestInfo> res = new HashSet<ServerRequestInfo>();
		for(final ServerRequestInfo requestInfo : requests)
		{
			if (requestInfo.getProcessName().equals(processName))
			{
				res.add(requestInfo);
			}
		}
		return res;
	}


	private static class ServerRequestsTableModel extends RequestsTableModel
	{
		public ServerRequestsTableModel()
		{
			super();
		}

		@Override
		public Class<?> getColumnClass(int columnIndex) {
			// Column 0 is declared Boolean so the select column shows a checkbox; column 1 holds
			// the info cell component.
			switch (columnIndex) {
				case 0:
					return Boolean.class;
				case 1:
					return ServerRequestInfoCell.class;
				default:
					// all other columns in the table are lazy load charts
					return LazyLoadChart.class;
			}
		}
	}

	/**
	 * Info-cell component for one row, showing pool name, executable, pids and, when present, the
	 * port.
	 */
	private class ServerRequestInfoCell extends ARequestInfoCell
	{
		private final ProcessPool pp;
		private final ProcessPoolIpPort ppip;

		public ServerRequestInfoCell(final RequestMetricSource source, final ProcessPool pp, final ProcessPoolIpPort ppip, final int lazyLoadBase, final Action viewTracesAction)
		{
			super(source, lazyLoadBase, viewTracesAction);

			this.pp = pp;
			this.ppip = ppip;

			setLayout(new MigLayout("flowy, gapy 1, ins 1, fillx", "[80!][fill]10[120!]"));
		}

		/**
		 * For a pool, lists some of its pids and then the number of live processes not shown; for
		 * example, with three pids listed and ten live processes the text ends with ", (7 more)".
		 * When morePids is zero or less, no suffix is added. Otherwise the single pid string is
		 * returned when non-empty, and null in all other cases.
		 */
		public String getPidList()
		{
			// this will be the list of pids to display in the table
			String pidList = null;

			if (pp.isProcessPool())
			{

				Set somePids = pp.getSomeRealPids();

				// if it's a pool, display some of its pids
				pidList = CollectionUtils.toSimpleCommaSeparatedList(somePids);

				int morePids = pp.getNumLiveProcesses() - somePids.size();

				if (morePids > 0)
				{
					pidList += (", (" + morePids + " more)");
				}
			}
			else if (pp.getOneRealPidString() != null && !pp.getOneRealPidString().isEmpty())
			{
				// otherwise, display its single pid
				pidList = pp.getOneRealPidString();
			}
			return pidList;
		}

		public void refreshUI()
		{
			// Clears the cell first so that repeated refreshes do not duplicate the labels.
			removeAll();

			// create the first column
			add(new BlueLabel("Server Process:").fontSize(9.0f), "right");
			add(new BlueLabel("Executable Name:").fontSize(9.0f), "right");
			if (!pp.getSomeRealPids().isEmpty()) add(new BlueLabel("Server Pid" + (pp.getSomeRealPids().size() > 1 ? "s" : "") + ":").fontSize(9.0f), "right");
			if (ppip != null) add(new BlueLabel("Server Port:").fontSize(9.0f), "right");

			// now create the second column

			// add the process info and name
			add(new BlueLabel(pp.getName()).fontStyle(Font.BOLD).fontSize(9.0f), "newline");
			add(new BlueLabel(pp.getExecutableName()).fontStyle(Font.BOLD).fontSize(9.0f));
			if (!pp.getSomeRealPids().isEmpty()) add(new BlueLabel(getPidList()).fontStyle(Font.BOLD).fontSize(9.0f));
			// add the port number
			if (ppip != null) add(new BlueLabel(ppip.getIpPort().toStringWithPortUnlessWildcard()).fontStyle(Font.BOLD).fontSize(9.0f));

			// if we have an action for viewing traces, add a link to it
			if (viewTracesAction != null)
			{
				// The href value is never read; any activation of the link runs viewTracesAction.
				final Hyperlink hyperLink =
						new Hyperlink("text/html", "<html>" +
								"<font color='" + ZenlaVioColors.LINK_BLUE_HEX + "'><a href='foo'>" +
								"View Trace Data" +
								"</a></font>"
						);
				hyperLink.addHyperlinkListener(new HyperlinkListener()
				{
					public void hyperlinkUpdate(final HyperlinkEvent e)
					{
						if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED)
						{
							viewTracesAction.actionPerformed(new ActionEvent(this, 0, "View Trace Data"));
						}
					}
				});
				// Placed at column 0, row 5, spanning two columns, below the caption and value
				// rows.
				add(hyperLink, "cell 0 5 2, left, gapleft 5, growx");
			}

			// Added after all children exist, so every label and link built by this refresh
			// receives the row's mouse listener.
			BlueSwingUtilities.recursivelyAddMouseListener(ServerRequestInfoCell.this, mouseListener);
		}

		public ModelElement getMachineOrProcess()
		{
			return pp;
		}

		public JToolTip createToolTip(final JComponent toolTipContainer)
		{
			return new ServerRequestTextToolTip(toolTipContainer, this);
		}

		/**
		 * Returns the request pattern, pool name, executable name and pid list (which may be
		 * null), plus the port text when there is one.
		 */
		public Collection<String> getSearchStrings()
		{
			final List<String> list = new ArrayList<String>(6);
			list.add(requestMetricSource.getRequestPattern());
			list.add(pp.getName());
			list.add(pp.getExecutableName());
			list.add(getPidList());
			if (ppip != null) list.add(ppip.getIpPort().toStringWithPortUnlessWildcard());
			return list;
		}
	}

	/**
	 * Fixed-size tooltip of 525 by 100 pixels repeating the process, executable and pid details of
	 * a cell; unlike the cell, it shows no port. Values are laid out as HTML and wrapped at
	 * VALUE_WIDTH.
	 */
	private static class ServerRequestTextToolTip extends AFancyTip
	{
		private static final int TIP_WIDTH = 525;
		private static final int VALUE_WIDTH = 200;
		private static final int TIP_HEIGHT = 100;

		public ServerRequestTextToolTip(final JComponent component, final ServerRequestInfoCell cell)
		{
			super(component);

			tipPanel.setLayout(new MigLayout("flowy, gapy 1", "[80][150]10[80][200]", "[top]"));

			tipPanel.add(new BlueLabel("Server Process:").fontSize(9.0f), "right");
			tipPanel.add(new BlueLabel("Executable Name:").fontSize(9.0f), "right");
			if (!cell.pp.getSomeRealPids().isEmpty()) tipPanel.add(new BlueLabel("Server Pid" + (cell.pp.getSomeRealPids().size() > 1 ? "s" : "") + ":").fontSize(9.0f), "right");

			tipPanel.add(new BlueLabel(cell.pp.getName()).html().fontStyle(Font.BOLD).variableHeight(VALUE_WIDTH).fontSize(9.0f));
			tipPanel.add(new BlueLabel(cell.pp.getExecutableName()).html().fontStyle(Font.BOLD).variableHeight(VALUE_WIDTH).fontSize(9.0f));
			if (!cell.pp.getSomeRealPids().isEmpty()) tipPanel.add(new BlueLabel(cell.getPidList()).html().fontStyle(Font.BOLD).variableHeight(VALUE_WIDTH).fontSize(9.0f));
		}

		public Dimension getPreferredSize()
		{
			return new Dimension(TIP_WIDTH, TIP_HEIGHT);
		}
	}

	/**
	 * Request info for a served request. It computes the total response time and errors report
	 * values and their datasets once, at construction, and records the port text when the request
	 * came through an IP-port manager.
	 */
	public static class ServerRequestInfo extends RequestInfo
	{
		private String portName = "";
		private final RequestMetricManager rmm;

		public ServerRequestInfo(final RequestMetricManager rmm,
		                         final String processName,
		                         final ProcessPoolIpPort ppip,
		                         final String requestPattern,
		                         final IRawMetric<ServerRequestDataPointField> requestMetric,
		                         final AverageResponseTimeMetric artMetric,
		                         final long requestId)
		{
			super(processName, requestPattern, requestMetric, artMetric, requestId);
			this.rmm = rmm;

			// The datasets are frozen, and the report value is passed as their sorting number.
			trtValue = requestMetric.getReportValue(MetricType.ResponseTime);
			this.trtData = DatasetBuilder.start()
					.data(requestMetric, MetricType.ResponseTime, MetricType.ResponseTimeFrontEnd.getLongName(), requestPattern)
					.sortingNumber(trtValue)
					.frozen()
					.create();

			// When the errors value is present, it is replaced by its intValue, so a value such as
			// 2.7 becomes 2; a null value stays null.
			this.errorsValue = requestMetric.getReportValue(MetricType.Errors);
			if (errorsValue != null)
			{
				this.errorsValue = errorsValue.intValue();
			}
			this.errorsData = DatasetBuilder.start()
					.data(requestMetric, MetricType.Errors, MetricType.ErrorsFrontEnd.getLongName(), requestPattern)
					.sortingNumber(errorsValue)
					.frozen()
					.create();

			// fill in the port name, stays empty in case of no port
			if (ppip != null)
			{
				this.portName = ppip.getIpPort().toStringWithPortUnlessWildcard();
			}
		}

		public String getPortName()
		{
			return portName;
		}

		public RequestMetricManager getRmm()
		{
			return rmm;
		}
	}
}
