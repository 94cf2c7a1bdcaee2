/*
 * Builds an admin panel that stacks a dashboard table over an application table, with a heading
 * between them that links to the selected dashboard. Selecting exactly one dashboard rebuilds the
 * application list from that dashboard's value object, listing each application followed by its
 * tier applications. When the same dashboard is selected again, the user's application selection
 * is kept. Each table sits in a card panel that can switch to a centered guidance message instead.
 * The constructor creates the components, and init must run afterwards to lay them out, initialize
 * both table panels and attach the selection listener that drives updateAppTable.
 */
package com.zenlavio.factfinder.ui.admin.web;

import com.zenlavio.factfinder.ui.admin.AbstractAdminPanel;
import com.zenlavio.factfinder.ui.admin.AdminAction;
import com.zenlavio.factfinder.ui.admin.AdminCategoryAction;
import com.zenlavio.factfinder.ui.admin.AdminContext;
import com.zenlavio.factfinder.ui.admin.AdminPanel;
import com.zenlavio.factfinder.ui.components.ActionPanel;
import com.zenlavio.factfinder.ui.components.CheckBoxTable;
import com.zenlavio.factfinder.ui.components.ColoredPanel;
import com.zenlavio.factfinder.ui.components.SearchableTablePanel;
import com.zenlavio.factfinder.ui.mvc.ValueObjectListModel;
import com.zenlavio.factfinder.ui.plaf.BlueFonts;
import com.zenlavio.factfinder.ui.plaf.ZenlaVioColors;
import com.zenlavio.factfinder.ui.util.BrowserUtils;

import java.awt.CardLayout;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.TableModel;

import net.miginfocom.swing.MigLayout;

public class ManageSlaDashboardPanel extends AbstractAdminPanel {

    public static final AdminAction ACTION = new AdminAction("manageSlaDashboards", "Health Monitoring",
                            "Web Health Monitoring Dashboards");

    /**
     * Backing list for the dashboard table; the table model built in the constructor wraps it, so
     * adding or removing value objects here changes the rows shown.
     */
    private ValueObjectListModel<SlaDashboardValueObject> dashboardViewModel;
    /**
     * Flat list behind the application table, refilled by updateAppTable with top-level
     * applications and their tiers interleaved.
     */
    private ValueObjectListModel<SlaDashboardAppValueObject> appViewModel;
    private final SearchableTablePanel dashboardTablePanel;
    /**
     * Card container handed to the dashboard table panel; showDashboardGuidancePanel flips it
     * between its "guidance" and "component" cards.
     */
    private final JPanel dashboardCardPanel;
    /**
     * Hidden until exactly one dashboard is selected; updateAppTable then sets its text and link
     * to that dashboard's name and web URL.
     */
    private JButton appHeadingButton;
    private JLabel headingPrefixLabel;
    private final JPanel appHeadingPanel;
    private final SearchableTablePanel appTablePanel;

    private final JPanel appCardPanel;
    /**
     * While true, the selection listener added in init skips updateAppTable, so the application
     * table keeps its contents through any selection changes made under this flag.
     */
    private boolean ignoreDashboardSelectionChanges = false;

    public ManageSlaDashboardPanel(AdminContext context) {
        super(context, ACTION, AdminCategoryAction.WEB);

        dashboardViewModel = new ValueObjectListModel<>();
        SlaDashboardTable dashboardTable = new SlaDashboardTable();
        SlaDashboardTable.SlaDashboardTableModel dashboardTableModel = new SlaDashboardTable.SlaDashboardTableModel(dashboardTable, dashboardViewModel);
        dashboardCardPanel = createGuidanceCardPanel("<html>Click <b>New</b> to add a dashboard.");
        dashboardTablePanel = new SearchableTablePanel(dashboardTable, dashboardTableModel, false, true, dashboardCardPanel);

        appHeadingPanel = new ColoredPanel();
        appHeadingPanel.setLayout(new MigLayout("flowx, ins 0, fill"));

        appHeadingButton =
                BrowserUtils.createButtonHyperlink("(Nothing selected)", "http://www.vendor.example",
                        SwingUtilities.getWindowAncestor(this));
        appHeadingButton.setFont(BlueFonts.LARGE_SEMIBOLD_BODYTEXT_UNDERLINED_FONT);
        appHeadingButton.setForeground(ZenlaVioColors.DARK_BLUE);
        appHeadingButton.setVisible(false);
        appHeadingPanel.add(appHeadingButton);

        headingPrefixLabel = new JLabel("Applications");
        headingPrefixLabel.setFont(BlueFonts.LARGE_THIN_BODYTEXT_FONT);
        headingPrefixLabel.setForeground(ZenlaVioColors.BLACK);
        headingPrefixLabel.setVisible(false);
        appHeadingPanel.add(headingPrefixLabel);

        appViewModel = new ValueObjectListModel<>();
        // The application table is given the dashboard table so it can check which dashboards are
        // selected.
        SlaDashboardAppTable appTable = new SlaDashboardAppTable(dashboardTable);
        SlaDashboardAppTable.SlaDashboardAppTableModel appTableModel = new SlaDashboardAppTable.SlaDashboardAppTableModel(appTable, appViewModel);
        appCardPanel =
                createGuidanceCardPanel("<html>Select a Dashboard and click <b>Add Applications</b> "
                        + "to add applications to the dashboard.<p><p>"
                        + "Select an Application and click <b>Add Tiers</b> to add applications as sub tiers.");
        appTablePanel = new SearchableTablePanel(appTable, appTableModel, false, true, appCardPanel);
    }

