/*
 * Shows the global AutoTrace defaults and a table of collectors, each with its own AutoTrace
 * settings, and lets an admin change either one. refreshUI rebuilds the whole content pane from a
 * fresh copy of the license configuration. It runs when the license-change listener fires or when
 * the panel becomes visible. Each edit goes through the modal editAutoTrace dialog, and the
 * accepted result is sent to the server in a SwingRmiCall. The panel never edits its own snapshot,
 * so new values appear only when refreshUI runs again. Table rows hold AutoTraceConfigCell panels
 * that are built again on every render.
 */
package com.zenlavio.factfinder.ui.admin.collectors;

import com.zenlavio.factfinder.ui.admin.AbstractAdminPanel;
import com.zenlavio.factfinder.ui.admin.AdminAction;
import com.zenlavio.factfinder.ui.admin.AdminCategoryAction;
import com.zenlavio.factfinder.ui.admin.AdminFrame;
import com.zenlavio.factfinder.ui.admin.AdminPanel;
import com.zenlavio.factfinder.ui.components.BlueJideTable;
import com.zenlavio.factfinder.ui.components.BlueLabel;
import com.zenlavio.factfinder.ui.components.BlueQuickTableFilterField;
import com.zenlavio.factfinder.ui.components.ValidatingNumberField;
import com.zenlavio.factfinder.ui.components.model.FilterCheckboxTableModel;
import com.zenlavio.factfinder.ui.console.ClientCollectorLicenseConfiguration;
import com.zenlavio.factfinder.ui.console.ConsoleMain;
import com.zenlavio.factfinder.ui.console.SwingRmiAdminAction;
import com.zenlavio.factfinder.ui.console.SwingRmiCall;
import com.zenlavio.factfinder.ui.help.ContextualHelpButton;
import com.zenlavio.factfinder.ui.plaf.ZenlaVioColors;
import com.zenlavio.factfinder.ui.util.BlueJideNameCell;
import com.zenlavio.ms.server.Globals;
import com.zenlavio.ms.server.license.AutoTraceConfig;
import com.zenlavio.ms.server.license.CollectorLicenseConfiguration;
import com.zenlavio.util.BlueCollections;
import com.zenlavio.util.BlueEventListener;
import com.zenlavio.util.CollectionUtils;
import com.jidesoft.grid.TableModelWrapperUtils;

import java.awt.Component;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.TreeSet;
import java.util.Vector;

import javax.swing.Icon;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTable;
import javax.swing.JToolTip;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableModel;

import net.miginfocom.swing.MigLayout;

public class AutoTraceConfigPanel extends AbstractAdminPanel {
    public static final AdminAction ACTION = new AdminAction(
            "autoTrace",
            "AutoTrace",
            "Collector AutoTrace");
    /**
     * Snapshot that refreshUI takes. Every link handler and the "Customized" select link compare
     * against the global defaults in this copy, so they use the values last shown, not any later
     * server state.
     */
    private CollectorLicenseConfiguration collectorLicenseConfiguration;
    /**
     * Kept in a field so the listener that init registers stays referenced by the panel itself.
     */
    private BlueEventListener licenseChangeListener;

    /**
     * table and qtff are replaced on every refreshUI call. The old qtff is read only to carry its
     * search text over to the new one.
     */
    private BlueJideTable table;
    private BlueQuickTableFilterField qtff;
    /**
     * Column indexes into the underlying AutoTraceCollectorTableModel. Each row vector built in
     * refreshUI must add its three values in this order.
     */
    private static final int SELECT_COLUMN = 0;
    private static final int COLLECTOR_NAME_COLUMN = 1;
    private static final int AUTOTRACE_CONFIG_COLUMN = 2;

    private static final String slowTxThresholdLabelText = "Slow transaction threshold (in ms):";

    private static final String slowTxLimitLabelText = "Limit on number of slow transactions:";

    private static final String errorLimitLabelText = "Limit on number of error transactions:";

    private static final String slowTxThresholdTip =
            "Transactions that take longer than this amount of time (in ms) will be gathered by AutoTrace.";

    private static final String slowTxLimitTip =
            "Limit on the number of slow transactions that will be gathered by AutoTrace in a single 15 second interval.";

    private static final String errorLimitTip =
            "Limit on the number of transactions determined to be errors that will be gathered by AutoTrace in a single 15 second interval.";

    private static final String autotraceHelpId = "TracingAutoTraceConfig";

    /**
     * Lower bound for the threshold field in the editor, read once at class load from the config
     * key, defaulting to 1. The two caps below set the upper bounds of the limit fields the same
     * way, with a default of 1000.
     */
    private static int SLOWTX_THRESHOLD_MIN = Globals.getConfigInt(
            "zenlavio.factfinder.autotrace.min.time.threshold", 1);

    private static int SLOWTX_CAP_MAX = Globals.getConfigInt(
            "zenlavio.factfinder.autotrace.max.time.count", 1000);

