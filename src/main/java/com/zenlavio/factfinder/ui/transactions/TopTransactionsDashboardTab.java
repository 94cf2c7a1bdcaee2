/*
 * Builds and refreshes a dashboard tab listing the top N transactions, ranked by one of four
 * measures chosen in a picker. initializeTransactionsTable lays out the pickers, time controls,
 * text filter and table, restores the per-tab settings saved in the UI configuration, and only
 * then marks the tab initialized. refreshUI asks a TransactionRollupAnalyzer for the top-N
 * metrics, using the protocol filter, text filter and tick width, and stores them;
 * rebuildTransactionsPanel pushes those stored metrics into the table model. The inner filterable
 * model keeps protocolFilter in sync with the Protocol column's header filter, saves every change
 * under the tab index, and triggers a refresh.
 */
package com.zenlavio.factfinder.ui.transactions;

import com.zenlavio.factfinder.model.ClientCreatedLink;
import com.zenlavio.factfinder.model.CompositeLink;
import com.zenlavio.factfinder.model.Machine;
import com.zenlavio.factfinder.model.ModelGraph;
import com.zenlavio.factfinder.model.ProcessPool;
import com.zenlavio.factfinder.model.metric.ARequestMetricFieldsFinder;
import com.zenlavio.factfinder.model.metric.ATxMetricFieldsFinder;
import com.zenlavio.factfinder.model.metric.derived.RequestRollupMetric;
import com.zenlavio.factfinder.model.util.Protocol;
import com.zenlavio.factfinder.ui.FactFinderFrame;
import com.zenlavio.factfinder.ui.appcenter.TransactionRollupAnalyzer;
import com.zenlavio.factfinder.ui.components.BlueTable;
import com.zenlavio.factfinder.ui.components.JLabel9;
import com.zenlavio.factfinder.ui.help.ITutorial;
import com.zenlavio.factfinder.ui.map.timenavigation.TimeControlsPanel;
import com.zenlavio.factfinder.ui.plaf.BlueFonts;
import com.zenlavio.factfinder.ui.plaf.ZenlaVioColors;
import com.zenlavio.factfinder.ui.util.BlueTableUtils;
import com.zenlavio.ms.server.Globals;
import com.zenlavio.util.TopNScorer;
import com.jidesoft.filter.Filter;
import com.jidesoft.grid.AutoFilterTableHeader;
import com.jidesoft.grid.FilterableTableModel;
import com.jidesoft.grid.FilterableTableModelEvent;
import com.jidesoft.grid.MultipleValuesFilter;
import com.jidesoft.grid.RowStripeTableStyleProvider;
import com.jidesoft.grid.SortableTableModel;
import com.jidesoft.grid.TableColumnChooser;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.border.LineBorder;
import javax.swing.table.TableModel;

import net.miginfocom.swing.MigLayout;

public class TopTransactionsDashboardTab extends ATransactionDashboardTab {
    public static final String TX_DASHBOARD_NAME = "Top Transactions";
    protected TransactionDashboardTable transactionsTable;
    protected TransactionDashboardTableModel transactionsTableModel;

    private JComboBox transactionListPicker;
    private JComboBox topNSizePicker;
    /**
     * Starts empty, so getTransactions and rebuildTransactionsPanel work before the first
     * refreshUI has run.
     */
    private List<RequestRollupMetric> topNTransactionMetrics = Collections.emptyList();
    /**
     * Total number of transactions the analyzer saw before trimming to top N; the table reports
     * this as its total row count.
     */
    private int totalTransactionCount;
    private AutoFilterTableHeader tableHeader;
    private JLabel rowCountLabel;
    private TopTransactionsFilterableTableModel filterableModel;
    /**
     * Null means no protocol filter, which refreshUI turns into "All" for both the client and the
     * server protocol sets.
     */
    private MultipleValuesFilter protocolFilter;
    /**
     * refreshUI returns without doing anything until this is set at the end of
     * initializeTransactionsTable.
     */
    private boolean initialized;

    public TopTransactionsDashboardTab(FactFinderFrame owningFrame, ModelGraph modelGraph) {
        super(owningFrame, modelGraph);
    }

    public String getTitle() {
        return TX_DASHBOARD_NAME;
    }

    public TransactionDashboardTable getTransactionsTable() {
        return transactionsTable;
    }

