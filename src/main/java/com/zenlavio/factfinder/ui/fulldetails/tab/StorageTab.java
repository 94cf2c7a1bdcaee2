/*
 * Builds the storage tab of a machine's full details by walking its storage resources once. For
 * each named resource it adds a table row (a checkbox, a name cell and seven lazy-load chart
 * cells) and one bar-chart element for each of seven metric types. All of a resource's elements
 * are keyed by its name cell's identifier. The table model is wrapped first by a filter field and
 * then by a checkbox filter model, and the bar chart reads that outer model. A table-model
 * listener and the chart chooser's combo listener both rebuild the shared line-chart panel. The
 * view state saves the table state and the chooser index, and applyViewState restores them later.
 */
package com.zenlavio.factfinder.ui.fulldetails.tab;

import static com.zenlavio.factfinder.model.metric.MetricDisplayInformation.MetricType.QueueLength;
import static com.zenlavio.factfinder.model.metric.MetricDisplayInformation.MetricType.ReadCount;
import static com.zenlavio.factfinder.model.metric.MetricDisplayInformation.MetricType.ReadRate;
import static com.zenlavio.factfinder.model.metric.MetricDisplayInformation.MetricType.ReadWaitTime;
import static com.zenlavio.factfinder.model.metric.MetricDisplayInformation.MetricType.WriteCount;
import static com.zenlavio.factfinder.model.metric.MetricDisplayInformation.MetricType.WriteRate;
import static com.zenlavio.factfinder.model.metric.MetricDisplayInformation.MetricType.WriteWaitTime;

import com.zenlavio.factfinder.model.Machine;
import com.zenlavio.factfinder.model.ModelElement;
import com.zenlavio.factfinder.model.StorageResource;
import com.zenlavio.factfinder.model.metric.raw.IRawMetric;
import com.zenlavio.factfinder.ui.charts.BarChartBuilder.BarChartDataElement;
import com.zenlavio.factfinder.ui.charts.DatasetBuilder;
import com.zenlavio.factfinder.ui.charts.LazyLoadChart;
import com.zenlavio.factfinder.ui.components.BlueJideTable;
import com.zenlavio.factfinder.ui.components.BlueQuickTableFilterField;
import com.zenlavio.factfinder.ui.components.JLabel9;
import com.zenlavio.factfinder.ui.components.JLabel9Bold;
import com.zenlavio.factfinder.ui.components.VariableHeightHtmlLabel;
import com.zenlavio.factfinder.ui.components.model.FilterCheckboxTableModel;
import com.zenlavio.factfinder.ui.fulldetails.FullDetails;
import com.zenlavio.factfinder.ui.fulldetails.FullDetailsTable;
import com.zenlavio.factfinder.ui.fulldetails.FullDetailsUtils;
import com.zenlavio.factfinder.ui.fulldetails.MachineFullDetails;
import com.zenlavio.factfinder.ui.map.fancytips.AFancyTip;
import com.zenlavio.factfinder.ui.util.FullDetailsTableViewState;
import com.zenlavio.ms.alerts.metric.MetricSource;
import com.zenlavio.ms.server.Globals;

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
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.DefaultTableModel;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.StringUtils;

public class StorageTab extends AFullDetailsTab
{
    /**
     * Assigned once in the constructor and read by getViewState and applyViewState to save and
     * restore table state.
     */
    private final BlueJideTable table;
    /**
     * Its combo box selects which metric the bar chart and the line chart show, and its selected
     * index is the chart part of the saved view state.
     */
    private final FullDetailsUtils.BarChartWithTitlePanel barChart;
    /**
     * Filled again in place by FullDetailsUtils.rebuildLineChart on each table or chooser change;
     * the row constraint caps the first row at 20 pixels and lets the second fill.
     */
    private JPanel lineChartPanel = new JPanel(new MigLayout("fill, ins 0", "", "[::20][fill]"));

