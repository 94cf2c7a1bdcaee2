/*
 * Shows JDBC connection pool health. Two rollup charts, wait time and failed reserves, go into the
 * left pane over pools matching the JDBC prefix, followed by a table of the pool metrics under
 * that prefix. addFieldColumns stores the field list and decides whether JDBCReserves and
 * JDBCFailedReserves collapse into one combined chart column. addTableRow reads that state, so the
 * columns must be set up before any row is added. Pool names with seven colon-separated parts get
 * a more detailed name cell.
 */
package com.zenlavio.factfinder.ui.fulldetails.process;

import com.zenlavio.data.MetricDisplayField;
import com.zenlavio.factfinder.model.metric.generic.GenericMetric;
import com.zenlavio.factfinder.model.metric.generic.GenericMetricStore;
import com.zenlavio.factfinder.model.metric.raw.IRawMetric;
import com.zenlavio.factfinder.ui.charts.DatasetBuilder;
import com.zenlavio.factfinder.ui.charts.LazyLoadChart;
import com.zenlavio.factfinder.ui.components.JLabel12Bold;
import com.zenlavio.factfinder.ui.components.JLabel9;
import com.zenlavio.factfinder.ui.components.JLabel9Bold;
import com.zenlavio.factfinder.ui.fulldetails.FullDetails;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.StringUtils;

public class JavaJdbcPanel extends JavaTablePanel
{
	public JavaJdbcPanel(final FullDetails fullDetails, final GenericMetricStore metricStore)
	{
		super(fullDetails, metricStore);
		addRollupJdbcWaitTimeChart(leftPane);
		addRollupJdbcFailedReserveRequestsChart(leftPane);

		addTable(new JdbcTablePanel(fullDetails, metricStore));
	}

	private static class JdbcTablePanel extends GenericMetricTable
	{
		public JdbcTablePanel(final FullDetails fullDetails, final GenericMetricStore metricStore)
		{
			super(fullDetails, metricStore, "Java:Application Server:JDBC Connection Pool:", "JDBC Connection Pool");
			sortColumn(1, true, false);
		}

		/**
		 * Both are set by addFieldColumns and read by addTableRow; fieldList leaves out the two
		 * reserve fields when the combined chart is used.
		 */
		private boolean useMultilineChart;
		private ArrayList<MetricDisplayField> fieldList;

		@Override
		protected void addTableRow(final GenericMetric genericMetric)
		{
			String metricNameWithOwner = genericMetric.getMetricNameWithOwner();
			final IRawMetric rawMetric = genericMetric.getMetric();

			Vector<Object> row = new Vector<>();
			row.add(new JdbcNameCell(genericMetric));
			// One lazily loaded chart per remaining field, in the same order as the columns added
			// by addFieldColumns.
			for (MetricDisplayField field : fieldList)
				row.add(new LazyLoadChart(rawMetric, field, metricNameWithOwner));
			// last column could be the multi-line chart
			if (useMultilineChart)
			{
				// Reserves and failed reserves share one chart, using colors 0 and 2, in the final
				// column.
				ArrayList<DatasetBuilder> datasets = new ArrayList<>();
				datasets.add(JavaBasePanel.createDatasetBuilder(rawMetric, "JDBCReserves", metricNameWithOwner, 0));
				datasets.add(JavaBasePanel.createDatasetBuilder(rawMetric, "JDBCFailedReserves", metricNameWithOwner, 2));

				row.add(new LazyLoadChart(datasets));
			}
			tableModel.addRow(row);
		}

		@Override
		protected void addFieldColumns(final List<MetricDisplayField> fieldList)
		{
			// Works on a copy, so removing the reserve fields leaves the caller's list intact.
			this.fieldList = new ArrayList<>();
			this.fieldList.addAll(fieldList);
			MetricDisplayField reservesField = null;
			MetricDisplayField failedReservesField = null;
			for (MetricDisplayField field : fieldList)
			{
				if (field.getFieldName().equals("JDBCReserves"))
					reservesField = field;
				if (field.getFieldName().equals("JDBCFailedReserves"))
					failedReservesField = field;
			}
			// Both reserve fields must be present to combine them. For example, the fields
			// JDBCWaitTimeMS, JDBCReserves and JDBCFailedReserves give two columns after the name:
			// the wait time's short name, then the combined chart titled with the reserves' short
			// name. With only one of the two, it stays an ordinary column.
			useMultilineChart = reservesField != null && failedReservesField != null;
			if (useMultilineChart)
			{
				this.fieldList.remove(reservesField);
				this.fieldList.remove(failedReservesField);
			}
			for (MetricDisplayField field : this.fieldList)
				tableModel.addColumn(field.getShortName());
			if (useMultilineChart)
				tableModel.addColumn(reservesField.getShortName());
		}

	}

	private static class JdbcNameCell extends GenericMetricTable.GenericMetricNameCell
	{
		public JdbcNameCell(final GenericMetric genericMetric)
		{
			super(genericMetric);
		}

		@Override
		public JPanel createPanel()
		{
			String metricName = genericMetric.getMetricName();
			final String[] tokens = metricName.split(":");
			// Only names that split into exactly seven parts get the detailed cell. After the
			// three prefix parts, index 3 is the provider, 4 the data source and 5 the scope; any
			// other shape falls back to the default name cell.
			if (tokens.length == 7)
			{
				JPanel panel = new JPanel(new MigLayout("wrap 2, gapy 0, ins 1", "5[left]"));
				panel.add(new JLabel12Bold(contextName), "left, gap bottom 1, span 2");

				// The data source is listed before the provider, and any blank part is left out.
				String dataSource = tokens[4];
				if (StringUtils.isNotBlank(dataSource))
				{
					panel.add(new JLabel9("Data Source:"));
					panel.add(new JLabel9Bold(dataSource));
				}

				String provider = tokens[3];
				if (StringUtils.isNotBlank(provider))
				{
					panel.add(new JLabel9("Provider:"));
					panel.add(new JLabel9Bold(provider));
				}

				String scope = tokens[5];
				if (StringUtils.isNotBlank(scope))
				{
					// Change /nodes/node01.example/servers/server1/ to "Server"
					String[] scopeTokens = StringUtils.split(scope, '/');
					// StringUtils.split drops empty pieces, so the example scope splits into
					// nodes, node01.example, servers and server1. The second-to-last piece,
					// servers, loses its trailing s and is capitalized. A scope with a single
					// piece is shown unchanged.
					if (scopeTokens.length > 1)
						scope = StringUtils.capitalize(StringUtils.removeEnd(scopeTokens[scopeTokens.length - 2], "s"));
					panel.add(new JLabel9("Scope:"));
					panel.add(new JLabel9Bold(scope));
				}

				return panel;
			}
			else
				return super.createPanel();
		}
	}
}
