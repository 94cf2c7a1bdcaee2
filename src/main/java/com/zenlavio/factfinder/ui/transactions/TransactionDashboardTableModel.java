/*
 * Holds one row per transaction metric for the flat dashboard table, in nine fixed columns whose
 * cells are mostly component panels. update rebuilds everything by clearing and re-adding, so no
 * row object survives between updates. Numeric cells are read from each metric's
 * average-response-time metric at the given time index. Header styles center the Status through
 * Errors headers, and column classes come from TransactionTableSupport with the non-tree flag.
 */
package com.zenlavio.factfinder.ui.transactions;

import com.zenlavio.factfinder.model.ModelGraph;
import com.zenlavio.factfinder.model.metric.ARequestMetricFieldsFinder;
import com.zenlavio.factfinder.model.metric.MetricDisplayInformation.MetricType;
import com.zenlavio.factfinder.model.metric.TxGroupMetricFieldsFinder;
import com.zenlavio.factfinder.model.metric.derived.AverageResponseTimeMetric;
import com.zenlavio.factfinder.model.metric.derived.RequestRollupMetric;
import com.jidesoft.grid.CellStyle;
import com.jidesoft.grid.HeaderStyleModel;

import java.util.List;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableModel;

public class TransactionDashboardTableModel extends DefaultTableModel implements HeaderStyleModel, TransactionTableConstants
{
	private CellStyle defaultStyle;
	private CellStyle centerStyle;
	
	public TransactionDashboardTableModel()
	{
		// This column order must match the order in which addTxRow fills each row's cell vector.
		this.addColumn("Transaction");
		this.addColumn("Status");
		this.addColumn("ART");
		this.addColumn("Max RT");
		this.addColumn("Load");
		this.addColumn("Errors");
		this.addColumn("Protocol");
		this.addColumn("Traces");
		this.addColumn("Explore");

		defaultStyle = new CellStyle();
		// Gives header text 3 pixels of padding on the left and right.
		defaultStyle.setBorder(BorderFactory.createEmptyBorder(0, 3, 0, 3));

		centerStyle = new CellStyle();
		centerStyle.setHorizontalAlignment(SwingConstants.CENTER);
		
	}

	public void update(final ATransactionDashboardTab tab, final List<RequestRollupMetric> roots, final ModelGraph modelGraph, final int currentTimeIndex)
	{
		removeAll();
		addAll(tab, roots, modelGraph, currentTimeIndex);
	}

	public void removeAll()
	{
		// Row 0 is removed repeatedly until the model is empty, and each removal fires its own
		// table event.
		while (getRowCount() > 0)
			this.removeRow(0);
	}
	
	public void addAll(final ATransactionDashboardTab tab, final List<RequestRollupMetric> rows, final ModelGraph modelGraph, final int currentTimeIndex)
	{
		for (RequestRollupMetric tx : rows)
		{
			tx.createArtMetric();
			tx.getMetricsFinder();

			addTxRow(tab, tx, currentTimeIndex, false);
		}
	}

	public void addTxRow(final ATransactionDashboardTab tab, final RequestRollupMetric tx, final int currentTimeIndex,
			final boolean addExploreTableMenu)
	{
		boolean isTxGroup = tx.getMetricsFinder() instanceof TxGroupMetricFieldsFinder;
		// All four numeric cells read from this one derived metric at currentTimeIndex, with units
		// of ms, ms and Tx/s, and Errors shown as an integer.
		AverageResponseTimeMetric art = tx.createArtMetric();
		Vector<Object> cellData = new Vector<Object>();
		cellData.add(new TransactionInfoPanel(tab, tx));
		cellData.add(new TransactionStatusPanel(tab, tx));
		cellData.add(new DoublePanel((JTable) tab.getTransactionsTable(), art.getScalar(MetricType.AverageResponseTime, currentTimeIndex), "ms"));
		cellData.add(new DoublePanel((JTable) tab.getTransactionsTable(), art.getScalar(MetricType.MaxResponseTime, currentTimeIndex), "ms"));
		cellData.add(new DoublePanel((JTable) tab.getTransactionsTable(), art.getScalar(MetricType.Load, currentTimeIndex), "Tx/s"));
		cellData.add(new IntPanel((JTable) tab.getTransactionsTable(), art.getScalar(MetricType.Errors, currentTimeIndex)));
		// The protocol cell is the protocol label, followed by a space and the direction text only
		// for request finders; a TxGroup finder gets the label alone. For example, label "X" and
		// direction "Y" give "X Y".
		String direction = tx.getProtocol().getLabel();
		if (tx.getMetricsFinder() instanceof ARequestMetricFieldsFinder)
		{
			ARequestMetricFieldsFinder find = ((ARequestMetricFieldsFinder) tx.getMetricsFinder());
			direction += " " + find.getDirectionText();
		}
		cellData.add(direction);
		cellData.add(new ViewTracesPanel(tab, tx));
		cellData.add(new ViewMapPanel(tab, tx));
		// The vector is appended as the last row; any ordering comes from the table's sorting, not
		// from here.
		addRow(cellData);
	}

	@Override
	public CellStyle getHeaderStyleAt(int row, int col)
	{
		// Columns 1 to 5 (Status, ART, Max RT, Load, Errors) get centered headers. Transaction,
		// Protocol, Traces and Explore use the padded default style.
		if ( col == 1 || (col >= 2 && col <= 5))
			return centerStyle;
		return defaultStyle;
	}

	@Override
	public boolean isHeaderStyleOn()
	{
		return true;
	}
	
	@Override
	public Class<?> getColumnClass(int columnIndex)
	{
		return TransactionTableSupport.getColumnClass(columnIndex, false);
	}

	@Override
	public boolean isCellEditable(int row, int column)
	{
		// The numeric columns 2 to 5 and the Protocol column 6 are never editable.
		return column == 1 || column == 0 || column == 8
				|| column == 7 || column == 9;
	}
}
