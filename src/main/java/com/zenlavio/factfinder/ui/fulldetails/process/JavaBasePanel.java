/*
 * Builds the fixed-size chart tiles that the Java detail panels stack into their columns, reading
 * metrics from the GenericMetricStore given at construction. Each add method looks up a metric, or
 * a rollup over a name pattern, checks that it has data, and only then hands a LineChartBuilder to
 * createChartPanel. createChartPanel wraps the chart under a title and, when it is given a
 * GenericMetric, adds a right-click context menu. getMemoryDatasetBuilders and
 * createDatasetBuilder are static so the table panels can build the same series for their cells.
 */
package com.zenlavio.factfinder.ui.fulldetails.process;

import com.zenlavio.data.MetricDisplayField;
import com.zenlavio.data.MetricDisplayManager;
import com.zenlavio.factfinder.model.ProcessPool;
import com.zenlavio.factfinder.model.metric.IMetric;
import com.zenlavio.factfinder.model.metric.MetricDisplayInformation;
import com.zenlavio.factfinder.model.metric.generic.GenericMetric;
import com.zenlavio.factfinder.model.metric.generic.GenericMetricStore;
import com.zenlavio.factfinder.model.metric.generic.RollupGenericMetric;
import com.zenlavio.factfinder.model.metric.raw.IRawMetric;
import com.zenlavio.factfinder.ui.charts.BlueChartPanel;
import com.zenlavio.factfinder.ui.charts.ChartColorHelper;
import com.zenlavio.factfinder.ui.charts.DatasetBuilder;
import com.zenlavio.factfinder.ui.charts.LineChartBuilder;
import com.zenlavio.factfinder.ui.fulldetails.FullDetails;
import com.zenlavio.factfinder.ui.fulldetails.tab.AFullDetailsTab;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import net.miginfocom.swing.MigLayout;

public class JavaBasePanel extends JPanel
{
	/**
	 * MigLayout constraint used for the chart tiles added here, leaving 10 pixels below each one.
	 */
	public static final String GAP_BOTTOM_10 = "gap bottom 10";
	protected final FullDetails fullDetails;
	protected final GenericMetricStore metricStore;

	public JavaBasePanel(final FullDetails fullDetails, final GenericMetricStore metricStore)
	{
		this.fullDetails = fullDetails;
		this.metricStore = metricStore;
	}

	protected JComponent createChartPanel(final LineChartBuilder lineChartBuilder, final GenericMetric genericMetric)
	{
		// The tile is pinned to 130 wide and 120 high, with no insets or gaps: the 27-pixel title
		// row plus the 93-pixel chart fill it exactly (27 + 93 = 120), so tiles line up in a
		// column.
		final JPanel reservePanel = new JPanel(new MigLayout("flowy, h 120!, w 130!, ins 0, gap 0 0"));
		// The leading html tag makes Swing render the title in bold; the text is whatever title
		// the caller set on the builder.
		final JLabel titleLabel = new JLabel("<html><b>" + lineChartBuilder.getChartDetailsPanelTitle());
		titleLabel.setVerticalAlignment(SwingConstants.BOTTOM);
		reservePanel.add(titleLabel, "growx, h 27!, gapx 30 0");

		final JComponent reserveChartPanel = lineChartBuilder.frozen().magnify().chart();
		// Only a chart backed by a known GenericMetric gets the context menu; rollup tiles pass
		// null and get none, and components that are not a BlueChartPanel are left without a
		// listener.
		if (genericMetric != null && reserveChartPanel instanceof BlueChartPanel)
		{
			reserveChartPanel.addMouseListener(new JavaMetricMouseAdapter(lineChartBuilder, genericMetric));
		}
		reservePanel.add(reserveChartPanel, "growx, h 93!, w 130!");
		return reservePanel;
	}

	/**
	 * Non-static inner class so the handler can reach the enclosing panel's fullDetails when it
	 * builds the menu.
	 */
	public class JavaMetricMouseAdapter extends MouseAdapter
	{
		private final LineChartBuilder chartBuilder;
		private final GenericMetric genericMetric;

		public JavaMetricMouseAdapter(final LineChartBuilder chartBuilder, final GenericMetric genericMetric)
		{
			this.chartBuilder = chartBuilder;
			this.genericMetric = genericMetric;
		}

		@Override
		public void mouseClicked(final MouseEvent mouseEvent)
		{
			// Only right clicks open the menu; clicks with other buttons are ignored.
			if (SwingUtilities.isRightMouseButton(mouseEvent))
			{
				final ProcessPool owner = genericMetric.getOwner();
				// The menu receives the metric, its owning pool and the clicked chart's dataset
				// builders.
				AFullDetailsTab.FullDetailsContextMenu contextMenu = new AFullDetailsTab.FullDetailsContextMenu(fullDetails.getAppMap(), genericMetric, owner, chartBuilder.getDatasetBuilders(true));
				contextMenu.show(mouseEvent);
			}
		}
	}

	protected void addGcTimeChart(final JPanel left)
	{
		// A null title makes addChartIfData fall back to the field's short name.
		addChartIfData(left, "Java:Virtual Machine:Garbage Collection", "TotalGCTimeMS", null);
	}

	protected void addGcCountChart(final JPanel left)
	{
		addChartIfData(left, "Java:Virtual Machine:Garbage Collection", "GCCount", null);
	}

