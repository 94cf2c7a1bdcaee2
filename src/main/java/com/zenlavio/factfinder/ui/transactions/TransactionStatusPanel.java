/*
 * A centred traffic-light icon label for one transaction's status, built from the metric finder's
 * TrafficLightState; a null state shows the empty light and a not-active tooltip. Large icons are
 * used only when the tab is a MyTransactionsDashboardTab with large text. A right-click selects
 * the table row under the click and opens the dashboard context menu for this metric. The icon is
 * fixed at construction, but compareTo and toString read the state fresh from the finder, so
 * sorting follows the current state.
 */
package com.zenlavio.factfinder.ui.transactions;

import com.zenlavio.factfinder.model.metric.derived.RequestRollupMetric;
import com.zenlavio.factfinder.ui.appcenter.TrafficLightState;
import com.zenlavio.factfinder.ui.components.BlueTable;

import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JLabel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

public class TransactionStatusPanel extends JLabel implements Comparable<TransactionStatusPanel> {
	
	private static final String TRANS_NOT_ACTIVE_TEXT = "This transaction is not currently active.";

	private final RequestRollupMetric metric;
	
	public TransactionStatusPanel(final ATransactionDashboardTab tab, final RequestRollupMetric metric) {
		this.metric = metric;
		
		
		setHorizontalAlignment(SwingConstants.CENTER);
		TrafficLightState state = metric.getMetricsFinder().getTrafficLightState();
		if (state == null) {
			setIcon(tab instanceof MyTransactionsDashboardTab && tab.isLargeText() ?
					TrafficLightState.TrafficLightColor.EMPTY.getLargeIcon() :
					TrafficLightState.TrafficLightColor.EMPTY.getSmallIcon());
			setToolTipText(TRANS_NOT_ACTIVE_TEXT);
		} else {
			setIcon(tab instanceof MyTransactionsDashboardTab && tab.isLargeText()?
					state.getColor().getLargeIcon() :
					state.getColor().getSmallIcon());
			setToolTipText(state.getToolTipText());
		}
		
		// match the right click
		addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				if (SwingUtilities.isRightMouseButton(e)) {
					BlueTable table = tab.getTransactionsTable();
					Point src = e.getPoint();
					// The click point is in this label's coordinates. Converting it to the table's
					// coordinates lets rowAtPoint find the row that the label is painted in.
					Point targetPoint = SwingUtilities.convertPoint(TransactionStatusPanel.this, src, (java.awt.Component) table);
					int row = table.rowAtPoint(targetPoint);
					// select row for context menu
					table.setRowSelectionInterval(row,row);
					// do context menu
					new TransactionDashboardContextMenu(tab, metric, null).show(e);
				}
			}
		});
	}
	

	/**
	 * Orders by TrafficLightState. Rows for inactive transactions (null state) sort before active ones.
	 */
	public int compareTo(TransactionStatusPanel other) {
		TrafficLightState state = metric.getMetricsFinder().getTrafficLightState();
		TrafficLightState otherState =  other.metric.getMetricsFinder().getTrafficLightState();
		if (state == null || otherState == null) {
			// Worked cases: null against a real state gives -1, a real state against null gives 1,
			// and two nulls give 0 through the identity test, which keeps the order consistent.
			return state == otherState ? 0 : (state == null ? -1 : 1);
		}
		// With both states present, TrafficLightState's natural order decides.
		return state.compareTo(otherState);
	}
	
	@Override
	public String toString() {
		// An inactive transaction (null state) gives empty text.
		TrafficLightState state = metric.getMetricsFinder().getTrafficLightState();
		return state == null ? "" : state.toString();
	}
	
}
