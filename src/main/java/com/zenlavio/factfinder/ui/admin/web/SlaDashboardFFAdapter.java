/*
 * Connects the SLA dashboard management panel to the client-side dashboard configuration. init
 * fills the action panels of the dashboard and app tables, adds publish and unpublish actions when
 * the SCOM extension is loaded, and registers hierarchy, disconnect and model-change listeners.
 * Each of those listeners calls refreshViewFromRemoteModel. That method works only while the panel
 * is showing. It rebuilds the dashboard list model from the current configuration copy, restores
 * the earlier selection, shows or hides the guidance panel and refreshes both action panels. init
 * must run first, or getCopyAction returns null.
 */
package com.zenlavio.factfinder.ui.admin.web;

import com.zenlavio.factfinder.model.policy.ApplicationPolicy;
import com.zenlavio.factfinder.ui.admin.AbstractAdminPanel;
import com.zenlavio.factfinder.ui.admin.DisconnectedListener;
import com.zenlavio.factfinder.ui.admin.collectors.CopyTableAction;
import com.zenlavio.factfinder.ui.components.ActionPanel;
import com.zenlavio.factfinder.ui.components.CheckBoxTable;
import com.zenlavio.factfinder.ui.components.SeparatorAction;
import com.zenlavio.factfinder.ui.console.ClientSlaDashboardsConfiguration;
import com.zenlavio.factfinder.ui.console.ConsoleMain;
import com.zenlavio.factfinder.ui.console.ConsoleUiClientModelSubscription;
import com.zenlavio.factfinder.ui.mvc.ValueObjectListModel;
import com.zenlavio.factfinder.ui.mvc.ViewAdapter;
import com.zenlavio.ms.dashboards.sla.SlaDashboard;
import com.zenlavio.ms.dashboards.sla.SlaDashboardEntry;
import com.zenlavio.util.BlueEventListener;
import com.zenlavio.util.extension.ExtensionManager;

import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.util.Set;

import javax.swing.Action;

/**
 * Model-view adapter for the {@link ManageSlaDashboardPanel}.
 */
public class SlaDashboardFFAdapter implements ViewAdapter
{
    //
    // Member variables
    //
    private ManageSlaDashboardPanel manageSlaDashboardsView;
    /**
     * One listener instance is registered with both the live subscription and the dashboard
     * configuration, so either kind of change triggers the same refresh.
     */
    private BlueEventListener       liveModelListener;
    private Action                  copyAction;



    //
    // Public Methods
    //
    public SlaDashboardFFAdapter(ManageSlaDashboardPanel dashboardPanel)
    {
        manageSlaDashboardsView = dashboardPanel;
    }

    public Action getCopyAction()
    {
        return copyAction;
    }


