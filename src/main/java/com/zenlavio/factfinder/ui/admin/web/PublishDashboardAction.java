/*
 * Marks the selected dashboards for publishing to SCOM and sends the change to the server as a
 * pair of configurations: the unchanged current copy and an edited deep copy. The action is
 * enabled only for admins, and only when at least one selected dashboard is not yet published.
 */
package com.zenlavio.factfinder.ui.admin.web;

import com.zenlavio.factfinder.ui.actions.AbstractActionPanelAction;
import com.zenlavio.factfinder.ui.console.ClientSlaDashboardsConfiguration;
import com.zenlavio.factfinder.ui.console.ConsoleMain;
import com.zenlavio.factfinder.ui.console.SwingRmiCall;
import com.zenlavio.factfinder.ui.mvc.SelectionProvider;
import com.zenlavio.ms.dashboards.sla.SlaDashboard;
import com.zenlavio.ms.dashboards.sla.SlaDashboardsConfiguration;

import java.awt.event.ActionEvent;
import java.util.Set;

import javax.swing.ImageIcon;

public class PublishDashboardAction extends AbstractActionPanelAction {

    private static final String ICON_PATH = "/com/zenlavio/factfinder/ui/resource/publish_16x16.png";
    private static final ImageIcon ICON = new ImageIcon(StatusThresholdAction.class.getResource(ICON_PATH));

    private SlaDashboardFFAdapter adapter;

    public PublishDashboardAction(SelectionProvider<SlaDashboardValueObject> selectionProvider, SlaDashboardFFAdapter adapter) {
        super("Publish to SCOM", ICON, selectionProvider);
        this.adapter = adapter;
    }

    @Override
    public void actionPerformed(ActionEvent ae) {
        Set<SlaDashboardValueObject> selection = (Set<SlaDashboardValueObject>) getSelectionProvider().getSelection();
        if (selection.size() == 0) {
            return;
        }

        SlaDashboardsConfiguration config = ClientSlaDashboardsConfiguration.getCurrentCopy();
        // The deep copy is the one edited, so config stays the untouched baseline the server
        // receives alongside the new version.
        SlaDashboardsConfiguration newConfig = config.getDeepCopy();

        for (SlaDashboardValueObject valueObject : selection) {
            // Dashboards missing from the configuration are skipped and already published ones are
            // left alone, so only unpublished ones have their flag changed.
            SlaDashboard dashboard = newConfig.getDashboard(valueObject.uuid);
            if ((dashboard != null) && (!dashboard.isPublishToScom())) {
                dashboard.setPublishToScom(true);
            }
        }

        // The server call runs through SwingRmiCall under a progress title, and nothing extra is
        // done when it finishes.
        new SwingRmiCall("Publishing SLA Dashboards to SCOM") {

            @Override
            public void call() throws Exception {
                ConsoleMain.getServerConnection().changeSlaDashboardsConfiguration(config,
                                newConfig);
            }

            @Override
            public void doFinally() {
            }
        }.start();
    }

    @Override
    public boolean shouldBeEnabled() {
        if (!ConsoleMain.getConnectedUser().isAdmin()) {
            return false;
        }

        Set<SlaDashboardValueObject> selection = (Set<SlaDashboardValueObject>) getSelectionProvider().getSelection();
        if ((selection == null) || (selection.size() == 0)) {
            return false;
        }
        // One unpublished dashboard in the selection is enough: selecting published A with
        // unpublished B enables the action, while selecting only A does not.
        for (SlaDashboardValueObject valueObject : selection) {
            if (!valueObject.publishToScom) {
                return true;
            }
        }

        return false;
    }
}
