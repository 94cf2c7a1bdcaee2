/*
 * Builds the collector management admin screen: a searchable collector table over a
 * CollectorViewModel, a license summary and license text above it outside the express edition, and
 * a collapsible "Details" pane below it. The model, the table and the details widgets are created
 * in the constructor, and init lays them out and wires the listeners, so init must run before the
 * panel is shown. Each settled table selection calls updateDetails. It fills the details table
 * from column 1 of the table model, listing one collector's properties or the version range of
 * several. License changes reach CollectorLicensePanel and the license text label through
 * listeners registered on the shared view model.
 */
package com.zenlavio.factfinder.ui.admin.collectors;

import com.zenlavio.factfinder.ui.admin.AbstractAdminPanel;
import com.zenlavio.factfinder.ui.admin.AdminAction;
import com.zenlavio.factfinder.ui.admin.AdminCategoryAction;
import com.zenlavio.factfinder.ui.admin.AdminContext;
import com.zenlavio.factfinder.ui.admin.AdminPanel;
import com.zenlavio.factfinder.ui.admin.LicenseInfoListener;
import com.zenlavio.factfinder.ui.admin.LicenseInfoPanel;
import com.zenlavio.factfinder.ui.components.ActionPanel;
import com.zenlavio.factfinder.ui.components.BlueCollapsiblePane;
import com.zenlavio.factfinder.ui.components.CheckBoxTable;
import com.zenlavio.factfinder.ui.components.ColoredPanel;
import com.zenlavio.factfinder.ui.components.DetailsTable;
import com.zenlavio.factfinder.ui.components.LinkButton;
import com.zenlavio.factfinder.ui.components.SearchableTablePanel;
import com.zenlavio.factfinder.ui.components.model.DetailsTableModel;
import com.zenlavio.factfinder.ui.map.render.ABlueNodeRenderer;
import com.zenlavio.factfinder.ui.plaf.BlueFonts;
import com.zenlavio.factfinder.ui.plaf.ZenlaVioColors;
import com.zenlavio.factfinder.ui.trace.LinePanel;
import com.zenlavio.factfinder.ui.util.BlueTableUtils;
import com.jidesoft.pane.CollapsiblePane;
import com.jidesoft.pane.event.CollapsiblePaneEvent;
import com.jidesoft.pane.event.CollapsiblePaneListener;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.KeyEvent;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.TableModel;

import net.miginfocom.swing.MigLayout;

public class ManageCollectorsPanel extends AbstractAdminPanel {

    /**
     * Shared by the table model, the license panel and the license text listener, so all of them
     * read the same collector and license data.
     */
    private CollectorViewModel collectorViewModel = new CollectorViewModel();
    private CollectorLicensePanel collectorLicensePanel;
    private JPanel licenseTextPanel;
    private JLabel licenseTextLabel;
    private final SearchableTablePanel collectorTablePanel;
    public static final AdminAction ACTION = new AdminAction("manageCollectors", "Management", "Collector Management", null, KeyEvent.VK_C);
    private final CollapsiblePane processDetailsPane;
    private final JPanel bottomPanel;
    private final DetailsTable detailsTable;
    private final DetailsTableModel detailsModel;
    private JSplitPane splitPane;

    /**
     * Only creates the parts; layout and listeners wait for init. The table model receives both
     * the table and the view model it reads rows from.
     */
    public ManageCollectorsPanel(AdminContext adminContext) {
        super(adminContext, ACTION, AdminCategoryAction.COLLECTORS);
        CollectorTable collectorTable = new CollectorTable();
        CollectorTable.CollectorTableModel collectorTableModel = new CollectorTable.CollectorTableModel(collectorTable, collectorViewModel);
        this.collectorTablePanel = new SearchableTablePanel(collectorTable, collectorTableModel);


        detailsTable = new DetailsTable();
        detailsModel = new DetailsTableModel();

        bottomPanel = new ColoredPanel(ZenlaVioColors.WHITE);
        processDetailsPane = new BlueCollapsiblePane("Details");
    }

