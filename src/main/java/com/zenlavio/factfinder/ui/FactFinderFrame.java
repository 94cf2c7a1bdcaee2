/*
 * Provides the base Swing window for the FactFinder console, which holds a tabbed pane of
 * FactFinderTab components, a bottom row with a search box, a large-text checkbox and a status
 * bar, and a menu bar. Subclasses supply the App Center, dashboard tabs and all model and trace
 * queries, while this class arranges tabs, selection and closing. Every tab switch goes through
 * FactFinderTabbedPane.setSelectedIndex, which records the previous index and calls tabShown. The
 * resulting change event runs reevaluateTabState to sync the bottom controls with the new tab.
 * Window size, location and extended state are written to GlobalUIConfiguration as they change and
 * restored in packAndShow. Code that switches tabs by index expects App Center at 0, the App
 * dashboard at 1 and My Transactions at 3.
 */
package com.zenlavio.factfinder.ui;

import com.zenlavio.data.IEventNode;
import com.zenlavio.factfinder.GlobalUIConfiguration;
import com.zenlavio.factfinder.ProfileConfiguration;
import com.zenlavio.factfinder.UIConfiguration;
import com.zenlavio.factfinder.model.Machine;
import com.zenlavio.factfinder.model.ModelGraph;
import com.zenlavio.factfinder.model.application.Application;
import com.zenlavio.factfinder.model.metric.ATxMetricFieldsFinder;
import com.zenlavio.factfinder.model.policy.ApplicationPolicy;
import com.zenlavio.factfinder.model.policy.ApplicationPolicyBuilder;
import com.zenlavio.factfinder.model.time.HistoricalTime;
import com.zenlavio.factfinder.model.util.SubmodelQuery;
import com.zenlavio.factfinder.ui.appcenter.AppCenter;
import com.zenlavio.factfinder.ui.appcenter.AppDashboardTab;
import com.zenlavio.factfinder.ui.appex.ABlueExplorer;
import com.zenlavio.factfinder.ui.appex.AppExplorer;
import com.zenlavio.factfinder.ui.appex.ExplorerBuilder;
import com.zenlavio.factfinder.ui.components.VariableHeightHtmlLabel;
import com.zenlavio.factfinder.ui.console.CancellableRmiCall;
import com.zenlavio.factfinder.ui.console.ClientProfileConfiguration;
import com.zenlavio.factfinder.ui.console.ClientProgress;
import com.zenlavio.factfinder.ui.console.ConsoleMain;
import com.zenlavio.factfinder.ui.map.ABlueAppMap;
import com.zenlavio.factfinder.ui.map.fancytips.AFancyTip;
import com.zenlavio.factfinder.ui.map.render.MapData;
import com.zenlavio.factfinder.ui.menu.FactFinderMenuBar;
import com.zenlavio.factfinder.ui.plaf.ZenlaVioColors;
import com.zenlavio.factfinder.ui.status.StatusBar;
import com.zenlavio.factfinder.ui.trace.TraceExplorer;
import com.zenlavio.factfinder.ui.trace.TraceExplorerUtils;
import com.zenlavio.factfinder.ui.trace.TraceViewerEntry;
import com.zenlavio.factfinder.ui.transactions.ATransactionDashboardTab;
import com.zenlavio.factfinder.ui.transactions.MyTransactionsDashboardTab;
import com.zenlavio.factfinder.ui.transactions.TopTransactionsDashboardTab;
import com.zenlavio.factfinder.ui.util.BlueFrame;
import com.zenlavio.factfinder.ui.viewstate.FactFinderViewState;
import com.zenlavio.license.LicenseUtils;
import com.zenlavio.ms.dashboards.DashboardsConfiguration;
import com.zenlavio.ms.rmi.RmiModel;
import com.zenlavio.ms.server.Globals;
import com.zenlavio.ms.storage.StorageDirTools;
import com.zenlavio.ms.trace.TraceMetadataScraper;
import com.zenlavio.util.BlueCollections;
import com.zenlavio.util.BlueEventListener;
import com.zenlavio.util.BlueStringUtils;
import com.zenlavio.util.ObjectHolder;

import de.javasoft.plaf.synthetica.SyntheticaRootPaneUI;

import gnu.trove.list.array.TLongArrayList;
import gnu.trove.set.hash.TLongHashSet;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JToolTip;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.plaf.TabbedPaneUI;

import net.miginfocom.swing.MigLayout;

// ----------------------------------------------------------------------------
/**
 * Base class for FactFinder console frames
 **/
abstract public class FactFinderFrame extends BlueFrame implements BlueTabHolder {
    /** Name for AppCenter component */
    public static final String                        AppCenterName                = "App Center";

    // color constants
    public final static Color                         COLOR_LIGHT_GRAY             = ZenlaVioColors.LIGHT_GRAY_EC;

