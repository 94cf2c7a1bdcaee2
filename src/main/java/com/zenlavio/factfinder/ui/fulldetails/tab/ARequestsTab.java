/*
 * Base class for a Swing tab that lists per-request metrics in a hierarchical JIDE table,
 * alongside an optional bar chart and a panel for line charts. Subclasses create the table, fill a
 * RequestsTableModel with RequestInfo rows and supply concrete name cells. View state stores the
 * table layout and the bar chart's combo selection, and applyViewState restores them. Each name
 * cell gets its own mouse adapter, which opens a context menu on right click with alert,
 * dashboard, transaction group, clipboard and URL entries for that request.
 */
package com.zenlavio.factfinder.ui.fulldetails.tab;

import com.zenlavio.factfinder.model.metric.ARequestMetricFieldsFinder;
import com.zenlavio.factfinder.model.metric.MetricDisplayInformation.MetricType;
import com.zenlavio.factfinder.model.metric.derived.AverageResponseTimeMetric;
import com.zenlavio.factfinder.model.metric.raw.IRawMetric;
import com.zenlavio.factfinder.model.metric.raw.RequestMetricSource;
import com.zenlavio.factfinder.model.util.Protocol;
import com.zenlavio.factfinder.ui.FactFinderFrame;
import com.zenlavio.factfinder.ui.charts.DatasetBuilder;
import com.zenlavio.factfinder.ui.charts.LazyLoadChart;
import com.zenlavio.factfinder.ui.components.BlueJideTable;
import com.zenlavio.factfinder.ui.fulldetails.FullDetails;
import com.zenlavio.factfinder.ui.fulldetails.FullDetailsTable;
import com.zenlavio.factfinder.ui.fulldetails.FullDetailsUtils;
import com.zenlavio.factfinder.ui.menu.ABlueContextMenu;
import com.zenlavio.factfinder.ui.plaf.ZenlaVioColors;
import com.zenlavio.factfinder.ui.util.CanHaveTraces;
import com.zenlavio.factfinder.ui.util.EditorExitedListener;
import com.zenlavio.factfinder.ui.util.FullDetailsTableViewState;
import com.zenlavio.ms.alerts.metric.MetricSource;
import com.jidesoft.grid.HierarchicalTableModel;
import com.jidesoft.grid.RowStripeTableStyleProvider;

import java.awt.Color;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableModel;

import net.miginfocom.swing.MigLayout;

public abstract class ARequestsTab extends AFullDetailsTab {

	protected final String protocol;
	/**
	 * Not assigned here; getViewState, applyViewState and the cells' background lookup all
	 * dereference it, so a subclass must set it before any of these run.
	 */
	protected BlueJideTable table;
	/**
	 * May stay null; view state handling checks for this and then skips the chart selection.
	 */
	protected FullDetailsUtils.BarChartWithTitlePanel barChart;
	/**
	 * Fills its parent with no insets, and has two rows: the first has a maximum height of 20
	 * pixels and the second fills the remaining space.
	 */
	protected final JPanel lineChartPanel = new JPanel(new MigLayout("fill, ins 0", "", "[::20][fill]"));

	public ARequestsTab(FullDetails fullDetails, String protocol) {
		super(fullDetails);
		this.protocol = protocol;
	}
	/**
	 * Optional; while null, name cells fall back to their own panel background instead of the row
	 * stripe colour.
	 */
	protected RowStripeTableStyleProvider rowStyleProvider;
	
	@Override
	public IFullDetailsTabViewState getViewState() {
		final ARequestsTabViewState vs = new ARequestsTabViewState();
		// Records the table's current state into the fresh view state object.
		vs.tableViewState.getTableState(table);
		if (barChart != null) {
			// Without a bar chart, chart1Index keeps its default of 0.
			vs.chart1Index = barChart.getComboBox().getSelectedIndex();
		}
		return vs;
	}
	
	@Override
	public void applyViewState(final IFullDetailsTabViewState fdtvs) {
		// A null state restores nothing; a state from another tab type fails the cast below with a
		// ClassCastException.
		if (fdtvs != null) {
			final ARequestsTabViewState vs = (ARequestsTabViewState)fdtvs;
			vs.tableViewState.setTableState(table);
			if (barChart != null) {
				barChart.setComboBoxIndex(vs.chart1Index);
			}
		}
	}

	/**
	 * A read-only, transparent editor pane that looks like a hyperlink.
	 */
	@SuppressWarnings("serial")
	static class Hyperlink extends JEditorPane {