    /**
     * Runs the base init first so the content pane exists, then adds the three parts top to
     * bottom; hidemode 3 lets the heading take no space while its button and label are hidden.
     * Both table panels are initialized before the listener is attached and before updateActions
     * runs, so the buttons start with enabled states that match the current selection.
     */
    @Override
    public AdminPanel init() {
        super.init();

        getContentPane().setLayout(new MigLayout("flowy, fill, hidemode 3, ins 0"));
        getContentPane().add(dashboardTablePanel, "push, grow, h 200:380:");
        getContentPane().add(appHeadingPanel, "gaptop 8");
        getContentPane().add(appTablePanel, "push, grow, h 200:380:, gaptop 4");

        dashboardTablePanel.init();
        appTablePanel.init();

        getDashboardTable().getSelectionModel().addListSelectionListener(new ListSelectionListener() {
            @Override
            public void valueChanged(ListSelectionEvent e) {
                // Skipping adjusting events rebuilds the application list once per finished
                // selection gesture, not on every intermediate step of a mouse drag.
                if (!e.getValueIsAdjusting()) {
                    if (!isIgnoreDashboardSelectionChanges()) {
                        updateAppTable();
                    }
                }
            }
        });

        dashboardTablePanel.getActionPanel().updateActions();
        appTablePanel.getActionPanel().updateActions();

        return this;
    }

    protected JPanel createGuidanceCardPanel(String guidanceText) {
        return createGuidanceCardPanel(guidanceText, null);
    }

    /**
     * Builds a CardLayout container whose first card, "guidance", shows guidanceText; a second
     * card, "guidance2", is added only when guidanceText2 is not null. With CardLayout, the first
     * card added is the one visible at first.
     */
    protected JPanel createGuidanceCardPanel(String guidanceText, String guidanceText2) {
        JPanel card = new ColoredPanel();
        card.setLayout(new CardLayout());

        JPanel guidancePanel = createGuidancePanel(guidanceText);
        card.add(guidancePanel, "guidance");

        if (guidanceText2 != null) {
            JPanel guidancePanel2 = createGuidancePanel(guidanceText2);
            card.add(guidancePanel2, "guidance2");
        }

        return card;
    }

    protected JPanel createGuidancePanel(String guidanceText) {
        JPanel guidancePanel = new ColoredPanel();
        // The push gaps on both axes center the single label, and the 380 pixel width makes the
        // HTML text wrap.
        guidancePanel.setLayout(new MigLayout("", "push[]push", "push[]push"));
        guidancePanel.setBorder(BorderFactory.createLineBorder(ZenlaVioColors.LIGHT_GRAY_C0));

        JLabel guidanceLabel = new JLabel(guidanceText);
        guidanceLabel.setFont(BlueFonts.LARGE_THIN_HEADING_FONT2);
        guidanceLabel.setForeground(ZenlaVioColors.DARKEST_BLUE);

        guidancePanel.add(guidanceLabel, "w 380");

        return guidancePanel;
    }

    @Override
    public void refreshUI() {
    }

    /**
     * Passing true shows the guidance card created in the constructor, false shows the "component"
     * card of the dashboard card panel.
     */
    public void showDashboardGuidancePanel(boolean showGuidance) {
        ((CardLayout)dashboardCardPanel.getLayout()).show(dashboardCardPanel, showGuidance ? "guidance" : "component");
    }

    @Override
    public String getSubheading() {
        return "Manage Web Console Application Health Monitoring Dashboards";
    }

    @Override
    public String getHelpLink() {
        return "ManageWebSlaDashboards";
    }

    public ValueObjectListModel<SlaDashboardValueObject> getSlaDashboardViewModel() {
        return dashboardViewModel;
    }