    //
    // ViewAdapter Implementation
    //
    @Override
    public ViewAdapter init()
    {
        // The copy action is built before the arrays because it is used twice: as a dashboard
        // action and as the starting point for the publish actions added below.
        copyAction = new CopyTableAction("Copy", manageSlaDashboardsView.getDashboardTable());

        //set sla dashboard table actions
        manageSlaDashboardsView.getDashboardActionPanel()
            .setActions(
                new Action[]
                {
                    new CreateSlaDashboardAction(manageSlaDashboardsView.getDashboardTable()),
                    new RenameSlaDashboardAction(manageSlaDashboardsView.getDashboardTable()),
                    copyAction,
                    new SeparatorAction(),
                    new DeleteSlaDashboardAction(manageSlaDashboardsView.getDashboardTable()),
                });

                // When the extension is loaded, each addAction call passes the action added just
                // before it as its second argument. This chains a separator, publish and unpublish
                // onto copyAction.
                if(ExtensionManager.isScomExtensionLoaded())
                {
                    //Add publishing actions
                    ActionPanel actionPanel = manageSlaDashboardsView.getDashboardActionPanel();
                    final CheckBoxTable table = manageSlaDashboardsView.getDashboardTable();
                    SeparatorAction tmpSeparator = new SeparatorAction();
                    actionPanel.addAction(tmpSeparator, copyAction);
                    // The publish and unpublish actions get this adapter as well as the table.
                    PublishDashboardAction publishAction = new PublishDashboardAction(table, this);
                    actionPanel.addAction(publishAction, tmpSeparator);
                    actionPanel.addAction(
                        new UnpublishDashboardAction(table, this), 
                        publishAction);
                }
                //entry table actions
                manageSlaDashboardsView.getAppActionPanel()
            .setActions(
                new Action[]
                {
                    new AddAppAction(manageSlaDashboardsView.getAppTable()),
                    new AddAppTierAction(manageSlaDashboardsView.getAppTable()),
                    new MoveUpAction(manageSlaDashboardsView.getAppTable()),
                    new MoveDownAction(manageSlaDashboardsView.getAppTable()),
                    new SeparatorAction(),
                    new StatusThresholdAction(manageSlaDashboardsView.getAppTable()),
                    new SeparatorAction(),
                    new RemoveAppAction(manageSlaDashboardsView.getAppTable()),
                });

        //set hierarchy listener
        manageSlaDashboardsView.addHierarchyListener(new HierarchyListener()
        {
            @Override
            public void hierarchyChanged(HierarchyEvent he)
            {
                // Only changes to the showing state count; other hierarchy events, such as a new
                // parent, are ignored.
                boolean viewIsShowing = (he.getChangeFlags() & HierarchyEvent.SHOWING_CHANGED) != 0;

                if (viewIsShowing)
                {
                    //if the panel is hidden, don't refresh.
                    if(!manageSlaDashboardsView.isShowing())
                    {
                        return;
                    }

                    // Refreshing when the panel becomes visible picks up changes made while it was
                    // hidden, because refreshViewFromRemoteModel ignores calls while the panel
                    // isn't showing.
                    refreshViewFromRemoteModel();
                }
            }
        });

        //set disconnected listener
        manageSlaDashboardsView
                .getAdminContext()
                .addDisconnectedListener(new DisconnectedListener(){
            @Override
            public void setEnabled(boolean enabled)
            {
                // The enabled flag is ignored, so both connecting and disconnecting trigger a
                // refresh.
                refreshViewFromRemoteModel();
            }});


        //set liveModelListener
        liveModelListener = new BlueEventListener()
        {
            @Override
            public void eventHappened(Object object)
            {
                refreshViewFromRemoteModel();
            }
        };

        // This can be null; then only the configuration listener below is registered.
        ConsoleUiClientModelSubscription liveSubscription = ConsoleMain.getLiveSubscription();

        if(liveSubscription != null)
        {
            liveSubscription.addDirtyModelGraphListener(liveModelListener);

        }
        // listener for ClientSlaDashboardsConfiguration model changes
        ClientSlaDashboardsConfiguration.addListener(liveModelListener);

        return this;
    }

    @Override
    public AbstractAdminPanel getView()
    {
        return manageSlaDashboardsView;
    }

    @Override
    public void refreshViewFromLocalModel()
    {
        // Does nothing; every rebuild goes through refreshViewFromRemoteModel.
        return;
    }