    private static int ERRORTX_CAP_MAX = Globals.getConfigInt(
            "zenlavio.factfinder.autotrace.max.error.count", 1000);

    public AutoTraceConfigPanel(AdminFrame adminFrame) {
        super(adminFrame, ACTION, AdminCategoryAction.COLLECTORS);
    }

    /**
     * Registers two triggers for refreshUI: the license-change listener, and a hierarchy listener
     * for the moment the panel is shown. The table is not built here; it appears only once
     * refreshUI runs while the panel is showing.
     */
    public AdminPanel init() {
        super.init();
        licenseChangeListener = new BlueEventListener() {
            @Override
            public void eventHappened(Object context) {
                refreshUI();
            }
        };
        ClientCollectorLicenseConfiguration.addListener(licenseChangeListener);
        addHierarchyListener(new HierarchyListener() {
            @Override
            public void hierarchyChanged(HierarchyEvent e) {
                // SHOWING_CHANGED fires on both show and hide, so the isShowing test limits the
                // refresh to becoming visible. This picks up any license change that refreshUI
                // ignored while the panel was hidden.
                if ((HierarchyEvent.SHOWING_CHANGED & e.getChangeFlags()) != 0 && isShowing()) {
                    refreshUI();
                }
            }
        });
        return this;
    }

    public String getSubheading() {
        return "Collector AutoTrace settings to gather transaction trace data automatically";
    }

    /**
     * Column classes let the table choose a check-box renderer for the select column. Editability
     * follows each row's AutoTraceConfigCell.
     */
    private class AutoTraceCollectorTableModel extends DefaultTableModel {
        @Override
        public Class<?> getColumnClass(int columnIndex) {
            switch(columnIndex) {
                case SELECT_COLUMN:
                    return Boolean.class;
                case COLLECTOR_NAME_COLUMN:
                    return String.class;
                case AUTOTRACE_CONFIG_COLUMN:
                    return AutoTraceConfigCell.class;
                default:
                    return String.class;
            }
        }

        @Override
        public boolean isCellEditable(int rowIndex, int columnIndex) {
            // A collector that does not support AutoTrace makes its whole row read-only, including
            // the select box, whose value is null in such rows. Otherwise every column except the
            // collector name can be edited.
            Object autoTraceConfigCell = getValueAt(rowIndex, AUTOTRACE_CONFIG_COLUMN);
            if (autoTraceConfigCell instanceof AutoTraceConfigCell && !((AutoTraceConfigCell)autoTraceConfigCell).isAutoTraceSupported()) {
                return false;
            } else {
                return columnIndex != COLLECTOR_NAME_COLUMN;
            }
        }
    }

    /**
     * Holds one collector's machine id, display name, collector-specific config (null means it has
     * none) and support flag. It also serves as the component that draws its own table cell.
     */
    private class AutoTraceConfigCell extends JPanel implements BlueJideNameCell {
        private final AutoTraceConfig atc;
        private final String machineId;
        private final String friendlyName;
        private final boolean autoTraceSupported;

        public AutoTraceConfigCell(String machineId, String friendlyName, AutoTraceConfig atc, boolean autoTraceSupported) {
            this.machineId = machineId;
            this.atc = atc;
            this.friendlyName = friendlyName;
            this.autoTraceSupported = autoTraceSupported;

            // The config column is made interactive in refreshUI, so the links inside this panel
            // can receive clicks. Removing the editor when the pointer leaves stops a stale editor
            // from staying over the row.
            addMouseListener(new MouseAdapter() {
                /**
                 * Removes the in-place editor as soon as the cell stops being hovered.
                 */
                public void mouseExited(MouseEvent e) {
                    table.removeEditor();
                }
            });
        }