    public CheckBoxTable getDashboardTable() {
        return dashboardTablePanel.getTable();
    }

    public TableModel getDashboardTableModel() {
        return dashboardTablePanel.getTableModel();
    }

    public ValueObjectListModel<SlaDashboardAppValueObject> getSlaAppViewModel() {
        return appViewModel;
    }

    public SlaDashboardAppTable getAppTable() {
        return (SlaDashboardAppTable) appTablePanel.getTable();
    }

    public ActionPanel getDashboardActionPanel() {
        return dashboardTablePanel.getActionPanel();
    }

    public ActionPanel getAppActionPanel() {
        return appTablePanel.getActionPanel();
    }

    /**
     * @param ignoreDashboardSelectionChanges the ignoreDashboardSelectionChanges to set
     */
    public void setIgnoreDashboardSelectionChanges(boolean ignoreDashboardSelectionChanges) {
        this.ignoreDashboardSelectionChanges = ignoreDashboardSelectionChanges;
    }

    /**
     * @return the ignoreDashboardSelectionChanges
     */
    public boolean isIgnoreDashboardSelectionChanges() {
        return ignoreDashboardSelectionChanges;
    }

    /**
     * Rebuilds the application table from the dashboard selection and chooses which card the
     * application panel shows. With one selected row, the dashboard value object is read from
     * column 1 of the dashboard table model and its apps are copied into the view model. With no
     * row or several rows selected, the heading is hidden and the list emptied. It ends by
     * refreshing the application action buttons, so their enabled state follows the new list.
     */
    public void updateAppTable() {
        boolean showDashboardGuidancePanel = true;

        int[] selectedRows = getDashboardTable().getSelectedRows();
        if ((selectedRows != null) && (selectedRows.length == 1)) {
            appHeadingButton.setVisible(true);
            headingPrefixLabel.setVisible(true);
            SlaDashboardValueObject slaDashboardValueObject = (SlaDashboardValueObject) getDashboardTable().getModel().getValueAt(selectedRows[0], 1);
            if (slaDashboardValueObject != null) {
                BrowserUtils.updateLink(appHeadingButton, slaDashboardValueObject.name, 60, slaDashboardValueObject.webUrl);
                // A null uuid, or one that differs from the id the app table last showed, means a
                // different dashboard, so the old application selection no longer applies.
                if ((slaDashboardValueObject.uuid == null) || (!slaDashboardValueObject.uuid.equals(getAppTable().getDashboardId()))) {
                    // Clear the UI selection otherwise because this has
                    // triggered as a result of selecting a new dashboard
                    appTablePanel.getTable().clearSelection();
                }
                getAppTable().setDashboardId(slaDashboardValueObject.uuid);

                // Notifications are suspended while every row is removed and re-added. The
                // selection is captured before the list is emptied so it can be reapplied once the
                // rows are back.
                appViewModel.suspendNotifications();
                Set savedSelection = appTablePanel.getTable().getSelection();
                appViewModel.removeAll();
                if (slaDashboardValueObject.apps != null) {
                    for (SlaDashboardAppValueObject app : slaDashboardValueObject.apps) {
                        appViewModel.add(app);

                        // Each application's tierAppVoList must be non-null, since it is iterated
                        // without a check. Tiers land directly after their parent, so app A with
                        // tiers T1 and T2 followed by app B yields rows A, T1, T2, B.
                        for (SlaDashboardAppValueObject tierApp : app.tierAppVoList) {
                            appViewModel.add(tierApp);
                        }

                    }
                }
                appViewModel.resumeNotifications();
                if (savedSelection != null) {
                    appTablePanel.getTable().setSelection(savedSelection);
                }
                // The guidance card replaces the list when the dashboard has no applications,
                // pointing the user at Add Applications.
                showDashboardGuidancePanel = (slaDashboardValueObject.apps == null) || (slaDashboardValueObject.apps.length == 0);
            }
        } else {
            // Guidance stays on when several dashboards are selected, or when rows exist but none
            // is selected; only an empty dashboard table shows the component card.
            if (getDashboardTable().getRowCount() == 0) {
                showDashboardGuidancePanel = false;
            }

            System.out.println("no dashboard selected");
            // Clearing the dashboard id makes the next single selection count as a new dashboard,
            // so the uuid check above clears its application selection.
            getAppTable().setDashboardId(null);
            appHeadingButton.setVisible(false);
            headingPrefixLabel.setVisible(false);
            appViewModel.removeAll();
        }

        ((CardLayout)appCardPanel.getLayout()).show(appCardPanel,
                        showDashboardGuidancePanel ? "guidance" : "component");
        appTablePanel.getActionPanel().updateActions();
    }

}