	/**
	 * Add the line chart to the panel if the requested metric/field has data populated
	 */
	protected boolean addChartIfData(final JPanel left,
			final String metricName, final String fieldName, final String chartDetailsPanelTitle)
	{
		MetricDisplayInformation field = MetricDisplayManager.getField(fieldName);
		GenericMetric genericMetric = metricStore.findGenericMetric(metricName);
		// Three conditions must all hold before anything is added: the metric exists in the store,
		// it declares the field, and its raw metric has data for that field. The boolean result
		// tells the caller whether a tile was added.
		if (genericMetric != null && genericMetric.hasField(field) && genericMetric.getMetric().hasData(field))
		{
			String chartTitle = chartDetailsPanelTitle;
			if (chartTitle == null)
				chartTitle = field.getShortName();
			String metricNameWithOwner = genericMetric.getMetricNameWithOwner();
			JComponent chartPanel = createChartPanel(LineChartBuilder.start()
					.data(genericMetric.getMetric(), field, metricNameWithOwner).setChartDetailsPanelTitle(chartTitle)
					, genericMetric);
			left.add(chartPanel, GAP_BOTTOM_10);
			return true;
		}
		return false;
	}

	protected void addRollupUserSessionsChart(final JPanel left)
	{
		// The trailing .+ accepts any non-empty name after the fixed prefix.
		addRollupChartIfData(left, "Java:Application Server:Application:.+", "NumLiveSessions", "Total User Sessions");
	}

	protected void addRollupJdbcWaitTimeChart(final JPanel component)
	{
		addRollupChartIfData(component, "Java:Application Server:JDBC Connection Pool:.+", "JDBCWaitTimeMS", "Total JDBC Wait Time");
	}

	protected void addRollupJdbcFailedReserveRequestsChart(final JPanel component)
	{
		addRollupChartIfData(component, "Java:Application Server:JDBC Connection Pool:.+", "JDBCFailedReserves", "Failed Reserve Requests");
	}

	/**
	 * Add the line chart to the panel if the requested metric/field has data populated
	 */
	protected void addRollupChartIfData(final JPanel left, final String ownerMatcherRegEx, final String fieldName, final String chartDetailsPanelTitle)
	{
		// Unlike addChartIfData, the field is resolved with getFieldOrThrow, and nothing is
		// returned, so callers cannot tell whether a tile was added.
		MetricDisplayField field = MetricDisplayManager.getFieldOrThrow(fieldName);
		RollupGenericMetric genericMetric = new RollupGenericMetric(metricStore, ownerMatcherRegEx, field);
		// The rollup is built fresh from the store and the pattern on each call; when it reports
		// no data for the field, the panel is left unchanged.
		if (genericMetric.hasData(field))
		{
			String metricNameWithOwner = genericMetric.getOwnerName();
			JComponent chartPanel = createChartPanel(LineChartBuilder.start()
					.data(genericMetric, field, metricNameWithOwner).setChartDetailsPanelTitle(chartDetailsPanelTitle)
					, null);
			left.add(chartPanel, GAP_BOTTOM_10);
		}
	}

	protected void addJavaHeapChart(final JPanel left)
	{
		final GenericMetric genericMetric = metricStore.findGenericMetric("Java:Virtual Machine:Memory:Heap");
		// Unlike the single-field charts, this checks for any data on the heap metric rather than
		// for data in one field.
		if (genericMetric != null && genericMetric.getMetric().hasData())
		{
			List<DatasetBuilder> datasetBuilders = getMemoryDatasetBuilders(genericMetric);

			JComponent lineChartPanel = createChartPanel(LineChartBuilder.start()
					.addData(datasetBuilders).setChartDetailsPanelTitle("Java Heap")
					, genericMetric);
			left.add(lineChartPanel, GAP_BOTTOM_10);
		}
	}

	/**
	 * Returns three series in a fixed order (max, committed and used bytes) with color indices 0,
	 * 1 and 2, so the heap tile and the memory pool table color them alike.
	 */
	public static List<DatasetBuilder> getMemoryDatasetBuilders(GenericMetric genericMetric)
	{
		String metricNameWithOwner = genericMetric.getMetricNameWithOwner();
		ArrayList<DatasetBuilder> datasetBuilders = new ArrayList<>(3);
		final IRawMetric rawMetric = genericMetric.getMetric();

		datasetBuilders.add(createDatasetBuilder(rawMetric, "MemoryMaxBytes", metricNameWithOwner, 0));
		datasetBuilders.add(createDatasetBuilder(rawMetric, "MemoryCommittedBytes", metricNameWithOwner, 1));
		datasetBuilders.add(createDatasetBuilder(rawMetric, "MemoryUsedBytes", metricNameWithOwner, 2));
		return datasetBuilders;
	}

	protected static DatasetBuilder createDatasetBuilder(IMetric rawMetric, String fieldName, String metricNameWithOwner, int colorIndex)
	{
		// Looks the field up by name with getField and takes the series color from
		// ChartColorHelper by index; callers choose the index to keep colors consistent between
		// charts.
		return DatasetBuilder.start()
				.data(rawMetric, MetricDisplayManager.getField(fieldName), metricNameWithOwner)
				.color(ChartColorHelper.getColor(colorIndex)).create();
	}
}