		public Hyperlink(String contentType, String text) {
			super(contentType, text);
			// Non-opaque with a transparent background, so the table row colour shows through
			// behind the text.
			setOpaque(false);
			setBackground(ZenlaVioColors.TRANSPARENT);
			setEditable(false);
			// Adds 5 pixels of left padding only.
			setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 0));
		}

	}

	static class ARequestsTabViewState implements IFullDetailsTabViewState {

		/**
		 * Created eagerly so getViewState can write into it without a null check.
		 */
		private FullDetailsTableViewState tableViewState = new FullDetailsTableViewState();
		private int chart1Index;

	}

	@SuppressWarnings("serial")
	static protected class RequestsTableModel extends DefaultTableModel implements HierarchicalTableModel {

		/**
		 * Kept separately from the DefaultTableModel row data and looked up by index, so infos
		 * must be added in the same order as their rows; a row past the end of the list throws
		 * IndexOutOfBoundsException.
		 */
		private final ArrayList<RequestInfo> requestInfos;

		public RequestsTableModel() {
			requestInfos = new ArrayList<RequestInfo>();
		}

		@Override
		public boolean isCellEditable(int row, int column) {
			// Only the first two columns report as editable; every other column is read-only.
			return (column == 0) || (column == 1);
		}
		
		public void addRequestInfo(RequestInfo r) {
			requestInfos.add( r );
		}

		public RequestInfo getServerRequestRowInfo(int row) {
			return requestInfos.get(row);
		}

		@Override
		public boolean hasChild(int row) {
			// Every row claims a child and can be expanded; the child value handed to the table is
			// that row's RequestInfo.
			return true;
		}

		@Override
		public boolean isExpandable(int row) {
			return true;
		}

		@Override
		public boolean isHierarchical(int row) {
			// there are child rows.
			return true;
		}

		@Override
		public Object getChildValueAt(int row) {
			return getServerRequestRowInfo(row);
		}

	}

	@SuppressWarnings("serial")
	protected abstract class ARequestInfoCell extends JPanel implements FullDetailsTable.FullDetailsNameCell, CanHaveTraces {

		protected final RequestMetricSource requestMetricSource;
		private final int uniqueIdentifier;
		protected final Action viewTracesAction;
		protected final RequestsTabMouseAdapter mouseListener;

		public ARequestInfoCell(RequestMetricSource requestMetricSource, int uniqueIdentifier, Action viewTracesAction) {
			this.requestMetricSource = requestMetricSource;
			this.uniqueIdentifier = uniqueIdentifier;
			this.viewTracesAction = viewTracesAction;
			
			// Bound to this cell, so any menu it opens targets this request no matter which row
			// point is clicked.
			this.mouseListener = new RequestsTabMouseAdapter(this);
			addMouseListener(new EditorExitedListener(table));
		}

		@Override
		public JComponent renderCell() {
			// Content is rebuilt on every render call before the same panel instance is returned.
			refreshUI();
			return this;
		}

		@Override
		public MetricSource getMetricSource() {
			return requestMetricSource;
		}

		protected abstract void refreshUI();
		
		@Override
		public Color getBackground() {
			// Looks up the cell's current row by identifier, so the colour stays correct after
			// sorting; -1 means the cell is not in the table.
			int row = table.getRowForIdentifier(getIdentifier());
			if (rowStyleProvider != null && row != -1) {
				// Uses column 0's style so the cell matches the stripe colour of its whole row.
				return rowStyleProvider.getCellStyleAt(table, row, 0).getBackground();	
			} else {
				return super.getBackground();
			}
		}
		
		@Override
		public String toString() {
			return requestMetricSource.getRequestPattern();
		}
		
		@Override
		public boolean isZenlaVio() {
			return false;
		}
		
		@Override
		public int getIdentifier() {
			return uniqueIdentifier;
		}
		
		@Override
		public boolean hasTraces() {
			// Traces are offered only when a view-traces action was supplied.
			return (viewTracesAction != null);
		}
		
	}

	protected class RequestsTabMouseAdapter extends MouseAdapter {

		/**
		 * While null, each click resolves its target cell from the clicked row.
		 */
		private ARequestInfoCell cell = null;
		
		public RequestsTabMouseAdapter() {
		}
		
		public RequestsTabMouseAdapter(ARequestInfoCell cell) {
			this.cell = cell;
		}
		
		@Override
		public void mouseClicked(MouseEvent e) {
			final int row = table.rowAtPoint(e.getPoint());
			final int column = table.columnAtPoint(e.getPoint());
			// Only right clicks open the menu, and never over a chart cell. When no cell was
			// given, each click takes the cell from the clicked row's name column.
			final Object objAtCursor = table.getValueAt(row, column);
			
			ARequestInfoCell targetCell = cell;
			if (targetCell == null) {
				// Model column 1 is converted to its view index, so the lookup still works after
				// columns are reordered; the value there must be an ARequestInfoCell or the cast
				// fails.
				targetCell = (ARequestInfoCell) table.getValueAt(table.rowAtPoint(e.getPoint()), table.convertColumnIndexToView(1));
			}
			
			if (SwingUtilities.isRightMouseButton(e)) {
				if ( targetCell != null && !(objAtCursor instanceof LazyLoadChart)) {
					final RequestsTabContextMenu menu = new RequestsTabContextMenu(targetCell);
					menu.show(e.getComponent(), e.getX(), e.getY());
				}
			} 
		}
	}

	protected class RequestsTabContextMenu extends ABlueContextMenu {

		RequestsTabContextMenu(ARequestInfoCell cell) {
			super(getTabHolder().getFactFinderFrame());

			addAlertOptions(cell.requestMetricSource);
			// The two dashboard entries are added only when the frame's static flag is set.
			if (FactFinderFrame.showTransactionDashboard) {
				final ARequestMetricFieldsFinder requestMetricFieldFinder = cell.requestMetricSource.getGlobalMetricsFinder();
				this.add(addToMyTransactions(requestMetricFieldFinder));
				this.add(addToSharedTxDashboard(requestMetricFieldFinder, cell));
			}
			addToTxGroupMenuItem(cell.requestMetricSource.getGlobalMetricsFinder());

			final Protocol protocol = cell.requestMetricSource.getRequestMetricManager().getProtocol();
			final String requestPattern = cell.requestMetricSource.getRequestPattern();
			// The clipboard entry copies the raw request pattern.
			addCopyToClipboard(requestPattern);
			
			addOpenIfUrl(protocol, requestPattern);
			// Runs after every built-in entry has been added.
			runExtenders(cell);			
		}
	}

	public static class RequestInfo {
		String requestPattern;
		Number artValue;
		Number maxRtValue;
		Number trtValue;
		Number loadValue;
		Number errorsValue;
		private String processName;
		private DatasetBuilder artData;
		private DatasetBuilder maxRtData;
		private DatasetBuilder loadData;
		protected DatasetBuilder trtData;
		protected DatasetBuilder errorsData;
		private long identifier;

		/**
		 * For ART, max response time and load in turn, the report value is read first, then used
		 * as the sorting number of a frozen dataset labelled with the front-end metric's long name
		 * and the request pattern. The TRT and errors values and datasets are not set here, so
		 * they stay null unless other code assigns them.
		 */
		public RequestInfo(String processName, String requestPattern, IRawMetric rawMetric, AverageResponseTimeMetric metric, long identifier) {
			this.processName = processName;
			this.requestPattern = requestPattern;
			
			// ART
			artValue = metric.getReportValue(MetricType.AverageResponseTime);
			artData = DatasetBuilder.start()
					.data(metric, MetricType.AverageResponseTime, MetricType.AverageResponseTimeFrontEnd.getLongName(), requestPattern)
					.sortingNumber(artValue)
					.frozen()
					.create();
			
			// MaxRT
			maxRtValue = metric.getReportValue(MetricType.MaxResponseTime);
			maxRtData = DatasetBuilder.start()
					.data(metric, MetricType.MaxResponseTime, MetricType.MaxResponseTimeFrontEnd.getLongName(), requestPattern)
					.sortingNumber(maxRtValue)
					.frozen()
					.create();
			
			// Load
			loadValue = metric.getReportValue(MetricType.Load);
			loadData = DatasetBuilder.start()
					.data(metric, MetricType.Load, MetricType.LoadFrontEnd.getLongName(), requestPattern)
					.sortingNumber(loadValue)
					.frozen()
					.create();
			
			this.identifier = identifier;
		}

		public String getProcessName() {
			return processName;
		}

		public String getRequestPattern() {
			return requestPattern;
		}

		public Number getArtValue() {
			return artValue;
		}

		public Number getMaxRtValue() {
			return maxRtValue;
		}

		public Number getTrtValue() {
			return trtValue;
		}

		public Number getLoadValue() {
			return loadValue;
		}

		public Number getErrorsValue() {
			return errorsValue;
		}

		public DatasetBuilder getArtData() {
			return artData;
		}

		public DatasetBuilder getMaxRtData() {
			return maxRtData;
		}

		public DatasetBuilder getLoadData() {
			return loadData;
		}

		public DatasetBuilder getTrtData() {
			return trtData;
		}

		public DatasetBuilder getErrorsData() {
			return errorsData;
		}

		public long getIdentifier() {
			return identifier;
		}
		
		
	}

}
