/*
 * Provides the shared Swing tab for explorer views: a heading panel on top and a vertical split
 * pane holding an app map above an attractions panel. Construction reads the policy and model
 * graph from the params, builds the heading panel, then the map, attractions panel and split pane,
 * and finally replays any saved view state. A rebuild creates a fresh map, copies the old map's
 * view state onto it later on the event queue, and keeps the split pane with its last divider
 * position. Subclasses supply the map and the message shown when hidden machines are forced
 * visible.
 */
package com.zenlavio.factfinder.ui.appex;

import com.zenlavio.factfinder.model.Machine;
import com.zenlavio.factfinder.model.application.Application;
import com.zenlavio.factfinder.model.filter.HideBackEndLinksFilter;
import com.zenlavio.factfinder.model.policy.ApplicationPolicy;
import com.zenlavio.factfinder.model.util.SubmodelQuery;
import com.zenlavio.factfinder.ui.FactFinderFrame;
import com.zenlavio.factfinder.ui.FactFinderTab;
import com.zenlavio.factfinder.ui.SearchPopup;
import com.zenlavio.factfinder.ui.TabWithAppMap;
import com.zenlavio.factfinder.ui.map.timenavigation.ExplorerHeadingPanel;
import com.zenlavio.factfinder.ui.map.timenavigation.TimeControlsPanel;
import com.zenlavio.factfinder.ui.model.YFilesModelMapper;
import com.zenlavio.factfinder.ui.navigation.AppExplorerSearchPopup;
import com.zenlavio.factfinder.ui.plaf.ZenlaVioColors;
import com.zenlavio.factfinder.ui.report.ReportType;
import com.zenlavio.factfinder.ui.util.BlueSwingUtilities;
import com.zenlavio.ms.server.Globals;
import com.zenlavio.util.BlueStringUtils;

import java.awt.BorderLayout;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.SwingUtilities;

/**
 * ABlueExplorer is the base class for Explorer views.
 *
 * ABlueExplorers have a layout with a heading panel above a split pane that holds the
 * app map and an attraction panel (alerts or trace instances).
 */
public abstract class ABlueExplorer extends TabWithAppMap {
    // height subtracted from the frame height when placing the split pane divider; accuracy is unimportant
    private static final int NON_FRAME_HEIGHT_FUDGE = 158;
    protected static final int AlertsTabIndex = 0;
    protected static final int TracesTabIndex = 1;
    protected static final String AlertsTabTitle = "Alerts";
    protected static final String TracesTabTitle = "Traces";

    protected ApplicationPolicy appPolicy;
    protected AppExplorerAppMap appMap;
    protected AppExplorerAttractionsPanel attractionsPanel;
    protected ExplorerHeadingPanel headingPanel;
    protected JSplitPane splitPane;
    /**
     * Null until the split pane's setDividerLocation(int) is first called; after that it holds the
     * latest location so a rebuild can restore it.
     */
    protected Integer splitPaneDividerLocation;

