/*
 * Builds a machine's Processes tab. The tab holds a checkbox table with one row per process, made
 * of a name cell and five per-process charts, and two bar charts with a metric chooser, one for
 * front-end values and one for back-end values. The constructor walks the processes once, filling
 * both the table rows and the ordered element sets behind each chart choice, keyed by an
 * identity-based bar chart id. The base model is wrapped by text filter, checkbox and fact-finder
 * models, and changes on the outermost one rebuild both charts. View state saves and restores
 * table state and chooser selections.
 */
package com.zenlavio.factfinder.ui.fulldetails.tab;

import com.zenlavio.factfinder.model.BoundPort;
import com.zenlavio.factfinder.model.Machine;
import com.zenlavio.factfinder.model.ModelElement;
import com.zenlavio.factfinder.model.Process;
import com.zenlavio.factfinder.model.metric.IMetric;
import com.zenlavio.factfinder.model.metric.MetricDisplayInformation.MetricType;
import com.zenlavio.factfinder.ui.charts.BarChartBuilder.BarChartDataElement;
import com.zenlavio.factfinder.ui.charts.DatasetBuilder;
import com.zenlavio.factfinder.ui.charts.LazyLoadChart;
import com.zenlavio.factfinder.ui.components.BlueJideTable;
import com.zenlavio.factfinder.ui.components.BlueLabel;
import com.zenlavio.factfinder.ui.components.BlueQuickTableFilterField;
import com.zenlavio.factfinder.ui.components.JLabel12Bold;
import com.zenlavio.factfinder.ui.components.VariableHeightHtmlLabel;
import com.zenlavio.factfinder.ui.components.model.FilterCheckboxTableModel;
import com.zenlavio.factfinder.ui.components.model.FilterFactFinderTableModel;
import com.zenlavio.factfinder.ui.fulldetails.FullDetailsTable;
import com.zenlavio.factfinder.ui.fulldetails.FullDetailsTable.FullDetailsNameCell;
import com.zenlavio.factfinder.ui.fulldetails.FullDetailsUtils;
import com.zenlavio.factfinder.ui.fulldetails.FullDetailsUtils.BarChartWithTitlePanel;
import com.zenlavio.factfinder.ui.fulldetails.MachineFullDetails;
import com.zenlavio.factfinder.ui.fulldetails.MachineFullDetails.BarChartChoice;
import com.zenlavio.factfinder.ui.map.fancytips.AFancyTip;
import com.zenlavio.factfinder.ui.plaf.ZenlaVioColors;
import com.zenlavio.factfinder.ui.util.BlueSwingUtilities;
import com.zenlavio.factfinder.ui.util.FullDetailsTableViewState;
import com.zenlavio.ms.alerts.metric.MetricSource;
import com.zenlavio.util.BlueStringUtils;
import com.zenlavio.util.CollectionUtils;
import com.zenlavio.util.NumberUtils;
import com.jidesoft.swing.JideScrollPane;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JToolTip;
import javax.swing.SwingUtilities;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.DefaultTableModel;

import net.miginfocom.swing.MigLayout;

@SuppressWarnings("serial")
public class ProcessOverviewTab extends AFullDetailsTab {
    /**
     * Its model is replaced by the filtered chain built in the constructor, so its row and column
     * indexes are view indexes, not base model indexes.
     */
    private final FullDetailsTable table;

    /**
     * Front-end bar chart data, one element per process, taken from the to-clients response
     * metric, with network IO from the server response metric and CPU and memory from the resource
     * metric. As TreeSets they keep the elements' own ordering and drop any element comparing
     * equal to one already present.
     */
    private final Set<BarChartDataElement> frontArtElements = new TreeSet<BarChartDataElement>();
    private final Set<BarChartDataElement> frontMaxRtElements = new TreeSet<BarChartDataElement>();
    private final Set<BarChartDataElement> frontLoadElements = new TreeSet<BarChartDataElement>();
    private final Set<BarChartDataElement> frontTrtElements = new TreeSet<BarChartDataElement>();
    private final Set<BarChartDataElement> frontNetworkIOElements = new TreeSet<BarChartDataElement>();
    private final Set<BarChartDataElement> cpuElements = new TreeSet<BarChartDataElement>();
    private final Set<BarChartDataElement> memoryElements = new TreeSet<BarChartDataElement>();

