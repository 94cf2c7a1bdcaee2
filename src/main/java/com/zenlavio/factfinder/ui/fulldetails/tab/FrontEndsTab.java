/*
 * Builds a details tab that lists front-end links, one table row per CompositeLink, with an
 * optional bar chart and line chart above the table. The constructor walks the links once. For
 * each link it fills a table row of lazily loaded metric charts and adds one element to each of
 * seven sorted bar-chart sets, one set per selectable metric. The raw table model is wrapped by a
 * quick text filter, then a checkbox filter, then a FilterFactFinderTableModel. Both charts read
 * that last model and are rebuilt when it changes, so they follow the rows the table shows.
 * getViewState and applyViewState save and restore the table layout and the chosen bar-chart
 * metric.
 */
package com.zenlavio.factfinder.ui.fulldetails.tab;

import com.zenlavio.factfinder.model.CompositeLink;
import com.zenlavio.factfinder.model.ModelElement;
import com.zenlavio.factfinder.model.metric.IMetric;
import com.zenlavio.factfinder.model.metric.MetricDisplayInformation.MetricType;
import com.zenlavio.factfinder.model.metric.raw.IRawMetric;
import com.zenlavio.factfinder.ui.charts.BarChartBuilder.BarChartDataElement;
import com.zenlavio.factfinder.ui.charts.DatasetBuilder;
import com.zenlavio.factfinder.ui.charts.LazyLoadChart;
import com.zenlavio.factfinder.ui.components.BlueJideTable;
import com.zenlavio.factfinder.ui.components.BlueQuickTableFilterField;
import com.zenlavio.factfinder.ui.components.ColumnPickerButton;
import com.zenlavio.factfinder.ui.components.JLabel9;
import com.zenlavio.factfinder.ui.components.JLabel9Bold;
import com.zenlavio.factfinder.ui.components.VariableHeightHtmlLabel;
import com.zenlavio.factfinder.ui.components.model.FilterCheckboxTableModel;
import com.zenlavio.factfinder.ui.components.model.FilterFactFinderTableModel;
import com.zenlavio.factfinder.ui.fulldetails.FullDetails;
import com.zenlavio.factfinder.ui.fulldetails.FullDetailsTable;
import com.zenlavio.factfinder.ui.fulldetails.FullDetailsTable.FullDetailsNameCell;
import com.zenlavio.factfinder.ui.fulldetails.FullDetailsUtils;
import com.zenlavio.factfinder.ui.fulldetails.FullDetailsUtils.BarChartWithTitlePanel;
import com.zenlavio.factfinder.ui.fulldetails.MachineFullDetails.BarChartChoice;
import com.zenlavio.factfinder.ui.map.fancytips.AFancyTip;
import com.zenlavio.factfinder.ui.util.FullDetailsTableViewState;
import com.zenlavio.ms.alerts.metric.MetricSource;
import com.zenlavio.util.NumberUtils;
import com.jidesoft.grid.TableColumnChooser;
import com.jidesoft.grid.TableColumnChooserPopupMenuCustomizer;
import com.jidesoft.grid.TableHeaderPopupMenuInstaller;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToolTip;
import javax.swing.ScrollPaneConstants;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.DefaultTableModel;

import net.miginfocom.swing.MigLayout;

public class FrontEndsTab extends AFullDetailsTab
{
	private final String title;
	private final BlueJideTable table;
	private final ColumnPickerButton columnPickerButton;
	/**
	 * Stays null when the charts are not built, so every use below checks for null first.
	 */
	private BarChartWithTitlePanel barChart;
	/**
	 * Line chart container rebuilt by FullDetailsUtils.rebuildLineChart; its first row is capped
	 * at 20 pixels high and its second row fills the rest.
	 */
	private final JPanel lineChartPanel = new JPanel(new MigLayout("fill, ins 0", "", "[::20][fill]"));

