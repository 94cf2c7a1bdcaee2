/*
 * Builds a properties window for one Tx Group application and rebuilds its tabs from the current
 * model on each refresh. The Overview tab lets an admin rename the group. The rename is applied to
 * a copy of the client's Tx Groups configuration, and that copy is sent to the server along with
 * the unmodified starting copy. The Transactions tab lists each request finder of the group in a
 * filterable table. Its cells keep their finder, so right-click menus, tool tips and the per-row
 * remove panel all act on that finder. Column names and indexes are shared constants used by the
 * model, the filter and setDefaultColumnWidths.
 */
package com.zenlavio.factfinder.ui.appcenter;

import com.zenlavio.factfinder.model.application.AppContents;
import com.zenlavio.factfinder.model.application.Application;
import com.zenlavio.factfinder.model.metric.ARequestMetricFieldsFinder;
import com.zenlavio.factfinder.model.metric.TxGroupMetricFieldsFinder;
import com.zenlavio.factfinder.model.policy.RequestPatternMatchingPolicy;
import com.zenlavio.factfinder.model.policy.TxGroupApplicationPolicy;
import com.zenlavio.factfinder.ui.components.BlueJideTable;
import com.zenlavio.factfinder.ui.components.BlueQuickTableFilterField;
import com.zenlavio.factfinder.ui.components.BlueTable;
import com.zenlavio.factfinder.ui.console.ClientTxGroupsConfiguration;
import com.zenlavio.factfinder.ui.console.ConsoleMain;
import com.zenlavio.factfinder.ui.console.SwingRmiAdminAction;
import com.zenlavio.factfinder.ui.console.SwingRmiCall;
import com.zenlavio.factfinder.ui.menu.ABasicContextMenu;
import com.zenlavio.factfinder.ui.transactions.ATransactionDashboardTab;
import com.zenlavio.factfinder.ui.transactions.RemoveTxFromTxGroup;
import com.zenlavio.factfinder.ui.util.BlueJideNameCell;
import com.zenlavio.factfinder.ui.util.PluginDataHelper;
import com.zenlavio.ms.txgroups.TxGroupsConfiguration;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Collection;
import java.util.Collections;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JToolTip;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableModel;

import net.miginfocom.swing.MigLayout;

/**
 * Show all properties for a Tx Group. 
 * 
 * <p>Relies heavily on the SimpleBlueJideNameCell to show ToolTips
 */
public class TxGroupPropertiesFrame extends APropertiesFrame {
    /**
     * Every refreshUI call discards and rebuilds all tabs; only the selected index carries over.
     */
    private final JTabbedPane tabbedPane = new JTabbedPane();
    /**
     * Group-level finder taken from the Tx Group policy: its member finders become the table rows,
     * and its protocol is shown on the Overview tab.
     */
    private final TxGroupMetricFieldsFinder finder;
    
    /**
     * These are model column indexes and must match the order of the addColumn calls in
     * TxTableModel; TX_COL_INDEX is also used as a view index when reading a right-clicked row.
     */
    public static final int TX_COL_INDEX = 0;
    public static final int MATCH_COL_INDEX = 1;
    public static final int REMOVE_COL_INDEX = 2;
    /**
     * Header names double as column identifiers, because setDefaultColumnWidths looks columns up
     * by these strings.
     */
    public static final String TX_COL_NAME = "Transaction";
    public static final String MATCH_COL_NAME = "Match Type";
    public static final String REMOVE_COL_NAME = "Remove";
    
    public TxGroupPropertiesFrame(Application app) {
        super(app);
        // The cast throws ClassCastException for applications whose policy is not a
        // TxGroupApplicationPolicy. The finder must be set before refreshUI below, because the
        // name panel reads its protocol.
        this.finder = ((TxGroupApplicationPolicy)app.getAppPolicy()).getFinder();
        setPreferredSize(new Dimension(640, 480));
        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(tabbedPane, BorderLayout.CENTER);
        refreshUI();
    }

    @Override
    protected void refreshUI() {
        // Finds or creates the application for the inherited policy in the current model; only the
        // optional Plugin Data tab uses these contents.
        AppContents contents = modelGraph.getAppModel().findOrCreateApplication(appPolicy).getAppContents(); 
        
        // The selection is saved by index before removeAll discards the tabs; for example, index 1
        // reselects Transactions after the rebuild.
        int selIndex = tabbedPane.getSelectedIndex();
        tabbedPane.removeAll();
        JPanel overviewTab = new JPanel(new MigLayout("flowy, fillx"));
        overviewTab.add(buildNamePanel(), "growx");
        tabbedPane.addTab("Overview", overviewTab);
        tabbedPane.addTab("Transactions", buildTransactionsTab());
        // The optional tab is added after the other two, so Overview and Transactions keep indexes
        // 0 and 1 whether or not it is shown.
        if (PluginDataHelper.showPluginDataTab())
        	tabbedPane.addTab("Plugin Data", buildPluginDataTab(contents));
        if (selIndex != -1) {
            // restore the selected tab
            tabbedPane.setSelectedIndex(selIndex);
        } 
        // The title is recomputed on each refresh from the policy's current label.
        setTitle("Properties for Tx Group " + appPolicy.getPrimaryLabel());
    }