    @Override
    public void refreshViewFromRemoteModel()
    {
        // A missing or hidden panel is not rebuilt; the hierarchy listener refreshes it once it
        // shows again.
        if ((manageSlaDashboardsView == null) || !manageSlaDashboardsView.isShowing())
        {
            return;
        }

        ValueObjectListModel<SlaDashboardValueObject> dashboardTableModel =
                manageSlaDashboardsView.getSlaDashboardViewModel();

        // Notifications stay suspended across the whole clear-and-refill in updateDashboardTable
        // and resume only after it finishes.
        dashboardTableModel.suspendNotifications();

        // The selection is taken before the rebuild. The rebuilt rows are new objects, so
        // restoring it relies on SlaDashboardValueObject equality by dashboard id.
        Set previousSelection = manageSlaDashboardsView.getDashboardTable().getSelection();
        // ignore selection changes while the table is rebuilt
        manageSlaDashboardsView.setIgnoreDashboardSelectionChanges(true);
        updateDashboardTable(dashboardTableModel);
        dashboardTableModel.resumeNotifications();
        // The ignore flag is cleared only after notifications resume, so events fired on resume
        // are ignored too.
        manageSlaDashboardsView.setIgnoreDashboardSelectionChanges(false);

        if (previousSelection != null)
        {
            // restore original selection
            manageSlaDashboardsView.getDashboardTable().setSelection(previousSelection);
        }

        // Only show guidance panel if there are no SLA dashboards
        manageSlaDashboardsView.showDashboardGuidancePanel(
                    dashboardTableModel.getList().size() == 0);
        
        // force a refresh of the action panel
        manageSlaDashboardsView.getDashboardActionPanel().updateActions();
        // Both action panels are updated because the dashboard list and selection may have changed
        // under them.
        manageSlaDashboardsView.getAppActionPanel().updateActions();
    }

    /**
     * Replaces the model's contents with one value object per configured dashboard. Each one gets
     * a web URL, the SCOM publish flag, an entry object per dashboard entry and a tier object per
     * tier.
     */
    protected void updateDashboardTable(ValueObjectListModel<SlaDashboardValueObject> slaDashboardModel)
    {
        // get the web url for the MS
        String host = ConsoleMain.getMsHost();
        String port = (String)ConsoleMain.getMsProperties().get("zenlavio.factfinder.webserver.port");

        if (port == null || "".equals(port.trim()))
        {
            port = "8080";
        }

        // The whole list is cleared and rebuilt on every refresh; no rows are updated in place.
        slaDashboardModel.removeAll();

        //add all configured dashboards
        for (SlaDashboard dashboard : ClientSlaDashboardsConfiguration.getCurrentCopy().getDashboards())
        {
            SlaDashboardValueObject vo = new SlaDashboardValueObject(dashboard.getId());
            vo.name = dashboard.getName();
            vo.webUrl = "http://" + host + ":" + port
                    + "/console/#/dashboard/"
                    + vo.id;
            vo.publishToScom = dashboard.isPublishToScom();
            // The array is sized from getAllEntries() and filled by a second call in iteration
            // order, so both calls must yield the same entries.
            vo.apps = new SlaDashboardAppValueObject[dashboard.getAllEntries().size()];
            int entryIndex = 0;
            for (SlaDashboardEntry entry : dashboard.getAllEntries())
            {
                //for each entry, set the name and if it has any tiers, make child vo's for them
                SlaDashboardAppValueObject appEntry = new SlaDashboardAppValueObject();
                appEntry.owningDashboard = vo;
                appEntry.appPolicyHolderWithTiers = entry;
                // A null entry still takes a slot in the array, as an object with a null name and
                // no tiers.
                if (entry != null)
                {
                    // Assumes a non-null entry always has a non-null policy.
                    appEntry.name = entry.getPolicy().getPrimaryLabel();
                    appEntry.tierAppVoList = new SlaDashboardAppValueObject[entry.getTiers().size()];
                    int tierIndex = 0;
                    for (ApplicationPolicy tier : entry.getTiers())
                    {
                        SlaDashboardAppValueObject tierEntry = new SlaDashboardAppValueObject();
                        tierEntry.appPolicy = tier;
                        // A null tier becomes a tier object with null appPolicy and null name.
                        tierEntry.name = tier != null ? tier.getPrimaryLabel() : null;
                        // The parent link is what makes isTier() true. Both tiers and entries
                        // point back to the dashboard object through owningDashboard.
                        tierEntry.parent = appEntry;
                        tierEntry.owningDashboard = vo;
                        appEntry.tierAppVoList[tierIndex++] = tierEntry;
                    }
                }
                vo.apps[entryIndex++] = appEntry;
            }
            slaDashboardModel.add(vo);
        }
        return;
    }
}
