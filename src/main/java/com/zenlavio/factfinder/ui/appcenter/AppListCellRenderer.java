/*
 * Renders each Application row of the app list as one stacked panel: a bold primary label, a
 * secondary label, then a stats row. The same panel instance is cleared and refilled on every
 * call, so the isSelected and isFading fields hold the state of the cell being painted and must be
 * set before color() runs. Apps without active roots are drawn faded, with blank labels in place
 * of metrics. Other apps get a traffic light or a blank, a spark chart, and the average response
 * time and load values.
 */
package com.zenlavio.factfinder.ui.appcenter;

import com.zenlavio.factfinder.model.application.Application;
import com.zenlavio.factfinder.model.metric.MetricDisplayInformation;
import com.zenlavio.factfinder.model.metric.MetricDisplayInformation.MetricType;
import com.zenlavio.factfinder.ui.charts.BlueChartPanel;
import com.zenlavio.factfinder.ui.charts.LineChartBuilder;
import com.zenlavio.factfinder.ui.components.BlueLabel;
import com.zenlavio.factfinder.ui.plaf.ZenlaVioColors;
import com.zenlavio.util.BlueStringUtils;
import com.zenlavio.util.NumberUtils;

import java.awt.Component;
import java.awt.Dimension;

import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

import net.miginfocom.swing.MigLayout;

/**
 * This small panel shows a highly condensed set of information for an
 * application in the app list. This class is used as a cell renderer in
 * {@link AppListTable}.
 */
public class AppListCellRenderer extends JPanel implements TableCellRenderer {

	/**
	 * Preferred size of the spark chart made in createSpark; the 44 px width fits inside the 50 px
	 * second column of MIG_COLUMN_FORMAT.
	 */
	public static final int GRAPH_WIDTH = 44;
	public static final int GRAPH_HEIGHT = 30;
	/**
	 * Matches the fixed 47 px first column of MIG_COLUMN_FORMAT; AppListTable.isTrafficLight uses
	 * it as the x bound of the traffic light hover area.
	 */
	public static final int TrafficLightWidth = 47;
	/**
	 * Supplies the split pane position for label truncation and the live state of the model graph.
	 */
	private final AppCenter appCenter;

	public AppListCellRenderer(AppCenter appCenter1) {
		this.appCenter = appCenter1;
		// Children stack top to bottom in the order they are added: primary label, secondary
		// label, stats panel.
		setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
	}

	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected1, boolean hasFocus, int row, int column) {
		Application app = (Application) value;
		// Both flags must be set before the first color() call, because color() reads them to
		// choose this cell's colors.
		this.isSelected = isSelected1;
		isFading = !app.hasActiveRoots();
		color(table, this);
		// The one renderer is reused for every row, so the previous row's children are dropped
		// before rebuilding.
		removeAll();
		// Example: a split pane location of 700 gives a limit of 100, which is passed to elide for
		// both labels.
		int maxWidth = appCenter.getSplitPaneLocation() / 7;
		BlueLabel leftLabel = new BlueLabel(BlueStringUtils.elide(app.getPrimaryLabel(), maxWidth)).bold();
		// The tooltip keeps the full, untruncated text as HTML, wrapped at 80.
		leftLabel.setToolTipText(BlueStringUtils.addLineBreaksToHtmlString("<html>" + app.getPrimaryLabel(), 80));
		add(color(table, leftLabel));

		BlueLabel rightLabel = new BlueLabel(BlueStringUtils.elide(app.getSecondaryLabel(), maxWidth));
		rightLabel.setToolTipText(BlueStringUtils.addLineBreaksToHtmlString("<html>" + app.getSecondaryLabel(), 80));
		add(color(table, rightLabel));

		// The stats row follows MIG_COLUMN_FORMAT; isOpaque is forced true so the background set
		// by color() is actually painted.
		JPanel statsPanel = new JPanel(new MigLayout("fill, ins 0", AppListCellRenderer.MIG_COLUMN_FORMAT)) {

			@Override
			public boolean isOpaque() {
				return true;
			}

		};
		// Faded apps show no metrics; empty labels occupy the cells instead.
		if (isFading) {
			statsPanel.add(color(table, new JLabel("")));
			statsPanel.add(color(table, new JLabel("")));
			statsPanel.add(color(table, new JLabel("")));
		} else {
			// A blank label stands in for the light unless the graph is live and the state has a
			// non-null icon whose color is not EMPTY.
			boolean showGrayLight = true;
			if (appCenter.getModelGraph().isLive()) {
				TrafficLightState trafficLightState = app.getTrafficLightState();
				TrafficLightState.TrafficLightColor trafficLightColor = trafficLightState.getColor();
				ImageIcon icon = trafficLightColor.getSmallIcon();
				if (icon != null && trafficLightColor != TrafficLightState.TrafficLightColor.EMPTY) {
					JLabel comp = new JLabel(icon);
					comp.setToolTipText(trafficLightState.getToolTipText());
					statsPanel.add(color(table, comp));
					showGrayLight = false;
				}
			}

			if (showGrayLight) {
				statsPanel.add(color(table, new JLabel("")));
			}
			// Transaction groups chart request response time; other apps chart front-end response
			// time.
			statsPanel.add(color(table, createSpark(app, app.isTxGroup() ? MetricType.AverageResponseTimeRequest : MetricType.AverageResponseTimeFrontEnd)));
			// Text values are the art metric's report values, formatted by NumberUtils and
			// followed by the metric's short unit name.
			statsPanel.add(color(table, new BlueLabel(NumberUtils.getFullDetailsFormat(app.getArtMetric().getReportValue(MetricType.AverageResponseTime)) + " " + MetricType.AverageResponseTime.getShortUnitsName()).fontSize(11)));
			statsPanel.add(color(table, new BlueLabel(NumberUtils.getFullDetailsFormat(app.getArtMetric().getReportValue(MetricType.Load)) + " " + MetricType.Load.getShortUnitsName()).fontSize(11)));
		}
		add(color(table, statsPanel));
		return this;
	}

	private BlueChartPanel createSpark(Application app, MetricDisplayInformation metricType) {
		BlueChartPanel bcp = LineChartBuilder.start().data(app.getArtMetric(), metricType).noSortingNumber().spark();
		bcp.setPreferredSize(new Dimension(GRAPH_WIDTH, GRAPH_HEIGHT));
		// getBackground() here is the color that color(table, this) set for the current row, so
		// the chart blends with the cell.
		bcp.getChart().setBackgroundPaint(getBackground());
		return bcp;
	}

	// Rendering state of the current cell, read by color().
	private boolean isSelected, isFading;

	/**
	 * Fading takes precedence over selection: a selected faded row keeps the table background with
	 * the fade foreground. Returns the same component so calls can be nested inside add().
	 */
	private Component color(JTable table, Component l) {
		if (isFading) {
			l.setForeground(ZenlaVioColors.APPCENTER_APP_FADE_COLOR);
			l.setBackground(table.getBackground());
		} else if (isSelected) {
			l.setBackground(ZenlaVioColors.APPCENTER_APP_SUMMARY_COLOR);
			l.setForeground(table.getForeground());
		} else {
			l.setBackground(table.getBackground());
			l.setForeground(table.getForeground());
		}
		return l;
	}

	public static final String MIG_HEADER_FORMAT = "[]10![65!]push[90!]5![90!]32!";
	/**
	 * Column widths are fixed with "!" and "push" puts the stretchable gap after the 47 px traffic
	 * light column.
	 */
	public static final String MIG_COLUMN_FORMAT = "5![47!]push[50!]15![90!]5![90!]10!";
}