    public StorageTab(Machine machine, final FullDetails fullDetails)
    {
        super(fullDetails);
        mainPanel.setLayout(new MigLayout("fill, gapx 20"));

        // One set per metric, in the same order as the metric columns. Being TreeSets, their order
        // and duplicate handling follow BarChartDataElement's comparison, so an element that
        // compares equal to one already added is dropped.
        Set<BarChartDataElement> queueLengths = new TreeSet<BarChartDataElement>();
        Set<BarChartDataElement> readRates = new TreeSet<BarChartDataElement>();
        Set<BarChartDataElement> readCounts = new TreeSet<BarChartDataElement>();
        Set<BarChartDataElement> readTimes = new TreeSet<BarChartDataElement>();
        Set<BarChartDataElement> writeRates = new TreeSet<BarChartDataElement>();
        Set<BarChartDataElement> writeCount = new TreeSet<BarChartDataElement>();
        Set<BarChartDataElement> writeTimes = new TreeSet<BarChartDataElement>();

        // Column order is 0 Select, 1 Storage, then 2 to 8 for the seven metrics as added below.
        // The rowData order, StorageTableModel.getColumnClass, the searched column 1 and the sort
        // column 4 all depend on this order.
        final StorageTableModel model = new StorageTableModel();
        final String selectColumnName = "Select";
        final String storageColumnName = "Storage";
        model.addColumn(selectColumnName);
        model.addColumn(storageColumnName);
        addTableColumn(model, QueueLength);
        addTableColumn(model, ReadRate);
        addTableColumn(model, ReadCount);
        addTableColumn(model, ReadWaitTime);
        addTableColumn(model, WriteRate);
        addTableColumn(model, WriteCount);
        addTableColumn(model, WriteWaitTime);

        for (StorageResource storageRes : machine.getStorageResources())
        {
            // Blank names (null, empty or whitespace) are skipped because the name is the bar
            // label and the source of getIdentifier's hash. The warning uses the identity hash
            // because there is no name to print.
            if (StringUtils.isBlank(storageRes.getName()))
            {
                Globals.Log.warn("Skipping StorageResource on " + machine.getName() +
                    " with no name: " + System.identityHashCode(storageRes));
                continue;
            }
            IRawMetric metric = storageRes.getStorageMetric();

            StorageNameCell storageCell = new StorageNameCell(storageRes);
            // This id ties each bar element to its table row. It is the name's hashCode, so two
            // resources with the same name share an id.
            final int id = storageCell.getIdentifier();
            // Each element carries the resource name, the metric's short units, the metric's
            // report value and a dataset for the line chart. The same pattern repeats for the
            // other six metrics.
            queueLengths.add(new BarChartDataElement(
                storageRes.getName(), QueueLength.getShortUnitsName(),
                metric.getReportValue(QueueLength),
                DatasetBuilder.start().data(metric, QueueLength,
                    QueueLength.getLongName(), storageRes.getName()).create(), id));

            readRates.add(new BarChartDataElement(
                storageRes.getName(), ReadRate.getShortUnitsName(),
                metric.getReportValue(ReadRate),
                DatasetBuilder.start().data(metric, ReadRate,
                    ReadRate.getLongName(), storageRes.getName()).create(), id));

            readCounts.add(new BarChartDataElement(
                storageRes.getName(), ReadCount.getShortUnitsName(),
                metric.getReportValue(ReadCount),
                DatasetBuilder.start().data(metric, ReadCount,
                    ReadCount.getLongName(), storageRes.getName()).create(), id));

            readTimes.add(new BarChartDataElement(
                storageRes.getName(), ReadWaitTime.getShortUnitsName(),
                metric.getReportValue(ReadWaitTime),
                DatasetBuilder.start().data(metric, ReadWaitTime,
                    ReadWaitTime.getLongName(), storageRes.getName()).create(), id));

            writeRates.add(new BarChartDataElement(
                storageRes.getName(), WriteRate.getShortUnitsName(),
                metric.getReportValue(WriteRate),
                DatasetBuilder.start().data(metric, WriteRate,
                    WriteRate.getLongName(), storageRes.getName()).create(), id));

            writeCount.add(new BarChartDataElement(
                storageRes.getName(), WriteCount.getShortUnitsName(),
                metric.getReportValue(WriteCount),
                DatasetBuilder.start().data(metric, WriteCount,
                    WriteCount.getLongName(), storageRes.getName()).create(), id));

            writeTimes.add(new BarChartDataElement(
                storageRes.getName(), WriteWaitTime.getShortUnitsName(),
                metric.getReportValue(WriteWaitTime),
                DatasetBuilder.start().data(metric, WriteWaitTime,
                    WriteWaitTime.getLongName(), storageRes.getName()).create(), id));

            // Values must follow the column order set above; the select cell starts as FALSE, so
            // no row is ticked at first.
            Vector rowData = new Vector();
            rowData.add(Boolean.FALSE);
            rowData.add(storageCell);

            rowData.add(new LazyLoadChart(metric, QueueLength));
            rowData.add(new LazyLoadChart(metric, ReadRate));
            rowData.add(new LazyLoadChart(metric, ReadCount));
            rowData.add(new LazyLoadChart(metric, ReadWaitTime));
            rowData.add(new LazyLoadChart(metric, WriteRate));
            rowData.add(new LazyLoadChart(metric, WriteCount));
            rowData.add(new LazyLoadChart(metric, WriteWaitTime));
            model.addRow(rowData);
        }

        // The choice list follows the same metric order as the table columns and the data sets.
        List<MachineFullDetails.BarChartChoice> barCharts = new ArrayList<>(7);
        barCharts.add(new MachineFullDetails.BarChartChoice(QueueLength, queueLengths));
        barCharts.add(new MachineFullDetails.BarChartChoice(ReadRate, readRates));
        barCharts.add(new MachineFullDetails.BarChartChoice(ReadCount, readCounts));
        barCharts.add(new MachineFullDetails.BarChartChoice(ReadWaitTime, readTimes));
        barCharts.add(new MachineFullDetails.BarChartChoice(WriteRate, writeRates));
        barCharts.add(new MachineFullDetails.BarChartChoice(WriteCount, writeCount));
        barCharts.add(new MachineFullDetails.BarChartChoice(WriteWaitTime, writeTimes));

        table = new FullDetailsTable(fullDetails);
        // Only column 1, the storage name cell, is given to the quick filter field.
        final int[] columnsToSearch = new int[]{1};
        BlueQuickTableFilterField field = table.createFilterField(model, columnsToSearch);
        // Chain of models: StorageTableModel feeds the filter field's display model, which feeds
        // FilterCheckboxTableModel, which the table shows. Charts built from filterCheckboxModel
        // therefore see the filtered rows.
        FilterCheckboxTableModel filterCheckboxModel =
            new FilterCheckboxTableModel(field.getDisplayTableModel(), table);

        table.setModel(filterCheckboxModel);

        // Columns are looked up by the names added to the model, so these strings must stay equal
        // to the ones passed to addColumn.
        table.getColumn(selectColumnName).setMaxWidth(40);
        table.getColumn(storageColumnName).setPreferredWidth(200);
        // With the column order above, index 4 is the ReadCount column.
        final int storageCharValColumn = 4;
        table.sortColumn(storageCharValColumn, true, false);
        // The bar chart is built from the checkbox model, not the raw model, and clicks on a bar
        // scroll the table through the handler set below.
        barChart = FullDetailsUtils.buildBarChartWithChooser("Storage", barCharts, filterCheckboxModel,
            2, false, null);
        barChart.getBarChart().setClickHander(FullDetailsUtils.createTableScrollClickHandler(table));
        mainPanel.add(barChart, "h 250, sgx charts");

        // Any change to the checkbox model, from filtering or ticking rows, resets the bar dataset
        // and then rebuilds the line chart. This is the same order used at startup.
        filterCheckboxModel.addTableModelListener(new TableModelListener()
        {
            @Override
            public void tableChanged(TableModelEvent e)
            {
                barChart.resetDataset();
                FullDetailsUtils.rebuildLineChart(filterCheckboxModel, lineChartPanel, barChart);
            }
        });
        // The listener reacts only to later changes, so the bar dataset is reset once here for the
        // initial rows.
        barChart.resetDataset();
        // Picking another metric in the chooser rebuilds only the line chart; the bar dataset is
        // not reset here.
        barChart.getComboBox().addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                FullDetailsUtils.rebuildLineChart(filterCheckboxModel, lineChartPanel, barChart);
            }
        });

        // The first line chart is built before the panel is added, so the tab opens with it
        // filled.
        FullDetailsUtils.rebuildLineChart(filterCheckboxModel, lineChartPanel, barChart);
        mainPanel.add(lineChartPanel, "h 250, sgx charts, wrap");

        // Called after all rows are added, so the count reflects the loaded table.
        table.setRowCountText();

        // Spans both chart columns and wraps, so the scroll pane starts on a new row.
        mainPanel.add(createSearchPanel("Links", table, field, false, false), "spanx 2, growx, wrap");

        // With no horizontal scrollbar, all columns must fit the viewport width.
        JScrollPane scrollPane = new JScrollPane(table, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        mainPanel.add(scrollPane, "span, push, grow");
    }

    public String getTitle()
    {
        return "Storage";
    }

    /**
     * Snapshot of the table state and the bar chart chooser index; applyViewState restores these
     * two things.
     */
    public IFullDetailsTabViewState getViewState()
    {
        StorageTabViewState result = new StorageTabViewState();
        result.tableViewState.getTableState(table);
        result.chart1Index = barChart.getComboBox().getSelectedIndex();
        return result;
    }

    /**
     * A null state leaves the tab unchanged. Any other state must come from this tab's
     * getViewState, since the cast throws ClassCastException for other types.
     */
    public void applyViewState(IFullDetailsTabViewState viewState)
    {
        if (viewState != null)
        {
            StorageTabViewState realViewState = (StorageTabViewState)viewState;
            realViewState.tableViewState.setTableState(table);
            barChart.setComboBoxIndex(realViewState.chart1Index);
        }
    }

    /**
     * Holds what getViewState captures; the fields are set directly by the enclosing tab.
     */
    private static class StorageTabViewState implements IFullDetailsTabViewState
    {
        FullDetailsTableViewState tableViewState = new FullDetailsTableViewState();
        private int chart1Index;
    }

    /**
     * Column classes: index 0 is Boolean so it shows as a checkbox, index 1 is the name cell, and
     * every other index is treated as LazyLoadChart. A new non-chart column after index 1 would
     * need its own case here.
     */
    public static class StorageTableModel extends DefaultTableModel
    {
        public Class getColumnClass(int columnIndex)
        {
            switch (columnIndex)
            {
                case 0:
                    return Boolean.class;
                case 1:
                    return StorageNameCell.class;
                default:
                    return LazyLoadChart.class;
            }
        }
    }

    private static class StorageNameCell implements FullDetailsTable.FullDetailsNameCell
    {
        private final StorageResource storageResource;

        public StorageNameCell(StorageResource storageResource)
        {
            this.storageResource = storageResource;
        }

        /**
         * Lays out a two-column grid of label and value pairs, one pair per non-empty field, then
         * attaches this cell as hidden tooltip text for the panel.
         */
        public JComponent renderCell()
        {
            JPanel panel = new JPanel(new MigLayout("wrap 2, gapy 0, ins 1", "[20][left]"));

            addItem(panel, "Mount Point:", storageResource.getMountPoint());
            addItem(panel, "Resource:", storageResource.getDiskName());
            addItem(panel, "Physical Disk:", storageResource.getPhysicalDiskString());
            addItem(panel, "File System:", storageResource.getFileSystem());
            addItem(panel, "Size:", storageResource.getSizeString());

            FullDetailsUtils.setToolTipHiddenText(panel, this);
            return panel;
        }

        public MetricSource getMetricSource()
        {
            return storageResource;
        }

        public ModelElement getMachineOrProcess()
        {
            return storageResource.getMachine();
        }

        /**
         * A null or whitespace-only value adds neither the label nor the value, so empty fields
         * leave no gap in the grid.
         */
        private void addItem(JPanel panel, String label, String value)
        {
            if (value != null && value.trim().length() > 0)
            {
                panel.add(new JLabel9(label));
                panel.add(new JLabel9Bold(value));
            }
        }

        /**
         * Gives the mount point, not the name that getIdentifier hashes.
         */
        public String toString()
        {
            return storageResource.getMountPoint();
        }

        public JToolTip createToolTip(JComponent component)
        {
            return new StorageNameToolTip(component, storageResource);
        }

        /**
         * Returns the same five fields the cell renders, in the same order.
         */
        @Override
        public Collection<String> getSearchStrings()
        {
            List<String> searchStrings = new ArrayList<String>(4);
            searchStrings.add(storageResource.getMountPoint());
            searchStrings.add(storageResource.getDiskName());
            searchStrings.add(storageResource.getPhysicalDiskString());
            searchStrings.add(storageResource.getFileSystem());
            searchStrings.add(storageResource.getSizeString());

            return searchStrings;
        }

        public boolean isZenlaVio()
        {
            return false;
        }

        /**
         * Matches the id given to the bar elements in the constructor. The name is never blank
         * here, because blank-named resources get no cell.
         */
        @Override
        public int getIdentifier()
        {
            return storageResource.getName().hashCode();
        }
    }

    /**
     * Fixed-size tooltip showing the same five fields as the name cell; each value is shown as a
     * bold HTML label limited to VALUE_WIDTH.
     */
    private static class StorageNameToolTip extends AFancyTip
    {
        private static final int TIP_WIDTH = 350;
        private static final int VALUE_WIDTH = 300;
        private static final int TIP_HEIGHT  = 100;

        protected StorageNameToolTip(JComponent component, StorageResource storageResource)
        {
            super(component);
            tipPanel.setLayout(new MigLayout("wrap 2, gapy 0, ins 1", "5[left]"));

            addItem(tipPanel, "Mount Point:", storageResource.getMountPoint());
            addItem(tipPanel, "Resource:", storageResource.getDiskName());
            addItem(tipPanel, "Physical Disk:", storageResource.getPhysicalDiskString());
            addItem(tipPanel, "File System:", storageResource.getFileSystem());
            addItem(tipPanel, "Size:", storageResource.getSizeString());
        }

        /**
         * Uses the same empty-value rule as the cell's addItem. The value is prefixed with an html
         * and bold tag so the label renders it as bold HTML within VALUE_WIDTH.
         */
        private void addItem(JComponent panel, String label, String value)
        {
            if (value != null && value.trim().length() > 0)
            {
                panel.add(new JLabel9(label));
                panel.add(new VariableHeightHtmlLabel("<html><b>" + value, VALUE_WIDTH));
            }
        }

        /**
         * Always 350 by 100 pixels, whatever the number of rows added.
         */
        @Override
        public Dimension getPreferredSize()
        {
            return new Dimension(TIP_WIDTH, TIP_HEIGHT);
        }
    }
}
