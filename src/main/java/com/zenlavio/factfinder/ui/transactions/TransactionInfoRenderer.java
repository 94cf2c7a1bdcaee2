/*
 * Renders the name cell of a transaction table. A MetricToTxNameConverter value is shown as its
 * metric's request pattern or regex: bold and in the group colour for transaction groups, with the
 * font size following the tree table's large-text setting. Any other value falls back to default
 * rendering. The metric of the last converter rendered is kept in a field and read by the tooltip
 * and toString, so both follow the cell painted most recently.
 */
package com.zenlavio.factfinder.ui.transactions;

import com.zenlavio.factfinder.model.metric.TxGroupMetricFieldsFinder;
import com.zenlavio.factfinder.model.metric.derived.RequestRollupMetric;
import com.zenlavio.factfinder.ui.plaf.BlueFonts;
import com.zenlavio.factfinder.ui.plaf.ZenlaVioColors;

import java.awt.Color;
import java.awt.Component;

import javax.swing.BorderFactory;
import javax.swing.JTable;
import javax.swing.JToolTip;
import javax.swing.table.DefaultTableCellRenderer;

public class TransactionInfoRenderer extends DefaultTableCellRenderer {
	
	protected static final Color TX_COLOR = Color.BLACK;
	protected static final Color GROUP_COLOR = ZenlaVioColors.TX_COLOR_DARK;
	/**
	 * Replaced each time a converter cell is painted; one renderer instance serves many cells, so
	 * this holds the last such row's metric.
	 */
	protected RequestRollupMetric metric;
	
	public TransactionInfoRenderer() {
		setBorder(BorderFactory.createEmptyBorder(0,5,0,5));
	}
	
	@Override
	public Component getTableCellRendererComponent(final JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int vColIndex) {
		if (value instanceof MetricToTxNameConverter) {
			MetricToTxNameConverter rm = (MetricToTxNameConverter) value;
			setMetric(rm.getMetric());
			String txName = metric.getMetricsFinder().getName_RequestPatternOrRegex();
			// Passing the text instead of the converter lets the default renderer set the label
			// text and selection state first. The calls below then override the font and colours,
			// so even a selected row keeps a white background.
			super.getTableCellRendererComponent(table, txName, isSelected, hasFocus, row, vColIndex);
			boolean isTxGroup = metric.getMetricsFinder() instanceof TxGroupMetricFieldsFinder;
			// The table is cast without a check, so whenever a converter value arrives, the table
			// must be a TransactionDashboardTreeTable. isTxGroup picks the heading or bold font
			// for groups and the plain font for single transactions.
			if (((TransactionDashboardTreeTable)table).isLargeText()) {
				setFont(isTxGroup ? BlueFonts.LARGE_HEADING_FONT : BlueFonts.LARGE_HEADING_FONT2);
			} else {
				setFont(isTxGroup ? BlueFonts.LABEL_FONT_BOLD12 : BlueFonts.LABEL_FONT12);
			}
			setBackground(Color.WHITE);
			setForeground(isTxGroup ? GROUP_COLOR : TX_COLOR);
			
			
			setToolTipText(txName);	
			
			return this;
			
		} else {
			return super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, vColIndex);
		}
	}	
	
	public JToolTip createToolTip() {
		return new ATransactionDashboardTab.TransactionToolTip(this, metric.getMetricsFinder());
	}
	
	protected void setMetric(RequestRollupMetric metric) {
		this.metric = metric;
	}
	

	@Override
	public String toString() {
		return metric.getMetricsFinder().getName_RequestPatternOrRegex().toLowerCase();
	}


}
