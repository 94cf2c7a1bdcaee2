/*
 * Memory tab: heap, GC count and GC time charts go into the left pane, followed by a table with
 * one row per JVM memory pool metric.
 */
package com.zenlavio.factfinder.ui.fulldetails.process;

import com.zenlavio.data.MetricDisplayField;
import com.zenlavio.factfinder.model.metric.generic.GenericMetric;
import com.zenlavio.factfinder.model.metric.generic.GenericMetricStore;
import com.zenlavio.factfinder.ui.charts.DatasetBuilder;
import com.zenlavio.factfinder.ui.charts.LazyLoadChart;
import com.zenlavio.factfinder.ui.fulldetails.FullDetails;
import com.zenlavio.factfinder.ui.fulldetails.MachineFullDetails;

import java.util.List;
import java.util.Vector;

public class JavaMemoryPanel extends JavaTablePanel
{
	public JavaMemoryPanel(final MachineFullDetails fullDetails, final GenericMetricStore metricStore)
	{
		super(fullDetails, metricStore);
		addJavaHeapChart(leftPane);
		addGcCountChart(leftPane);
		addGcTimeChart(leftPane);
		addTable(new MemoryPoolsTablePanel(fullDetails, metricStore));
	}

	private static class MemoryPoolsTablePanel extends GenericMetricTable
	{
		public MemoryPoolsTablePanel(final FullDetails fullDetails, final GenericMetricStore metricStore)
		{
			super(fullDetails, metricStore, "Java:Virtual Machine:Memory:Memory Pools:", "JVM Memory Pools");
			sortColumn(0, true, true);
		}

		/**
		 * The field list is ignored; the table always gets a single Memory column after the name,
		 * holding a combined chart.
		 */
		@Override
		protected void addFieldColumns(final List<MetricDisplayField> fieldList)
		{
			tableModel.addColumn("Memory");
		}

		@Override
		protected void addTableRow(final GenericMetric genericMetric)
		{
			Vector<Object> row = new Vector<>();
			row.add(new GenericMetricNameCell(genericMetric));
			// Reuses the heap tile's three series (max, committed and used), so each pool chart
			// reads the same way as the heap chart.
			final List<DatasetBuilder> memoryDatasetBuilders = JavaBasePanel.getMemoryDatasetBuilders(genericMetric);
			row.add(new LazyLoadChart(memoryDatasetBuilders));
			tableModel.addRow(row);
		}
	}
}