    /** If TX dashboard should be shown or not */
    public final static String ShowTransactionDashboard = "zenlavio.factfinder.showTransactionDashboard";
    /**
     * Read once when the class loads, with true as the default. Both transaction dashboard add
     * methods check it, so changing the setting takes effect only in a new JVM.
     */
    public final static boolean showTransactionDashboard = Globals.getConfigBoolean(ShowTransactionDashboard, true);

    /** List of all instantiated frames */
    private final static ArrayList<FactFinderFrame>   frameList                    = new ArrayList<FactFinderFrame>();

    /**
     * Index of the My Transactions Dashboard tab. App Center is the tab at index 0 and the App dashboard is at index 1.
     */
    private static final int                          MY_TX_DASHBOARD_TAB_INDEX    = 3;

    /** Container for console tabs */
    protected final FactFinderTabbedPane              tabs;
    /**
     * The status bar, search box and large-text box share one MigLayout row with "hidemode 1", so
     * a control hidden by reevaluateTabState keeps no visible gap.
     */
    private final StatusBar                           statusBar;
    private final SearchBox                           searchBox;
    private final JCheckBox                           largeTextCheckBox;

    /**
     * Written by FactFinderTabbedPane.setSelectedIndex before each switch and read by removeTabAt
     * to choose the tab to show after closing the selected one.
     */
    private int                                       previousTabIndex;

