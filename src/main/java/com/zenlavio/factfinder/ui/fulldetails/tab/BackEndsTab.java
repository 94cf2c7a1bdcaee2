/*
 * Builds a details tab that lists back-end links, one table row per CompositeLink, with a name
 * cell and lazily loaded metric charts. While filling the rows, the constructor also collects one
 * sorted set of bar-chart elements per metric. The rows go into a BackEndTableModel, which is
 * wrapped by a filter field, a checkbox model and a fact-finder filter model, and the table shows
 * the outermost of these. When at least one link reports a value and charts are requested, a bar
 * chart with a metric chooser and a line chart are added, and both are rebuilt from the filtered
 * model. BackEndsTabViewState records the table state and the chooser index so that getViewState
 * and applyViewState can restore the tab.
 */
package com.zenlavio.factfinder.ui.fulldetails.tab;

import com.zenlavio.factfinder.model.CompositeLink;
import com.zenlavio.factfinder.model.ModelElement;
import com.zenlavio.factfinder.model.metric.IMetric;
import com.zenlavio.factfinder.model.metric.MetricDisplayInformation;
import com.zenlavio.factfinder.model.metric.MetricDisplayInformation.MetricType;
import com.zenlavio.factfinder.model.metric.raw.IRawMetric;
import com.zenlavio.factfinder.ui.charts.BarChartBuilder;
import com.zenlavio.factfinder.ui.charts.BarChartBuilder.BarChartDataElement;
import com.zenlavio.factfinder.ui.charts.DatasetBuilder;
import com.zenlavio.factfinder.ui.charts.LazyLoadChart;
import com.zenlavio.factfinder.ui.components.BlueJideTable;
import com.zenlavio.factfinder.ui.components.BlueQuickTableFilterField;
import com.zenlavio.factfinder.ui.components.ColoredPanel;
import com.zenlavio.factfinder.ui.components.ColumnPickerButton;
import com.zenlavio.factfinder.ui.components.JLabel9;
import com.zenlavio.factfinder.ui.components.JLabel9Bold;
import com.zenlavio.factfinder.ui.components.VariableHeightHtmlLabel;
import com.zenlavio.factfinder.ui.components.model.FilterCheckboxTableModel;
import com.zenlavio.factfinder.ui.components.model.FilterFactFinderTableModel;
import com.zenlavio.factfinder.ui.fulldetails.FullDetails;
import com.zenlavio.factfinder.ui.fulldetails.FullDetailsTable;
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

import java.awt.Color;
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

public class BackEndsTab extends AFullDetailsTab {

	/**
	 * Returned unchanged by getTitle.
	 */
	private final String title;
	private final BlueJideTable table;
	private final ColumnPickerButton columnPickerButton;
	/**
	 * Left null when the charts are not built, so every use of it checks for null first.
	 */
	private BarChartWithTitlePanel barChart;
	/**
	 * Always created, but only added to the layout when the charts are built.
	 */
	private final JPanel lineChartPanel;

	public BackEndsTab(Collection<CompositeLink> links, FullDetails fullDetails, String title, boolean includeInChart) {
		// Shows the client row in every name cell.
		this(links, fullDetails, title, includeInChart, true);
	}

