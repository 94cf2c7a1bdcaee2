/*
 * Shows a modal picker that lists the console live model's active applications as checkable rows,
 * for adding applications, or tiers under a parent application, to a dashboard. The constructor
 * only stores the existing set and the parent. createContentPanel builds the list model, the
 * AppPickerTable and its searchable panel, then fills the list through updateAppTable. Entries are
 * sorted case-insensitively by primary label, and entries already in the existing set, or named
 * like the parent, are left out. The Add button records an affirmative result and closes the
 * dialog, and callers read the checked entries from getSelectedApps.
 */
package com.zenlavio.factfinder.ui.admin.web;

import com.zenlavio.factfinder.model.ModelGraph;
import com.zenlavio.factfinder.model.application.Application;
import com.zenlavio.factfinder.ui.components.CheckBoxTable;
import com.zenlavio.factfinder.ui.components.ColoredPanel;
import com.zenlavio.factfinder.ui.components.SearchableTablePanel;
import com.zenlavio.factfinder.ui.console.ConsoleMain;
import com.zenlavio.factfinder.ui.mvc.ValueObjectListModel;
import com.zenlavio.factfinder.ui.util.BlueDialog;
import com.zenlavio.ms.server.Globals;
import com.jidesoft.dialog.ButtonPanel;
import com.jidesoft.swing.JideSwingUtilities;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.Comparator;
import java.util.Set;
import java.util.TreeSet;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class AppPickerDialog extends BlueDialog {
    private ValueObjectListModel<SlaDashboardAppValueObject> appViewModel;
    private SearchableTablePanel appTablePanel;
    private AppPickerTable appTable;
    private Set<SlaDashboardAppValueObject> existingApps;
    private SlaDashboardAppValueObject parentApp;

    // ----------------------------------------------------------------------
    // Public constructors
    // ----------------------------------------------------------------------
    public AppPickerDialog(JFrame frame, Set<SlaDashboardAppValueObject> existingApps, SlaDashboardAppValueObject parentApp) {
        // A null parent means top-level applications are being picked; any other parent makes this
        // a tier picker. The parent changes the title here and, in updateAppTable, is stored on
        // every entry. The third argument makes the dialog modal.
        super(frame, parentApp == null ? "Add Applications" : "Add Tiers", true);

        this.existingApps = existingApps;
        this.parentApp = parentApp;
    }

    // ----------------------------------------------------------------------
    // Concrete BlueDialog implementation
    // ----------------------------------------------------------------------
    @Override
    public JComponent createBannerPanel() {
        // No banner is shown above the content.
        return null;
    }

    @Override
    public JComponent createContentPanel() {
        JPanel contentPanel = new ColoredPanel();
        contentPanel.setLayout(new MigLayout("ins 20, flowy, fill, hidemode 3"));

        appViewModel = new ValueObjectListModel<SlaDashboardAppValueObject>();
        appTable = new AppPickerTable();

        // The table model reads its rows from appViewModel, so later changes to that list drive
        // what the table shows.
        AppPickerTable.AppPickerTableModel model = new AppPickerTable.AppPickerTableModel(appTable, appViewModel);
        appTablePanel = new SearchableTablePanel(appTable, model, false, false, null);
        contentPanel.add(appTablePanel, "push, grow");

        // The panel is initialised and its actions updated after it is added, and only then does
        // updateAppTable load the rows.
        appTablePanel.init();
        appTablePanel.getActionPanel().updateActions();

        updateAppTable();

        return contentPanel;

    }

    /**
     * Update the table of applications to display the currently active
     * applications of the console live model.
     */
    protected void updateAppTable() {
        appViewModel.suspendNotifications();
        appViewModel.removeAll();

        // With no live model the list stays empty, and notifications are resumed before returning.
        ModelGraph modelGraph = ConsoleMain.getConsoleLiveModel();
        if (modelGraph == null) {
            Globals.Log.warn("Console live model not available");
            appViewModel.resumeNotifications();
            return;
        }

        // The TreeSet orders apps by primary label ignoring case, so "alpha" comes before "Beta".
        // Two labels that differ only in case compare as equal, so only the first of them is kept.
        Set<Application> appSet = new TreeSet<Application>(new Comparator<Application>() {

            @Override
            public int compare(Application app1, Application app2) {
                return app1.getPrimaryLabel().compareToIgnoreCase(app2.getPrimaryLabel());
            }

        });

        for (Application obj : modelGraph.getAppModel().getActiveApplications()) {
            appSet.add(obj);
        }

        // The current checked set is captured before the rows are rebuilt and handed back to the
        // table afterwards, so a refresh carries the user's checks over.
        Set<SlaDashboardAppValueObject> selection = appTable.getSelection();
        appViewModel.suspendNotifications();
        appViewModel.removeAll();

        SlaDashboardAppValueObject vo;
        for (Application app : appSet) {
            vo = new SlaDashboardAppValueObject();
            vo.appPolicy = app.getAppPolicy();
            vo.name = app.getPrimaryLabel();
            vo.subheading = app.getSecondaryLabel();
            // gray out apps that have no active roots
            vo.isFading = !app.hasActiveRoots();
            // Each entry records the parent, and the cell renderer indents entries that have one.
            vo.parent = parentApp;
            if (parentApp != null) {
                // Matching against the parent uses String.equals, so it is exact and
                // case-sensitive.
                if (parentApp.name.equals(vo.name)) { // don't add the application on which we're adding
                	continue;
                }
                // Entries already present in existingApps are skipped in both branches, as decided
                // by the value object's own equality.
                if (existingApps.contains(vo)) {
                    continue;
                }
            }
            else {
                if (existingApps.contains(vo)) {
                    continue;
                }
            }
            appViewModel.add(vo);
        }
        appViewModel.resumeNotifications();

        if (selection != null) {
            appTable.setSelection(selection);
        }

        appViewModel.resumeNotifications();
    }

    public ValueObjectListModel<SlaDashboardAppValueObject> getAppViewModel() {
        return appViewModel;
    }

    public CheckBoxTable getAppTable() {
        return appTable;
    }

    /**
     * Return the set of SlaDashboardApp objects corresponding to the selected
     * applications.
     */
    public Set<SlaDashboardAppValueObject> getSelectedApps() {
        // Read straight from the table, so it reflects the checks at the moment of the call.
        return appTable.getSelection();
    }

    // ----------------------------------------------------------------------
    // Private inner classes
    // ----------------------------------------------------------------------
    private class WhiteButtonPanel extends ButtonPanel {

        public WhiteButtonPanel() {
            super();
            // Only the background differs from a plain ButtonPanel.
            setBackground(Color.WHITE);
        }

    }

    @Override
    public ButtonPanel createButtonPanel() {
        ButtonPanel buttonPanel = new WhiteButtonPanel();
        // The empty border gives 20-pixel margins on the left, bottom and right, and none on top.
        buttonPanel.setBorder(BorderFactory.createEmptyBorder(0, 20, 20, 20));

        JButton okButton = createAddButton();
        buttonPanel.addButton(okButton, ButtonPanel.AFFIRMATIVE_BUTTON);
        // Making Add the root pane's default button lets Enter confirm the dialog.
        getRootPane().setDefaultButton(okButton);

        JButton cancelButton = createCancelButton();
        // Alt+C triggers Cancel through the mnemonic set on its action.
        cancelButton.getAction().putValue(AbstractAction.MNEMONIC_KEY, new Integer(KeyEvent.VK_C));
        buttonPanel.addButton(cancelButton, ButtonPanel.CANCEL_BUTTON);
        return buttonPanel;

    }

    private JButton createAddButton() {
        // The button label is JIDE's localised OK string for the dialog's locale, while the
        // component name stays "Add".
        String addString = JideSwingUtilities.getOKString(getLocale());
        JButton buttonAdd = new JButton(new AbstractAction(addString) {
            @Override
            public void actionPerformed(ActionEvent e) {
                // The result is set before closing so the code that opened the dialog sees it as
                // affirmed.
                setDialogResult(RESULT_AFFIRMED);
                performDefaultCloseOperation();
            }
        });
        buttonAdd.setName("Add");
        return buttonAdd;
    }

}
