/*
 * Specialises the shared dashboard dialog for applications. It shows the app's label above the
 * dashboard selector and renames the confirm button to Save. Its dashboard list comes from the
 * current dashboards configuration.
 */
package com.zenlavio.factfinder.ui.dashboards;

import com.zenlavio.factfinder.model.policy.ApplicationPolicy;
import com.zenlavio.factfinder.ui.components.BlueLabel;
import com.zenlavio.factfinder.ui.console.ClientDashboardsConfiguration;
import com.zenlavio.factfinder.ui.plaf.BlueFonts;
import com.zenlavio.ms.dashboards.Dashboard;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.KeyEvent;
import java.util.Set;

import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

/**
 * A dialog which allows the user to either add the selected app to an existing shared metric
 * dashboard, or create a new dashboard which consists of that one app.  Very few components/decisions
 * here, as this dialog is very simple.
 */
public class SharedAppDashboardDialog extends ASharedDashboardDialog<ApplicationPolicy> {

    public static final Dimension DialogDimension = new Dimension(345, 138);

    public SharedAppDashboardDialog(Component owner, ApplicationPolicy applicationPolicy) {
        super(owner, applicationPolicy, "Add Application to Shared App Dashboard");
        // The preferred and minimum size are both 345 by 138, so the dialog cannot shrink below
        // its initial size.
        setPreferredSize(DialogDimension);
        setMinimumSize(DialogDimension);
        // addButton is created in the base constructor, so its action can only be renamed here,
        // after super returns.
        Action action = addButton.getAction();
        action.putValue(Action.NAME, "Save");
        action.putValue(Action.MNEMONIC_KEY, KeyEvent.VK_S);
    }

    @Override
    public JComponent createContentPanel() {
        // Lays out two rows: the label "Add" beside the app name, then the label "to" beside the
        // selector, whose width is at least 100 and preferably 600.
        final JPanel contentPanel = new JPanel(new MigLayout("insets dialog, gapx 6, gapy 10"));
        contentPanel.add(createStaticTextLabel("Add"), "alignx right, aligny center");
        contentPanel.add(getElementComponent(), "aligny center, growx, wrap");
        contentPanel.add(createStaticTextLabel("to"), "alignx right");
        contentPanel.add(dashboardSelector, "w 100:600:");
        return contentPanel;
    }

    @Override
    protected JComponent getElementComponent() {
        BlueLabel label = new BlueLabel(this.elementToAdd.getPrimaryLabel());
        label.setFont(BlueFonts.SEMIBOLD_HEADING_FONT);
        return label;
    }

    @Override
    protected Set<Dashboard<ApplicationPolicy>> getAllDashboards() {
        // The base constructor calls this method before this class's constructor body runs, so it
        // must not rely on instance fields. The base dialog also removes entries from the returned
        // set, which here comes from getCurrentCopy().
        return ClientDashboardsConfiguration.getCurrentCopy().getAllAppDashboards();
    }

}