    private JPanel buildNamePanel() {
        JPanel namePanel = new JPanel(new MigLayout("gapy 10"));
        namePanel.add(new JLabel("Name:"), "align right");
        final JTextField nameField = new JTextField(appPolicy.getPrimaryLabel());
        namePanel.add(nameField, "w 300, split, align left");
        // Only an admin connection can edit the name; the button's enabled state comes from its
        // admin action and the key listener below.
        nameField.setEnabled(SwingRmiAdminAction.isConnectedAsAdmin());
            
        final JButton updateNameButton = new JButton();
        nameField.addKeyListener(new KeyAdapter() {
            @Override
            public void keyReleased(KeyEvent e) {
                // This is re-evaluated on every key release, so a name of only spaces disables the
                // button; for example, "  " trims to length 0.
                updateNameButton.setEnabled(nameField.getText().trim().length() > 0);
            }
        });
        updateNameButton.setAction(new SwingRmiAdminAction("Update Name") {
            @Override
            public void actionPerformed(ActionEvent e) {
                String finalTxGroupName = nameField.getText();

                // Blank names and unchanged names end the action without a server call. The
                // comparison is exact and the text is not trimmed, so a name that differs only by
                // surrounding spaces still counts as a change.
                if (finalTxGroupName.trim().isEmpty())
                    return;
                if (finalTxGroupName.equals(appPolicy.getPrimaryLabel()))
                    return;

                // The revised configuration is derived from the client's current copy by swapping
                // in a renamed copy of this group; the untouched starting copy is sent with it.
                final TxGroupsConfiguration finalStartingTxGroupConfig = ClientTxGroupsConfiguration.getCurrentCopy();
                final TxGroupsConfiguration finalRevisedTxGroupConfig = finalStartingTxGroupConfig
                        .copyWithModifiedGroup(((TxGroupApplicationPolicy) appPolicy).getTxGroup().
                                copyWithRename(finalTxGroupName));
                // The server call goes through SwingRmiCall.start(). The action changes no local
                // state, so the frame's title changes only when refreshUI runs again.
                new SwingRmiCall("Renaming Tx Group") {
                    @Override
                    public void call() throws Exception {
                        ConsoleMain.getServerConnection().changeTxGroupsConfiguration(finalStartingTxGroupConfig,
                                finalRevisedTxGroupConfig);
                    }
                }.start();
            }
        });
        namePanel.add(updateNameButton, "gapleft 10, wrap");
        // Pressing Enter in the frame triggers the rename. Because refreshUI rebuilds this panel,
        // each rebuild registers the new button.
        getRootPane().setDefaultButton(updateNameButton);
        
        namePanel.add(new JLabel("Protocol:"), "align right");
        namePanel.add(new JLabel(finder.getProtocol().getLabel()), "");
        
        return namePanel;
    }
    
    /**
     * Build the tab listing the transactions of this Tx Group
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private Component buildTransactionsTab() {
        JPanel txGroupPanel =
                new JPanel(new MigLayout("fill, gapy 8, ins 10", "", "[][grow]"));
        final BlueJideTable table = new BlueJideTable() {
        	@Override
        	public int getRowHeight() {
        		return 32;
        	}
        };
        TxTableModel tableModel = new TxTableModel();

        // populate table with all Finders in this TxGroup
        Collection<ARequestMetricFieldsFinder> finders = finder.getFinders();
        // Each finder yields one row: its pattern or regex, its matching-type text, and a remove
        // panel bound to this group and finder. Both text cells keep the finder for menus and tool
        // tips.
        for (ARequestMetricFieldsFinder oneFinder : finders) {
            RequestPatternMatchingPolicy policy = oneFinder.getRequestPatternPolicy();
            Vector row = new Vector();
            row.add(new SimpleBlueJideNameCell(oneFinder, policy.getRequestPatternOrRegex()));
            row.add(new SimpleBlueJideNameCell(oneFinder, policy.getMatchingTypeText()));
            row.add(new RemoveTxFromTxGroupPanel(table, finder.getTxGroup(), oneFinder));
            tableModel.addRow(row);
        }
        
        // right-click = context menu etc
        table.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent evt) {
                if (SwingUtilities.isRightMouseButton(evt)) {
                    int row = table.rowAtPoint(evt.getPoint());
                    // rowAtPoint gives -1 for a click below the last row, so no menu is shown
                    // there.
                    if (row < 0)
                        return;
                    // The value is read through the table's current model, which is the filter's
                    // display model, so the row index refers to the visible rows.
                    SimpleBlueJideNameCell cell = (SimpleBlueJideNameCell)table.getValueAt(row, TX_COL_INDEX);
                    new TxGroupContextMenu(table, cell.oneFinder).show(evt); 
                }
            }
        });
        
        // Only the two text columns are searched. The filter wraps the already populated raw
        // model, and the table then shows the filter's display model.
        final BlueQuickTableFilterField filterField = table.createFilterField(tableModel, new int[] {TX_COL_INDEX, MATCH_COL_INDEX});
        table.setModel(filterField.getDisplayTableModel());
        
        // The row count and column widths are applied after the model swap, so they act on the
        // displayed model's columns.
        table.setRowCountText();
        setDefaultColumnWidths(table);
        txGroupPanel.add(filterField, "split");
        txGroupPanel.add(table.getRowCountLabel(), "wrap");
        JScrollPane component = new JScrollPane(table);
        txGroupPanel.add(component, "grow");
        return txGroupPanel;
    }

    /**
     * Context menu for one transaction row. It offers removal when allowed, copying the pattern or
     * regex, and whatever addOpenIfExactUrl adds for the finder.
     */
    private class TxGroupContextMenu extends ABasicContextMenu {
    	