    // --------------------------------------------------------------------------------
    /**
     * Constructor
     *
     * @param title
     *            frame title
     **/
    public FactFinderFrame(String title) {
        // The icon is loaded as a classpath resource relative to BlueFrame.
        super(title);
        setIconImage(new ImageIcon(BlueFrame.class.getResource("/com/zenlavio/factfinder/ui/resource/zenlavio_logo_32x32.png"))
                .getImage());

        // countThisFrame is overridable, so a subclass can keep its frames out of frameList and
        // out of getFrameCollection.
        if (countThisFrame()) {
            frameList.add(this);
        }

        setLayout(new BorderLayout());

        // ------------
        // Tabs
        // ------------
        tabs = new FactFinderTabbedPane();
        // Tabs scroll in a single row instead of wrapping onto several rows.
        tabs.setTabLayoutPolicy(JTabbedPane.SCROLL_TAB_LAYOUT);
        tabs.addChangeListener(new ChangeListener() {
            @Override
            public void stateChanged(final ChangeEvent e) {
                // Fires on every selection change, including the one caused by removing a tab, so
                // the search box and large-text box always follow the shown tab.
                reevaluateTabState();
            }
        });
        add(tabs, BorderLayout.CENTER);

        // ------------
        // Status Bar
        // ------------
        JPanel statusBarPnl = new JPanel(new MigLayout("fill, hidemode 1"));
        // The search box gets this frame so it can reach the tabs it searches.
        searchBox = new SearchBox(this);
        statusBarPnl.add(searchBox);
        // add checkbox for large text
        largeTextCheckBox = new JCheckBox("Large text");
        largeTextCheckBox.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Applies only to the selected tab; other tabs keep their own setting, which
                // reevaluateTabState loads into the box when they are selected.
                getCurrentTab().setLargeText(largeTextCheckBox.isSelected());
            }
        });
        // "pushx" makes the checkbox cell take the spare width, which pushes the status bar to the
        // right edge.
        statusBarPnl.add(largeTextCheckBox, "pushx");

        statusBar = new StatusBar(this);
        statusBarPnl.add(statusBar);
        add(statusBarPnl, BorderLayout.SOUTH);

        // The menu bar is built after the tabs and bottom controls exist, so the frame it is given
        // is fully set up apart from its tabs' content.
        addMenus();

        addComponentListener(new ComponentListener() {

            @Override
            public void componentShown(ComponentEvent e) {
            }

            @Override
            public void componentResized(ComponentEvent e) {
                // Each resize is saved straight away, so the last size is kept even if the frame
                // is never closed normally.
                GlobalUIConfiguration.getConfiguration().setWindowSize(getSize());
            }

            @Override
            public void componentMoved(ComponentEvent e) {
                // Each move is saved the same way, and applyGlobalUIConfiguration reads the value
                // back on the next packAndShow.
                GlobalUIConfiguration.getConfiguration().setWindowLocation(getLocation());
            }

            @Override
            public void componentHidden(ComponentEvent e) {
            }
        });
    }

    abstract protected String getDefaultTitle();

    /**
     *
     * @return app center implementation
     */
    public abstract AppCenter createAppCenter();

    /**
     * @return app dashboard tab
     */
    protected abstract AppDashboardTab createAppDashboard();

    /**
     *
     * @return top TX dashboard tab
     */
    protected abstract TopTransactionsDashboardTab createTopTxDashboard();

    /**
     * @return my tx dashboard tab
     */
    protected abstract MyTransactionsDashboardTab createMyTxDashboard();

    // --------------------------------------------------------------------------------
    /**
     * Is live incident or snapshot file
     *
     */
    abstract public boolean isSnapshot();

    /**
     * Whether live view is allowed
     *
     */
    abstract public boolean allowLiveView();

    /**
     * Gives the App Center name a subclass wants to show; AppCenterName above is used only in
     * error messages here.
     */
    public abstract String getAppCenterName();

    /**
     * Open/Update Traces List window
     */
    abstract public void showTracesListFrame();

    /**
     * List the available stored data
     *
     */
    abstract public StorageDirTools.StorageFileInfo[] enumerateAvailableData(boolean bDesc);

    // --------------------------------------------------------------------------------
    /**
     * Add menus to chart frame
     */
    private void addMenus() {
        // The menu bar gets this frame so its actions can call back into the tab methods.
        setJMenuBar(new FactFinderMenuBar(this));
    }

    // --------------------------------------------------------------------------------
    /**
     * Return list of active frames
     *
     * @return frameList - an unmodifiable list of active frames
     */
    public static Collection<FactFinderFrame> getFrameCollection() {
        // frameList is static and shared by all frames, so this holds every counted frame that has
        // not yet been disposed.
        return BlueCollections.unmodifiableList(frameList);
    }

    // --------------------------------------------------------------------------------
    /**
     * Remove frame from internal list and dispose it, if it is still listed.
     */
    @Override
    public void dispose() {

        // remove returns false once the frame has left the list, so a second dispose call does
        // nothing.
        if (frameList.remove(this)) {

            // The change listeners are removed before removeAll, because every removal would
            // otherwise fire reevaluateTabState.
            for (ChangeListener changeListener : tabs.getChangeListeners()) {
                // Iterates over the array returned by getChangeListeners, so removing listeners
                // inside the loop is fine.
                tabs.removeChangeListener(changeListener);
            }

            // Removes the tab components without calling each tab's closeTab, unlike
            // closeTab(int).
            tabs.removeAll();

            // dispose of our JFrame.
            super.dispose();
        }

    }

    /**
     * Returns null when no tab is selected, for example after the last tab is removed. Callers
     * such as reevaluateTabState check for this.
     */
    public FactFinderTab getCurrentTab() {
        return (FactFinderTab) tabs.getSelectedComponent();
    }

    /**
     * Assumes every header was set by addTab; any other tab component fails the cast.
     */
    public CloseableTabHeader getTabComponent(int index) {
        return (CloseableTabHeader) tabs.getTabComponentAt(index);
    }

    /**
     * @return all explorer tabs of this frame
     */
    public Collection<ABlueExplorer> getAllExplorers() {
        // Scans the content components and not the headers, and keeps only ABlueExplorer instances
        // in tab order.
        List<ABlueExplorer> explorers = new ArrayList<ABlueExplorer>();
        for (int i = 0; i < tabs.getTabCount(); ++i) {
            final Component tab = tabs.getComponentAt(i);
            if (tab instanceof ABlueExplorer) {
                explorers.add((ABlueExplorer) tab);
            }
        }
        return explorers;

    }

    public StatusBar getStatusBar() {
        return statusBar;
    }

    public SearchBox getSearchBox() {
        return searchBox;
    }

    private final static Color TROUBLESHOOTER_WRAPPER_BG_COLOR = ZenlaVioColors.LIGHT_GRAY_B0;

    /**
     * Only true does anything. The tabbed pane is taken out of the centre and a gray panel with
     * the collector troubleshooting panel replaces it. Passing false leaves the current layout as
     * it is and does not bring the tabs back.
     */
    public void displayTroubleshooter(boolean isEnableTroubleshooter) {
        if (isEnableTroubleshooter) {
            // The tabs must leave the centre first because BorderLayout keeps one component per
            // region.
            remove(tabs);
            JPanel contentPanel = new JPanel() {
                // create panel with opaque gray background color always
                @Override
                public Color getBackground() {
                    return TROUBLESHOOTER_WRAPPER_BG_COLOR;
                }

                @Override
                public boolean isOpaque() {
                    return true;
                }
            };
            contentPanel.setLayout(new MigLayout("fill"));
            // The panel receives the collector IP or host name read from the server license held
            // by ConsoleMain.
            contentPanel.add(new CollectorTroubleshootingPanel(LicenseUtils.getCollectorIpOrHostName(
                    ConsoleMain.getServerLicense())), "push, center");
            add(contentPanel, BorderLayout.CENTER);
        }
    }

    // --------------------------------------------------------------------------------
    /**
     * Remove a tab
     **/
    public void removeTab(int tabIdx) {
        // Goes through FactFinderTabbedPane.removeTabAt, so the selection is moved before the tab
        // goes, but the tab's own closeTab is not called.
        tabs.remove(tabIdx);
    }

    // --------------------------------------------------------------------------------
    /**
     * Add tab
     **/
    public void addTab(FactFinderTab component) {
        // Appends the tab at the end and selects it.
        addTab(component, true);
    }

    public void addTab(FactFinderTab component, boolean isSelected) {
        // The insert index is the current tab count, which means append.
        addTab(component, tabs.getTabCount(), isSelected);
    }

    public void addTab(FactFinderTab component, int tabIndex) {
        addTab(component, tabIndex, true);
    }

    /**
     * The tab strip shows a shortened, padded title, and the full title is kept as the tab tooltip
     * text. A CloseableTabHeader then replaces the default header. getTabs, closeTab and
     * getAppCenter read tabs back through this header, so any tab added without it breaks those
     * methods.
     */
    public void addTab(FactFinderTab component, int tabIndex, boolean isSelected) {
        // Pad the title with a leading space; the full title is used as the tab tooltip
        String tabTxt = component.getTitle();
        String addSpaceTxt = " " + truncate(tabTxt);
        // insertTab throws IndexOutOfBoundsException when tabIndex is greater than the tab count;
        // addMyTxDashboardTabIfNecessary catches that through its general catch.
        tabs.insertTab(addSpaceTxt, null, component, tabTxt, tabIndex);
        CloseableTabHeader hdr = new CloseableTabHeader(component, tabs);
        hdr.initUI();
        tabs.setTabComponentAt(tabIndex, hdr);

        // select only if requested and it is not the only tab.
        if (isSelected && 1 != tabs.getTabCount()) {
            // JTabbedPane already selects the first tab inserted into an empty pane, so the
            // one-tab case needs no extra call.
            tabs.setSelectedComponent(component);
        }
    }

    public void setSelectedTab(FactFinderTab component) {
        // Has no effect when the component is not one of this frame's tabs.
        tabs.setSelectedComponent(component);
    }

    // --------------------------------------------------------------------------------
    /**
     * Truncates a tab title and pads it to 20 characters
     **/
    public static String truncate(String title) {

        // Titles of up to 20 characters are kept whole. A 25-character title becomes its first 18
        // characters plus "...", which is 21 characters. The title must not be null.
        if (title.length() > 20) {
            title = title.substring(0, 18) + "...";
        }

        return BlueStringUtils.padRight(title, 20);
    }

    // --------------------------------------------------------------------------------
    /**
     * Sets tab title
     **/
    public void setTitleFor(FactFinderTab component, String newTitle) {

        // indexOfComponent returns -1 for a component not held by this pane. In that case nothing
        // is renamed.
        int tabIdx = tabs.indexOfComponent(component);

        if (tabIdx != -1) {

            // Unlike addTab, the new title is stored as given, without truncation or the leading
            // space.
            tabs.setTitleAt(tabIdx, newTitle);
            // Called by hand here because setTitleAt does not fire a selection change event.
            reevaluateTabState();
        }
    }

    /**
     * @return true if this class should be included in getFrameCollection()
     */
    @Override
    protected boolean countThisFrame() {
        return true;
    }

    // --------------------------------------------------------------------------------
    /**
     * Pack, display, and apply the saved window configuration.
     *
     * @param owner
     *            not used
     */
    @Override
    public void packAndShow(Component owner) {
        // The frame is packed and shown before the saved state, location and size are applied, so
        // the saved values override the packed size.
        pack();
        // Only the Synthetica look and feel gets its maximized bounds set for this frame; other
        // look and feels skip this step.
        if (getRootPane().getUI() instanceof SyntheticaRootPaneUI) {
            ((SyntheticaRootPaneUI) getRootPane().getUI()).setMaximizedBounds(this);
        }
        setVisible(true);

        applyGlobalUIConfiguration();
        // toFront runs last so the frame is raised after any move or resize.
        toFront();
    }

    private void applyGlobalUIConfiguration() {
        GlobalUIConfiguration config = GlobalUIConfiguration.getConfiguration();
        // Goes through the override below, so restoring the state also writes it back to the
        // configuration.
        setExtendedState(config.getFrameState());
        Point windowLocation = config.getWindowLocation();
        if (windowLocation != null) {
            // The saved location is set, then the origin, then the saved location again. The last
            // call leaves the frame at the saved point.
            setLocation(windowLocation);
            // moving through the origin helps swing reposition the frame correctly
            setLocation(new Point(0, 0));
            setLocation(windowLocation);
        }
        // Size is applied after location; a null saved size keeps the packed size.
        if (config.getWindowSize() != null) {
            setSize(config.getWindowSize());
        }
    }

    // --------------------------------------------------------------------------------
    /**
     * We override this method because we want the frame's modified extended state to be saved without the iconified
     * bit set.
     *
     * @param state
     *            State to be applied
     */
    @Override
    public synchronized void setExtendedState(int state) {
        super.setExtendedState(state);
        // A state of just ICONIFIED (1) is not saved, so a minimized frame still restores to its
        // last real state. A combined value such as ICONIFIED | MAXIMIZED_BOTH (1 | 6 = 7) is
        // saved as 6.
        if (state != Frame.ICONIFIED) {
            GlobalUIConfiguration.getConfiguration().setFrameState(state & ~Frame.ICONIFIED);
        }
    }

    // --------------------------------------------------------------------------------
    /**
     * Display file (or live data) in app explorer window
     *
     * @param app
     *            The application
     */
    public void showAppExplorer(Application app) {
        // Uses the application's own policy and model graph and does not bring the frame to the
        // front.
        showAppExplorer(app.getAppPolicy(), app.getModelGraph());
    }

    public void showAppExplorer(Application app, boolean bringToFront) {
        showAppExplorer(app.getAppPolicy(), app.getModelGraph(), bringToFront);
    }

    public void showAppExplorer(ApplicationPolicy appPolicy, ModelGraph model) {
        // Does not bring the frame to the front.
        showAppExplorer(appPolicy, model, false);
    }

    // --------------------------------------------------------------------------------
    /**
     * Display file (or live data) in app explorer window
     *
     * @param model
     *            ModelGraph
     */
    public void showAppExplorer(final ApplicationPolicy appPolicy, final ModelGraph model, boolean bringToFront) {
        // The start time is passed down so the logged load time includes any remote query.
        final long start = System.currentTimeMillis();

        // A submodel is not shown directly. The full historical model for its time selection is
        // fetched again with an AppSubmodel query for this policy, and bringToFront is not used in
        // this branch.
        if (model.isSubmodel()) {

            // The holder carries the model from call(), which fills it, to success(), which reads
            // it.
            final ObjectHolder<ModelGraph> finalModel = new ObjectHolder<ModelGraph>();

            // Rewind is asked for only when the model was built with blackbox and the current
            // client profile allows rewind; the flag goes into getHistoricalModel as allowRewind.
            final boolean hasBlackbox = model.getModelCreationParameters().blackbox && ClientProfileConfiguration.getCurrentCopy().allowsRewind();
            new CancellableRmiCall("Querying", this) {
                @Override
                public void call() throws Exception {
                    // query for entire model specifying query submodel logic
                    finalModel.set(FactFinderFrame.this.getHistoricalModel(model.getTimeSelection().makeHistorical(), hasBlackbox,
                            new SubmodelQuery.AppSubmodel(appPolicy), getProgress()).getModelGraphOnly());
                }

                @Override
                public void success() {
                    // Runs only after call() has finished without an exception, so the holder has
                    // been filled.
                    reallyShowAppExplorer(appPolicy, finalModel.get(), start);
                }
            }.start();
        } else {
            // A model that is not a submodel is shown at once.
            reallyShowAppExplorer(appPolicy, model, start);
            if (bringToFront) {
                // Restoring NORMAL first un-minimizes the frame, which toFront alone would not do.
                this.setState(Frame.NORMAL);
                this.toFront();
            }
        }

    }

    private void reallyShowAppExplorer(ApplicationPolicy appPolicy, ModelGraph model, long startTimeMs) {
        // The explorer is appended and selected through addTab(component).
        addTab(ExplorerBuilder.build(this, appPolicy, model, null));
        long loadTimeMs = System.currentTimeMillis() - startTimeMs;
        // The time is measured from the first showAppExplorer call, so for submodels it includes
        // the RMI query.
        Globals.Log.info("Opening " + appPolicy.getLabelForView() + " " + appPolicy.getPrimaryLabel() + " took " + loadTimeMs + " ms");
    }

    public void showTransactionExplorer(ATxMetricFieldsFinder txPolicy, ModelGraph model) {
        // Wraps the transaction metric finder in a transaction-tier policy so it opens in the same
        // explorer as an application.
        ApplicationPolicy txTierPolicy = ApplicationPolicyBuilder.makeTransactionPolicy(txPolicy);
        showAppExplorer(txTierPolicy, model);
    }

    public abstract String saveTimeRange(String timerange, HistoricalTime time, boolean filterCriticalStacks,
            FactFinderViewState viewState, UIConfiguration.ConfigurationData config, ProfileConfiguration profileConfig, String name, String comments, Set<UUID> presentEntryTypes) throws IOException, RemoteException;

    public void showTraceExplorer(final TraceViewerEntry traceEntry, ModelGraph model,
            final BlueFrame instigatingFrame, BlueEventListener<TraceExplorer> traceExpListener) {
        // The opening logic lives in TraceExplorerUtils, which gets this frame as the target for
        // the new tab.
        TraceExplorerUtils.addTraceExplorerTab(traceEntry, model, instigatingFrame, this, traceExpListener);
    }

    public AppCenter getAppCenter() {
        // Assumes the App Center is at index 0, as the no-select addTab in addAppCenterTab places
        // it when the pane is empty.
        return (AppCenter) ((CloseableTabHeader) tabs.getTabComponentAt(0)).getTab();
    }

    public void addAppCenterTab() {
        // add application center
        try {
            // Creation failures are logged and shown in an error dialog, so the frame still opens
            // without this tab.
            AppCenter tab = createAppCenter();
            addTab(tab, false);
        }
        catch (Exception e) {
            String newTabMsg = "Error creating " + AppCenterName + " tab";
            Globals.Log.error(newTabMsg, e);
            JOptionPane.showMessageDialog(null, newTabMsg, "FactFinder Console", JOptionPane.ERROR_MESSAGE);
        }
    }

    public void addAppDashboardTab() {
        // add top applications dashboard
        try {
            AppDashboardTab appDashTab = createAppDashboard();
            // Appended without being selected; switchToAppDashboardTabAndSelectDashboardById
            // expects it at index 1.
            addTab(appDashTab, false);
        }
        catch (Exception e) {
            String newTabMsg = "Error creating App Dashboard tab";
            Globals.Log.error(newTabMsg, e);
            JOptionPane.showMessageDialog(null, newTabMsg, "FactFinder Console", JOptionPane.ERROR_MESSAGE);
        }
    }

    public void addTopTxDashboardTab() {
        // Does nothing when the transaction dashboard setting is off.
        if (showTransactionDashboard) {
            try {
                addTab(createTopTxDashboard(), false);
            }
            catch (Exception e) {
                String newTabMsg = "Error creating Top Transactions Dashboard tab";
                Globals.Log.error(newTabMsg, e);
                JOptionPane.showMessageDialog(null, newTabMsg, "FactFinder Console", JOptionPane.ERROR_MESSAGE);
            }
        }

    }

    public void addMyTxDashboardTabIfNecessary() {
        if (showTransactionDashboard) {
            try {
                // Checks for an existing MyTransactionsDashboardTab so that repeated calls add at
                // most one.
                boolean ixExists = false;
                for (FactFinderTab tab : this.getTabs()) {
                    if (tab instanceof MyTransactionsDashboardTab) {
                        ixExists = true;
                        break;
                    }
                }

                if (!ixExists) {
                    // Inserted at index 3 and not appended. At least three tabs must already
                    // exist, or insertTab throws and the error dialog is shown.
                    addTab(createMyTxDashboard(), MY_TX_DASHBOARD_TAB_INDEX, false);
                }
            }
            catch (Exception e) {
                String newTabMsg = "Error creating Tx Dashboard tab";
                Globals.Log.error(newTabMsg, e);
                JOptionPane.showMessageDialog(null, newTabMsg, "FactFinder Console", JOptionPane.ERROR_MESSAGE);
            }
        }

    }

    public void switchToMyAppDashboardTab() {
        switchToAppDashboardTabAndSelectDashboardById(DashboardsConfiguration.MyAppDashboardId);
    }

    public void switchToAppDashboardTabAndSelectDashboardById(UUID id) {
        // Snapshot frames are left as they are. Otherwise tab 1 is selected and its header tab is
        // cast to AppDashboardTab, so something else at index 1 fails the cast.
        if (!isSnapshot()) {
            this.setSelectedTab(1);
            ((AppDashboardTab) getTabComponent(1).getTab()).setSelectedDashboardById(id);
        }
    }

    public void switchToTxDashboardTabAndSelectDashboardById(UUID id) {
        if (!isSnapshot()) {
            // Expects the My Transactions dashboard at index 3, where
            // addMyTxDashboardTabIfNecessary inserts it.
            this.setSelectedTab(MY_TX_DASHBOARD_TAB_INDEX);
            ((MyTransactionsDashboardTab) getTabComponent(MY_TX_DASHBOARD_TAB_INDEX).getTab()).setSelectedDashboardById(id);
        }
    }

    public void switchToMyTxDashboardTab() {
        switchToTxDashboardTabAndSelectDashboardById(DashboardsConfiguration.MyTxDashboardId);
    }

    public FactFinderTab duplicateCurrentTab() {
        // createDuplicateTab may return null for tabs that cannot be duplicated. Then nothing is
        // added and null is returned. A frame with no selected tab fails here.
        FactFinderTab dupTab = getCurrentTab().createDuplicateTab();
        if (null != dupTab) {
            addTab(dupTab);
        }

        return dupTab;
    }

    public void switchToAppCenter() {
        this.setSelectedTab(0);
    }

    public int getCurrentTabIndex() {
        return tabs.getSelectedIndex();
    }

    public int getTxDashboardIndex(ATransactionDashboardTab tab) {
        // j counts only transaction dashboard tabs, so the result is the tab's position among
        // them. With App Center, App dashboard, Top Tx and My Tx, the My Tx tab gives 1. A tab
        // that is not found gives the total count, here 2.
        int j = 0;
        for (int i = 0; i < tabs.getTabCount(); i++) {
            if (tabs.getComponentAt(i) instanceof ATransactionDashboardTab) {
                if (tabs.getComponentAt(i) == tab) {
                    return j;
                }
                j++;
            }
        }
        return j;

    }

    public List<FactFinderTab> getTabs() {
        List<FactFinderTab> tabs = new ArrayList<>();
        for (int i = 0; i < this.tabs.getTabCount(); i++) {
            // Reads each tab through its CloseableTabHeader, so the list is in tab order.
            tabs.add((FactFinderTab) getCloseableTabHeader(i).getTab());
        }
        return tabs;
    }

    public FactFinderViewState createViewState() {
        return new FactFinderViewState(this);
    }

    public Color getMapBackgroundLight() {
        return Color.WHITE;
    }

    public Color getMapBackgroundDark() {
        return COLOR_LIGHT_GRAY;
    }

    public abstract UIConfiguration getUIConfiguration();

    public abstract ProfileConfiguration getProfileConfigurationCopy();

    public abstract void setCustomMachineLabel(final ABlueAppMap map, final Machine machine, final String identifier,
            final String customLabel);

    /**
     * Keeps track of which tab was previously in focus, so that closing the current tab can return to it.
     *
     * @param previousTabIndex
     *            index of the tab previously in focus
     */
    public void setPreviousTabIndex(int previousTabIndex) {
        // Set from FactFinderTabbedPane.setSelectedIndex with the index selected just before the
        // switch.
        this.previousTabIndex = previousTabIndex;
    }

    /**
     * @return index of last tab panel in focus
     */
    public int getPreviousTabIndex() {
        return previousTabIndex;
    }

    public void closeCurrentTab() {
        // With no selection the index is -1, and getCloseableTabHeader(-1) fails.
        closeTab(tabs.getSelectedIndex());
    }

    public void closeTab(FactFinderTab tab) {
        // Tabs are matched by identity against each header's tab.
        for (int i = 0; i < tabs.getTabCount(); i++) {
            if (tab == getCloseableTabHeader(i).getTab()) {
                closeTab(i);
                return;
            }
        }
        // An unknown tab is only logged, and no tab is removed.
        Globals.Log.warn("Tried to close a tab, but could not find it: " + tab.getName());
    }

    @Override
    public void closeTab(int index) {
        // The tab gets its own closeTab call before it leaves the pane.
        getCloseableTabHeader(index).getTab().closeTab();
        tabs.removeTabAt(index);

        // Closing the last tab closes the whole frame.
        if (tabs.getTabCount() == 0) {
            closeBlueFrame();
        }
    }

    private CloseableTabHeader getCloseableTabHeader(int i) {
        return (CloseableTabHeader) tabs.getTabComponentAt(i);
    }

    public int getNumTabs() {
        return tabs.getTabCount();
    }

    /**
     * Shows the search box and large-text box only when the current tab supports them, and copies
     * the tab's large-text state into the box.
     */
    protected void reevaluateTabState() {
        // It is reached from change events and title updates. When the last tab is removed no
        // tab is selected, and the controls are left as they are.
        if (getCurrentTab() == null) {
            return;
        }
        searchBox.setVisible(getCurrentTab().allowsSearch());
        largeTextCheckBox.setVisible(getCurrentTab().allowLargeText());
        largeTextCheckBox.setSelected(getCurrentTab().isLargeText());
    }

    public JCheckBox getLargeTextCheckBox() {
        return largeTextCheckBox;
    }

    public FactFinderTabbedPane getTabbedPane() {
        return tabs;
    }

    abstract public Map<Map<String, String>, Map<String, ArrayList<IEventNode>>> querySinglePatternTraces(
            Map<String, String> pattern, Map<UUID, TLongArrayList> requestIds, String title, long timeout) throws RemoteException,
            IOException;

    abstract public TLongHashSet queryTraceRequestIds(Map<UUID, TLongArrayList> reqIdMap) throws IOException, RemoteException;

    abstract public Map<Map<String, String>, Map<String, ArrayList<IEventNode>>> queryMultiTraces(
            Map<Map<String, String>, Map<UUID, TLongArrayList>> patterns, TLongHashSet requests) throws IOException, RemoteException;

    abstract public Map<Map<String, String>, Map<String, ArrayList<IEventNode>>> queryAutoTraceMultiTraces(HistoricalTime time,
            Map<Map<String, String>, Map<UUID, TLongArrayList>> patterns, TLongHashSet trIds) throws IOException,
            RemoteException;

    abstract public Map<Map<String, String>, Map<String, ArrayList<IEventNode>>> queryAutoTraceSinglePattern(
            Map<String, String> pattern, HistoricalTime time, Map<UUID, TLongArrayList> qryReqIdMap, String message, long timeout)
                    throws IOException, RemoteException;

    abstract public List<TraceMetadataScraper.TraceMetadata> getTraceMetadata();

    abstract public RmiModel getHistoricalModel(HistoricalTime time, boolean allowRewind, SubmodelQuery query,
            ClientProgress progress) throws Exception;

    // ------------------------------------------------------------------------
    /**
     * Tabbed pane that shows each tab's own tooltip text in a fancy tip.
     **/
    public class FactFinderTabbedPane extends JTabbedPane {

        /**
         * Holds the text from the latest getToolTipText call so that createToolTip can build the
         * fancy tip from it.
         */
        private String mostRecentToolTipText;

        protected FactFinderTabbedPane() {
            super();
        }

        @Override
        public String getToolTipText(MouseEvent event) {
            // The default text is kept when the mouse is not over a tab or the UI is not yet
            // installed.
            mostRecentToolTipText = super.getToolTipText(event);
            if (ui != null) {
                // Asks the installed UI which tab is under the mouse; -1 means none.
                int idx = ((TabbedPaneUI) ui).tabForCoordinate(this, event.getX(), event.getY());
                if (idx != -1) {
                    FactFinderTab ffTab = (FactFinderTab) getComponentAt(idx);
                    if (null != ffTab) {
                        // A tab under the mouse replaces the default text with its own
                        // getTabToolTip result.
                        mostRecentToolTipText = ffTab.getTabToolTip();
                    }
                }
            }
            return mostRecentToolTipText;
        }

        @Override
        public void setSelectedIndex(int newIdx) {
            int currIdx = getSelectedIndex();
            // Reselecting the current index returns early, so previousTabIndex is not overwritten
            // with itself and tabShown is not called again.
            if (newIdx == currIdx) {
                return;
            }
            // The index is saved before super changes the selection, so it names the tab being
            // left.
            setPreviousTabIndex(getSelectedIndex());
            // Focus goes to the pane before the switch.
            requestFocusInWindow();
            super.setSelectedIndex(newIdx);
            FactFinderTab tab = getCurrentTab();
            // The map of an App Explorer being shown is exported by its paints; ConsoleMain pushes
            // it to the MS for /api/map.
            MapData.exportJson = tab instanceof AppExplorer;
            if (tab != null) {
                // The flag and app name are static on MapData and shared by all frames, so the
                // most recently shown tab in any frame sets them.
                if (MapData.exportJson) MapData.appName = tab.getTitle();
                // tabShown runs after super has fired the change event, so reevaluateTabState has
                // already run for this tab.
                tab.tabShown();
            }
        }

        @Override
        public void removeTabAt(int index) {
            // switch to last tab in focus if necessary
            if (index == this.getSelectedIndex()) {
                // The previous tab is used only when its index is at least 0 and below the tab
                // count minus one; otherwise the selection falls back to tab 0. With four tabs, a
                // previous index of 2 is used and 3 is not. The switch also stores the closing
                // tab's index as the new previous index.
                if (getPreviousTabIndex() >= 0 && getPreviousTabIndex() < this.getTabCount() - 1) {
                    setSelectedIndex(getPreviousTabIndex());
                } else {
                    setSelectedIndex(0); // default to first tab on edge cases
                }
            }
            // Removal happens after the switch, so the tab being removed is never still selected
            // when it goes.
            super.removeTabAt(index);
        }

        @Override
        public JToolTip createToolTip() {
            // Without stored text the standard Swing tooltip is used.
            if (mostRecentToolTipText != null) {
                return new FactFinderTabToolTip(this, mostRecentToolTipText);
            }
            return super.createToolTip();
        }
    }

    // --------------------------------------------------------------------------------
    /**
     * Fancy tip subclass used for tabs.
     *
     *
     */
    private static class FactFinderTabToolTip extends AFancyTip {
        private VariableHeightHtmlLabel toolTipLabel;

        /**
         * Swing turns text into HTML only when it starts with "<html>", so the prefix is added
         * here because this tip is not a JToolTip.
         */
        protected FactFinderTabToolTip(JComponent target, String tipText) {
            super(target);

            /*
             * swing wraps tool-tips that begin with "<html>". Make sure we always
             * do that here, since we are not subclassing swing's JToolTip.
             */
            if (!tipText.startsWith("<html>")) {
                tipText = "<html>" + tipText;
            }

            // limit the label width to the text width
            FontMetrics fontMetrics = target.getFontMetrics(target.getFont());
            // The width is measured on the text including the "<html>" prefix and markup, in the
            // target's font.
            int size = fontMetrics.stringWidth(tipText);
            // The label width is the smaller of the text width and a fixed cap in pixels, so short
            // tips stay narrow.
            toolTipLabel = new VariableHeightHtmlLabel(tipText, Math.min(350, size));
            toolTipLabel = new VariableHeightHtmlLabel(tipText, Math.min(250, size));
            tipPanel.setLayout(new MigLayout("fill"));
            tipPanel.add(toolTipLabel);
        }

        @Override
        public Dimension getPreferredSize() {
            Dimension labelPrefSize = toolTipLabel.getPreferredSize();
            // Adds 30 pixels of width and 20 of height around the label. A 200 by 40 label gives a
            // 230 by 60 tip.
            return new Dimension(labelPrefSize.width + 30, labelPrefSize.height + 20);
        }
    }

    public void setSelectedTab(int index) {
        // Reselecting the current tab does nothing.
        if (tabs.getSelectedIndex() == index) {
            return;
        }

        if (index >= tabs.getTabCount()) {
            // An index past the end is clamped to the last tab, so setSelectedTab(3) with only two
            // tabs selects tab 1. A negative index is not clamped.
            index = tabs.getTabCount() - 1;
        }
        tabs.setSelectedIndex(index);
    }

}
