/*
 * Shows a tab where the user picks a transaction dashboard from a combo box and sees that
 * dashboard's transactions in a filterable, sortable tree table, with time controls, a
 * refresh-frequency picker and an edit button shown only to admins. The constructor registers
 * three listeners, on the client tx-group, profile and dashboards configurations, and each one
 * calls refreshUI so any change there redraws the tab. initializeTransactionsTable builds the
 * components, so it must run before setLargeText, setDefaultColumnWidths or
 * rebuildTransactionsPanel, which use the table, its model and the selector it creates. On every
 * rebuild the selected dashboard's elements pass through getTransactions into
 * transactionsTreeTableModel.update.
 */
package com.zenlavio.factfinder.ui.transactions;

import com.zenlavio.factfinder.model.ModelGraph;
import com.zenlavio.factfinder.model.metric.ARequestMetricFieldsFinder;
import com.zenlavio.factfinder.model.metric.ATxMetricFieldsFinder;
import com.zenlavio.factfinder.ui.FactFinderFrame;
import com.zenlavio.factfinder.ui.admin.dashboards.SharedTxDashboardsManagementPanel;
import com.zenlavio.factfinder.ui.admin.dashboards.ShowDashboardsManagementPanelWithSelectionAction;
import com.zenlavio.factfinder.ui.components.HeadingComboBox;
import com.zenlavio.factfinder.ui.console.ClientDashboardsConfiguration;
import com.zenlavio.factfinder.ui.console.ClientProfileConfiguration;
import com.zenlavio.factfinder.ui.console.ClientTxGroupsConfiguration;
import com.zenlavio.factfinder.ui.console.ConsoleMain;
import com.zenlavio.factfinder.ui.dashboards.ISharedDashboardHolder;
import com.zenlavio.factfinder.ui.map.timenavigation.TimeControlsPanel;
import com.zenlavio.factfinder.ui.plaf.BlueFonts;
import com.zenlavio.factfinder.ui.plaf.ZenlaVioColors;
import com.zenlavio.factfinder.ui.util.BlueTableUtils;
import com.zenlavio.ms.dashboards.Dashboard;
import com.zenlavio.ms.server.Globals;
import com.zenlavio.util.BlueEventListener;
import com.jidesoft.grid.SortableTreeTableModel;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Set;
import java.util.UUID;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.border.LineBorder;
import javax.swing.table.TableModel;

import net.miginfocom.swing.MigLayout;

/**
 * Displays "my transactions dashboard"
 */