    	public TxGroupContextMenu(Component c, ARequestMetricFieldsFinder oneFinder) {
    		
    		// For example, a group with 2 finders offers removal and one with 1 finder does not;
    		// an inactive group never offers it.
    		if (finder.isTxGroupActive() && finder.getTxGroup().getNumFinders() > 1)
    			// only offer removal while the group keeps at least one transaction
    			add(new JMenuItem(new RemoveTxFromTxGroup(c, finder.getTxGroup(), oneFinder)));
    		addCopyToClipboard(oneFinder.getRequestPatternPolicy().getRequestPatternOrRegex());
    		addOpenIfExactUrl(oneFinder);
    	}
    	
    }
    
    /**
     * Table cell that shows a text and keeps its finder. The plain tool tip text set in the
     * constructor registers the cell with Swing's tool tip support, and createToolTip supplies the
     * richer transaction tool tip.
     */
    private class SimpleBlueJideNameCell extends JLabel implements BlueJideNameCell {
        private final ARequestMetricFieldsFinder oneFinder;
        
        public SimpleBlueJideNameCell(ARequestMetricFieldsFinder oneFinder, String text) {
            this.oneFinder = oneFinder;
            this.setText(text);
            setToolTipText(oneFinder.toString());
        }

        @Override
        public JComponent renderCell() {
            return this;
        }

        @Override
        public boolean isZenlaVio() {
            return false;
        }

        @Override
        public Collection<String> getSearchStrings() {
            // Filtering matches only the displayed text: the pattern in the first column or the
            // match type in the second.
            return Collections.singleton(getText());
        }

        @Override
        public int getIdentifier() {
            return 0;   // not used here
        }
        
        @Override
        public JToolTip createToolTip(JComponent menu) {
            // The tool tip is built from the finder itself rather than from the toString text set
            // in the constructor.
            return new ATransactionDashboardTab.TransactionToolTip(menu, oneFinder);
        }
        
    }

    private class TxTableModel extends DefaultTableModel {
        public TxTableModel() {
            // Columns are added in index order, so TX_COL_INDEX 0, MATCH_COL_INDEX 1 and
            // REMOVE_COL_INDEX 2 line up with their names.
            addColumn(TX_COL_NAME);
            addColumn(MATCH_COL_NAME);
            addColumn(REMOVE_COL_NAME);
        }
        
        @SuppressWarnings("rawtypes")
        @Override
        public Class getColumnClass(int col) {
            // Column classes let the table choose renderers and editors by type: the remove column
            // holds panels, and both other columns hold name cells.
            switch (col) {
                case REMOVE_COL_INDEX:
                    return RemoveTxFromTxGroupPanel.class;
                default:
                    return SimpleBlueJideNameCell.class;
            }
        }

        @Override
        public boolean isCellEditable(int rowIndex, int columnIndex) {
            // Only the remove column is editable, so clicks can reach its panel while the text
            // columns stay read-only.
            return (columnIndex == REMOVE_COL_INDEX);
        }
    }
    
    /**
     * Columns are looked up by header name, so this works on any table whose model uses these
     * three headers; JTable.getColumn throws IllegalArgumentException if a header is missing.
     */
    public static void setDefaultColumnWidths(BlueTable table) {
        // Resizing a column adjusts the columns to its right. The remove column is pinned at 60
        // pixels because its minimum, preferred and maximum widths are equal.
        table.setAutoResizeMode(JTable.AUTO_RESIZE_SUBSEQUENT_COLUMNS);

        table.getColumn(TX_COL_NAME).setMinWidth(100);
        table.getColumn(TX_COL_NAME).setPreferredWidth(400);
        
        table.getColumn(MATCH_COL_NAME).setMinWidth(90);
        table.getColumn(MATCH_COL_NAME).setPreferredWidth(100);
        table.getColumn(MATCH_COL_NAME).setMaxWidth(200);

        table.getColumn(REMOVE_COL_NAME).setMinWidth(60);
        table.getColumn(REMOVE_COL_NAME).setPreferredWidth(60);
        table.getColumn(REMOVE_COL_NAME).setMaxWidth(60);

        // The remove column is marked interactive, which matches the editable column in
        // TxTableModel.
        table.setInteractiveColumns(new int[] {REMOVE_COL_INDEX});
        
    }
}