	public BackEndsTab(Collection<CompositeLink> links, FullDetails fullDetails,
					   String title, boolean includeInChart, boolean showClients) {
		super(fullDetails);
		this.title = title;

		lineChartPanel = new ColoredPanel(Color.WHITE);
		// The first row is capped at 20 pixels and the second row fills the remaining height.
		lineChartPanel.setLayout(new MigLayout("fill, ins 0", "", "[::20][fill]"));

		// Each TreeSet orders its elements by BarChartDataElement's natural ordering, and it drops
		// any element that compares equal to one already present.
		Set<BarChartDataElement> serverAvgResponseTimes = new TreeSet<BarChartBuilder.BarChartDataElement>();
		Set<BarChartDataElement> serverMaxResponseTimes = new TreeSet<BarChartBuilder.BarChartDataElement>();
		Set<BarChartDataElement> serverLoad = new TreeSet<BarChartBuilder.BarChartDataElement>();
		Set<BarChartDataElement> serverResponseTimes = new TreeSet<BarChartBuilder.BarChartDataElement>();
		Set<BarChartDataElement> serverStalls = new TreeSet<BarChartBuilder.BarChartDataElement>();
		Set<BarChartDataElement> serverPendingReads = new TreeSet<BarChartBuilder.BarChartDataElement>();
		Set<BarChartDataElement> serverNetworkIo = new TreeSet<BarChartBuilder.BarChartDataElement>();

		BackEndTableModel tableModel = new BackEndTableModel();
		String columnName1 = "Select";
		String columnName2 = "Back-End";
		// Columns 0 and 1 must stay in this order because BackEndTableModel.getColumnClass maps
		// index 0 to Boolean and index 1 to the name cell.
		tableModel.addColumn(columnName1);
		tableModel.addColumn(columnName2);

		// These eleven columns take indices 2 to 12, and their order must match the order in which
		// rowData is filled below. For example, index 6 is ResponseTime and indices 9 to 12 are
		// the link counts and failed connections.
		addTableColumn(tableModel, MetricType.NetworkIoToBackEnd);
		addTableColumn(tableModel, MetricType.NetworkIoFromBackEnd);
		addTableColumn(tableModel, MetricType.AverageResponseTime);
		addTableColumn(tableModel, MetricType.Load);
		addTableColumn(tableModel, MetricType.ResponseTime);
		addTableColumn(tableModel, MetricType.PendingReads);
		addTableColumn(tableModel, MetricType.Stalls);
		addTableColumn(tableModel, MetricType.LinksLive);
		addTableColumn(tableModel, MetricType.LinksEstablished);
		addTableColumn(tableModel, MetricType.LinksTerminated);
		addTableColumn(tableModel, MetricType.FailedConnections);

		table = new FullDetailsTable(fullDetails);
		// Created before the model is set; it is added to the search panel at the end of the
		// constructor.
		columnPickerButton = new ColumnPickerButton(table, null, false);

		// Becomes true as soon as any link reports a non-null value for any of the seven values
		// read below. It decides whether the charts are built at all.
		boolean hasReadWaitTimes = false;

		for (CompositeLink link: links) {
			// The cell's toString is the server text, used as the bar label, and its identifier is
			// the hash of the link name from getBarChartId.
			BackEndNameCell bencc = new BackEndNameCell(link, showClients);
			String clientName = bencc.toString();
			int barChartId = bencc.getIdentifier();

			IMetric serverMetric = link.getAverageResponseTimeFromServersMetric();
			IMetric rawMetric = link.getReadWaitMetric();
			// The same number serves as the bar height and as the dataset's sorting number.
			Number stalls = rawMetric.getReportValue(MetricType.Stalls);
			hasReadWaitTimes |= stalls != null;

			// The supplier describes the back-end stalls series, labelled with the metric's long
			// name and the row's label.
			DatasetBuilder stallsSupplier = DatasetBuilder.start()
					.data(rawMetric, MetricType.StallsBackEnd, MetricType.StallsBackEnd.getLongName(), clientName)
					.sortingNumber(stalls)
					.frozen()
					.create();
			Number pendingReadsSorting = rawMetric.getReportValue(MetricType.PendingReads);
			hasReadWaitTimes |= pendingReadsSorting != null;
			DatasetBuilder pendingReadsSupplier = DatasetBuilder.start()
				.data(rawMetric, MetricType.PendingReadsBackEnd, MetricType.PendingReadsBackEnd.getLongName(), clientName)
				.sortingNumber(pendingReadsSorting)
				.frozen()
				.create();

			// Each bar element pairs the label, the units, the value, the supplier for the series
			// and the row's identifier.
			serverStalls.add(new BarChartDataElement(clientName, MetricType.Stalls.getShortUnitsName(), stalls, stallsSupplier, barChartId));
			serverPendingReads.add(new BarChartDataElement(clientName,
					MetricType.PendingReads.getShortUnitsName(), pendingReadsSorting, pendingReadsSupplier, barChartId));


			// Average response time, maximum response time and load come from the server metric;
			// the other values come from the read-wait metric.
			Number aarts = serverMetric.getReportValue(MetricType.AverageResponseTime);
			hasReadWaitTimes |= aarts != null;
			DatasetBuilder averageResponseTimeSupplier = DatasetBuilder.start()
				.data(serverMetric, MetricType.AverageResponseTimeBackEnd,
					  MetricType.AverageResponseTimeBackEnd.getLongName(), clientName)
				.sortingNumber(aarts)
				.frozen()
				.create();

			Number mrts = serverMetric.getReportValue(MetricType.MaxResponseTime);
			hasReadWaitTimes |= mrts != null;
			DatasetBuilder maxResponseTimeSupplier = DatasetBuilder.start()
				.data(serverMetric, MetricType.MaxResponseTimeBackEnd,
						  MetricType.MaxResponseTimeBackEnd.getLongName(), clientName)
				.sortingNumber(mrts)
				.frozen()
				.create();

			Number load = serverMetric.getReportValue(MetricType.Load);
			hasReadWaitTimes |= load != null;
			DatasetBuilder loadSupplier = DatasetBuilder.start()
				.data(serverMetric, MetricType.LoadBackEnd,
					  MetricType.LoadBackEnd.getLongName(), clientName)
				.sortingNumber(load)
				.frozen()
				.create();

			//Response Time.
			Number readResponseTimes = rawMetric.getReportValue(MetricType.ResponseTime);
			hasReadWaitTimes |= readResponseTimes != null;
			DatasetBuilder readResponseTimeSupplier = DatasetBuilder.start()
				.data(rawMetric, MetricType.ResponseTimeBackEnd,
					  MetricType.ResponseTimeBackEnd.getLongName(), clientName)
				.sortingNumber(readResponseTimes)
				.frozen()
				.create();
			// Network IO
			Number fromServerNetworkIo = rawMetric.getReportValue(MetricType.NetworkIo);
			hasReadWaitTimes |= fromServerNetworkIo != null;
			DatasetBuilder serverNetworkIoSupplier = DatasetBuilder.start()
				.data(rawMetric, MetricType.NetworkIoBackEnd,
					  MetricType.NetworkIoBackEnd.getLongName(), clientName)
				.sortingNumber(fromServerNetworkIo)
				.frozen()
				.create();

			// Construct the appropriate data sets.
			serverAvgResponseTimes.add(new BarChartDataElement(clientName, MetricType.AverageResponseTime.getShortUnitsName(),
					aarts, averageResponseTimeSupplier, barChartId));
			serverMaxResponseTimes.add(new BarChartDataElement(clientName, MetricType.MaxResponseTime.getShortUnitsName(), mrts,
					maxResponseTimeSupplier, barChartId));
			serverLoad.add(new BarChartDataElement(clientName, MetricType.Load.getShortUnitsName(), load, loadSupplier, barChartId));
			serverResponseTimes.add(new BarChartDataElement(clientName, MetricType.ResponseTime.getShortUnitsName(), readResponseTimes,
					readResponseTimeSupplier, barChartId));
			serverNetworkIo.add(new BarChartDataElement(clientName, MetricType.NetworkIo.getShortUnitsName(), fromServerNetworkIo,
					serverNetworkIoSupplier, barChartId));

			// Add to table.
			Vector<Object> rowData = new Vector<Object>();
			rowData.add(false); // For checkbox
			rowData.add(bencc);
			rowData.add(new LazyLoadChart(rawMetric, MetricType.NetworkIoToBackEnd));
			rowData.add(new LazyLoadChart(rawMetric, MetricType.NetworkIoFromBackEnd));

			ArrayList<DatasetBuilder> datasets = new ArrayList<DatasetBuilder>();

			// Without a metric source the list stays empty and the cell gets a chart with no
			// datasets. The max response time line is added, dashed and optional, only when its
			// sum is above zero.
			if (serverMetric.getSource() != null) {

				datasets.add(DatasetBuilder.start().data(serverMetric, MetricType.AverageResponseTimeBackEnd, link.getName()).create());
				if (NumberUtils.isBiggerThanZeroAsDouble(serverMetric.getSum(MetricType.MaxResponseTime)))
					datasets.add(DatasetBuilder.start().data(serverMetric, MetricType.MaxResponseTimeBackEnd, link.getName()).optional(true).dashed().create());
			}
			rowData.add(new LazyLoadChart(datasets));

			rowData.add(new LazyLoadChart(serverMetric, MetricType.LoadBackEnd));
			rowData.add(new LazyLoadChart(rawMetric, MetricType.ResponseTimeBackEnd));
			rowData.add(new LazyLoadChart(rawMetric, MetricType.PendingReadsBackEnd));
			rowData.add(new LazyLoadChart(rawMetric, MetricType.StallsBackEnd));
			IRawMetric streamMetric = link.getLinkStateMetric();

			rowData.add(new LazyLoadChart(streamMetric, MetricType.LinksLiveBackEnd));
			rowData.add(new LazyLoadChart(streamMetric, MetricType.LinksEstablishedBackEnd));
			rowData.add(new LazyLoadChart(streamMetric, MetricType.LinksTerminatedBackEnd));
			rowData.add(new LazyLoadChart(rawMetric, MetricType.FailedConnectionsBackEnd));

			// The row has thirteen cells: the checkbox, the name cell and eleven charts that line
			// up with the columns added above.
			tableModel.addRow(rowData);
		}

		List<BarChartChoice> serverBarChoices = new ArrayList<BarChartChoice>();
		serverBarChoices.add(new BarChartChoice(MetricType.AverageResponseTime, serverAvgResponseTimes));
		serverBarChoices.add(new BarChartChoice(MetricType.MaxResponseTime, serverMaxResponseTimes));
		// Load gets a custom label built as its short name followed by its units in parentheses,
		// while the other choices pass the metric type itself.
		serverBarChoices.add(new BarChartChoice(MetricType.Load.getShortName() + " (" + MetricType.Load.getShortUnitsName() + ")", serverLoad));
		serverBarChoices.add(new BarChartChoice(MetricType.ResponseTime, serverResponseTimes));
		serverBarChoices.add(new BarChartChoice(MetricType.Stalls, serverStalls));
		serverBarChoices.add(new BarChartChoice(MetricType.PendingReads, serverPendingReads));
		serverBarChoices.add(new BarChartChoice(MetricType.NetworkIo, serverNetworkIo));


		// Quick filtering searches only column 1, the name column.
		int[] strings = {1};

		BlueQuickTableFilterField filterSearchField = table.createFilterField(tableModel, strings);
		// Data flows from the filter field's display model through the checkbox model to the
		// fact-finder model. The charts listen to the outermost model, so they see only filtered
		// rows.
		FilterCheckboxTableModel filterCheckboxTableModel = new FilterCheckboxTableModel(filterSearchField.getDisplayTableModel(), table);
		final FilterFactFinderTableModel filterFactFinderTableModel = new FilterFactFinderTableModel(filterCheckboxTableModel, table);
		table.setModel(filterFactFinderTableModel);
		// Columns are looked up by name, so these strings must match the names given to addColumn.
		table.getColumn(columnName1).setMaxWidth(40);
		table.getColumn(columnName2).setPreferredWidth(200);
		// Column 6 is the ResponseTime column.
		table.sortColumn(6, true, false);

		mainPanel.setLayout(new MigLayout("fill, gapx 20"));

		if (hasReadWaitTimes && includeInChart) {
            barChart = FullDetailsUtils.buildBarChartWithChooser("Back-Ends", serverBarChoices, filterFactFinderTableModel, 2, false, null);
            barChart.getBarChart().setClickHander(FullDetailsUtils.createTableScrollClickHandler(table));
            mainPanel.add(barChart, "h 250, sgx charts");
     
    		// Any change to the filtered model, such as typing in the filter or ticking a
    		// checkbox, resets the bar chart and rebuilds the line chart. This keeps both charts
    		// in step with the visible rows.
    		filterFactFinderTableModel.addTableModelListener(new TableModelListener() {
				@Override
				public void tableChanged(TableModelEvent e) {
					barChart.resetDataset();
					FullDetailsUtils.rebuildLineChart(filterFactFinderTableModel, lineChartPanel, barChart);
				}});
    		// Fills the bar chart once, because no model event has fired yet at this point.
    		barChart.resetDataset();
            
            // Choosing another metric in the combo box rebuilds only the line chart here.
            barChart.getComboBox().addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					FullDetailsUtils.rebuildLineChart(filterFactFinderTableModel, lineChartPanel, barChart);
				}});
            
            // Builds the line chart once before any event arrives.
            FullDetailsUtils.rebuildLineChart(filterFactFinderTableModel, lineChartPanel, barChart);
            mainPanel.add(lineChartPanel, "h 250, sgx charts, wrap");

    	}

		// Called after all rows exist, so the count text reflects the loaded links.
		table.setRowCountText();

		// By default this hides the links live, established and terminated columns and the failed
		// connections column; the user can show them again through the column picker.
		TableColumnChooser.hideColumns(table, new int[] {9, 10, 11, 12});

        TableColumnChooserPopupMenuCustomizer customizer = new TableColumnChooserPopupMenuCustomizer();
        // Keeps the select and name columns out of the header popup's column list.
        customizer.setHiddenColumns(new int[]{0, 1});
        new TableHeaderPopupMenuInstaller(table).addTableHeaderPopupMenuCustomizer(customizer);

		JPanel searchPanel = createSearchPanel("Links", table, filterSearchField, true, false);

		searchPanel.add(columnPickerButton, "pushx, right, bottom");
		mainPanel.add(searchPanel, "spanx 2, growx, wrap");

		JScrollPane scrollPane = new JScrollPane(table,
							ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,
							ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
		mainPanel.add(scrollPane, "span, push, grow");

	}

	  /*  stateful representation of the tab...when navigating around, keep track of how the user configured the tab last so we can restore it */
    private static class BackEndsTabViewState implements IFullDetailsTabViewState{
        /**
         * chart1Index stays 0 when the tab has no bar chart.
         */
        FullDetailsTableViewState tableViewState=new FullDetailsTableViewState();
        private int chart1Index;
     }

	/**
	 * Links with equal names get equal identifiers, because the identifier is the hash code of the
	 * name.
	 */
	public static int getBarChartId(CompositeLink link) {
		return link.getName().hashCode();
	}

	@Override
	public String getTitle() {
		return title;
	}

	@Override
	public IFullDetailsTabViewState getViewState() {
		// The table state is captured in every case; the chooser index is stored only when a bar
		// chart exists.
		BackEndsTabViewState endViewState=new BackEndsTabViewState();
		   endViewState.tableViewState.getTableState(table);
	        if (barChart!=null){
	            Integer index = barChart.getComboBox().getSelectedIndex();
	            endViewState.chart1Index=index;
	        }
	        return endViewState;
	}

	@Override
	public void applyViewState(IFullDetailsTabViewState viewState) {
		if (viewState!=null){
			// A null state is ignored. A state object of any other class fails this cast with a
			// ClassCastException.
			BackEndsTabViewState endViewState=(BackEndsTabViewState )viewState;
            endViewState.tableViewState.setTableState(table);
            if (barChart!=null){
                barChart.setComboBoxIndex(endViewState.chart1Index);
            }
        }
	}

	public BlueJideTable getTable() {
		return table;
	}

	/**
	 * Column classes let the table pick its renderers: a checkbox for column 0, the name cell for
	 * column 1, and a chart for every later index.
	 */
	public static class BackEndTableModel extends DefaultTableModel {
		@Override
		public Class<?> getColumnClass(int columnIndex) {
			switch (columnIndex) {
	            case 0: return Boolean.class;
	            case 1: return BackEndsTab.BackEndNameCell.class;
	            default: return LazyLoadChart.class;
	        }
		}
	}

	/**
	 * Name column value for one link. It supplies the rendered label, the search strings, the
	 * tooltip and the identifier that matches the row's bar elements.
	 */
	private static class BackEndNameCell implements FullDetailsTable.FullDetailsNameCell {

		private String clientText;
		private String serverText;
		private String linkStatusText;
		private boolean isFactFinder;
		private int identifier;
		private final CompositeLink cl;
		private boolean showClients = true;

		public BackEndNameCell(CompositeLink cl, boolean showClients) {
			this.cl = cl;
			this.clientText = cl.getClient().getName();
			this.serverText = cl.getBoundPort().getDescriptionWithMachine();
			// The status text is set only when the link state metric has data, for example "3
			// created, 1 terminated" plus the failed text when the failed count is above zero.
			// Otherwise it is empty, which hides the Links row both here and in the tooltip.
			linkStatusText = cl.getLinkStateMetric().hasData() ? cl.getNumCreated() + " created, " + cl.getNumTerminated() + " terminated" +
					(cl.getNumFailed() > 0 ? ", " + cl.getFailedText() : "") : "";

			this.isFactFinder = cl.isCollectorLink();
			this.identifier = getBarChartId(cl);
			this.showClients=showClients;
		}

		@Override
		public JComponent renderCell() {

			// The panel has two columns, a plain label followed by a bold value.
			JPanel linkPanel = new JPanel(new MigLayout("wrap 2, gapy 0, ins 1", "[20][left]"));
			// The client row is left out when showClients is false, but the tooltip always shows
			// the client.
			if(showClients){
			    linkPanel.add(new JLabel9("Client:"));
			    linkPanel.add(new JLabel9Bold(clientText));
			    
			}
			linkPanel.add(new JLabel9("Server:"));
			linkPanel.add(new JLabel9Bold(serverText));
			if(!linkStatusText.isEmpty()) {
				linkPanel.add(new JLabel9("Links:"));
				linkPanel.add(new JLabel9Bold(linkStatusText));
			}
			FullDetailsUtils.setToolTipHiddenText(linkPanel, this);

			return linkPanel;
		}

		@Override
		public ModelElement getMachineOrProcess() {
			// Returns the client side of the link.
			return cl.getClient();
		}

		@Override
		public MetricSource getMetricSource() {
			return cl;
		}

		@Override
		public Collection<String> getSearchStrings() {
			// Only the server text and the link status feed the quick filter, so typing a client
			// name does not match a row.
			List<String> strings = new ArrayList<String>(4);
			strings.add(serverText);
			strings.add(linkStatusText);
			return strings;
		}

		@Override
		public String toString() {
			// Also used as the bar-chart label and the dataset label for this row.
			return serverText;
		}

		@Override
		public boolean isZenlaVio() {
			return isFactFinder;
		}

		@Override
		public int getIdentifier() {
			return identifier;
		}

		@Override
		public JToolTip createToolTip(JComponent component) {
			return new BackEndNameToolTip(component, clientText, serverText, linkStatusText);
		}
	}

	private static class BackEndNameToolTip extends AFancyTip {

		/**
		 * VALUE_WIDTH comes to 300, leaving 50 pixels for the label column. The height is fixed at
		 * 100 whatever the content.
		 */
		private static final int TIP_WIDTH = 350;
		private static final int VALUE_WIDTH = TIP_WIDTH - 50;
		private static final int TIP_HEIGHT = 100;

		protected BackEndNameToolTip(JComponent component, String clientText, String serverText, String serverStatusText){

			super(component);

			tipPanel.setLayout(new MigLayout("wrap 2, gapy 0, ins 1", "5[left]"));


			tipPanel.add(new JLabel9("Client:"));
			// Each value is an HTML label opened in bold that wraps at VALUE_WIDTH.
			tipPanel.add(new VariableHeightHtmlLabel("<html><b>"+clientText, VALUE_WIDTH));

			tipPanel.add(new JLabel9("Server:"));
			tipPanel.add(new VariableHeightHtmlLabel("<html><b>"+serverText, VALUE_WIDTH));

			// Matches the name cell: the Links row appears only when the status text is non-empty.
			if(!serverStatusText.isEmpty()) {
				tipPanel.add(new JLabel9("Links:"));
				tipPanel.add(new VariableHeightHtmlLabel("<html><b>"+serverStatusText, VALUE_WIDTH));
			}
		}

		@Override
		public Dimension getPreferredSize() {
			return new Dimension(TIP_WIDTH, TIP_HEIGHT);
		}
	}
}