    @Override
    public AdminPanel init() {
        super.init();
        // "flowy" stacks the top panel and the details pane vertically, and "hidemode 3" lets
        // hidden children take no space, so license text that is not yet visible leaves no gap.
        getContentPane().setLayout(new MigLayout("flowy, fill, ins 0, hidemode 3"));

        JPanel topPanel = new ColoredPanel(Color.WHITE);
        topPanel.setLayout(new MigLayout("flowy, fill, ins 0 0 10 0"));

        // The license summary and license text exist only outside the express edition; in the
        // express edition those fields stay null.
        if (!getAdminContext().isExpressEdition()) {
            collectorLicensePanel = new CollectorLicensePanel();
            topPanel.add(collectorLicensePanel, "growx, gapbottom 5");
            licenseTextPanel = new ColoredPanel(ZenlaVioColors.WHITE);
            licenseTextPanel.setLayout(new BorderLayout());
            licenseTextLabel = new JLabel();
            licenseTextLabel.setForeground(ZenlaVioColors.GRAY);
            licenseTextLabel.setHorizontalTextPosition(JLabel.LEFT);
            licenseTextPanel.add(licenseTextLabel);
            topPanel.add(licenseTextPanel, "growx, gapbottom 10");
        }

        collectorTablePanel.init();
        topPanel.add(collectorTablePanel, "push, grow");

        getContentPane().add(topPanel, "push, grow");
        bottomPanel.setLayout(new MigLayout("flowy, fill, top, gapy 5, ins 0 22 0 20"));
        LinePanel line = new LinePanel(ZenlaVioColors.LIGHT_GRAY_D0);
        bottomPanel.add(line, "growx, h 1!");
        detailsTable.setModel(detailsModel);
        // Sets column widths for the details table's "Property1" and "Value1" columns, and must
        // follow setModel so those columns exist.
        BlueTableUtils.setColumnWidths(detailsTable, "Property1", 120, 150, 200);
        BlueTableUtils.setColumnWidths(detailsTable, "Value1", 120, 500);
        bottomPanel.add(detailsTable, "push, grow, gaptop 3");
        // The minimum size keeps the details area at least 300 by 100 pixels when the surrounding
        // layout shrinks it.
        bottomPanel.setMinimumSize(new Dimension(300, 100));


        processDetailsPane.setBorder(new EmptyBorder(0, 0, 0, 0));
        processDetailsPane.setFont(BlueFonts.LARGE_THIN_HEADING_FONT2);
        processDetailsPane.setForeground(ZenlaVioColors.DARK_BLUE);
        // The collapsed and expanded icons are the class's EXPAND_ICON and COLLAPSE_ICON
        // constants, which are loaded when the class loads, so they are ready here even though
        // they are declared further down.
        processDetailsPane.setStyle(2);
        processDetailsPane.setBackground(ZenlaVioColors.LIGHT_GRAY_F0);
        processDetailsPane.setTitlePaneOpaque(false);
        processDetailsPane.setFocusPainted(false);

        processDetailsPane.setCollapsedIcon(EXPAND_ICON);
        processDetailsPane.setExpandedIcon(COLLAPSE_ICON);
        processDetailsPane.setContentPane(bottomPanel);

        processDetailsPane.addCollapsiblePaneListener(new CollapsiblePaneListener() {
            @Override
            public void paneExpanding(CollapsiblePaneEvent event) {
            }

            // Expanding the pane shrinks the table's visible area, so a single selected row is
            // scrolled back into view. The scroll is posted with invokeLater so it runs after the
            // current expansion event has been handled.
            @Override
            public void paneExpanded(CollapsiblePaneEvent event) {

                final int[] selectedRows = getCollectorTable().getSelectedRows();
                if (selectedRows != null && selectedRows.length == 1) {
                    SwingUtilities.invokeLater(new Runnable() {
                        @Override
                        public void run() {
                            getCollectorTable().scrollRowToVisible(selectedRows[0]);
                        }
                    });
                }
            }

            @Override
            public void paneCollapsing(CollapsiblePaneEvent event) {
            }

            @Override
            public void paneCollapsed(CollapsiblePaneEvent event) {
            }
        });

        getContentPane().add(processDetailsPane);

        // This listener is registered only in the same non-express case that creates
        // licenseTextLabel and licenseTextPanel, because it writes to both.
        if (!getAdminContext().isExpressEdition()) {
            collectorViewModel.addLicenseInfoListener(new LicenseInfoListener() {
                @Override
                public void licenseInfoChanged() {
                    // Updates arriving while the panel is off screen are ignored, so the text
                    // shows the latest value only if a change fires while the panel is showing.
                    if (isShowing()) {
                        licenseTextLabel.setText(collectorViewModel.getLicenseText());
                        licenseTextPanel.setVisible(true);
                    }
                }
            });
        }

        getCollectorTable().getSelectionModel().addListSelectionListener(new ListSelectionListener() {

            public void valueChanged(ListSelectionEvent e) {
                // Adjusting events during a drag are skipped, so the details are rebuilt once,
                // when the selection settles.
                if (!e.getValueIsAdjusting()) {
                    int[] selectedRows = getCollectorTable().getSelectedRows();
                    updateDetails(selectedRows);
                }
            }
        });

        // Brings the action buttons into line with the table's state once init has finished wiring
        // everything.
        collectorTablePanel.getActionPanel().updateActions();
        return this;
    }

    public String getHelpLink() {
        return "CollectorDiscoveryManagement";
    }

    /**
     * Shows the detected, active and licensed collector figures, with a link to the license
     * information action. It registers itself with the outer view model in its constructor, so it
     * must be created after collectorViewModel is set; the field initializer guarantees that.
     */
    protected class CollectorLicensePanel extends ColoredPanel implements LicenseInfoListener {

        private JLabel detectedValueLabel;
        private JLabel activeValueLabel;
        private JLabel licensedCollectorsValueLabel;

