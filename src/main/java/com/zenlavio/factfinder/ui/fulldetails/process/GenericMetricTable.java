/*
 * Builds a Swing table of the generic metrics whose names start with a given prefix, with a name
 * cell in the first column and one lazily loaded chart per display field after it. The constructor
 * first filters the store and requires every match to have the same display field list. It then
 * adds the columns, then the rows, then sets the model, so each row's cell count matches the
 * header. If nothing matches, no model is set and hasData reports false. Name cells give the
 * FullDetailsTable base its search strings, tooltip and owning process.
 */
package com.zenlavio.factfinder.ui.fulldetails.process;

import com.zenlavio.data.MetricDisplayField;
import com.zenlavio.factfinder.model.ProcessPool;
import com.zenlavio.factfinder.model.metric.generic.GenericMetric;
import com.zenlavio.factfinder.model.metric.generic.GenericMetricStore;
import com.zenlavio.factfinder.ui.charts.LazyLoadChart;
import com.zenlavio.factfinder.ui.components.JLabel12Bold;
import com.zenlavio.factfinder.ui.fulldetails.FullDetails;
import com.zenlavio.factfinder.ui.fulldetails.FullDetailsTable;
import com.zenlavio.factfinder.ui.fulldetails.FullDetailsUtils;
import com.zenlavio.factfinder.ui.map.fancytips.AFancyTip;
import com.zenlavio.ms.alerts.metric.MetricSource;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JToolTip;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableColumnModel;

import org.apache.commons.lang3.StringUtils;

public class GenericMetricTable extends FullDetailsTable {
    /**
     * Width cap in pixels for each chart column; Swing clamps the preferred width of 10000 set
     * below to this maximum, so every chart column asks for exactly 130.
     */
    private static final int ColumnWidth = 130;
    protected final DefaultTableModel tableModel;

    /**
     * The label is the rightmost part of the metric name, captured once at construction and reused
     * by the cell, the tooltip and toString.
     */
    protected static class GenericMetricNameCell implements FullDetailsTable.FullDetailsNameCell {
        protected final GenericMetric genericMetric;
        protected final String contextName;

        public GenericMetricNameCell(GenericMetric genericMetric) {
            this.genericMetric = genericMetric;
            this.contextName = genericMetric.getRightmostName();
        }

        public JPanel createPanel() {
            JPanel p = new JPanel(new BorderLayout());
            p.add(new JLabel12Bold(contextName), BorderLayout.CENTER);
            return p;
        }

        @Override
        public MetricSource getMetricSource() {
            return genericMetric;
        }

        @Override
        public ProcessPool getMachineOrProcess() {
            return genericMetric.getOwner();
        }

        @Override
        public String toString() {
            return contextName.toLowerCase();
        }

        @Override
        public int getIdentifier() {
            return 0;
        }

        /**
         * A new white, opaque panel is built on every call, and hidden tooltip text is attached to
         * it with this cell as its source.
         */
        @Override
        public JComponent renderCell() {
            JPanel p = createPanel();
            p.setBackground(Color.WHITE);
            p.setOpaque(true);
            FullDetailsUtils.setToolTipHiddenText(p, this);
            return p;
        }

        @Override
        public JToolTip createToolTip(JComponent c) {
            // The tooltip reuses createPanel, so it shows the same bold label as the cell.
            return new GenericMetricToolTip(c, this);
        }

        @Override
        public Collection<String> getSearchStrings() {
            return genericMetric.getSearchStrings();
        }

        @Override
        public boolean isZenlaVio() {
            return false;
        }
    }

    /**
     * Preferred size pads the label panel by 30 px in width and 20 px in height; a 100x16 panel
     * gives a 130x36 tip.
     */
    protected static class GenericMetricToolTip extends AFancyTip {
        public GenericMetricToolTip(JComponent owner, GenericMetricNameCell cell) {
            super(owner);
            tipPanel.setLayout(new BorderLayout());
            tipPanel.add(cell.createPanel(), BorderLayout.CENTER);
        }

        @Override
        public Dimension getPreferredSize() {
            Dimension ps = tipPanel.getPreferredSize();
            return new Dimension(ps.width + 30, ps.height + 20);
        }
    }

    /**
     * Starts true and is cleared only when the constructor finds no metric with the prefix.
     */
    private boolean hasData = true;

    public GenericMetricTable(FullDetails fullDetails, GenericMetricStore metricStore, String context,
            String label) {
        super(fullDetails);
        // Column 0 reports the name cell class and every other column reports LazyLoadChart, so
        // JTable picks renderers by column class.
        tableModel = new DefaultTableModel() {
            @Override
            public Class<?> getColumnClass(int columnIndex) {
                if (columnIndex == 0)
                    return GenericMetricNameCell.class;
                return LazyLoadChart.class;
            }
        };
        // Holds the display fields of the first matching metric; every later match is compared
        // against it.
        List<MetricDisplayField> fields = null;
        ArrayList<GenericMetric> metrics = new ArrayList<>();
        for (GenericMetric gmi : metricStore.getAllMetrics()) {
            // StringUtils.startsWith is null-safe, so a metric with a null name is skipped rather
            // than throwing.
            if (StringUtils.startsWith(gmi.getMetricName(), context)) {
                metrics.add(gmi);
                List<MetricDisplayField> metricDisplayFields = gmi.getDescriptor().getMetricDisplayFields();
                if (fields == null) {
                    fields = metricDisplayFields;
                } else {
                    // Headers come only from the first match's fields, so a later match with a
                    // different field list would misalign its chart cells; the whole table is
                    // refused instead.
                    if (!fields.equals(metricDisplayFields))
                        throw new IllegalStateException(
                                "Can't have rows in table with different descriptors, prefix=" + context);
                }
            }
        }
        // Returning here leaves the table with no columns and no model set from this class.
        if (metrics.isEmpty()) {
            hasData = false;
            return;
        }
        tableModel.addColumn(label);
        // Gives 1 + fields.size() columns, which is the same width as each row built by
        // addTableRow.
        addFieldColumns(fields);
        for (GenericMetric metric : metrics) {
            addTableRow(metric);
        }
        setModel(tableModel);
        TableColumnModel columnModel = getColumnModel();
        // Starts at 1 so the name column keeps its default sizing.
        for (int i = 1; i < columnModel.getColumnCount(); i++) {
            columnModel.getColumn(i).setMaxWidth(ColumnWidth);
            columnModel.getColumn(i).setPreferredWidth(10 * 1000);
        }
    }

    /**
     * Cells follow this metric's own descriptor order, which the equality check in the constructor
     * makes identical to the header order. Charts are labelled with the metric name including its
     * owner.
     */
    protected void addTableRow(GenericMetric metric) {
        Vector<Object> row = new Vector<>();
        String metricNameWithOwner = metric.getMetricNameWithOwner();
        row.add(new GenericMetricNameCell(metric));
        for (MetricDisplayField field : metric.getDescriptor().getMetricDisplayFields()) {
            row.add(new LazyLoadChart(metric.getMetric(), field, metricNameWithOwner));
        }
        tableModel.addRow(row);
    }

    protected void addFieldColumns(List<MetricDisplayField> fields) {
        for (MetricDisplayField field : fields) {
            tableModel.addColumn(field.getShortName());
        }
    }

    public boolean hasData() {
        return hasData;
    }
}