        /**
         * Clears and refills this panel on each render, so the links always reflect the current
         * atc and the global defaults. The layout has three columns at 65%, 10% and 25%: label,
         * value, link.
         */
        public JComponent renderCell() {
            removeAll();
            setLayout(new MigLayout("fillx, wrap 3", "[65%!][10%!][25%!]"));
            // Unsupported collectors get only a notice, with no links, so nothing can be
            // configured for them.
            if (!autoTraceSupported) {
                JLabel helpField = new JLabel("<html><font color=gray>AutoTrace is not supported on this Collector version.");
                helpField.setToolTipText("This Collector must be upgraded to enable AutoTrace capabilities.");
                add(helpField, "span 2");
                return this;
            }
            AdminHyperlink customizeLink = new AdminHyperlink("<html><font color='" + ZenlaVioColors.LINK_BLUE_HEX + "'><a href='foo'>Configure...</a></font>");
            customizeLink.addHyperlinkListener(new HyperlinkListener() {
                @Override
                public void hyperlinkUpdate(HyperlinkEvent e) {
                    if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
                        // With no collector-specific config, the dialog starts from a copy of the
                        // global defaults. The previous value sent to the server is still atc,
                        // which may be null.
                        AutoTraceConfig result = editAutoTrace(
                                Collections.singleton(friendlyName),
                                atc == null ? new AutoTraceConfig(collectorLicenseConfiguration.getGlobalAutoTraceConfig()) : atc);
                        if (result != null && result.isAcceptable()) {
                            final AutoTraceConfig updatedConfig = result;
                            new SwingRmiCall("Changing AutoTrace Config") {
                                public void call() throws Exception {
                                    // Sends the machine id, the config this cell was built with,
                                    // and the new config.
                                    ConsoleMain.getServerConnection().changeCollectorAutoTraceConfig(machineId, atc, updatedConfig);
                                }
                            }.start();
                        }
                    }
                }
            });
            // A config equal to the global defaults counts as "using defaults", exactly like null.
            // Only differing configs get a "Use Defaults" link.
            if (atc == null || atc.equals(collectorLicenseConfiguration.getGlobalAutoTraceConfig())) {
                add(new JLabel("<html><font color=gray>(using defaults)</font>"), "span 2");
                add(customizeLink);
            } else {
                AdminHyperlink useDefaultsLink = new AdminHyperlink("<html><font color='" + ZenlaVioColors.LINK_BLUE_HEX + "'><a href='foo'>Use Defaults</a></font>");
                useDefaultsLink.addHyperlinkListener(new HyperlinkListener() {
                    @Override
                    public void hyperlinkUpdate(HyperlinkEvent e) {
                        if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
                            new SwingRmiCall("Changing AutoTrace Config") {
                                public void call() throws Exception {
                                    // Passing null as the new config returns this collector to the
                                    // global defaults.
                                    ConsoleMain.getServerConnection().changeCollectorAutoTraceConfig(machineId, atc, null);
                                }
                            }.start();
                        }
                    }
                });
                // When AutoTrace is off for this collector, the three numbers are not shown. Two
                // blank labels pad the second grid row, so "Use Defaults" lands in the link column
                // under "Configure...".
                if (!atc.isAutoTraceOn()) {
                    JLabel autoTraceEnabled = new JLabel("<html><b>AutoTrace enabled:");
                    JLabel autoTraceEnabledValue = new JLabel("<html><b>no");
                    autoTraceEnabled.setToolTipText("AutoTrace has been disabled for this specific Collector.");
                    autoTraceEnabledValue.setToolTipText("AutoTrace has been disabled for this specific Collector.");
                    add(autoTraceEnabled);
                    add(autoTraceEnabledValue);
                    add(customizeLink);
                    add(new JLabel(""), "wrap");
                    add(new JLabel(""), "span 2");
                    add(useDefaultsLink);
                } else {
                    // Each value that differs from the global default is shown in bold. For
                    // example, with a global threshold of 100 and a collector threshold of 250,
                    // only the threshold label and value are bold, while equal limits stay plain.
                    AutoTraceConfig globalConfig = collectorLicenseConfiguration.getGlobalAutoTraceConfig();
                    boolean slowTxThresholdChanged = globalConfig.getSlowTimeThresholdMillis() != atc.getSlowTimeThresholdMillis();
                    boolean slowTxLimitChanged = globalConfig.getCapNumSlowTx() != atc.getCapNumSlowTx();
                    boolean errorLimitChanged = globalConfig.getCapNumErrors() != atc.getCapNumErrors();
                    add(new JLabel((slowTxThresholdChanged ? "<html><b>" : "") + slowTxThresholdLabelText));
                    add(new JLabel((slowTxThresholdChanged ? "<html><b>" : "") + atc.getSlowTimeThresholdMillis()));
                    add(customizeLink);
                    add(new JLabel((slowTxLimitChanged ? "<html><b>" : "") + slowTxLimitLabelText));
                    add(new JLabel((slowTxLimitChanged ? "<html><b>" : "") + atc.getCapNumSlowTx()));
                    // Empty filler that keeps the third column aligned, so "Use Defaults" ends up
                    // on the error-limit row.
                    add(new JLabel(""));
                    add(new JLabel((errorLimitChanged ? "<html><b>" : "") + errorLimitLabelText));
                    add(new JLabel((errorLimitChanged ? "<html><b>" : "") + atc.getCapNumErrors()));
                    add(useDefaultsLink);
                }
            }
            return this;
        }

        /**
         * Returning null means this cell supplies no tooltip of its own.
         */
        public JToolTip createToolTip(JComponent jComponent) {
            return null;
        }

        /**
         * An empty set means the cell adds no text to quick-filter searches. Filtering is done on
         * the collector name column only.
         */
        public Collection<String> getSearchStrings() {
            return BlueCollections.EMPTY_SET;
        }

        public boolean isZenlaVio() {
            return false;
        }

        public boolean isAutoTraceSupported() {
            return autoTraceSupported;
        }

        /**
         * Identity hash, so two cells with equal contents still count as different.
         */
        public int getIdentifier() {
            return System.identityHashCode(this);
        }
    }

    /**
     * Builds a help button for the AutoTrace help topic, with the given explanation as its
     * tooltip.
     */
    private JLabel buildInfoTip(String text) {
        JLabel tip = new ContextualHelpButton(autotraceHelpId, true);
        tip.setToolTipText(text);
        return tip;
    }

    @Override
    public void refreshUI() {
        // Skipped while hidden. The hierarchy listener runs it again once the panel is shown.
        if (!isShowing()) {
            return;
        }
        collectorLicenseConfiguration = ClientCollectorLicenseConfiguration.getCurrentCopy();
        // Four-column grid. Eight rows shrink to fit the defaults block and the controls, and the
        // last row grows to give the table the spare height.
        getContentPane().setLayout(new MigLayout("fill, wrap 4", "", "[shrink][shrink][shrink][shrink][shrink][shrink][shrink][shrink][grow]"));
        getContentPane().removeAll();

        AdminHyperlink customizeLink = new AdminHyperlink("<html><font color='" + ZenlaVioColors.LINK_BLUE_HEX + "'><a href='foo'>Configure...</a></font>");
        customizeLink.addHyperlinkListener(new HyperlinkListener() {
            @Override
            public void hyperlinkUpdate(HyperlinkEvent e) {
                if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
                    final AutoTraceConfig result = editAutoTrace(
                            Collections.singleton("AutoTrace Defaults"),
                            collectorLicenseConfiguration.getGlobalAutoTraceConfig());
                    if (result != null && result.isAcceptable()) {
                        new SwingRmiCall("Changing AutoTrace Config") {
                            public void call() throws Exception {
                                // Sends both the defaults currently displayed and the edited
                                // result.
                                ConsoleMain.getServerConnection().changeGlobalAutoTraceConfig(
                                        collectorLicenseConfiguration.getGlobalAutoTraceConfig(), result);
                            }
                        }.start();
                    }
                }
            }
        });

        getContentPane().add(new JLabel("<html><b>AutoTrace Defaults"));
        getContentPane().add(customizeLink, "wrap");
        getContentPane().add(new JLabel("AutoTrace enabled:"));
        getContentPane().add(new JLabel(collectorLicenseConfiguration.getGlobalAutoTraceConfig().isAutoTraceOn() ? "yes" : "no"), "wrap");
        getContentPane().add(new JLabel(slowTxThresholdLabelText));
        getContentPane().add(new JLabel("" + collectorLicenseConfiguration.getGlobalAutoTraceConfig().getSlowTimeThresholdMillis()));
        getContentPane().add(buildInfoTip(slowTxThresholdTip), "wrap");
        getContentPane().add(new JLabel(slowTxLimitLabelText));
        getContentPane().add(new JLabel("" + collectorLicenseConfiguration.getGlobalAutoTraceConfig().getCapNumSlowTx()));
        getContentPane().add(buildInfoTip(slowTxLimitTip), "wrap");
        getContentPane().add(new JLabel(errorLimitLabelText));
        getContentPane().add(new JLabel("" + collectorLicenseConfiguration.getGlobalAutoTraceConfig().getCapNumErrors()));
        getContentPane().add(buildInfoTip(errorLimitTip), "wrap");
        getContentPane().add(new JSeparator(), "growx, gap bottom 10, span, wrap");

        // Overrides the select-all panel with three links. They write straight into the innermost
        // model's select column, so they also change rows the quick filter currently hides.
        table = new BlueJideTable() {
            @Override
            public JComponent getSelectAllPanel() {
                JEditorPane selectLinks = new JEditorPane(
                        "text/html",
                        "<html>Select: <font color='" + ZenlaVioColors.LINK_BLUE_HEX + "'><a href='all'>All</a></font>, <font color='" + ZenlaVioColors.LINK_BLUE_HEX + "'><a href='none'>None</a></font>, <font color='" + ZenlaVioColors.LINK_BLUE_HEX + "'><a href='customized'>Customized</a></font>");
                selectLinks.setEditable(false);
                selectLinks.setOpaque(false);
                selectLinks.setBackground(ZenlaVioColors.TRANSPARENT);
                selectLinks.addHyperlinkListener(new HyperlinkListener() {
                    public void hyperlinkUpdate(HyperlinkEvent evt) {
                        TableModel actualTableModel =
                                TableModelWrapperUtils.getActualTableModel(getModel());
                        if (evt.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
                            // "All" and "None" skip unsupported rows, whose select value must stay
                            // null.
                            if (evt.getDescription().equals("all")) {
                                for (int row = 0; row < actualTableModel.getRowCount(); row++) {
                                    Object autoTraceConfigCell = actualTableModel.getValueAt(row, AUTOTRACE_CONFIG_COLUMN);
                                    if (autoTraceConfigCell instanceof AutoTraceConfigCell && ((AutoTraceConfigCell) autoTraceConfigCell).isAutoTraceSupported()) {
                                        actualTableModel.setValueAt(true, row, SELECT_COLUMN);
                                    }
                                }
                            } else if (evt.getDescription().equals("none")) {
                                for (int row = actualTableModel.getRowCount() - 1; row >= 0; row--) {
                                    Object autoTraceConfigCell = actualTableModel.getValueAt(row, AUTOTRACE_CONFIG_COLUMN);
                                    if (autoTraceConfigCell instanceof AutoTraceConfigCell && ((AutoTraceConfigCell) autoTraceConfigCell).isAutoTraceSupported()) {
                                        actualTableModel.setValueAt(false, row, SELECT_COLUMN);
                                    }
                                }
                            } else if (evt.getDescription().equals("customized")) {
                                for (int row = actualTableModel.getRowCount() - 1; row >= 0; row--) {
                                    Object autoTraceObj = actualTableModel.getValueAt(row, AUTOTRACE_CONFIG_COLUMN);
                                    if (autoTraceObj instanceof AutoTraceConfigCell) {
                                        AutoTraceConfigCell autoTraceConfigCell = (AutoTraceConfigCell)autoTraceObj;
                                        if (autoTraceConfigCell.isAutoTraceSupported()) {
                                            // Sets each row to whether it has its own config that
                                            // differs from the global defaults, and clears the
                                            // rest. A collector whose atc equals the defaults is
                                            // deselected, just like one with a null atc.
                                            actualTableModel.setValueAt((autoTraceConfigCell.atc != null && !autoTraceConfigCell.atc.equals(collectorLicenseConfiguration.getGlobalAutoTraceConfig())), row, SELECT_COLUMN);
                                        }
                                    }
                                }
                            }
                            // Lets rows resize after the select values change.
                            table.revalidate();
                        }
                    }
                });
                return selectLinks;
            }
        };
        table.setRowResizable(true);
        table.setVariousRowHeights(true);
        table.setRowAutoResizes(true);
        // One renderer for every column, chosen by value type. Null draws a blank cell, which is
        // how unsupported rows show no check box. Config cells draw themselves. Other components
        // are used as they are, and anything else goes to the table's renderer for that class, for
        // example a Boolean select value gets a check box.
        table.setDefaultCellRenderer(new DefaultTableCellRenderer() {
            public Component getTableCellRendererComponent(JTable tableIn, Object valueIn, boolean isSelectedIn, boolean hasFocusIn, int rowIn, int columnIn) {
                if (valueIn == null) {
                    return super.getTableCellRendererComponent(tableIn, valueIn, isSelectedIn, hasFocusIn, rowIn, columnIn);
                } else if (valueIn instanceof AutoTraceConfigCell) {
                    AutoTraceConfigCell cell = (AutoTraceConfigCell) valueIn;

                    // Set before renderCell so the panel follows the row's selection highlight.
                    cell.setBackground(isSelectedIn ? tableIn.getSelectionBackground() : tableIn.getBackground());

                    return cell.renderCell();
                } else if (valueIn instanceof Component) {
                    return (Component) valueIn;
                } else {
                    return tableIn.getDefaultRenderer(valueIn.getClass()).getTableCellRendererComponent(tableIn, valueIn, isSelectedIn, hasFocusIn, rowIn, columnIn);
                }
            }
        });
        AutoTraceCollectorTableModel model = new AutoTraceCollectorTableModel();
        model.addColumn("Select");
        model.addColumn("Collector");
        model.addColumn("AutoTrace settings");
        ArrayList<CollectorLicenseConfiguration.LicenseEntry> allLicenseEntries = new ArrayList<>(collectorLicenseConfiguration.getLicenseEntries());
        for (final CollectorLicenseConfiguration.LicenseEntry entry : allLicenseEntries) {
            Vector<Object> row = new Vector<>();
            // Unsupported collectors get null instead of false, which the renderer draws as empty
            // and which the model treats as read-only.
            row.add(entry.isAutoTraceSupported() ? Boolean.FALSE : null);
            row.add(getCollectorString(entry));
            row.add(new AutoTraceConfigCell(
                    entry.getMachineIdentityPolicy().getId(),
                    entry.getMachineIdentityPolicy().getLastKnownName(),
                    entry.getCollectorSpecificAutoTraceConfig(),
                    entry.isAutoTraceSupported()));
            model.addRow(row);
        }
        // Carries the user's filter text across rebuilds. Without it, every license change would
        // clear the search box.
        String oldSearchText = qtff != null ? qtff.getSearchingText() : null;
        qtff = table.createFilterField(model, new int[]{COLLECTOR_NAME_COLUMN});
        if (oldSearchText != null) {
            qtff.setSearchingText(oldSearchText);
        }

        // Final chain: base model, quick-filter display model, then the check-box filter model set
        // on the table. It supports "Show Only Selected Collectors".
        FilterCheckboxTableModel selectCheckboxTableModel = new FilterCheckboxTableModel(qtff.getDisplayTableModel(), table);
        table.setModel(selectCheckboxTableModel);

        table.getColumn("Select").setMaxWidth(42);
        table.getColumn("Collector").setPreferredWidth(100);
        // Setting both min and max fixes the config column at 420 pixels, which the cell's
        // percentage layout relies on.
        table.getColumn(model.getColumnName(AUTOTRACE_CONFIG_COLUMN)).setMinWidth(420);
        table.getColumn(model.getColumnName(AUTOTRACE_CONFIG_COLUMN)).setMaxWidth(420);
        table.setColumnSortable(SELECT_COLUMN, false);
        table.setColumnSortable(AUTOTRACE_CONFIG_COLUMN, false);

        getContentPane().add(table.createSelectOnlyCheckbox("Show Only Selected Collectors"), "span, split");
        getContentPane().add(qtff, "w 170:170, growx, span 2");
        getContentPane().add(table.getRowCountLabel());
        getContentPane().add(table.getSelectAllPanel(), "gap left 5, gap right 20, span, wrap");

        AdminHyperlink customizeSelectionLink = new AdminHyperlink("<html><font color='" + ZenlaVioColors.LINK_BLUE_HEX + "'><a href='foo'>Configure Selected Collectors...</a></font>");
        customizeSelectionLink.addHyperlinkListener(new HyperlinkListener() {
            @Override
            public void hyperlinkUpdate(HyperlinkEvent e) {
                if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
                    final HashSet<AutoTraceConfigCell> setThese = new HashSet<>();
                    // Reads the unfiltered base model, so selected rows hidden by the search
                    // filter are included too.
                    for (int row = 0; row < model.getRowCount(); row++) {
                        if (Boolean.TRUE.equals(model.getValueAt(row, SELECT_COLUMN)))
                            setThese.add((AutoTraceConfigCell) model.getValueAt(row, AUTOTRACE_CONFIG_COLUMN));
                    }
                    // With nothing selected, no dialog opens.
                    if (setThese.isEmpty()) {
                        return;
                    }
                    // A TreeSet gives the dialog header the names in sorted order.
                    Set<String> sortedNames = new TreeSet<>();
                    for (AutoTraceConfigCell atcc : setThese) {
                        sortedNames.add(atcc.friendlyName);
                    }
                    // Every selected collector starts from the global defaults, not from its own
                    // values, and all of them receive the same result.
                    final AutoTraceConfig result = editAutoTrace(
                            sortedNames,
                            new AutoTraceConfig(collectorLicenseConfiguration.getGlobalAutoTraceConfig()));

                    if (result != null && result.isAcceptable()) {
                        new SwingRmiCall("Changing AutoTrace Config") {
                            public void call() throws Exception {
                                for (AutoTraceConfigCell atcc : setThese) {
                                    // One server call per collector, each with that collector's
                                    // own previous config.
                                    ConsoleMain.getServerConnection().changeCollectorAutoTraceConfig(atcc.machineId, atcc.atc, result);
                                }
                            }
                        }.start();
                    }
                }
            }
        });

        AdminHyperlink useDefaultsForSelectionLink = new AdminHyperlink("<html><font color='" + ZenlaVioColors.LINK_BLUE_HEX + "'><a href='foo'>Use Defaults for Selected Collectors</a></font>");
        useDefaultsForSelectionLink.addHyperlinkListener(new HyperlinkListener() {
            @Override
            public void hyperlinkUpdate(HyperlinkEvent e) {
                if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
                    // Like the configure link, this collects selected rows across the whole
                    // unfiltered model. It then resets each one to the defaults by sending null.
                    final HashSet<AutoTraceConfigCell> useDefaults = new HashSet<>();
                    for (int row = 0; row < model.getRowCount(); row++) {
                        if (Boolean.TRUE.equals(model.getValueAt(row, SELECT_COLUMN)))
                            useDefaults.add((AutoTraceConfigCell) model.getValueAt(row, AUTOTRACE_CONFIG_COLUMN));
                    }
                    new SwingRmiCall("Changing AutoTrace Config") {
                        public void call() throws Exception {
                            for (AutoTraceConfigCell atcc : useDefaults) {
                                ConsoleMain.getServerConnection().changeCollectorAutoTraceConfig(atcc.machineId, atcc.atc, null);
                            }
                        }
                    }.start();
                }
            }
        });

        getContentPane().add(customizeSelectionLink, "span 3");
        getContentPane().add(useDefaultsForSelectionLink, "right, wrap");

        // Horizontal scrolling is off. Column widths and the fixed config column set the table
        // width.
        JScrollPane scrollPane = new JScrollPane(table,
                JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
                JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        getContentPane().add(scrollPane, "center, span, grow");

        table.setRowCountText();
        // Only the config column receives mouse interaction, which lets its embedded links be
        // clicked.
        table.setInteractiveColumns(new int[]{AUTOTRACE_CONFIG_COLUMN});
    }

    /**
     * Picks the first identifier available: last known name, then the comma-joined IPs, then the
     * last connection address, then the machine id, and finally "???" when none is present.
     */
    private String getCollectorString(CollectorLicenseConfiguration.LicenseEntry entry) {
        if (entry.getMachineIdentityPolicy().getLastKnownName() != null) {
            return entry.getMachineIdentityPolicy().getLastKnownName();
        } else if (!entry.getMachineIdentityPolicy().getIPs().isEmpty()) {
            return CollectionUtils.toSimpleCommaSeparatedList(entry.getMachineIdentityPolicy().getIPs());
        } else if (entry.getLastConnectionAddress() != null) {
            return entry.getLastConnectionAddress().toString();
        } else if (entry.getMachineIdentityPolicy().getId() != null) {
            return entry.getMachineIdentityPolicy().getId();
        } else {
            return "???";
        }
    }

    /**
     * Returns the edited config, or null when the user cancels or closes the window. Callers still
     * check isAcceptable before sending anything.
     */
    public AutoTraceConfig editAutoTrace(Set<String> friendlyNames, AutoTraceConfig config) {
        AutoTraceEditorDialog dialog = new AutoTraceEditorDialog(friendlyNames, config);
        dialog.pack();
        dialog.setLocationRelativeTo(this);
        dialog.setResizable(false);
        // The dialog is modal, so this call blocks until propertyChange hides it. Only then is the
        // result read and the dialog disposed.
        dialog.setVisible(true);
        AutoTraceConfig result = dialog.getConfigIfValid();
        dialog.dispose();
        return result;
    }

    /**
     * An HTML link pane with a transparent background. It is enabled at creation only if the
     * console is connected as admin, and it ignores clicks made while not connected as admin.
     */
    private static class AdminHyperlink extends JEditorPane {
        /**
         * The action's enabled state is mirrored onto this link through the setEnabled override.
         * Its actionPerformed does nothing.
         */
        private final SwingRmiAdminAction adminAction = new SwingRmiAdminAction("Just for the callback") {
            public void actionPerformed(ActionEvent actionEvent) {
                // no action; only the enabled-state callback is used
            }
            public void setEnabled(boolean enabled) {
                super.setEnabled(enabled);
                AdminHyperlink.this.setEnabled(enabled);
            }
        };

        public AdminHyperlink(String html) {
            super("text/html", html);
            setOpaque(false);
            setEditable(false);
            setBackground(ZenlaVioColors.TRANSPARENT);
            setAlignmentX(JEditorPane.RIGHT_ALIGNMENT);
            setEnabled(SwingRmiAdminAction.isConnectedAsAdmin());
        }

        @Override
        public void addHyperlinkListener(final HyperlinkListener hyperlinkListener) {
            // Wraps each listener so the admin check runs on every event at the time of the click,
            // not only when the link is created.
            super.addHyperlinkListener(new HyperlinkListener() {
                public void hyperlinkUpdate(HyperlinkEvent event) {
                    if (!SwingRmiAdminAction.isConnectedAsAdmin()) {
                        return;
                    }
                    hyperlinkListener.hyperlinkUpdate(event);
                }
            });
        }
    }

    /**
     * Form with an enabled box and three bounded number fields. It starts from the given config,
     * or from 100, 100 and 50 when config is null.
     */
    private static class AutoTraceEditorPanel extends JPanel {
        private JCheckBox onEditor;
        private ValidatingNumberField slowTxThreshold;
        private ValidatingNumberField slowTxCap;
        private ValidatingNumberField errorTxCap;
        private ValidatingNumberField[] fieldsToValidate;

        public AutoTraceEditorPanel(Set<String> friendlyNames, AutoTraceConfig config) {
            super(new MigLayout("fillx, wrap 2", "[220!][100!]"));
            setOpaque(false);

            onEditor = new JCheckBox((Icon)null, config == null ? true : config.isAutoTraceOn());
            slowTxThreshold = new ValidatingNumberField(
                    config == null ? 100 : (int)config.getSlowTimeThresholdMillis(),
                    SLOWTX_THRESHOLD_MIN,
                    Integer.MAX_VALUE);
            slowTxCap = new ValidatingNumberField(
                    config == null ? 100 : (int)config.getCapNumSlowTx(),
                    0,
                    SLOWTX_CAP_MAX);
            errorTxCap = new ValidatingNumberField(
                    config == null ? 50 : (int)config.getCapNumErrors(),
                    0,
                    ERRORTX_CAP_MAX);
            // Sets both the validation order and the focus order: threshold, slow limit, then
            // error limit.
            fieldsToValidate = new ValidatingNumberField[]{slowTxThreshold, slowTxCap, errorTxCap};

            // Each tooltip adds the field's allowed range below the explanation.
            slowTxThreshold.setToolTipText("<html>" + slowTxThresholdTip + "<br>" + slowTxThreshold.getLimitsText());
            slowTxCap.setToolTipText("<html>" + slowTxLimitTip + "<br>" + slowTxCap.getLimitsText());
            errorTxCap.setToolTipText("<html>" + errorLimitTip + "<br>" + errorTxCap.getLimitsText());

            // The header lists every collector being edited. variableHeight lets a long list wrap
            // up to the given height.
            add(new BlueLabel("<html><b>" + CollectionUtils.toSimpleCommaSeparatedList(friendlyNames) + ":").html().variableHeight(256), "span 2");
            add(new JLabel("AutoTrace enabled:"));
            add(onEditor);
            add(new JLabel(slowTxThresholdLabelText));
            add(slowTxThreshold, "w 100!");
            add(new JLabel(slowTxLimitLabelText));
            add(slowTxCap, "w 100!");
            add(new JLabel(errorLimitLabelText));
            add(errorTxCap, "w 100!");
        }

        /**
         * True only if all three fields hold values within their bounds.
         */
        public boolean hasValidValues() {
            for (ValidatingNumberField field : fieldsToValidate) {
                if (!field.hasValidValue()) {
                    return false;
                }
            }
            return true;
        }

        /**
         * Focuses only the first invalid field in fieldsToValidate order and shows its popup, so
         * the user fixes one field at a time.
         */
        public void focusOnInvalidField() {
            for (ValidatingNumberField field : fieldsToValidate) {
                if (!field.hasValidValue()) {
                    field.requestFocusInWindow();
                    field.showInvalidPopup();
                    break;
                }
            }
        }

        /**
         * Builds a new config from the current widget states. It does not check them; the dialog
         * calls hasValidValues before accepting Save.
         */
        public AutoTraceConfig getAutoTraceConfig() {
            return new AutoTraceConfig(
                    onEditor.isSelected(),
                    slowTxThreshold.getValue(),
                    slowTxCap.getValue(),
                    errorTxCap.getValue());
        }
    }

    /**
     * Modal Save/Cancel dialog around an AutoTraceEditorPanel. A null editor field marks a cancel,
     * which getConfigIfValid then reports as null.
     */
    private static class AutoTraceEditorDialog extends JDialog implements PropertyChangeListener {
        private AutoTraceEditorPanel editor;
        private JOptionPane optionPane;
        private final Object[] options = { "Save", "Cancel" };
        public AutoTraceEditorDialog(Set<String> nodeName, AutoTraceConfig config) {
            // A null owner frame with modal set to true.
            super((Frame)null, true);
            setTitle("Edit AutoTrace Config");
            editor = new AutoTraceEditorPanel(nodeName, config);
            optionPane = new JOptionPane(
                    editor,
                    JOptionPane.PLAIN_MESSAGE,
                    JOptionPane.YES_NO_OPTION,
                    null,
                    options);
            getContentPane().add(optionPane);

            // Closing the window does not hide the dialog directly. Instead it sets CLOSED_OPTION,
            // so propertyChange handles the close the same way as Cancel.
            setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
            addWindowListener(new WindowAdapter() {
                public void windowClosing(WindowEvent we) {
                    optionPane.setValue(new Integer(
                            JOptionPane.CLOSED_OPTION));
                }
            });
            optionPane.addPropertyChangeListener(this);
        }

        public AutoTraceConfig getConfigIfValid() {
            return editor != null ? editor.getAutoTraceConfig() : null;
        }

        public void propertyChange(PropertyChangeEvent e) {
            String prop = e.getPropertyName();

            // Reacts only while the dialog is visible and only to value changes on its own option
            // pane.
            if (isVisible() && (e.getSource() == optionPane)
                    && (JOptionPane.VALUE_PROPERTY.equals(prop) ||
                        JOptionPane.INPUT_VALUE_PROPERTY.equals(prop))) {

                Object value = optionPane.getValue();
                // This event comes from the reset below and is ignored.
                if (value == JOptionPane.UNINITIALIZED_VALUE) {
                    return;
                }
                // Resets the value so that pressing the same button again, such as Save after
                // fixing an invalid field, changes the value and fires a new event.
                optionPane.setValue(
                        JOptionPane.UNINITIALIZED_VALUE);

                if (options[0].equals(value)) {
                    // Save with invalid input keeps the dialog open and focuses the first bad
                    // field.
                    if (editor.hasValidValues()) {
                        setVisible(false);
                    } else {
                        editor.focusOnInvalidField();
                    }
                } else {
                    // Cancel, or a window close that arrives as CLOSED_OPTION, clears the editor
                    // so that getConfigIfValid returns null.
                    editor = null;
                    setVisible(false);
                }
            }
        }
    }
}