        public CollectorLicensePanel() {
            super(Color.WHITE);
            setLayout(new MigLayout("ins 0"));

            JLabel detectedLabel = new JLabel("Detected");
            add(detectedLabel);
            detectedValueLabel = new JLabel();
            add(detectedValueLabel);

            JLabel activeLabel = new JLabel("Active");
            add(activeLabel, "gapleft 15");
            activeValueLabel = new JLabel();
            add(activeValueLabel, "pushx");

            JLabel licensedLabel = new JLabel("Licenses");
            add(licensedLabel);
            licensedCollectorsValueLabel = new JLabel();
            add(licensedCollectorsValueLabel);
            add(new LinkButton(LicenseInfoPanel.ACTION), "gapleft 15");

            collectorViewModel.addLicenseInfoListener(this);
        }

        /**
         * Pulls all three figures from the view model each time a license change is signalled, so
         * the labels always reflect the model's current values rather than accumulated deltas.
         */
        public void refreshUI() {
            licensedCollectorsValueLabel.setText(collectorViewModel.getLicensedCollectorsText());

            activeValueLabel.setText(Integer.toString(collectorViewModel.getActiveCollectors()));

            detectedValueLabel.setText(Integer.toString(collectorViewModel.getDetectedCollectors()));

            String exceededMsg = "<html>";
            if (collectorViewModel.isLicenseExceeded()) {
                exceededMsg += "<font color=red>";
                exceededMsg = "<html><font color=red>" +
                        collectorViewModel.getDetectedCollectors() +
                        " (Your FactFinder license has been exceeded)";
            } else
                Integer.toString(collectorViewModel.getDetectedCollectors());
        }

        public void licenseInfoChanged() {
            refreshUI();
        }
    }

    public CollectorViewModel getCollectorViewModel() {
        return collectorViewModel;
    }

    public CheckBoxTable getCollectorTable() {
        return collectorTablePanel.getTable();
    }

    public TableModel getCollectorTableModel() {
        return collectorTablePanel.getTableModel();
    }

    public ActionPanel getActionPanel() {
        return collectorTablePanel.getActionPanel();
    }

    public String getSubheading() {
        return "Activate/deactivate collectors, remove undetected collectors";
    }

    /**
     * The absolute path makes the lookup independent of ABlueNodeRenderer's package; that class
     * only supplies the class loader.
     */
    private static final String EXPAND_RIGHT_ICON_PATH = "/com/zenlavio/factfinder/ui/resource/expand_right_14x14.png";
    public static final ImageIcon EXPAND_ICON = new ImageIcon(
            ABlueNodeRenderer.class.getResource(EXPAND_RIGHT_ICON_PATH));

    private static final String COLLAPSE_DOWN_ICON_PATH = "/com/zenlavio/factfinder/ui/resource/expand_down_14x14.png";
    public static final ImageIcon COLLAPSE_ICON = new ImageIcon(
            ABlueNodeRenderer.class.getResource(COLLAPSE_DOWN_ICON_PATH));

    /**
     * Column 1 of the table model holds the row's CollectorValueObject. An empty or null selection
     * clears the details. One row lists its IP addresses, operating system and transfer plugins.
     * Several rows show only the lowest and highest collector versions.
     */
    protected void updateDetails(int[] selectedRows) {
        if (selectedRows == null || selectedRows.length == 0) {
            detailsModel.removeAllKeys();
            return;
        }

        if (selectedRows.length == 1) {
            CollectorValueObject cvo
                    = (CollectorValueObject) getCollectorTable().getModel().getValueAt(selectedRows[0], 1);
            // A row with no value object leaves the previous details untouched instead of clearing
            // them.
            if (cvo == null) {
                return;
            }

            // The clear and the three inserts happen between suspendNotifications and
            // resumeNotifications on the details model.
            detailsModel.suspendNotifications();
            detailsModel.removeAllKeys();

            detailsModel.setValue("IP Addresses", cvo.ipAddresses, 1, 0);
            detailsModel.setValue("Operating System", cvo.operatingSystem, 1, 3);
            detailsModel.setValue("Tx Plugins", cvo.txPlugins, 1, 6);


            detailsModel.resumeNotifications();
        } else {
            // Both bounds start empty, and the length checks make the first row seed both of them.
            // Comparison uses String order, so with rows "2.1", "2.3" and "2.0" the result is "2.0
            // - 2.3".
            String minVersion = "";
            String maxVersion = "";
            for (int row : selectedRows) {
                CollectorValueObject cvo = (CollectorValueObject) getCollectorTable().getModel().getValueAt(row, 1);

                // Find minimum version
                if (cvo.collectorVersion.compareTo(minVersion) < 0 || minVersion.length() == 0) {
                    minVersion = cvo.collectorVersion;
                }

                // Find maximum version
                if (cvo.collectorVersion.compareTo(maxVersion) > 0 || maxVersion.length() == 0) {
                    maxVersion = cvo.collectorVersion;
                }
            }

            detailsModel.removeAllKeys();
            detailsModel.setValue("Collector Version Range", minVersion + " - " + maxVersion, 1, 0);
        }
    }

    @Override
    public void refreshUI() {
    }

    /**
     * When the admin screen switches panels, clearing the selection also empties the details
     * through the selection listener, and the table is scrolled back to the top.
     */
    @Override
    public void panelChanging() {
        getCollectorTable().clearSelection();
        collectorTablePanel.getTableScrollPane().getVerticalScrollBar().setValue(0);
    }
}