	/**
	 * When graph is false, no charts are built even if the links have data, and barChart stays
	 * null.
	 */
	@SuppressWarnings("boxing")
	public FrontEndsTab(Collection<CompositeLink> links, final FullDetails fullDetails, String title, boolean graph)
	{
		super(fullDetails);
		this.title = title;

		// TreeSets without a comparator order elements by BarChartDataElement's own comparison,
		// and elements that compare equal are kept only once.
		Set<BarChartDataElement> avgRespElements = new TreeSet<BarChartDataElement>();
		Set<BarChartDataElement> maxRespElements = new TreeSet<BarChartDataElement>();
		Set<BarChartDataElement> loadElements = new TreeSet<BarChartDataElement>();
		Set<BarChartDataElement> rtElements = new TreeSet<BarChartDataElement>();
		Set<BarChartDataElement> stallElements = new TreeSet<BarChartDataElement>();
		Set<BarChartDataElement> pendingReadsElements = new TreeSet<BarChartDataElement>();
		Set<BarChartDataElement> networkIORawElements = new TreeSet<BarChartDataElement>();

		FrontEndTableModel model = new FrontEndTableModel();

		// Put a "select" column in the first position, we'll hide it from the
		// column chooser
		String selectHeader = "Select";
		String frontEndHeader = "Front-End";
		// Column order here must match the order values are added to each row below and
		// FrontEndTableModel.getColumnClass. The index 0 is Select, 1 is the name, and 2 through
		// 12 are the eleven metric columns in this order.
		model.addColumn(selectHeader);
		model.addColumn(frontEndHeader);

		addTableColumn(model, MetricType.NetworkIoFromFrontEnd);
		addTableColumn(model, MetricType.NetworkIoToFrontEnd);
		addTableColumn(model, MetricType.AverageResponseTime);
		addTableColumn(model, MetricType.Load);
		addTableColumn(model, MetricType.ResponseTime);
		addTableColumn(model, MetricType.PendingReads);
		addTableColumn(model, MetricType.Stalls);
		addTableColumn(model, MetricType.LinksLive);
		addTableColumn(model, MetricType.LinksEstablished);
		addTableColumn(model, MetricType.LinksTerminated);
		addTableColumn(model, MetricType.FailedConnections);

		table = new FullDetailsTable(fullDetails);
		columnPickerButton = new ColumnPickerButton(table, null, false);

		// Becomes true once any of the seven report values of any link is non-null; with no links
		// or no values, the charts are skipped.
		boolean showChart = false;

		for (CompositeLink link : links)
		{
			FrontEndNameCell name = new FrontEndNameCell(link);
			String linkName = name.toString();
			// Links whose names have the same hashCode share this identifier in all seven
			// bar-chart elements.
			int identifier = name.getIdentifier();

			IMetric frontEndMetric = link.getAverageResponseTimeFromServersMetric();
			// Response time and load values come from the first metric, while stalls, pending
			// reads and network I/O come from the read-wait metric.
			IMetric networkIoMetric = link.getReadWaitMetric();

			Number respTime = frontEndMetric.getReportValue(MetricType.AverageResponseTime);
			showChart |= (respTime != null);
			DatasetBuilder metricDatasetAvgResp =
					DatasetBuilder.start()
							.data(frontEndMetric, MetricType.AverageResponseTimeFrontEnd,
									MetricType.AverageResponseTimeFrontEnd.getLongName(), linkName)
							.sortingNumber(respTime)
							.frozen().create();

			Number maxRes = frontEndMetric.getReportValue(MetricType.MaxResponseTime);
			showChart |= (maxRes != null);
			DatasetBuilder metricDatasetMaxResp =
					DatasetBuilder.start()
							.data(frontEndMetric, MetricType.MaxResponseTimeFrontEnd,
									MetricType.MaxResponseTimeFrontEnd.getLongName(), linkName)
							.sortingNumber(maxRes)
							.frozen().create();

			Number load = frontEndMetric.getReportValue(MetricType.Load);
			showChart |= (load != null);
			DatasetBuilder metricDatasetLoad =
					DatasetBuilder.start()
							.data(frontEndMetric, MetricType.LoadFrontEnd,
									MetricType.LoadFrontEnd.getLongName(), linkName)
							.sortingNumber(load)
							.frozen().create();

			Number rtNum = frontEndMetric.getReportValue(MetricType.ResponseTime);
			showChart |= (rtNum != null);
			DatasetBuilder metricDatasetRt =
					DatasetBuilder.start()
							.data(frontEndMetric, MetricType.ResponseTimeFrontEnd,
									MetricType.ResponseTimeFrontEnd.getLongName(), linkName)
							.sortingNumber(rtNum)
							.frozen().create();

			Number stallNum = networkIoMetric.getReportValue(MetricType.Stalls);
			showChart |= (stallNum != null);
			DatasetBuilder metricDatasetStalls =
					DatasetBuilder.start()
							.data(networkIoMetric, MetricType.StallsFrontEnd,
									MetricType.StallsFrontEnd.getLongName(), linkName)
							.sortingNumber(stallNum)
							.frozen().create();

			Number pendingReadsNum = networkIoMetric.getReportValue(MetricType.PendingReads);
			showChart |= (pendingReadsNum != null);
			DatasetBuilder metricDatasetPendingReads =
					DatasetBuilder.start()
							.data(networkIoMetric, MetricType.PendingReadsFrontEnd,
									MetricType.PendingReadsFrontEnd.getLongName(), linkName)
							.sortingNumber(pendingReadsNum)
							.frozen().create();

			Number networkIORawNum = networkIoMetric.getReportValue(MetricType.NetworkIo);
			showChart |= (networkIORawNum != null);
			DatasetBuilder metricDatasetNetworkIoRaw =
					DatasetBuilder.start()
							.data(networkIoMetric, MetricType.NetworkIoFrontEnd,
									MetricType.NetworkIoFrontEnd.getLongName(), linkName)
							.sortingNumber(networkIORawNum)
							.frozen().create();

			// Each element pairs the link's report value, which may be null, with the dataset for
			// the same link; its units come from the base metric type rather than the FrontEnd
			// variant.
			BarChartDataElement avgRespElement = new BarChartDataElement(linkName,
					MetricType.AverageResponseTime.getShortUnitsName(), respTime,
					metricDatasetAvgResp, identifier);
			BarChartDataElement maxRespElement = new BarChartDataElement(linkName,
					MetricType.MaxResponseTime.getShortUnitsName(), maxRes,
					metricDatasetMaxResp, identifier);
			BarChartDataElement loadElement = new BarChartDataElement(linkName,
					MetricType.Load.getShortUnitsName(), load,
					metricDatasetLoad, identifier);
			BarChartDataElement rtElement = new BarChartDataElement(linkName,
					MetricType.ResponseTime.getShortUnitsName(), rtNum,
					metricDatasetRt, identifier);
			BarChartDataElement stallElement = new BarChartDataElement(linkName,
					MetricType.Stalls.getShortUnitsName(), stallNum,
					metricDatasetStalls, identifier);
			BarChartDataElement pendingReadsElement = new BarChartDataElement(linkName,
					MetricType.PendingReads.getShortUnitsName(), pendingReadsNum,
					metricDatasetPendingReads, identifier);
			BarChartDataElement networkIORawElement = new BarChartDataElement(linkName,
					MetricType.NetworkIo.getShortUnitsName(), networkIORawNum,
					metricDatasetNetworkIoRaw, identifier);

			avgRespElements.add(avgRespElement);
			maxRespElements.add(maxRespElement);
			loadElements.add(loadElement);
			rtElements.add(rtElement);
			stallElements.add(stallElement);
			pendingReadsElements.add(pendingReadsElement);
			networkIORawElements.add(networkIORawElement);

			// Add the values to the columns
			Vector<Object> row = new Vector<Object>();
			// The row holds a false checkbox, the name cell, then the charts in the column order:
			// from, to, average response, load, response time, pending reads, stalls, live,
			// established, terminated and failed.
			row.add(false);				// Select
			row.add(name);				// name
			row.add(new LazyLoadChart(networkIoMetric, MetricType.NetworkIoFromFrontEnd));
			row.add(new LazyLoadChart(networkIoMetric, MetricType.NetworkIoToFrontEnd));

			// When the metric has no source, this list stays empty and the average-response column
			// gets a chart with no datasets.
			ArrayList<DatasetBuilder> listDataSets = new ArrayList<DatasetBuilder>();
			if (frontEndMetric.getSource() != null)
			{
				listDataSets.add(DatasetBuilder.start().data(
						frontEndMetric, MetricType.AverageResponseTimeFrontEnd, link.getName())
						.create());
				// The dashed max-response line is added only when the summed max response time is
				// above zero, so links that never recorded one show just the average.
				if (NumberUtils.isBiggerThanZeroAsDouble(frontEndMetric.getSum(MetricType.MaxResponseTime)))

				{
					listDataSets.add(DatasetBuilder.start().data(
							frontEndMetric, MetricType.MaxResponseTimeFrontEnd, link.getName())
							.optional(true)
							.dashed().create());
				}
			}
			row.add(new LazyLoadChart(listDataSets));

			row.add(new LazyLoadChart(frontEndMetric, MetricType.LoadFrontEnd));
			row.add(new LazyLoadChart(frontEndMetric, MetricType.ResponseTimeFrontEnd));
			row.add(new LazyLoadChart(networkIoMetric, MetricType.PendingReadsFrontEnd));
			row.add(new LazyLoadChart(networkIoMetric, MetricType.StallsFrontEnd));

			IRawMetric linkStateMetric = link.getLinkStateMetric();
			row.add(new LazyLoadChart(linkStateMetric, MetricType.LinksLiveFrontEnd));
			row.add(new LazyLoadChart(linkStateMetric, MetricType.LinksEstablishedFrontEnd));
			row.add(new LazyLoadChart(linkStateMetric, MetricType.LinksTerminatedFrontEnd));
			row.add(new LazyLoadChart(networkIoMetric, MetricType.FailedConnectionsFrontEnd));

			model.addRow(row);
		}

		// List order sets the combo box index, so the chart1Index saved in a view state refers to
		// this order; reordering would restore the wrong metric.
		List<BarChartChoice> choices = new ArrayList<BarChartChoice>();
		choices.add(new BarChartChoice(MetricType.AverageResponseTime, avgRespElements));
		choices.add(new BarChartChoice(MetricType.MaxResponseTime, maxRespElements));
		// Load is given a text label of short name plus units in brackets, where the other choices
		// pass the MetricType itself.
		choices.add(
				new BarChartChoice(MetricType.Load.getShortName() +
						" (" + MetricType.Load.getShortUnitsName() + ")", loadElements));
		choices.add(new BarChartChoice(MetricType.ResponseTime, rtElements));
		choices.add(new BarChartChoice(MetricType.Stalls, stallElements));
		choices.add(new BarChartChoice(MetricType.PendingReads, pendingReadsElements));
		choices.add(new BarChartChoice(MetricType.NetworkIo, networkIORawElements));

		// The quick text filter searches only column 1, the name cell, which supplies client,
		// server and link-status strings.
		int[] columnIndexes = new int[] { 1 };
		BlueQuickTableFilterField filterField = table.createFilterField(model, columnIndexes);

		// The checkbox filter wraps the text filter's display model, and this outer model is what
		// the table and both charts use.
		FilterCheckboxTableModel filter = new FilterCheckboxTableModel(
				filterField.getDisplayTableModel(), table);
		final FilterFactFinderTableModel fTblModel =
				new FilterFactFinderTableModel(filter, table);
		table.setModel(fTblModel);
		table.getColumn(selectHeader).setMaxWidth(40);
		table.getColumn(frontEndHeader).setPreferredWidth(200);
		// The initial sort is on column 4, the average response time chart column.
		table.sortColumn(4, true, false);

		mainPanel.setLayout(new MigLayout("fill, gapx 20"));

		if (showChart && graph)
		{
			barChart = FullDetailsUtils.buildBarChartWithChooser("Front-Ends", choices, fTblModel,
					0, false, null);
			// Clicking a bar scrolls the table to the matching row.
			barChart.getBarChart().setClickHander(FullDetailsUtils.createTableScrollClickHandler(table));
			mainPanel.add(barChart, "h 250, sgx charts");

			// respond to the filtered table model below
			fTblModel.addTableModelListener(new TableModelListener()
			{
				public void tableChanged(TableModelEvent arg0)
				{
					// Resetting the bar data before rebuilding the line chart keeps both charts in
					// step with the rows that remain after filtering or selection.
					barChart.resetDataset();
					FullDetailsUtils.rebuildLineChart(fTblModel, lineChartPanel, barChart);
				}
			});

			// The initial reset and rebuild run once here because the listeners fire only on later
			// changes.
			barChart.resetDataset();
			barChart.getComboBox().addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent event)
				{
					FullDetailsUtils.rebuildLineChart(fTblModel, lineChartPanel, barChart);
				}
			});
			FullDetailsUtils.rebuildLineChart(fTblModel, lineChartPanel, barChart);
			mainPanel.add(lineChartPanel, "h 250, sgx charts, wrap");
		}

		table.setRowCountText();

		// Links live, established, terminated and failed connections start hidden, and the user
		// can show them from the column chooser.
		TableColumnChooser.hideColumns(table, new int[] { 9, 10, 11, 12 });
		TableColumnChooserPopupMenuCustomizer customizer = new TableColumnChooserPopupMenuCustomizer();
		customizer.setHiddenColumns(new int[] { 0, 1 });
		new TableHeaderPopupMenuInstaller(table).addTableHeaderPopupMenuCustomizer(customizer);

		JPanel searchPanel = createSearchPanel("Links", table, filterField, true, false);
		searchPanel.add(columnPickerButton, "pushx, right, bottom");

		mainPanel.add(searchPanel, "spanx 2, growx, wrap");

		// With no horizontal scrollbar, all visible columns share the panel width.
		JScrollPane listScroller = new JScrollPane(table,
				ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,
				ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
		mainPanel.add(listScroller, "span, push, grow");
	}

	public String getTitle()
	{
		return title;
	}

	public IFullDetailsTabViewState getViewState()
	{
		FrontEndsTabViewState state = new FrontEndsTabViewState();
		// Captures column layout and sort from the live table, so this is meaningful only after
		// the constructor has finished.
		state.tableViewState.getTableState(table);
		if (barChart != null)
			state.chart1Index = barChart.getComboBox().getSelectedIndex();
		return state;
	}

	public void applyViewState(IFullDetailsTabViewState viewState)
	{
		if (viewState != null)
		{
			// A null state is ignored, but a state built by another tab type throws
			// ClassCastException here.
			FrontEndsTabViewState state = (FrontEndsTabViewState) viewState;
			state.tableViewState.setTableState(table);

			if (barChart != null)
				barChart.setComboBoxIndex(state.chart1Index);
		}
	}

	private static class FrontEndsTabViewState implements IFullDetailsTabViewState
	{
		/**
		 * Created eagerly so getViewState can fill it directly.
		 */
		FullDetailsTableViewState tableViewState = new FullDetailsTableViewState();
		private int chart1Index;
	}

	public static class FrontEndTableModel extends DefaultTableModel
	{
		/**
		 * Column 0 reports Boolean so it renders as a checkbox; every index from 2 up is treated
		 * as a chart, matching the row layout.
		 */
		public Class<?> getColumnClass(int columnIndex)
		{
			switch (columnIndex)
			{
			case 0:
				return Boolean.class;
			case 1:
				return FrontEndNameCell.class;
			default:
				return LazyLoadChart.class;
			}
		}
	}

	private static class FrontEndNameCell implements FullDetailsNameCell
	{
		private String linkStatusText;
		private String clientText;
		private String serverText;
		private boolean isFactFinder;
		private int identifier;
		private final CompositeLink cl;

		public FrontEndNameCell(CompositeLink cl)
		{
			this.cl = cl;
			// For a client process A on machine M this gives "A on M", and the name cell's text
			// becomes "A on M to " plus the bound port's description.
			clientText = cl.getClient() + " on " + cl.getClientMachine();
			serverText = cl.getBoundPort().getDescription();

			// With link-state data, 5 created, 2 terminated and 0 failed gives "5 created, 2
			// terminated"; any failures append a comma and the failed text. Without data the text
			// is empty and the Links row is left out of the cell and the tooltip.
			linkStatusText = cl.getLinkStateMetric().hasData() ?
					String.valueOf(cl.getNumCreated()) + " created, " +
							String.valueOf(cl.getNumTerminated()) + " terminated" +
							(cl.getNumFailed() > 0 ? ", " + cl.getFailedText() : "") : "";
			isFactFinder = cl.isCollectorLink();
			// Based on the link name's hash, so two links with the same name get the same
			// identifier.
			identifier = cl.getName().hashCode();
		}

		public JComponent renderCell()
		{
			JPanel panel = new JPanel(new MigLayout("wrap 2, gapy 0, ins 1", "[20][left]"));
			panel.add(new JLabel9("Client:"));
			panel.add(new JLabel9Bold(clientText));

			panel.add(new JLabel9("Server:"));
			panel.add(new JLabel9Bold(serverText));

			if (!linkStatusText.isEmpty())
			{
				panel.add(new JLabel9("Links:"));
				panel.add(new JLabel9Bold(linkStatusText));
			}

			// Attaches this cell to the panel so the custom tooltip from createToolTip can be
			// shown for it.
			FullDetailsUtils.setToolTipHiddenText(panel, this);
			return panel;
		}

		public ModelElement getMachineOrProcess()
		{
			// Resolves through the bound port to its effective process, so the name cell leads to
			// the server side of the link.
			return cl.getBoundPort().getEffectiveProcess();
		}

		public MetricSource getMetricSource()
		{
			return cl;
		}

		public String toString()
		{
			return clientText + " to " + serverText;
		}

		public JToolTip createToolTip(JComponent component)
		{
			return new FrontEndNameToolTip(component, clientText, serverText, linkStatusText);
		}

		public Collection<String> getSearchStrings()
		{
			// Always returns three strings; the status string may be empty when the link has no
			// state data.
			List<String> list = new ArrayList<String>(4);
			list.add(clientText);
			list.add(serverText);
			list.add(linkStatusText);
			return list;
		}

		public boolean isZenlaVio()
		{
			return isFactFinder;
		}

		@Override
		public int getIdentifier() {
			return identifier;
		}
	}

	private static class FrontEndNameToolTip extends AFancyTip
	{
		/**
		 * The tooltip always asks for 350 by 100 pixels. Values wrap at 300 pixels, so long text
		 * can overflow the fixed height.
		 */
		private static final int TIP_WIDTH = 350;
		private static final int VALUE_WIDTH = 300;
		private static final int TIP_HEIGHT = 100;

		protected FrontEndNameToolTip(JComponent component, String clientText, String serverText,
									  String linkStatusText)
		{
			super(component);
			tipPanel.setLayout(new MigLayout("wrap 2, gapy 0, ins 1", "5[left]"));

			tipPanel.add(new JLabel9("Client:"));
			// The html prefix renders the value in bold and lets VariableHeightHtmlLabel wrap it
			// to VALUE_WIDTH.
			tipPanel.add(new VariableHeightHtmlLabel("<html><b>" + clientText, VALUE_WIDTH));

			tipPanel.add(new JLabel9("Server:"));
			tipPanel.add(new VariableHeightHtmlLabel("<html><b>" + serverText, VALUE_WIDTH));

			if (!linkStatusText.isEmpty())
			{
				tipPanel.add(new JLabel9("Links:"));
				tipPanel.add(new VariableHeightHtmlLabel("<html><b>" + linkStatusText, VALUE_WIDTH));
			}
		}

		public Dimension getPreferredSize()
		{
			return new Dimension(TIP_WIDTH, TIP_HEIGHT);
		}
	}
}
