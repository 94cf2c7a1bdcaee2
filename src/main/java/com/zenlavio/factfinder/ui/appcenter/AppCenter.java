package com.zenlavio.factfinder.ui.appcenter;

import com.zenlavio.factfinder.model.Machine;
import com.zenlavio.factfinder.model.ModelGraph;
import com.zenlavio.factfinder.model.application.Application;
import com.zenlavio.factfinder.model.policy.EmptyAppPolicy;
import com.zenlavio.factfinder.model.util.SubmodelQuery;
import com.zenlavio.factfinder.ui.FactFinderFrame;
import com.zenlavio.factfinder.ui.FactFinderTab;
import com.zenlavio.factfinder.ui.SearchPopup;
import com.zenlavio.factfinder.ui.TabWithAppMap;
import com.zenlavio.factfinder.ui.appcenter.app.AppSummaryContentPane;
import com.zenlavio.factfinder.ui.appcenter.machine.MachineSummaryContentPane;
import com.zenlavio.factfinder.ui.appcenter.system.SystemSummaryContentPane;
import com.zenlavio.factfinder.ui.help.ITutorial;
import com.zenlavio.factfinder.ui.model.YFilesModelMapper;
import com.zenlavio.factfinder.ui.navigation.AppCenterSearchPopup;
import com.zenlavio.factfinder.ui.report.ReportType;
import com.zenlavio.factfinder.ui.util.BlueSwingUtilities;
import com.zenlavio.factfinder.ui.viewstate.AFactFinderTabViewState;
import com.zenlavio.ms.server.Globals;
import com.zenlavio.util.BlueStringUtils;

import javax.swing.JComponent;
import javax.swing.JSplitPane;

import net.miginfocom.swing.MigLayout;

/**
 * <p>
 * The main tab for analyzing the current system state and events. Contains 2 major sections of
 * content: the Navigation Pane (on the left) which is an overall system and system Component
 * explorer; and the Content Pane (on the right) which shows the system, Machine or Application
 * summary views.
 * </p>
 */
public class AppCenter extends TabWithAppMap
{
    /** Height of top header lines. */
    public static final int HEADER_HEIGHT = 44;

    private final JSplitPane splitPane;
    private AppCenterNavigationPane appCenterNavigationPane;
    private AppCenterContentPane appCenterContentPane;
    private YFilesModelMapper fullSystemYFilesModelMapper;
    /**
     * Read once per AppCenter. Changing the setting later has no effect on an existing tab.
     */
    private boolean hideSystemSummary = Globals.getConfigBoolean("zenlavio.factfinder.HideSystemSummary",false);
    private final EmptyAppPolicy emptyPolicy = new EmptyAppPolicy();
    private Application emptyApp;