    protected void initializeTransactionsTable() {
        transactionsPanel.setLayout(new MigLayout("gapy 6, fill"));
        // The override makes the table report the analyzer's total transaction count rather than
        // the number of rows shown.
        transactionsTable = new TransactionDashboardTable(this) {
            public int getTotalRowCount() {
                return totalTransactionCount;
            }
        };
        transactionsTableModel = new TransactionDashboardTableModel();
        // The text filter field matches on column 0 (Transaction). The filterable model wraps the
        // filter's display model, so protocol filtering is applied on top of the text filtering.
        transactionsFilter = transactionsTable.createFilterField(transactionsTableModel, new int[]{0});
        filterableModel = new TopTransactionsFilterableTableModel(transactionsFilter.getDisplayTableModel());
        transactionsTable.setModel(filterableModel);
        setDefaultColumnWidths(transactionsTable, false);
        rowStyleProvider = new RowStripeTableStyleProvider(Color.WHITE, ZenlaVioColors.ROW_STRIPE_COLOR);

        // Column alignment
        final TransactionTableSupport.AlignmentStyleProvider styleProvider = new TransactionTableSupport.AlignmentStyleProvider();
        transactionsTable.setTableStyleProvider(styleProvider);

        tableHeader = new AutoFilterTableHeader(transactionsTable);
        tableHeader.setAutoFilterEnabled(true);
        tableHeader.setUseNativeHeaderRenderer(true);
        tableHeader.setAllowMultipleValues(true);
        tableHeader.setShowFilterIcon(true);
        transactionsTable.setTableHeader(tableHeader);

        // Restores the saved protocol selection for this tab onto column 6, which is Protocol in
        // the column order used by setDefaultColumnWidths. A null or empty saved set leaves the
        // column unfiltered.
        Set txDashboardProtocolFilter = getUIConfiguration().getTxDashboardProtocolFilter(getTabIndex());
        if (txDashboardProtocolFilter != null && !txDashboardProtocolFilter.isEmpty()) {
            protocolFilter = new MultipleValuesFilter(txDashboardProtocolFilter.toArray());
            filterableModel.addFilter(6, protocolFilter);
            filterableModel.setFiltersApplied(true);
        }

        initializeSharedPickers();
        // The selected index is what gets saved, so the order of these entries must stay stable
        // for saved settings to restore the same list type.
        transactionListPicker = new JComboBox(new ListTypes[] {
                ListTypes.TopTransactionsByART,
                ListTypes.TopTransactionsByMaxRT,
                ListTypes.TopTransactionsByLoad,
                ListTypes.TopTransactionsByErrors});
        if (getUIConfiguration().getTxDashboardTopNTypeIndex(getTabIndex()) != null) {
            transactionListPicker.setSelectedIndex(getUIConfiguration().getTxDashboardTopNTypeIndex(getTabIndex()));
        }
        // On a change the list is recomputed first, then sorted by the column named by the chosen
        // list type, and then the index is saved for this tab.
        transactionListPicker.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                refreshUI();
                transactionsTable.sortColumn(((ListTypes) transactionListPicker.getSelectedItem()).getColumnName(), true, false);
                getUIConfiguration().setTxDashboardTopNTypeIndex(transactionListPicker.getSelectedIndex(), getTabIndex());
            }
        });

        // The saved value is an index into this array; for example, a saved index of 2 restores a
        // size of 50.
        topNSizePicker = new JComboBox(new Integer[] {10, 20, 50, 100});
        if (getUIConfiguration().getTxDashboardTopNSizeIndex(getTabIndex()) != null) {
            topNSizePicker.setSelectedIndex(getUIConfiguration().getTxDashboardTopNSizeIndex(getTabIndex()));
        }
        topNSizePicker.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                refreshUI();
                getUIConfiguration().setTxDashboardTopNSizeIndex(topNSizePicker.getSelectedIndex(), getTabIndex());
            }
        });

        MigLayout migLayout1 = (MigLayout) transactionsPanel.getLayout();
        // The first column takes any spare width and pushes the remaining columns to the right
        // edge, with a 10 pixel gap between the second and third.
        migLayout1.setColumnConstraints("[]push[]10[]");

        JLabel topTransactionsLabel = new JLabel("Top Transactions");
        topTransactionsLabel.setFont(BlueFonts.LARGE_BOLD_BODYTEXT_FONT);
        topTransactionsLabel.setForeground(ZenlaVioColors.TX_COLOR_DARK);
        // "split 5" keeps the title, "by", the list picker and the time-width controls in one
        // cell; snapshot frames skip the time-width pair, so only three components share it.
        transactionsPanel.add(topTransactionsLabel, "split 5");

        JLabel byLabel = new JLabel("by");
        byLabel.setFont(BlueFonts.HEADING_FONT);
        transactionsPanel.add(byLabel, "gapleft 5");
        transactionsPanel.add(transactionListPicker);

        if (!getOwningFrame().isSnapshot()) {
            transactionsPanel.add(timeWidthLabel);
            transactionsPanel.add(timeWidthPicker);
        }
        refreshFrequencyLabel.setFont(BlueFonts.HEADING_FONT);
        // The refresh-frequency label and picker stack vertically, right-aligned, across the first
        // two rows.
        transactionsPanel.add(refreshFrequencyLabel, "spany 2, split 2, flowy, right");
        transactionsPanel.add(refreshFrequencyPicker, "right");

        timeControlsPanel = new TimeControlsPanel(true, true, false);
        timeControlsPanel.setBorder(new LineBorder(ZenlaVioColors.LIGHT_GRAY_D8));
        timeControlsPanel.setBackground(ZenlaVioColors.LIVE_TABLE_BG_COLOR);
        timeControlsPanel.getLiveTimeControlsPanel().setBackground(null);
        timeControlsPanel.getHistoricalTimeControlsHeaderPanel().setBackground(null);
        timeControlsPanel.getHistoricalTimeControlsPanel().setBackground(null);
        timeControlsPanel.initActions(this);
        // The time controls span both rows at a fixed height of 52, and "wrap" ends the first row.
        transactionsPanel.add(timeControlsPanel, "spany 2, wrap, h 52!");

        JLabel showTopLabel = new JLabel("Show top");
        showTopLabel.setFont(BlueFonts.HEADING_FONT);
        // These six components fill the second row's first cell: "Show top", the size picker,
        // "Transactions", "filtered by", the text filter and the row count label.
        transactionsPanel.add(showTopLabel, "split 6");
        transactionsPanel.add(topNSizePicker);
        JLabel transactionsLabel = new JLabel("Transactions");
        transactionsLabel.setFont(BlueFonts.HEADING_FONT);
        transactionsPanel.add(transactionsLabel);
        JLabel filteredByLabel = new JLabel("filtered by");
        filteredByLabel.setFont(BlueFonts.HEADING_FONT);
        transactionsPanel.add(filteredByLabel, "gapleft 3");
        transactionsPanel.add(transactionsFilter);
        rowCountLabel = new JLabel9();
        transactionsPanel.add(rowCountLabel, "aligny center, wrap");
        transactionsPanel.add(transactionsScrollPane, "span, push, grow");

        // refreshUI reads transactionListPicker, topNSizePicker and rowCountLabel, so the flag is
        // set only after every one of them has been created.
        initialized = true;
        initializePropertyChangeListeners();
    }


    /**
     * The interactive column indices follow the column order listed here: 0 Transaction, 1 Status,
     * 7 Traces and 8 Explore.
     */
    public void setDefaultColumnWidths(BlueTable table, boolean isTraceTable) {
        table.setAutoResizeMode(JTable.AUTO_RESIZE_SUBSEQUENT_COLUMNS);

        // @logicalcolumn COL_TX_NAME
        BlueTableUtils.setColumnWidths((JTable) table, "Transaction", 120, 400);

        // @logicalcolumn COL_TX_STATUS
        BlueTableUtils.setColumnWidths((JTable) table, "Status", 65, 65, 70);

        // @logicalcolumn COL_TX_ART
        BlueTableUtils.setColumnWidths((JTable) table, "ART", 80, 110, 160);

        // @logicalcolumn COL_TX_MAX_RT
        BlueTableUtils.setColumnWidths((JTable) table, "Max RT", 90, 120, 160);

        // @logicalcolumn COL_TX_LOAD
        BlueTableUtils.setColumnWidths((JTable) table, "Load", 70, 100, 120);

        // @logicalcolumn COL_TX_ERROR_RATE
        BlueTableUtils.setColumnWidths((JTable) table, "Errors", 45, 60, 80);

        // @logicalcolumn COL_TX_PROTOCOL
        BlueTableUtils.setColumnWidths((JTable) table, "Protocol", 80, 120, 200);

        // @logicalcolumn COL_TX_TRACES
        BlueTableUtils.setColumnWidths((JTable) table, "Traces", 50, 50, 50);

        // @logicalcolumn COL_TX_TREE
        BlueTableUtils.setColumnWidths((JTable) table, "Explore", 50, 50, 50);

        table.setInteractiveColumns(new int[] {
                0, // Tx Name
                1, // Status
                7, // Traces
                8, // Explore
        });
    }

    // sets the initial sort column when first used
    protected void setSortingColumn() {
        TableModel model = getTransactionsTable().getModel();

        // The saved sort column is handled three ways: null means first use and sorts by column 0;
        // -1 leaves the table unsorted; any other value re-applies the saved column and direction.
        if (model instanceof SortableTableModel) {
            Integer selectedModelIndex = getUIConfiguration().getTxDashboardSortingColumnIndex(getTabIndex());
            if (selectedModelIndex == null) {
                ((SortableTableModel) model).sortColumn(0, false, false);
            }
            else if (selectedModelIndex != -1) {
                boolean selectedDirection = getUIConfiguration().getTxDashboardSortingDirection(getTabIndex());
                ((SortableTableModel) model).sortColumn(selectedModelIndex, false, selectedDirection);
            }
        }
    }

    public JComboBox getTopNSizePicker() {
        return topNSizePicker;
    }

    /**
     * Alerts created from this tab aggregate the metric per transaction rollup.
     */
    protected ARequestMetricFieldsFinder.AggregationType getAggregationTypeForAlerting() {
        return ARequestMetricFieldsFinder.AggregationType.PerTransactionRollup;
    }

    protected void rebuildTransactionsPanel() {
        timeControlsPanel.refreshUI(this);
        // In historical (non-live) mode the refresh-frequency controls and the Status column at
        // index 1 are hidden; live mode shows every column again.
        boolean isLive = isLive();
        refreshFrequencyLabel.setVisible(isLive);
        refreshFrequencyPicker.setVisible(isLive);
        if (isLive) {
            TableColumnChooser.showAllColumns(transactionsTable);
        }
        else {
            // Status column
            TableColumnChooser.hideColumns(transactionsTable, new int[] {1});
        }
        int currentTickWidth = getTickWidth();
        // The table model is fed the metrics stored by the last refreshUI, together with the
        // current tick width.
        transactionsTableModel.update(this, topNTransactionMetrics, getModelGraph(), currentTickWidth);
        transactionsScrollPane.setViewportView(transactionsTable);
    }

    /**
     * Collects the finders of the current top-N metrics into a set, so a finder that appears in
     * several metrics is listed once.
     */
    protected Set<ATxMetricFieldsFinder> getTransactions() {
        Set<ATxMetricFieldsFinder> result = new HashSet<ATxMetricFieldsFinder>();
        for (RequestRollupMetric metric : topNTransactionMetrics) {
            result.add(metric.getMetricsFinder());
        }
        return result;
    }

    protected void refreshUI() {
        if (!initialized) {
            return;
        }
        // Protocol filter values have the form "<label> sent" or "<label> served", as built by
        // getAllProtocols. Stripping the suffix sorts them into the client and server sets; for
        // example, "HTTP served" adds "HTTP" to the server set. Values with neither suffix are
        // ignored.
        Set<String> matchingClientProtocols = new HashSet<String>();
        Set<String> matchingServerProtocols = new HashSet<String>();
        if (protocolFilter != null) {
            for (Object value : protocolFilter.getValues()) {
                String v = (String) value;
                if (v.endsWith("sent")) {
                    matchingClientProtocols.add(v.substring(0, v.lastIndexOf(" sent")));
                }
                else if (v.endsWith("served")) {
                    matchingServerProtocols.add(v.substring(0, v.lastIndexOf(" served")));
                }
            }
        }
        else {
            matchingClientProtocols.add("All");
            matchingServerProtocols.add("All");
        }
        ListTypes listType = (ListTypes) transactionListPicker.getSelectedItem();
        // A list type with no metric type skips the analysis, so the previous metrics, total and
        // row count label stay as they were.
        if (listType.getMetricType() != null) {
            TransactionRollupAnalyzer transactionRollupAnalyzer = new TransactionRollupAnalyzer();
            // Transactions named in the zenlavio.factfinder.transactionBlacklist config strings
            // are excluded from the analysis.
            transactionRollupAnalyzer.addBlacklist(Globals.getConfigStrings("zenlavio.factfinder.transactionBlacklist"));
            // The analyzer limits the result to the picker's size and applies the protocol sets,
            // the text filter and the current tick width.
            TopNScorer scorer = transactionRollupAnalyzer.getTopNFinder((Integer) topNSizePicker.getSelectedItem(),
                    getModelGraph(), matchingClientProtocols, matchingServerProtocols,
                    listType.getMetricType(), transactionsFilter, getTickWidth());
            topNTransactionMetrics = scorer.getResult();
            totalTransactionCount = transactionRollupAnalyzer.getTotalTransactionCount();
            // The label shows the filtered count against the total count.
            int rowCount = scorer.getFilteredCount();
            rowCountLabel.setText(BlueTableUtils.getRowCountText(rowCount, totalTransactionCount));
        }
        // Traffic lights are recalculated only in live mode, before the parent refresh runs.
        if (isLive()) {
            calculateTrafficLights();
        }
        super.refreshUI();
    }

    /**
     * Table model in which only the Protocol column (6) offers a header filter. It mirrors that
     * filter into the outer protocolFilter, saves the selection under the tab index, and refreshes
     * the tab whenever the filter changes.
     */
    public class TopTransactionsFilterableTableModel extends FilterableTableModel {

        public TopTransactionsFilterableTableModel(TableModel model) {
            super(model);
        }

        public boolean isColumnAutoFilterable(int column) {
            // Protocol column
            return column == 6;
        }

        /**
         * Returns the same protocol list for every column; only column 6 is filterable, so only
         * that column uses it.
         */
        public Object[] getPossibleValues(int column, Comparator comparator) {
            return getAllProtocols().toArray();
        }

        /**
         * When a protocol filter is active, its values are saved and the list is recomputed before
         * the change is passed on to the parent's listeners.
         */
        public void fireFilterChanged(FilterableTableModelEvent e) {
            if (protocolFilter != null) {
                Set<String> currentlyFilteredFor = new HashSet<String>();
                for (Object matchedValue : protocolFilter.getValues()) {
                    currentlyFilteredFor.add((String) matchedValue);
                }
                getUIConfiguration().setTxDashboardProtocolFilter(currentlyFilteredFor, getTabIndex());
                refreshUI();
            }
            super.fireFilterChanged(e);
        }

        public void fireFilterRemoved(int column, Filter filter) {
            // Clearing the filter saves an empty set, which initializeTransactionsTable treats as
            // no filter when the tab is rebuilt.
            protocolFilter = null;
            getUIConfiguration().setTxDashboardProtocolFilter(Collections.EMPTY_SET, getTabIndex());
            refreshUI();
            super.fireFilterRemoved(column, filter);
        }

        public void fireFilterAdded(int column, Filter filter) {
            // The header is configured to allow multiple values, and this cast expects the added
            // filter to be a MultipleValuesFilter.
            protocolFilter = (MultipleValuesFilter) filter;
            super.fireFilterAdded(column, filter);
        }

        /**
         * Builds the list of choices from the model graph. Each ProcessPool contributes "<label>
         * served" for each of its server protocols and "<label> sent" for each client protocol on
         * its client-created outgoing links, except protocols matching tcp. The TreeSet sorts the
         * entries and drops those that differ only in case.
         */
        public Set<String> getAllProtocols() {
            Set<String> result = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
            Iterator machineIterator = getModelGraph().getAllMachines().iterator();
            while (machineIterator.hasNext()) {
                Machine machine = (Machine) machineIterator.next();
                for (com.zenlavio.factfinder.model.Process process : machine.getAllProcesses()) {
                    if (!(process instanceof ProcessPool)) {
                        continue;
                    }
                    ProcessPool processPool = (ProcessPool) process;
                    for (Protocol protocol : processPool.getAllServerProtocols()) {
                        result.add(protocol.getLabel() + " served");
                    }
                    for (CompositeLink link : processPool.getOutCompositeLinks()) {
                        if (!(link instanceof ClientCreatedLink)) {
                            continue;
                        }
                        ClientCreatedLink clientLink = (ClientCreatedLink) link;
                        for (Protocol protocol : clientLink.getClientProtocols()) {
                            if (protocol.matchesForPolicy(Protocol.get("tcp"))) {
                                continue;
                            }
                            result.add(protocol.getLabel() + " sent");
                        }
                    }
                }
            }
            // The saved selection is added back, so a previously chosen protocol stays on offer
            // even when the model graph no longer contains it.
            result.addAll(getUIConfiguration().getTxDashboardProtocolFilter(getTabIndex()));
            return result;
        }

    }

    public JComponent getComponentByName(String componentName)
    {
        return super.getComponentByName(componentName);
    }

    /**
     * The Transactions Dashboard Tutorial contains the step descriptions and whether they are dynamic or not.
     */
    public ITutorial createTutorial()
    {
        // Each call creates a new tutorial bound to this tab.
        return new TopTransactionsTutorial(this);
    }

    @Override
    public TransactionDashboardTableModel getTransactionsTableModel() {
        return transactionsTableModel;
    }
}