public class MyTransactionsDashboardTab extends ATransactionDashboardTab
        implements ISharedDashboardHolder<ATxMetricFieldsFinder> {
    /**
     * Returned by getTitle as the tab's caption.
     */
    public static final String TX_DASHBOARD_NAME = "Tx Dashboard";

    /**
     * Created in the field initializer, so it already exists when the constructor registers it
     * with ClientTxGroupsConfiguration; each tx-group change triggers a full refreshUI.
     */
    private final BlueEventListener txGroupsConfigurationListener = new BlueEventListener() {
        @Override
        public void eventHappened(Object source) {
            refreshUI();
        }
    };

    /**
     * Assigned once in the constructor and registered with ClientProfileConfiguration, so a change
     * to the user's profile configuration redraws the tab.
     */
    private final BlueEventListener profileConfigurationListener;

    /**
     * Assigned once in the constructor and registered with ClientDashboardsConfiguration, so edits
     * to shared dashboards redraw the tab.
     */
    private final BlueEventListener dashboardsConfigurationListener;

    /**
     * Its selected item decides which dashboard's elements the table shows; getSelectedDashboard
     * casts that item straight to Dashboard, so the model may hold only Dashboard instances.
     */
    private JComboBox dashboardSelector;

    /**
     * Opens the dashboards management panel with this tab as the holder; whether it is visible is
     * set once, from the connected user's admin flag, when the table is built.
     */
    private JButton editDashboardButton;

    /**
     * Supplies the dashboards listed in the selector and resolves an id to a dashboard for
     * setSelectedDashboardById.
     */
    private TxDashboardSelectorComboBoxModel dashboardSelectorModel;

    /**
     * Shows the filter's display model, not transactionsTreeTableModel directly, so the rows on
     * screen are the filtered view.
     */
    protected TransactionDashboardTreeTable transactionsTreeTable;

    /**
     * Unfiltered model that rebuildTransactionsPanel fills; changes reach the table through the
     * filter wrapped around it.
     */
    protected TransactionDashboardTreeTableModel transactionsTreeTableModel;

    public MyTransactionsDashboardTab(FactFinderFrame ownerFrame, ModelGraph modelGraph) {
        super(ownerFrame, modelGraph);

        // listen for changes to tx groups
        ClientTxGroupsConfiguration.addListener(txGroupsConfigurationListener);

        // listen for changes to my profile configuration
        this.profileConfigurationListener = new BlueEventListener() {
            @Override
            public void eventHappened(Object source) {
                refreshUI();
            }
        };
        ClientProfileConfiguration.addListener(this.profileConfigurationListener);

        // listen for changes to the shared dashboards configuration
        this.dashboardsConfigurationListener = new BlueEventListener() {
            @Override
            public void eventHappened(Object source) {
                refreshUI();
            }
        };
        ClientDashboardsConfiguration.addListener(this.dashboardsConfigurationListener);
    }

    @Override
    public String getTitle() {
        return TX_DASHBOARD_NAME;
    }

    @Override
    public TransactionDashboardTreeTable getTransactionsTable() {
        return this.transactionsTreeTable;
    }

    /**
     * This tab never offers the history button.
     */
    @Override
    public boolean allowShowHistoryButton() {
        return false;
    }

    @Override
    public boolean allowLargeText() {
        return true;
    }

    /**
     * Applies the font size to the table and records the flag in the UI configuration under this
     * tab's index. Resizing and rebuilding are queued on the event thread so they run after the
     * current event, once the table uses the new size.
     */
    @Override
    public void setLargeText(boolean largeText) {
        this.transactionsTreeTable.setLargeText(largeText);
        this.getUIConfiguration().setTxDashboardLargeText(largeText, this.getTabIndex());

        // Set better tree column width on UI refresh
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                setDefaultColumnWidths();
                rebuildTransactionsPanel();
            }
        });
    }

    @Override
    public boolean isLargeText() {
        // Returns false while initializeTransactionsTable has not yet created the table.
        return this.transactionsTreeTable != null ? this.transactionsTreeTable.isLargeText() : false;
    }

    /**
     * Create and initialize the transactions table and its related components
     */
    @Override
    protected void initializeTransactionsTable() {
        // set the layout of the main panel in which we're going to put all the components
        this.transactionsPanel.setLayout(new MigLayout("gapy 6, fill"));

        // create the transactions table and its table model
        this.transactionsTreeTable = new TransactionDashboardTreeTable(this);
        // The filter field created next is built over this model, and the table is then given the
        // filter's display model.
        this.transactionsTreeTableModel = new TransactionDashboardTreeTableModel(true);

        // create the console filter
        this.transactionsFilter = transactionsTreeTable.createFilterField(this.transactionsTreeTableModel, new int[]{0});
        // The filter was created over column 0 only, so typed text matches against the first
        // column.
        this.transactionsTreeTable.setModel(this.transactionsFilter.getDisplayTableModel());

        // Called after setModel so the named columns already exist in the table.
        this.setDefaultColumnWidths();

        // set our custom style provider
        TransactionTableSupport.AlignmentStyleProvider provider = new TransactionTableSupport.AlignmentStyleProvider();
        // Cell alignment and styling for the table come from this provider.
        this.transactionsTreeTable.setTableStyleProvider(provider);

        // initialize the shared pickers
        this.initializeSharedPickers();

        // make panel which contains time controls
        this.timeControlsPanel = new TimeControlsPanel(true, true, true);
        this.timeControlsPanel.setBorder(
                new LineBorder(ZenlaVioColors.LIGHT_GRAY_D8));
        this.timeControlsPanel.setBackground(
                ZenlaVioColors.LIVE_TABLE_BG_COLOR);
        // A null background makes a Swing component inherit its parent's, so the three inner
        // panels show the live-table color set just above.
        this.timeControlsPanel.getLiveTimeControlsPanel().setBackground(null);
        this.timeControlsPanel.getHistoricalTimeControlsHeaderPanel().setBackground(null);
        this.timeControlsPanel.getHistoricalTimeControlsPanel().setBackground(null);
        // Binds the time controls' actions to this tab.
        this.timeControlsPanel.initActions(this);

        // add a selector for the dashboard to display
        this.dashboardSelectorModel = new TxDashboardSelectorComboBoxModel();
        this.dashboardSelector = new HeadingComboBox();
        this.dashboardSelector.setForeground(ZenlaVioColors.DARK_RED_ORANGE);
        this.dashboardSelector.setEditable(false);
        this.dashboardSelector.setModel(this.dashboardSelectorModel);
        // Reacts to any selection change, including one made by setSelectedDashboardById.
        this.dashboardSelector.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent evt) {
                // A combo box fires DESELECTED for the old item and SELECTED for the new one;
                // acting only on SELECTED saves the choice and refreshes once per change.
                if (evt.getStateChange() == ItemEvent.SELECTED && evt.getID() == ItemEvent.ITEM_STATE_CHANGED) {
                    UUID dashboardId = MyTransactionsDashboardTab.this.getSelectedDashboard().getId();
                    // Persisting the id lets the next build restore this dashboard through
                    // getSelectedTxDashboard.
                    MyTransactionsDashboardTab.this.getUIConfiguration().setSelectedTxDashboard(dashboardId);
                    MyTransactionsDashboardTab.this.refreshUI();
                }
            }
        });

        // initialize the dashboard selector with the dashboard from the UI configuration
        this.setSelectedDashboardById(this.getUIConfiguration().getSelectedTxDashboard());

        // put the dashboard selector in the panel
        this.transactionsPanel.add(this.dashboardSelector,
                "growx, pushx, w ::600, aligny center, split 2");

        // an Edit button to edit the dashboard, shown only to admins
        this.editDashboardButton = new JButton(
                new ShowDashboardsManagementPanelWithSelectionAction(SharedTxDashboardsManagementPanel.ACTION, this));
        this.editDashboardButton.setBorder(BorderFactory.createEmptyBorder(8, 9, 10, 9));
        // Checked only here, so a change to the user's admin status is not reflected until the tab
        // is rebuilt.
        this.editDashboardButton.setVisible(ConsoleMain.getConnectedUser().isAdmin());
        // Fills the second cell of the "split 2" started by the selector, so the button sits on
        // the same row.
        this.transactionsPanel.add(this.editDashboardButton, "gapleft 8");

        // create the refresh picker panel (organized vertically)
        JPanel refreshFrequencyPickerPanel = new JPanel(
                new MigLayout("flowy, right"));
        this.refreshFrequencyLabel.setFont(BlueFonts.HEADING_FONT);
        refreshFrequencyPickerPanel.add(this.refreshFrequencyLabel);
        refreshFrequencyPickerPanel.add(this.refreshFrequencyPicker);
        // Spans two rows so the label and picker stack to the right of the selector and the
        // heading row.
        this.transactionsPanel.add(refreshFrequencyPickerPanel, "spany 2");

        // add the time controls panel
        this.transactionsPanel.add(this.timeControlsPanel,
                "spany 2, wrap, h 52!");

        // add table section heading
        JPanel transactionsHeadingPanel = new JPanel(new MigLayout("insets 0"));
        // Heading row: title, time-width picker, the filter field and the table's row-count label,
        // laid out left to right.
        JLabel shownLabel = new JLabel("Transactions");
        shownLabel.setFont(BlueFonts.HEADING_FONT);
        transactionsHeadingPanel.add(shownLabel);
        transactionsHeadingPanel.add(this.timeWidthLabel);
        transactionsHeadingPanel.add(this.timeWidthPicker);
        JLabel filteredLabel = new JLabel("filtered by");
        filteredLabel.setFont(BlueFonts.HEADING_FONT);
        transactionsHeadingPanel.add(filteredLabel, "gapbottom 4");
        transactionsHeadingPanel.add(this.transactionsFilter);
        transactionsHeadingPanel.add(this.transactionsTreeTable.getRowCountLabel());
        this.transactionsPanel.add(transactionsHeadingPanel,
                "gapleft 3, wrap");

        // add the transactions panel
        this.transactionsPanel.add(this.transactionsScrollPane,
                "span, push, grow");

        // listen for property changes
        this.initializePropertyChangeListeners();
    }

    /**
     * Calculate and set the default column widths for the tree table
     */
    public void setDefaultColumnWidths() {
        // Columns are sized by header name for the current text size; the interactive-column
        // indices set at the end are positions (0, 1, 7, 8, 9), so they depend on the model's
        // column order and must be changed along with it.
        transactionsTreeTable.setAutoResizeMode(JTable.AUTO_RESIZE_SUBSEQUENT_COLUMNS);

        // Large text widens every numeric and Protocol column; Traces, Explore and Remove keep the
        // same widths in both branches.
        if (transactionsTreeTable.isLargeText()) {
            BlueTableUtils.setColumnWidths(transactionsTreeTable, "Transaction", 120, 200);
            BlueTableUtils.setColumnWidths(transactionsTreeTable, "Status", 80, 90, 180);
            BlueTableUtils.setColumnWidths(transactionsTreeTable, "ART", 120, 165, 240);
            BlueTableUtils.setColumnWidths(transactionsTreeTable, "Max RT", 130, 180, 240);
            BlueTableUtils.setColumnWidths(transactionsTreeTable, "Load", 100, 150, 180);
            BlueTableUtils.setColumnWidths(transactionsTreeTable, "Errors", 70, 90, 120);
            BlueTableUtils.setColumnWidths(transactionsTreeTable, "Protocol", 120, 180, 300);
            BlueTableUtils.setColumnWidths(transactionsTreeTable, "Traces", 50, 50, 50);
            BlueTableUtils.setColumnWidths(transactionsTreeTable, "Explore", 50, 50, 50);
            BlueTableUtils.setColumnWidths(transactionsTreeTable, "Remove", 60, 60, 60);

        } else {
            BlueTableUtils.setColumnWidths(transactionsTreeTable, "Transaction", 120, 400);
            BlueTableUtils.setColumnWidths(transactionsTreeTable, "Status", 65, 65, 70);
            BlueTableUtils.setColumnWidths(transactionsTreeTable, "ART", 80, 110, 160);
            BlueTableUtils.setColumnWidths(transactionsTreeTable, "Max RT", 90, 120, 160);
            BlueTableUtils.setColumnWidths(transactionsTreeTable, "Load", 70, 100, 120);
            BlueTableUtils.setColumnWidths(transactionsTreeTable, "Errors", 45, 60, 80);
            BlueTableUtils.setColumnWidths(transactionsTreeTable, "Protocol", 80, 120, 200);
            BlueTableUtils.setColumnWidths(transactionsTreeTable, "Traces", 50, 50, 50);
            BlueTableUtils.setColumnWidths(transactionsTreeTable, "Explore", 50, 50, 50);
            BlueTableUtils.setColumnWidths(transactionsTreeTable, "Remove", 60, 60, 60);
        }

        // transaction, status, traces, explore and remove columns
        transactionsTreeTable.setInteractiveColumns(new int[]{0, 1, 7, 8, 9});
    }

    /**
     * Sets the column used for sorting, and the sort direction (ascending, descending)
     */
    @Override
    protected void setSortingColumn() {
        TableModel model = this.getTransactionsTable().getModel();
        // Only a SortableTreeTableModel is sorted; any other model is left in its current order.
        if (model instanceof SortableTreeTableModel) {
            // A null index means nothing was saved, so the table sorts on column 0 with a false
            // direction; -1 means no sorting; any other value, for example 3, sorts on that column
            // using the saved direction for this tab.
            Integer sortingColumnIndex = this.getUIConfiguration().getTxDashboardSortingColumnIndex(this.getTabIndex());
            if (sortingColumnIndex == null) {
                ((SortableTreeTableModel) model).sortColumn(0, false,
                        false);
            } else if (sortingColumnIndex != -1) {
                boolean sortingDirection = this.getUIConfiguration().getTxDashboardSortingDirection(this.getTabIndex());
                ((SortableTreeTableModel) model).sortColumn(sortingColumnIndex, false,
                        sortingDirection);
            }
        }
    }

    @Override
    protected ARequestMetricFieldsFinder.AggregationType getAggregationTypeForAlerting() {
        // Alerts for this tab use the UniversalRollup aggregation.
        return ARequestMetricFieldsFinder.AggregationType.UniversalRollup;
    }

    /**
     * Rebuild the transactions table
     */
    @Override
    protected void rebuildTransactionsPanel() {
        // Traffic lights and the time controls are refreshed before the model receives the new
        // rows.
        this.calculateTrafficLights();
        this.timeControlsPanel.refreshUI(this);

        // determine how wide each tick should be based on the width of the metric
        // and the timeframe
        int tickWidth = this.getTickWidth();
        // The model is refilled with the selected dashboard's elements, the model graph and the
        // computed tick width.
        this.transactionsTreeTableModel.update(this, this.getTransactions(),
                this.getModelGraph(), tickWidth);
    }

    /**
     * Return the set of transactions to display
     */
    @Override
    protected Set<ATxMetricFieldsFinder> getTransactions() {
        // Requires a selected dashboard; with none, getSelectedDashboard returns null and this
        // call throws.
        return this.getSelectedDashboard().getElements();
    }

    @Override
    public Dashboard<ATxMetricFieldsFinder> getSelectedDashboard() {
        // Unchecked cast: the selector model's items are Dashboards of ATxMetricFieldsFinder.
        return (Dashboard<ATxMetricFieldsFinder>) this.dashboardSelector.getSelectedItem();
    }

    @Override
    public void setSelectedDashboardById(UUID dashboardId) {
        // Looks the id up in the selector model; a null id or an id not in the model gives null.
        Dashboard<ATxMetricFieldsFinder> dashboard =
                this.dashboardSelectorModel.getElementById(dashboardId);
        if (dashboard == null) {
            Globals.Log.warn("Attempted to select a dashboard with a null key. Selecting default dashboard.");
            // Falls back to the first entry; with an empty model JComboBox throws
            // IllegalArgumentException here.
            this.dashboardSelector.setSelectedIndex(0);
        } else {
            this.dashboardSelector.setSelectedItem(dashboard);
        }
    }

    @Override
    public TransactionDashboardTreeTableModel getTransactionsTableModel() {
        return this.transactionsTreeTableModel;
    }
}