    public AppCenter(FactFinderFrame owner, ModelGraph modelGraph)
    {
        super(owner);
        setModelGraph(modelGraph);
        setLayout(new MigLayout("fill, ins 0"));

        // Every divider move is saved to the UI configuration, including the programmatic ones
        // from setSplitPaneLocation.
        splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT) {
            @Override
            public void setDividerLocation(int location)
            {
                super.setDividerLocation(location);
                // Update the configuration immediately so the divider location is remembered.
                getUIConfiguration().setNavigationDividerLocation(location);
            }
        };
        // splitPane must already be assigned, because buildUIComponents adds panes to it.
        rebuildUIComponentsAroundModelGraph();
    }

    @Override
    public String getTitle()
    {
        return getOwningFrame().getAppCenterName();
    }

    /**
     * Builds specific AppCenter summary panel for whole system.
     * 
     * @param appCenter
     *            The specific AppCenter frame.
     * @return the built system summary panel.
     */
    private AppCenterContentPane buildSystemSummary(AppCenter appCenter)
    {
        return new SystemSummaryContentPane(appCenter);
    }

    /**
     * Rebuilds the UI components around the current ModelGraph.
     */
    @Override
    public void rebuildUIComponentsAroundModelGraph()
    {
        buildUIComponents();
    }

    private void buildUIComponents()
    {
        // Detach the previous mapper first, so a rebuild never leaves two full-system mappers
        // attached to the model graph.
        detachFullSystemYFilesModelMapper();

        removeAll();
        fullSystemYFilesModelMapper = YFilesModelMapper.buildForFullSystem(this);
        // Build the full-system mapper before the navigation pane.
        fullSystemYFilesModelMapper.attachToModelGraph();
        // On a rebuild the existing content pane is reloaded against the new mapper. On the first
        // build it is still null.
        if (appCenterContentPane != null)
        {
            reloadContentPane(appCenterContentPane);
        }

        appCenterNavigationPane = new AppCenterNavigationPane(this);
        appCenterNavigationPane.initializeState();

        // The default pane is picked only after the navigation pane exists, because the choice
        // reads its machine selection.
        if (appCenterContentPane == null)
        {
            showDefaultContentPane();
        }

        splitPane.setLeftComponent(appCenterNavigationPane);
        splitPane.setRightComponent(appCenterContentPane);
        setSplitPaneLocation();
        add(splitPane, "grow");
    }

    /**
     * Display by certain priority Machine Summary or Application Summary as default Content Pane if its
     * System Summary is hidden.
     */
    public void showDefaultContentPane()
    {
        // Fallback order is the selected machine, then the first machine, then the placeholder
        // empty app.
        if (hideSystemSummary)
        {
            if (getSelectedMachine() != null)
            {
                showMachineSummary(getSelectedMachine());
            }
            else if (appCenterNavigationPane.getFirstMachine() != null)
            {
                showMachineSummary(appCenterNavigationPane.getFirstMachine());
            }
            else
            {
                showAppSummary(getEmptyApp());
            }
        }
        else
        {
            showSystemSummary();
        }
    }

    public void setSplitPaneLocation()
    {
        if (getUIConfiguration().getNavigationDividerLocation() != null)
        {
            splitPane.setDividerLocation(getUIConfiguration().getNavigationDividerLocation());
        }
        else
        {
            // 335 pixels is used when no divider location has been stored.
            splitPane.setDividerLocation(335);
        }
    }

    public int getSplitPaneLocation()
    {
        return splitPane.getDividerLocation();
    }

    /*
     * NOTE: The following methods are only relevant to AppCenters, and AppCenters are never closeable.
     */

    @Override
    public String getTabToolTip()
    {
        // The title is wrapped at 80 characters, and the time selection is appended in
        // parentheses.
        return "<html><p>" + BlueStringUtils.addLineBreaksToHtmlString(getTitle(), 80) + " (" + getModelGraph().getTimeSelection().getFriendlyString()
            + ")";
    }

    @Override
    public YFilesModelMapper getYFilesModelMapper()
    {
        return getAppMap().getYFilesModelMapper();
    }

    @Override
    public AppCenterAppMap getAppMap()
    {
        // The content pane is assigned during construction, so after that this never dereferences
        // null.
        return appCenterContentPane.getAppMap();
    }

    @Override
    public SearchPopup createSearchPopup()
    {
        return new AppCenterSearchPopup(fullSystemYFilesModelMapper, getOwningFrame());
    }

    @Override
    public boolean allowsSearch()
    {
        return true;
    }

    @Override
    public void removeNotify()
    {
        super.removeNotify();
        // Detaching on removeNotify stops the mapper from following model changes while the tab is
        // off screen.
        detachFullSystemYFilesModelMapper();
    }

    private void detachFullSystemYFilesModelMapper()
    {
        if (fullSystemYFilesModelMapper != null)
        {
            fullSystemYFilesModelMapper.detachFromModelGraph();
            fullSystemYFilesModelMapper = null;
        }
    }

    /**
     * Replaces the current content pane with the given one and reloads it.
     * 
     * @param contentPane
     *            the pane to show on the right of the split pane
     */
    private void reloadContentPane(AppCenterContentPane contentPane)
    {
        if (appCenterContentPane != null)
        {
            splitPane.remove(appCenterContentPane);
        }
        appCenterContentPane = contentPane;
        splitPane.setRightComponent(appCenterContentPane);
        setSplitPaneLocation();
        appCenterContentPane.reloadUI();
    }

    public Machine getSelectedMachine()
    {
        return appCenterNavigationPane.getSelectedMachine();
    }

    /**
     * Shows the MachineSummary pane for the specified machine.
     * 
     * @param selectedMachine
     *            may be <code>null</code> to indicate no machines are selected.
     */
    public void showMachineSummary(Machine selectedMachine)
    {
        // The navigation pane is touched only for a different, non-null machine. Null leaves its
        // selection as it is.
        if (selectedMachine != null && selectedMachine != getSelectedMachine())
        {
            appCenterNavigationPane.selectMachine(selectedMachine);
        }
        // if selectedMachine is the same, we should still instant show up.
        if (appCenterContentPane instanceof MachineSummaryContentPane)
        {
            ((MachineSummaryContentPane) appCenterContentPane).setMachine(selectedMachine);
        }
        else
        {
            reloadContentPane(new MachineSummaryContentPane(this, selectedMachine));
        }
        // Machine and application selections are mutually exclusive in the navigation pane.
        appCenterNavigationPane.clearAppSelection();
    }

    /**
     * Shows the AppSummary pane for the specified app.
     * 
     * @param app
     *            must not be <code>null</code>.
     */
    public void showAppSummary(Application app)
    {
        if (app == null)
        {
            throw new IllegalArgumentException("app must be non-null", new NullPointerException()); // for debugging
        }

        // This is a reference comparison, so an equal but distinct Application is still selected
        // again.
        if (app != getSelectedApplication())
        {
            appCenterNavigationPane.selectApp(app);
        }

        // if selectedApp is the same, we should still instant show up.
        if (appCenterContentPane instanceof AppSummaryContentPane)
        {
            ((AppSummaryContentPane) appCenterContentPane).setApplication(app);
        }
        else
        {
            reloadContentPane(new AppSummaryContentPane(this, app));
        }
        appCenterNavigationPane.clearMachineSelection();
    }

    @Override
    public AFactFinderTabViewState createViewState()
    {
        return new AppCenterViewState(this);
    }

    @Override
    public boolean isCloseable()
    {
        return false;
    }

    @Override
    public boolean isDuplicatable()
    {
        return false;
    }

    @Override
    public FactFinderTab createDuplicateTab()
    {
        return null;
    }

    @Override
    public Application getSelectedApplication()
    {
        return appCenterNavigationPane.getSelectedApplication();
    }

    /* End of AppCenter only methods. */

    @Override
    public SubmodelQuery getSubmodelQuery()
    {
        return new SubmodelQuery.WholeModel();
    }

    public YFilesModelMapper getFullSystemYFilesModelMapper()
    {
        return fullSystemYFilesModelMapper;
    }

    public void showSystemSummary()
    {
        // This is a no-op when the system summary is already showing, so navigation selections
        // survive repeated calls.
        if (!(appCenterContentPane instanceof SystemSummaryContentPane))
        {
            appCenterNavigationPane.clearSelections();
            reloadContentPane(buildSystemSummary(this));
        }
    }

    public void appMapWasRedrawn()
    {
        appCenterContentPane.appMapWasRedrawn();
        // The app list is revalidated only for a live model graph.
        if (getModelGraph().isLive())
        {
            BlueSwingUtilities.reallyReallyRevalidate(appCenterNavigationPane.getAppList());
        }
    }

    @Override
    public boolean isReportable(ReportType type)
    {
        return appCenterContentPane.hasAppForReports(type);
    }

    /**
     * Hides the Application Summary in center panel.
     */
    public void hideAppSummary()
    {
        // This does nothing unless the app summary is showing. It then uses the same fallback
        // order as showDefaultContentPane.
        if (appCenterContentPane instanceof AppSummaryContentPane)
        {
            if (hideSystemSummary)
            {
                if (getSelectedMachine() != null)
                {
                    showMachineSummary(getSelectedMachine());
                }
                else if (appCenterNavigationPane.getFirstMachine() != null)
                {
                    showMachineSummary(appCenterNavigationPane.getFirstMachine());
                }
                else
                {
                    showAppSummary(getEmptyApp());
                }
            }
            else
            {
                showSystemSummary();
            }
        }
    }

    /**
     * Hides the Machine Summary in center panel.
     */
    public void hideMachineSummary()
    {
        if (appCenterContentPane instanceof MachineSummaryContentPane)
        {
            if (hideSystemSummary)
            {
                // Hiding the machine summary never falls back to another machine: it goes to the
                // selected app, then the empty app.
                if (getSelectedApplication() != null)
                {
                    showAppSummary(getSelectedApplication());
                }
                else
                {
                    showAppSummary(getEmptyApp());
                }
            }
            else
            {
                showSystemSummary();
            }
        }
    }

    // Always record the AppCenter tab (tab 0) as the default tab.
    @Override
    public void tabShown()
    {
        appCenterNavigationPane.refresh();
        super.tabShown();
        getUIConfiguration().setDefaultTab(0);
    }

    public boolean shouldHideSystemSummary()
    {
        return hideSystemSummary;
    }
    
    /**
     * Gets the special "Empty" Application used as a placeholder, reused as long as the ModelGraph stays the same.
     * @return The Empty Application.
     */
    public Application getEmptyApp(){
        // This is a reference comparison. The empty app is recreated whenever the tab's model
        // graph is replaced.
        if (emptyApp == null || emptyApp.getModelGraph() != getModelGraph()){
        	emptyApp = Application.findOrCreateApplication(emptyPolicy, getModelGraph());
        }
        return emptyApp;
    }
    
    public AppCenterContentPane getAppCenterContentPane(){
        return appCenterContentPane;
    }

    public AppCenterNavigationPane getNavigationPane(){
        return appCenterNavigationPane;
    }

    @Override
    public JComponent getComponentByName(String name)
    {
        JComponent result = super.getComponentByName(name);
        // super returns this for names it does not know, so any other result is final.
        if (result != this)
        {
            return result; // Assume super gives 100% hits, or zero.
        }
        else if ("appCenterNavPane".equals(name))
        {
            return getNavigationPane();
        }
        else if ("appList".equals(name))
        {
            return getNavigationPane().getAppList();
        }
        else if ("machineList".equals(name))
        {
            return getNavigationPane().getMachineList();
        }
        else if ("summaryAndEvents".equals(name))
        {
            return getAppCenterContentPane().getSummaryAndEvents();
        }
        else if ("search".equals(name))
        {
            return getOwningFrame().getSearchBox();
        }
        else
        {
            return this;
        }
    }

    @Override
    public ITutorial createTutorial()
    {
        return new AppCenterTutorial(this);
    }
}