    public ABlueExplorer(FactFinderFrame owningFrame, IAppExplorerParams params) {
        super(owningFrame);

        setLayout(new BorderLayout());
        // Must run before the map is built, because it sets the model graph the map is created
        // from.
        setFields(params);

        // Created before the rebuild below, which calls refreshUI on it and would fail if it were
        // still null.
        headingPanel = createHeadingPanel();
        headingPanel.setBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, ZenlaVioColors.LIGHT_GRAY_C0));
        add(headingPanel, BorderLayout.NORTH);

        // modelGraph must be set before this, since it is used to build the app map
        rebuildUIComponentsAroundModelGraph();

        // The params must be an AppExplorerParams, or this cast throws ClassCastException. Saved
        // view state is applied last, once the map and split pane exist.
        AppExplorerParams appExplorerParams = (AppExplorerParams) params;
        AppExplorerViewState viewState = appExplorerParams.viewState;
        if (viewState != null) viewState.applyViewState(this);
    }

    @Override
    public void rebuildUIComponentsAroundModelGraph() {
        // Replaces appMap first; the heading panel refresh and the new attractions panel both
        // depend on the new map.
        rebuildAppMapAndTransferViewState();

        headingPanel.refreshUI(this);

        attractionsPanel = new AppExplorerAttractionsPanel(appMap);

        // Reuses the existing split pane on later rebuilds, so only its two components are swapped
        // and the divider keeps its place.
        resetSplitPane();
        splitPane.setTopComponent(appMap);
        splitPane.setBottomComponent(attractionsPanel);
    }


    protected void rebuildAppMapAndTransferViewState(){
        // Captured in a final local so the deferred task still refers to the map being replaced
        // after the field changes.
        final AppExplorerAppMap oldMap = appMap;
        appMap = createAppMap();
        if ( oldMap != null ) {
            // Deferred to the Swing event queue, so the transfer runs after the current rebuild
            // has finished. On the first build there is no old map, so nothing is transferred.
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    appMap.transferViewState(oldMap);
                }
            });
        }
    }

    protected abstract AppExplorerAppMap createAppMap();

    protected void setFields(IAppExplorerParams params) {
        // the modelGraph is set as soon as possible, since it is needed to look up things like the TimeSelection
        AppExplorerParams appExplorerParams = (AppExplorerParams) params;
        this.appPolicy = appExplorerParams.appPolicy;
        setModelGraph(appExplorerParams.modelGraph);
    }

    protected abstract String getHiddenMachineIsForceShownMessage();

    protected ExplorerHeadingPanel createHeadingPanel() {
        return new ExplorerHeadingPanel(true, this);
    }

    @Override
    public String getTitle() {
        return appPolicy.getPrimaryLabel();
    }

    @Override
    public FactFinderTab createDuplicateTab() {
        return ExplorerBuilder.build(getOwningFrame(), getAppPolicy(), getModelGraph(), createViewState());
    }

    @Override
    public void addNotify() {
        super.addNotify();

        // Runs each time the tab joins a component hierarchy. For each root process whose machine
        // can have back-end links hidden, it checks the process's incoming machines that are in
        // this view.
        for (com.zenlavio.factfinder.model.Process process : getYFilesModelMapper().getAppContents().getRoots()) {
            if (HideBackEndLinksFilter.canBeHidden(getYFilesModelMapper(), process.getMachine())) {
                for (Machine machine : process.getInMachines()) {
                    if (getYFilesModelMapper().getAppContents().contains(machine) && getYFilesModelMapper().areBackEndLinksHidden(machine)) {
                        BlueSwingUtilities.showModelessMessageDialog(getOwningFrame(),
                                getHiddenMachineIsForceShownMessage());
                        // Returns after the first match, so at most one dialog appears per call
                        // even if several machines qualify.
                        return;
                    }
                }
            }
        }
    }

    public void updateAppName() {
        // set the title
        getOwningFrame().setTitleFor(this, appPolicy.getPrimaryLabel());

        // refresh the heading panel
        headingPanel.refreshUI(this);
    }

    public ExplorerHeadingPanel getHeadingPanel() {
        return headingPanel;
    }

    public void updateTimeDisplay() {
        // Only a live time selection has a moving date to show; for a fixed time range the heading
        // is left as is.
        if (getTimeSelection().isLive()) {
            headingPanel.updateLiveDate();
        }
    }

    public TimeControlsPanel getTimeControls() {
        return headingPanel.getTimeControls();
    }

    protected void resetSplitPane() {
        // Decided before the split pane is created or touched, since calls to setDividerLocation
        // below would set the field.
        boolean setInitialLocation = (splitPaneDividerLocation == null);

        if (splitPane == null) {
            // The overridden setter records every int location set, whether by this class or by
            // the ratio setter, so a later reset can put the divider back.
            splitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT) {
                @Override
                public void setDividerLocation(int location) {
                    super.setDividerLocation(location);

                    // remember this location for rebuilding the split
                    splitPaneDividerLocation = location;
                }
            };
            // Extra or lost height on resize is shared evenly between the map and the attractions
            // panel.
            splitPane.setResizeWeight(0.5);
            add(splitPane, BorderLayout.CENTER);
        }

        if (setInitialLocation) {
            setInitialSplitPaneLocation();
        } else {
            // Restores the divider saved before the rebuild instead of falling back to the 0.8
            // default.
            splitPane.setDividerLocation(splitPaneDividerLocation);
        }
    }

    protected void setInitialSplitPaneLocation() {
        // by default, give the map most of the height
        setSplitPaneDividerLocationFromRatio(0.8);
    }

    //============================================================================================
    // debugging methods
    //============================================================================================
    /** intended only for debugging purposes */
    public void debug_setAppMap(AppExplorerAppMap appMap) {
        // Replaces only the field; the split pane and attractions panel still hold the previous
        // map until the next rebuild.
        this.appMap = appMap;
    }


    @Override
    public boolean isOptimizedDrawingEnabled() {
        return false;
    }

    @Override
    public String getTabToolTip() {
        String searchString = getAppPolicy().getLabelForView();
        // Builds the tooltip as the bold grey view label, a blank line, the title wrapped through
        // addLineBreaksToHtmlString at a width of 80, an optional " - " plus the secondary label,
        // and the time selection in parentheses.
        String html = "<html><b><font color='#404040'>" + searchString + "</font></b><br/><br/>";
        html += BlueStringUtils.addLineBreaksToHtmlString(getTitle(), 80);
        String visibleText = getApplication().getSecondaryLabel();
        if (!visibleText.isEmpty()) {
            html += " - " + visibleText;
        }
        html += " (" + getAppMap().getModelGraph().getTimeSelection().getFriendlyString() + ")";
        return html;
    }

    // overriding from TabWithAppMap
    @Override
    public AppExplorerAppMap getAppMap() {
        return appMap;
    }

    public AppExplorerAttractionsPanel getAttractionsPanel() {
        return attractionsPanel;
    }

    @Override
    public SearchPopup createSearchPopup() {
        return new AppExplorerSearchPopup(appMap);
    }

    @Override
    public boolean allowsSearch() {
        return true;
    }

    @Override
    public String toString() {
        return getTitle();
    }

    @Override
    public boolean isCloseable() {
        return true;
    }

    @Override
    public boolean isDuplicatable() {
        return true;
    }

    public Application getApplication(){
        // May create the application in the model graph's app model if none exists yet for
        // appPolicy.
        return getModelGraph().getAppModel().findOrCreateApplication(appPolicy);
    }

    public ApplicationPolicy getAppPolicy(){
        return this.appPolicy;
    }

    @Override
    public AppExplorerViewState createViewState() {
        return new AppExplorerViewState(this);
    }

    @Override
    public YFilesModelMapper getYFilesModelMapper() {
        // Only valid once appMap has been built, because the lookup goes through the current map.
        return this.appMap.getYFilesModelMapper();
    }

    @Override
    public Application getSelectedApplication() {
        return getApplication();
    }

    @Override
    public SubmodelQuery getSubmodelQuery() {
        return new SubmodelQuery.AppSubmodel(getAppPolicy());
    }

    @Override
    public void tabShown() {
        super.tabShown();
        appMap.refreshDetailsPanel();
    }

    @Override
    public boolean isReportable(ReportType type) {
        return true;
    }

    public double getSplitPaneDividerRatio() {
        double divider = splitPane.getDividerLocation();
        // Divides by the height left for the two panes, excluding the divider itself. Example:
        // divider 400, panel height 810 and divider size 10 give 400 / 800 = 0.5.
        double height = getHeight() - splitPane.getDividerSize();

        // Negative values mean the layout is not ready yet; a warning is logged and an even split
        // is returned.
        if ((divider < 0) || (height < 0)) {
            String logMsg = "getSplitPaneMapHeightRatio will return a default value since ";
            logMsg += "divider=" + divider + " and height=" + height;
            Globals.Log.warn(logMsg);
            return 0.5;
        }
        return divider / height;
    }

    public void setSplitPaneDividerLocationFromRatio(double ratio) {
        // don't know good way to get the real size, but this is good enough
        int frameHeight = getOwningFrame().getHeight() - NON_FRAME_HEIGHT_FUDGE;
        int height = (int) Math.round(frameHeight * ratio);
        splitPane.setDividerLocation(height);
    }

    public JPanel getAlertsPanel() {
        return attractionsPanel;
    }

    @Override
    public JComponent getComponentByName(String name) {
        JComponent component = super.getComponentByName(name);
        // The superclass returns this for names it does not handle; only then are the names below
        // checked. Each branch returns, so the chain acts like else-if, and an unknown name yields
        // this.
        if ( component != this ) return component;

        if ( "appMap".equals(name) ) {
            return this.getAppMap();
        } if ( "mapOverview".equals(name) ) {
            return this.getAppMap().getOverviewPanel();
        } if ( "linkOverlayDropdown".equals(name) ) {
            return this.getAppMap().getOverviewPanel().getLinkOverlayPicker();
        } if ( "healthGraphs".equals(name) ) {
            return this.getAppMap().getDetailsPanel();
        } if ( "alerts".equals(name) ) {
            return this.getAlertsPanel();
        } if ( "timeControls".equals(name) ) {
            return this.getTimeControls();
        }
        return this;
    }

}