    /**
     * Back-end counterparts, taken from the from-servers response metric and, for network IO, the
     * read wait metric; there are no back-end CPU or memory sets.
     */
    private final Set<BarChartDataElement> backArtElements = new TreeSet<BarChartDataElement>();
    private final Set<BarChartDataElement> backMaxRtElements = new TreeSet<BarChartDataElement>();
    private final Set<BarChartDataElement> backLoadElements = new TreeSet<BarChartDataElement>();
    private final Set<BarChartDataElement> backTrtElements = new TreeSet<BarChartDataElement>();
    private final Set<BarChartDataElement> backNetworkIOElements = new TreeSet<BarChartDataElement>();

    /**
     * Outermost model of the chain, shown by the table and read by both bar charts; its change
     * events drive chart rebuilds.
     */
    private final FilterFactFinderTableModel filterFactFinderTableModel;

    /**
     * Base model holding every process row regardless of filtering; findProcess scans this one, so
     * rows hidden by a filter are still found.
     */
    private final ProcessTableModel tableModel;

    /**
     * Chooser charts whose selected indexes are saved in and restored from the view state.
     */
    private final BarChartWithTitlePanel chartFrontEnd;
    private final BarChartWithTitlePanel chartBackEnd;

    /**
     * Builds columns, rows, chart data, the filter chain, the charts, the listener and the layout
     * in that order; the charts need the filter chain and the listener needs the charts.
     */
    public ProcessOverviewTab(final Machine machine, final MachineFullDetails mfd) {
        super(mfd);
        mainPanel.setLayout(new MigLayout("fill, gapx 20"));

        table = new FullDetailsTable(mfd) {
            @Override
            public int getRowHeight() {
                // Each row is ten pixels taller than the table's default height.
                return super.getRowHeight() + 10;
            }
        };

        this.tableModel = new ProcessTableModel();
        // Column order fixed here must match the order of values in each row vector below and the
        // classes from ProcessTableModel.getColumnClass: 0 is the checkbox, 1 the name cell, the
        // rest charts.
        final String checkBoxColumnName = "Select";
        final String processColumnName = "Process Name";
        this.tableModel.addColumn(checkBoxColumnName);
        this.tableModel.addColumn(processColumnName);
        addTableColumn(this.tableModel, MetricType.AverageResponseTime);
        addTableColumn(this.tableModel, MetricType.Load);
        addTableColumn(this.tableModel, MetricType.ResponseTime);
        addTableColumn(this.tableModel, MetricType.NetworkIo);
        addTableColumn(this.tableModel, MetricType.CpuAndMemory);

        // One pass per process fills every chart element set and one table row, all carrying the
        // same barChartId.
        for (Process process : machine.getAllProcesses()) {
            final IMetric resourceMetric = process.getProcessResourceMetric();
            final IMetric serverResponseMetric = process.getAverageResponseTimeToClientsMetric();
            final IMetric clientResponseMetric = process.getAverageResponseTimeFromServersMetric();

            final ProcessNameCell nameCell = new ProcessNameCell(process);
            // The id is derived from the Process object's identity rather than its name; bars and
            // rows are matched through this value.
            final int barChartId = nameCell.getIdentifier();

            frontArtElements.add(new BarChartDataElement(process.getName(), MetricType.AverageResponseTime
                    .getShortUnitsName(), serverResponseMetric.getReportValue(MetricType.AverageResponseTime),
                    barChartId));
            frontMaxRtElements.add(new BarChartDataElement(process.getName(), MetricType.MaxResponseTime
                    .getShortUnitsName(), serverResponseMetric.getReportValue(MetricType.MaxResponseTime),
                    barChartId));
            frontLoadElements.add(new BarChartDataElement(process.getName(), MetricType.Load.getShortUnitsName(),
                    serverResponseMetric.getReportValue(MetricType.Load), barChartId));
            frontTrtElements.add(new BarChartDataElement(process.getName(),
                    MetricType.ResponseTime.getShortUnitsName(), serverResponseMetric
                         .getReportValue(MetricType.ResponseTime),
                    barChartId));
            // Front-end network IO is read from the server response metric, not from
            // serverResponseMetric, which holds the to-clients metric.
            frontNetworkIOElements.add(new BarChartDataElement(process.getName(),
                    MetricType.NetworkIo.getShortUnitsName(),
                    process.getServerResponseMetric().getReportValue(MetricType.NetworkIo), barChartId));
            cpuElements.add(new BarChartDataElement(process.getName(), MetricType.Cpu.getShortUnitsName(),
                    resourceMetric.getReportValue(MetricType.Cpu), barChartId));
            memoryElements.add(new BarChartDataElement(process.getName(), MetricType.Memory.getShortUnitsName(),
                    resourceMetric.getReportValue(MetricType.Memory), barChartId));

            backArtElements.add(new BarChartDataElement(process.getName(), MetricType.AverageResponseTime
                    .getShortUnitsName(), clientResponseMetric.getReportValue(MetricType.AverageResponseTime),
                    barChartId));
            backMaxRtElements.add(new BarChartDataElement(process.getName(), MetricType.MaxResponseTime
                    .getShortUnitsName(), clientResponseMetric.getReportValue(MetricType.MaxResponseTime),
                    barChartId));
            backLoadElements
                 .add(new BarChartDataElement(process.getName(), MetricType.Load.getShortUnitsName(),
                         clientResponseMetric.getReportValue(MetricType.Load), barChartId));
            backTrtElements.add(new BarChartDataElement(process.getName(), MetricType.ResponseTime
                    .getShortUnitsName(), clientResponseMetric.getReportValue(MetricType.ResponseTime),
                    barChartId));
            // Back-end network IO comes from the read wait metric, unlike the other back-end
            // values.
            backNetworkIOElements.add(new BarChartDataElement(process.getName(),
                    MetricType.NetworkIo.getShortUnitsName(),
                    process.getReadWaitMetric().getReportValue(MetricType.NetworkIo), barChartId));

            // Seven values, one per column in the order added above; the checkbox starts cleared.
            Vector<Object> rowData = new Vector<Object>();
            rowData.add(Boolean.FALSE);
            rowData.add(nameCell);
            rowData.add(nameCell.getArtChart());
            rowData.add(nameCell.getLoadChart());
            rowData.add(nameCell.getTrtChart());
            rowData.add(nameCell.getNetworkIOChart());
            rowData.add(nameCell.getCpuAndMemChart());

            this.tableModel.addRow(rowData);
        }

        // Choices for the front-end chooser in this order; the saved chart1Index is a position in
        // this list.
        final List<BarChartChoice> chartChoices1 = new ArrayList<BarChartChoice>();
        chartChoices1.add(new BarChartChoice(MetricType.AverageResponseTimeFrontEnd, frontArtElements));
        chartChoices1.add(new BarChartChoice(MetricType.MaxResponseTimeFrontEnd, frontMaxRtElements));
        chartChoices1.add(new BarChartChoice(MetricType.LoadFrontEnd, frontLoadElements));
        chartChoices1.add(new BarChartChoice(MetricType.ResponseTimeFrontEnd, frontTrtElements));
        chartChoices1.add(new BarChartChoice(MetricType.NetworkIoFrontEnd, frontNetworkIOElements));
        chartChoices1.add(new BarChartChoice(MetricType.Cpu, cpuElements));
        chartChoices1.add(new BarChartChoice(MetricType.Memory, memoryElements));

        // Back-end choices; chart2Index is a position in this list, which has five entries against
        // seven for the front end.
        final List<BarChartChoice> chartChoices2 = new ArrayList<BarChartChoice>();
        chartChoices2.add(new BarChartChoice(MetricType.AverageResponseTimeBackEnd, backArtElements));
        chartChoices2.add(new BarChartChoice(MetricType.MaxResponseTimeBackEnd, backMaxRtElements));
        chartChoices2.add(new BarChartChoice(MetricType.LoadBackEnd, backLoadElements));
        chartChoices2.add(new BarChartChoice(MetricType.ResponseTimeBackEnd, backTrtElements));
        chartChoices2.add(new BarChartChoice(MetricType.NetworkIoBackEnd, backNetworkIOElements));

        // Text filtering is limited to column 1, the process name cell.
        final int[] indexesToSearch = { 1 };

        // Add the text filter field
        final BlueQuickTableFilterField tableFilterField = table.createFilterField(tableModel, indexesToSearch);

        // The filter field's display model of tableModel is wrapped by the checkbox filter model,
        // which is wrapped again by the fact-finder model that the table finally shows.
        FilterCheckboxTableModel model = new FilterCheckboxTableModel(tableFilterField.getDisplayTableModel(), table);
        filterFactFinderTableModel = new FilterFactFinderTableModel(model, table);
        table.setModel(filterFactFinderTableModel);

        // Columns are looked up by header name, so these depend on the names passed to addColumn
        // above.
        table.getColumn(checkBoxColumnName).setMaxWidth(40);
        table.getColumn(processColumnName).setPreferredWidth(200);

        // Initial sort is on column 2, the average response time chart column.
        table.sortColumn(2, true, false);

        table.addMouseListener(new ProcessOverviewTabMouseAdapter());

        // Both charts take the outermost filtered model, so it must exist before they are built.
        chartFrontEnd = FullDetailsUtils.buildBarChartWithChooser("Processes", chartChoices1, filterFactFinderTableModel,
                0, true, BlueSwingUtilities.changeAlpha(ZenlaVioColors.COLOR_FRONT_END, 100));
        chartFrontEnd.getBarChart().setClickHander(FullDetailsUtils.createTableScrollClickHandler(table));
        // Both charts share the size group named charts, giving them equal widths, and each is 250
        // pixels high.
        mainPanel.add(chartFrontEnd, "h 250, sgx charts");

        chartBackEnd = FullDetailsUtils.buildBarChartWithChooser("Processes", chartChoices2, filterFactFinderTableModel,
                2, true, BlueSwingUtilities.changeAlpha(ZenlaVioColors.COLOR_BACK_END, 150));
        chartBackEnd.getBarChart().setClickHander(FullDetailsUtils.createTableScrollClickHandler(table));
        // wrap ends the chart row so the search panel and table start below it.
        mainPanel.add(chartBackEnd, "h 250, sgx charts, wrap");

        table.setRowCountText();

        // Any change event from the filtered model rebuilds both chart datasets, keeping them in
        // step with the table's model.
        this.filterFactFinderTableModel.addTableModelListener(new TableModelListener() {
            @Override
            public void tableChanged(final TableModelEvent evt) {
                chartFrontEnd.resetDataset();
                chartBackEnd.resetDataset();
            }
        });

        // The listener reacts only to later changes, so both charts are filled once here.
        chartFrontEnd.resetDataset();
        chartBackEnd.resetDataset();

        // The search panel and the table each span both chart columns.
        mainPanel.add(this.createSearchPanel("Processes", table, tableFilterField, true, true), "spanx 2, growx, wrap");

        final JideScrollPane scrollPane = new JideScrollPane(table, JideScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
                JideScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        // The table pane takes the remaining space below the search panel.
        mainPanel.add(scrollPane, "spanx 2, push, grow");
    }

    @Override
    public String getTitle() {
        return "Processes";
    }

    @Override
    public IFullDetailsTabViewState getViewState() {
        // Captures the table state and the chooser index of both charts; applyViewState reverses
        // this.
        final ProcessOverviewTabViewState viewState = new ProcessOverviewTabViewState();
        viewState.tableViewState.getTableState(this.table);
        viewState.chart1Index = this.chartFrontEnd.getComboBox().getSelectedIndex();
        viewState.chart2Index = this.chartBackEnd.getComboBox().getSelectedIndex();
        return viewState;
    }

    @Override
    public void applyViewState(IFullDetailsTabViewState rawViewState) {
        // A null state leaves the tab unchanged; any other state must come from this class's
        // getViewState, or the cast throws ClassCastException.
        if (rawViewState != null) {
            final ProcessOverviewTabViewState viewState = (ProcessOverviewTabViewState) rawViewState;
            viewState.tableViewState.setTableState(this.table);
            this.chartFrontEnd.setComboBoxIndex(viewState.chart1Index);
            this.chartBackEnd.setComboBoxIndex(viewState.chart2Index);
        }
    }

    /**
     * Holder for saved state; the two indexes are positions in the front-end and back-end choice
     * lists.
     */
    private static class ProcessOverviewTabViewState implements IFullDetailsTabViewState {
        FullDetailsTableViewState tableViewState = new FullDetailsTableViewState();
        private int chart1Index;
        private int chart2Index;
    }

    public static class ProcessTableModel extends DefaultTableModel {

        @Override
        public Class<?> getColumnClass(int columnIndex) {
            // Column 0 reports Boolean so the table's default renderer and editor show a checkbox;
            // column 1 is the name cell; every later column is a chart.
            switch (columnIndex) {
                case 0: return Boolean.class;
                case 1: return ProcessNameCell.class;
                default: return LazyLoadChart.class;
            }
        }
    }

    @SuppressWarnings("serial")
    private class ProcessNameCell implements FullDetailsNameCell {
        private final Process process;

        public ProcessNameCell(final Process process) {
            this.process = process;
        }

        public Process getProcess() {
            return process;
        }

        @Override
        public ModelElement getMachineOrProcess() {
            return process;
        }

        public LazyLoadChart getArtChart() {
            // Always holds front-end and back-end average response time series; each max response
            // time series is added, dashed and optional, only when the matching metric's max
            // response time sum is above zero. For example, a process with front-end max times but
            // none on the back end gets three series.
            List ds = new ArrayList();
            ds.add(DatasetBuilder
                   .start()
                   .data(process.getMetricField(MetricType.AverageResponseTimeFrontEnd),
                         process.getName())
                   .create());
            ds.add(DatasetBuilder
                   .start()
                   .data(process.getMetricField(MetricType.AverageResponseTimeBackEnd), process.getName())
                   .create());

            // Front-end max uses the to-clients metric, the same source as the front-end bar
            // chart.
            if (NumberUtils.isBiggerThanZeroAsDouble(process.getAverageResponseTimeToClientsMetric()
                   .getSum(MetricType.MaxResponseTime))) {
                        ds.add(DatasetBuilder
                               .start()
                               .data(process.getMetricField(MetricType.MaxResponseTimeFrontEnd),
                                     process.getName())
                               .optional(true)
                               .dashed().create());
            }
            // Back-end max uses the from-servers metric.
            if (NumberUtils.isBiggerThanZeroAsDouble(process.getAverageResponseTimeFromServersMetric()
                    .getSum(MetricType.MaxResponseTime))) {
                ds.add(DatasetBuilder
                    .start()
                    .data(process.getMetricField(MetricType.MaxResponseTimeBackEnd),
                          process.getName())
                    .optional(true)
                    .dashed().create());
            }
            return new LazyLoadChart(ds);
        }

        public LazyLoadChart getLoadChart() {
            // only front end and back end

            List ds = new ArrayList();
            ds.add(DatasetBuilder.start()
                   .data(process.getMetricField(MetricType.LoadFrontEnd), process.getName())
                   .create());
            ds.add(DatasetBuilder.start()
                   .data(process.getMetricField(MetricType.LoadBackEnd), process.getName())
                   .create());
            return new LazyLoadChart(ds);
        }

        public LazyLoadChart getTrtChart() {
            List ds = new ArrayList();
            ds.add(DatasetBuilder.start()
                   .data(process.getMetricField(MetricType.ResponseTimeFrontEnd), process.getName())
                   .create());
            ds.add(DatasetBuilder.start()
                   .data(process.getMetricField(MetricType.ResponseTimeBackEnd), process.getName())
                   .create());
            return new LazyLoadChart(ds);
        }

        public LazyLoadChart getNetworkIOChart() {
            final List datasets = new ArrayList();
            // Front-end series first, then back-end, the same order as the other two-series
            // charts.
            datasets.add(DatasetBuilder.start()
                    .data(process.getMetricField(MetricType.NetworkIoFrontEnd), process.getName())
                    .create());
            datasets.add(DatasetBuilder.start()
                    .data(process.getMetricField(MetricType.NetworkIoBackEnd), process.getName())
                    .create());
            return new LazyLoadChart(datasets);
        }

        public LazyLoadChart getCpuAndMemChart() {
            final List datasets = new ArrayList();
            // CPU and memory share one chart cell, matching the single CpuAndMemory column.
            datasets.add(DatasetBuilder.start()
                    .data(process.getMetricField(MetricType.Cpu), process.getName())
                    .create());
            datasets.add(DatasetBuilder.start()
                    .data(process.getMetricField(MetricType.Memory), process.getName())
                    .create());
            return new LazyLoadChart(datasets);
        }

        @Override
        public JComponent renderCell() {
            // Two-column layout where field labels and values alternate, with the bold name
            // spanning both columns as a header.
            final JPanel nameLabel = new JPanel(new MigLayout("wrap 2, gapy 0, ins 1","5[left]"));
            nameLabel.add(new JLabel12Bold(process.getName()), "left, gap bottom 1, span 2");

            // Anonymous builder producing 9pt labels without tooltips; build adds rows in the
            // order written, with text fields going through addIfNotEmpty and ports through add.
            new FullDetailsUtils.ProcessInfoPanelBuilder<BlueLabel, BlueLabel>(nameLabel) {
                @Override
                protected BlueLabel buildFieldLabel(String aField) {
                    return new BlueLabel(aField).fontSize(9f).noToolTip();
                }
                @Override
                protected BlueLabel buildValueLabel(String aValue) {
                    return new BlueLabel(aValue).fontSize(9f).bold().noToolTip();
                }
                void build(final Process process) {
                    addIfNotEmpty("Name", process.getExecutableName());
                    addIfNotEmpty("Description", process.getProcessDescription());
                    addIfNotEmpty("Group", process.getGroupGivenName());
                    this.buildPIDRow(process);
                    final Collection ports = process.getAllPortsWithIpUnlessWildcard();
                    // A ports row appears only when the process has ports, and more than seven are
                    // cut to the first six. With 9 ports the value lists six, then ", ..." and "
                    // (3 more)"; with 7 ports all seven are listed.
                    if (!ports.isEmpty()) {
                        final String portsValue;
                        final String commaSpacePeriod = ", ...";
                        final int maxNumberOfPorts = 6;
                        if (ports.size() > maxNumberOfPorts+1) {
                            final List portList = new ArrayList(ports);
                            final String plusXMoreStr = " (" + (portList.size() - maxNumberOfPorts) + " more)";
                            final List firstPortsOnly = portList.subList(0, maxNumberOfPorts);

                            portsValue = CollectionUtils.toSimpleCommaSeparatedList(firstPortsOnly)
                                    + commaSpacePeriod + plusXMoreStr;
                        } else {
                            portsValue = CollectionUtils.toSimpleCommaSeparatedList(ports);
                        }

                        this.add("Ports", portsValue);
                    }
                }
            }.build(process);

            FullDetailsUtils.setToolTipHiddenText(nameLabel, this);

            return nameLabel;
        }

        @Override
        public String toString() {
            // Because the name is lower-cased, anything comparing cells by their string form
            // ignores case.
            return process.getName().toLowerCase();
        }

        @Override
        public JToolTip createToolTip(JComponent c) {
            // A new tooltip is built for this process on each call.
            return new ProcessNameToolTip(c, process);
        }

        @Override
        public Collection<String> getSearchStrings() {
            // Strings offered for searching this row: name, executable, description, group, user
            // and domain when set, PIDs, bound ports and merged property values. The capacity of 4
            // is only a starting size and the list grows as needed.
            List<String> strings = new ArrayList<String>(4);
            strings.add(process.getName());
            strings.add(process.getExecutableName());
            strings.add(process.getProcessDescription());
            strings.add(process.getGroupGivenName());
            if(process.getUserName() != null) {
                strings.add(process.getUserName());
            }
            if(process.getUserDomain() != null) {
                strings.add(process.getUserDomain());
            }

            // A process pool contributes several real PIDs; otherwise a single PID string is added
            // only when it is non-null and non-empty.
            if (process.isProcessPool()) {
                for (Integer aPid : process.getSomeRealPids()) {
                    strings.add(aPid.toString());
                }
            } else {
                if(process.getOneRealPidString() != null && !process.getOneRealPidString().isEmpty()) {
                    strings.add(process.getOneRealPidString());
                }
            }

            for (BoundPort port : process.getBoundPorts()) {
                strings.add(port.getIpPort().toStringWithPortUnlessWildcard());
            }
            strings.addAll(process.getPropertyMapMerged().getAllValues());
            return strings;
        }

        @Override
        public boolean isZenlaVio() {
            return process.isZenlaVioProduct();
        }

        @Override
        public int getIdentifier() {
            // Same id as this process's bar chart elements, so a bar and its row can be matched.
            return ProcessOverviewTab.getBarChartId(process);
        }

        @Override
        public MetricSource getMetricSource() {
            return process;
        }
    }

    /**
     * Handles double-clicks on the name column and right-clicks on non-chart cells.
     */
    private class ProcessOverviewTabMouseAdapter extends MouseAdapter {
        @Override
        public void mouseClicked(MouseEvent evt) {
            final int colViewIndex = table.columnAtPoint(evt.getPoint());
            final int rowViewIndex = table.rowAtPoint(evt.getPoint());
            // The name cell is read through the view index of model column 1, so it is found even
            // after columns are reordered.
            final ProcessNameCell processNameCell =
                (ProcessNameCell) table.getValueAt(rowViewIndex,
                        table.convertColumnIndexToView(1));
            // A double-click opens the explorer only on the name column, checked by model index.
            if (evt.getClickCount() > 1 &&
                    table.convertColumnIndexToModel(colViewIndex) == 1) {
                openProcessExplorerTab(processNameCell);
            }

            final int rowIndex = table.rowAtPoint(evt.getPoint());
            final int colIndex = table.columnAtPoint(evt.getPoint());
            // The value under the pointer decides whether the context menu appears: chart cells
            // get none.
            final Object value = table.getValueAt(rowIndex, colIndex);
            if (SwingUtilities.isRightMouseButton(evt)) {
                if (processNameCell != null && (!(value instanceof LazyLoadChart))) {
                    final FullDetailsContextMenu popup =
                        new FullDetailsContextMenu(fullDetails.getAppMap(),
                                processNameCell.getMetricSource(),
                                processNameCell.getMachineOrProcess(),null);
                    // Extra first menu entry opening the same explorer tab as a double-click.
                    final JMenuItem menuItem = new JMenuItem("Open Process Explorer");
                    menuItem.addActionListener(new ActionListener() {
                        @Override
                        public void actionPerformed(final ActionEvent e) {
                            openProcessExplorerTab(processNameCell);
                        }
                    });
                    popup.insert(menuItem, 0);
                    popup.show(evt);
                }
            }
        }

        /**
         * Requires the tab's fullDetails to be a MachineFullDetails; the cast fails otherwise.
         */
        private void openProcessExplorerTab(final ProcessNameCell processNameCell) {
            ((MachineFullDetails) ProcessOverviewTab.this.fullDetails).
            createProcessExplorerTab(processNameCell.getProcess());
        }
    }

    /**
     * Tooltip with the process name as a header above two side-by-side columns of process
     * information.
     */
    private static class ProcessNameToolTip extends AFancyTip {

        /**
         * Header label width in pixels; value labels use half of it plus 50, that is 300.
         */
        private static final int VALUE_WIDTH = 500;

        public ProcessNameToolTip(JComponent invoker, Process process) {
            super(invoker);
            tipPanel.setLayout(new MigLayout("wrap 2, gapy 0, ins 5", "5[left]"));
            tipPanel.add(new VariableHeightHtmlLabel("<html><b><span style='font-size:12pt'>" + process.getName(), VALUE_WIDTH), "left, gap bottom 1, span 2");

            // Each column gets its own builder, since each builder fills its own panel.
            tipPanel.add(
                    FullDetailsUtils.ProcessInfoPanelBuilder
                    .buildColumn1(process, new ProcessTipPanelBuilder()).getPanel(), "top");
            tipPanel.add(
                    FullDetailsUtils.ProcessInfoPanelBuilder
                    .buildColumn2(process, new ProcessTipPanelBuilder()).getPanel(), "top");
        }

        /**
         * Builder whose panel holds two columns of at most 250 pixels each, with field labels and
         * wrapping HTML values.
         */
        private class ProcessTipPanelBuilder
        extends FullDetailsUtils.ProcessInfoPanelBuilder<BlueLabel, ValueLabel> {

            public ProcessTipPanelBuilder() {
                super(new JPanel(new MigLayout("ins 0, wrap 2, gapy 2", "[::250][::250]", "top")));
            }

            @Override
            protected BlueLabel buildFieldLabel(String aField) {
                return new BlueLabel(aField).fontSize(9f);
            }

            @Override
            protected ValueLabel  buildValueLabel(String aValue) {
                return new ValueLabel (aValue);
            }
        }

        /**
         * Bold HTML value with line breaks inserted by the string helper, shown in a label 300
         * pixels wide.
         */
        private static class ValueLabel extends VariableHeightHtmlLabel {
            public ValueLabel (String aValue) {
                super("<html><b>" +
                        BlueStringUtils.addLineBreaksToHtmlString(aValue, 37),
                        VALUE_WIDTH/2 + 50);
            }
        }
    }

    /**
     * Scans every row of the base model, comparing each process's persistent key; the first match
     * wins, and a null key or no match gives null.
     */
    public Process findProcess(final String persistentKey) {
        if (persistentKey != null) {
            for(int i = 0; i < tableModel.getRowCount(); i++) {
                final ProcessNameCell nameCell = (ProcessNameCell) tableModel.getValueAt(i, 1);
                if(persistentKey.equals(FullDetailsUtils.getProcessPersistentKey(nameCell.getProcess()))) {
                    return nameCell.getProcess();
                }
            }
        }
        return null;
    }

    /**
     * Based on object identity, so one Process instance keeps its id for its lifetime, while
     * another instance for the same process may get a different one.
     */
    public static int getBarChartId(Process process) {
        return System.identityHashCode(process);
    }

    public BlueJideTable getTable() {
        return table;
    }
}
