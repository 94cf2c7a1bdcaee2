/*
 * Builds and hosts the single administration window, with a navigation tree on the left and a card
 * stack of admin panels in the centre. init creates the built-in panels in a fixed order, then the
 * statically registered extension panels and adapters. Each panel goes through addOptionsPanel,
 * which registers it by key in the map, the card stack and the tree under its category node. Every
 * panel switch passes through tree selection: a programmatic showPanel selects the panel's node,
 * and the selection listener calls back with causedByNavigation true, which flips the card and
 * records currentPanel. Extensions must be registered before the first getInstance, because init
 * reads the lists only once.
 */
package com.zenlavio.factfinder.ui.admin;

import com.zenlavio.factfinder.ui.FactFinderFrame;
import com.zenlavio.factfinder.ui.admin.collectors.AutoTraceConfigPanel;
import com.zenlavio.factfinder.ui.admin.collectors.DiscoveryRulesPanel;
import com.zenlavio.factfinder.ui.admin.collectors.ManageCollectorsPanel;
import com.zenlavio.factfinder.ui.admin.collectors.ManageCollectorsViewFFAdapter;
import com.zenlavio.factfinder.ui.admin.dashboards.AppDashboardViewFFAdapter;
import com.zenlavio.factfinder.ui.admin.dashboards.SharedAppDashboardsManagementPanel;
import com.zenlavio.factfinder.ui.admin.dashboards.SharedTxDashboardsManagementPanel;
import com.zenlavio.factfinder.ui.admin.dashboards.TxDashboardViewFFAdapter;
import com.zenlavio.factfinder.ui.admin.health.MsHealthFFAdapter;
import com.zenlavio.factfinder.ui.admin.health.MsHealthPanel;
import com.zenlavio.factfinder.ui.admin.processes.MsProcessPanel;
import com.zenlavio.factfinder.ui.admin.processes.ProcessViewFFAdapter;
import com.zenlavio.factfinder.ui.admin.web.ManageSlaDashboardPanel;
import com.zenlavio.factfinder.ui.admin.web.SlaDashboardFFAdapter;
import com.zenlavio.factfinder.ui.alerts.AlertEmailTab;
import com.zenlavio.factfinder.ui.alerts.AlertScriptTab;
import com.zenlavio.factfinder.ui.components.ColoredPanel;
import com.zenlavio.factfinder.ui.components.NavigationTree;
import com.zenlavio.factfinder.ui.console.ConsoleMain;
import com.zenlavio.factfinder.ui.console.SwingRmiAction;
import com.zenlavio.factfinder.ui.console.SwingRmiAdminAction;
import com.zenlavio.factfinder.ui.menu.MainToolsMenu;
import com.zenlavio.factfinder.ui.mvc.ViewAdapter;
import com.zenlavio.factfinder.ui.plaf.ZenlaVioColors;
import com.zenlavio.factfinder.ui.util.BlueFrame;
import com.zenlavio.factfinder.ui.util.BlueSwingUtilities;
import com.zenlavio.ms.server.Globals;
import com.jidesoft.tree.TreeUtils;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.Action;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.border.MatteBorder;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

/**
 * The frame is its own AdminContext, so each panel built with this frame reaches the parent
 * window, the connection checks and the view adapters through it.
 */
@SuppressWarnings("serial")
public class AdminFrame extends BlueFrame implements AdminContext {
    /**
     * Set by the first getInstance call and reset by clearInstance; nothing else assigns it.
     */
    private static AdminFrame instance;
    /**
     * Filled by addExtensionOptionsPanel, read once by init and again by every addMenuItems call,
     * so a panel registered after the frame is built still reaches the menu but not the tree or
     * the card stack.
     */
    private static final ArrayList<AdminPanel> extensionOptionsPanels
            = new ArrayList<AdminPanel>();
    private static final ArrayList<ViewAdapter> extensionOptionsAdapters
            = new ArrayList<ViewAdapter>();

    /**
     * Builds the frame and runs init on first use; later calls return that same frame until
     * clearInstance is called.
     */
    public static AdminFrame getInstance() {
        if (instance == null) {
            instance = new AdminFrame();
            instance.init();
        }

        return instance;
    }

    /**
     * Only drops the reference: the existing frame is not hidden or disposed here, and the next
     * getInstance builds a new frame with fresh panels.
     */
    public static void clearInstance() {
        instance = null;
    }

    /**
     * The panel shows up in the admin window only if it is registered before the frame's init
     * runs.
     */
    public static void addExtensionOptionsPanel(AdminPanel optionsPanel) {
        Globals.Log.info("Registering extra admin frame panel " + optionsPanel.getLabel());
        extensionOptionsPanels.add(optionsPanel);
    }

    /**
     * The adapter is initialized only by init, and only when its view's key matches a panel that
     * was added.
     */
    public static void addExtensionOptionsAdapter(ViewAdapter adapter) {
        Globals.Log.info("Registering extra admin frame panel adapter " +
                adapter.getClass().getSimpleName());
        extensionOptionsAdapters.add(adapter);
    }

    // -------------------------------------------------------------------------------------------

    private static final int MIN_WIDTH = 960;
    /**
     * Used with MIN_WIDTH by getPreferredSize and, through it, getMinimumSize; the size set on
     * first show in ensureVisibility is a separate 960 by 720.
     */
    private static final int MIN_HEIGHT = 700;

    private static final int DEFAULT_PANEL_INDEX = 0;

    /**
     * Panels by getKey(); addOptionsPanel uses the same key as the card name in panelStack.
     */
    private final Map<String, AdminPanel> optionsPanelMap = new HashMap<String, AdminPanel>();
    /**
     * Only panels given an adapter in init have an entry, so getViewAdapter returns null for the
     * rest.
     */
    private final Map<AdminPanel, ViewAdapter> viewAdapterMap = new HashMap<AdminPanel, ViewAdapter>();
    /**
     * Holds nodes for both panel actions and category actions; addOptionsPanel uses it to reuse a
     * category node, and showPanel uses it to find the node to select.
     */
    private final Map<Action, DefaultMutableTreeNode> actionTreeNodeMap = new HashMap<Action, DefaultMutableTreeNode>();
    private final JPanel panelStack = new JPanel();
    private final CardLayout cardLayout = new CardLayout();
    /**
     * The panel last flipped to; showDialog and a null key in showPanel reopen it. It starts as
     * the collectors panel.
     */
    private AdminPanel currentPanel = null;
    /**
     * Held weakly so that this static frame does not keep its owner window reachable; only
     * non-null windows replace it.
     */
    private WeakReference<Window> owningWindow;
    /**
     * Makes the first show size the frame and centre it; later shows keep whatever bounds it had.
     */
    private boolean boundsInitialized = false;
    private JTree tree;
    private DefaultMutableTreeNode rootNode;
    private SlaDashboardFFAdapter slaDashboardFFAdapter;

    /**
     * Created on the first addDisconnectedListener call and then kept.
     */
    private SwingRmiAdminAction msDisconnectedListener;

    private AdminFrame() {
        super("Administration");
    }

    /**
     * Called once from getInstance. Panel order here sets the order of tree nodes, because
     * categories are appended to root when first used and panels are appended to their category as
     * they come.
     */
    private void init() {
        final JPanel contentPane = new ColoredPanel(Color.WHITE);
        contentPane.setLayout(new BorderLayout());
        contentPane.setBorder(new MatteBorder(1, 1, 1, 1, ZenlaVioColors.LIGHT_GRAY_C0));

        setContentPane(contentPane);

        panelStack.setBorder(new MatteBorder(0, 1, 0, 0, ZenlaVioColors.LIGHT_GRAY_D0));
        panelStack.setLayout(cardLayout);

        rootNode = new DefaultMutableTreeNode("root");

        // Added first and made currentPanel, so showDialog opens the collectors panel until
        // navigation changes it.
        final AdminPanel managePanel = new ManageCollectorsPanel(this).init();
        addOptionsPanel(managePanel);
        currentPanel = managePanel;
        viewAdapterMap.put(managePanel, new ManageCollectorsViewFFAdapter((ManageCollectorsPanel)managePanel).init());

        // The Discovery Rules panel is not constructed in the Express Edition.
        addOptionsPanel(ConsoleMain.isExpressEdition() ? null : new DiscoveryRulesPanel(this).init());
        addOptionsPanel(new AutoTraceConfigPanel(this).init());

        // One shared instance for the three alert panels, so they read and edit the same
        // configuration objects and are notified together.
        AlertConfigSupport alertConfigSupport = new AlertConfigSupport();
        addOptionsPanel(new ManageAlertsTab(this, alertConfigSupport).init());
        addOptionsPanel(new AlertEmailTab(this, alertConfigSupport).init());
        addOptionsPanel(new AlertScriptTab(this, alertConfigSupport).init());

        final AdminPanel appDashboardsPanel = new SharedAppDashboardsManagementPanel(this).init();
        addOptionsPanel(appDashboardsPanel);
        viewAdapterMap.put(appDashboardsPanel, new AppDashboardViewFFAdapter((SharedAppDashboardsManagementPanel)appDashboardsPanel).init());

        final AdminPanel txDashboardsPanel = new SharedTxDashboardsManagementPanel(this).init();
        addOptionsPanel(txDashboardsPanel);
        viewAdapterMap.put(txDashboardsPanel, new TxDashboardViewFFAdapter((SharedTxDashboardsManagementPanel)txDashboardsPanel).init());

        final AdminPanel healthPanel = new MsHealthPanel(this).init();
        addOptionsPanel(healthPanel);
        viewAdapterMap.put(healthPanel, new MsHealthFFAdapter((MsHealthPanel) healthPanel).init());

        final AdminPanel processPanel = new MsProcessPanel(this).init();
        addOptionsPanel(processPanel);
        viewAdapterMap.put(processPanel, new ProcessViewFFAdapter((MsProcessPanel) processPanel).init());

        addOptionsPanel(new DisplayRulesPanel(this).init());

        addOptionsPanel(new ManageUsersPanel(this).init());

        addOptionsPanel(new LicenseInfoPanel(this).init());

        final AdminPanel slaDashboardPanel = new ManageSlaDashboardPanel(this).init();
        addOptionsPanel(slaDashboardPanel);
        // Kept in a field as well as in viewAdapterMap so getSlaDashboardFFAdapter can return it.
        slaDashboardFFAdapter = new SlaDashboardFFAdapter((ManageSlaDashboardPanel)slaDashboardPanel);
        slaDashboardFFAdapter.init();
        viewAdapterMap.put(slaDashboardPanel, slaDashboardFFAdapter);

        addOptionsPanel(new VMwareIntegrationPanel(this).init());

        // Extension panels come after all built-in ones. A panel implementing AdminExtensionPanel
        // can opt out through shouldBeAdded; any other panel is always added.
        for (final AdminPanel optionsPanel : extensionOptionsPanels) {
            boolean add = true;
            if (optionsPanel instanceof AdminExtensionPanel) {
                add = ((AdminExtensionPanel) optionsPanel).shouldBeAdded();
            }

            if (add) {
                // A panel that already has a context is added as it is, without another init call.
                if (optionsPanel.getAdminContext() == null) {
                    // panel has no context yet, so attach and initialize it here
                    optionsPanel.setAdminContext(this);
                    optionsPanel.init();
                }

                addOptionsPanel(optionsPanel);
            }
        }

        // Adapters are matched by their view's key against panels already in optionsPanelMap, so
        // an adapter whose panel was skipped is neither initialized nor mapped.
        for (ViewAdapter adapter : extensionOptionsAdapters) {
            final AbstractAdminPanel view = adapter.getView();
            if (optionsPanelMap.get(view.getKey()) != null) {
                // only initialize and map adapters whose view panel was added above
                adapter.init();
                viewAdapterMap.put(view, adapter);
            }
        }

        contentPane.add(panelStack, BorderLayout.CENTER);

        // Built after all panels are added, so expandAll opens every category node that exists.
        tree = new NavigationTree(rootNode);
        TreeUtils.expandAll(tree, true);
        tree.addTreeSelectionListener(new TreeSelectionListener() {
            public void valueChanged(final TreeSelectionEvent e) {
                // This is the only path that reaches the card switch: it passes causedByNavigation
                // true, so showPanel flips the card instead of reselecting the tree.
                final DefaultMutableTreeNode treeNode = (DefaultMutableTreeNode) e.getPath().getLastPathComponent();

                AdminAction action = (AdminAction) treeNode.getUserObject();
                if (action instanceof AdminCategoryAction) {
                    // Selecting a category shows its first child panel
                    if (treeNode.getChildCount() > 0) {
                        // addOptionsPanel creates a category node only while adding a child to it,
                        // so this normally finds a panel action.
                        action = (AdminAction) ((DefaultMutableTreeNode) treeNode.getChildAt(0)).getUserObject();
                    }
                }

                // A null owner leaves the stored owning window unchanged.
                showPanel(action.getKey(), null, true);
            }
        });

        final JScrollPane treeSP = new JScrollPane(tree, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        treeSP.setBorder(null);

        contentPane.add(treeSP, BorderLayout.WEST);

        // Closing only hides the frame, so the singleton and its panels stay ready for the next
        // showPanel.
        setDefaultCloseOperation(JFrame.HIDE_ON_CLOSE);
    }

    /**
     * Returns null for a key whose panel was never added, such as Discovery Rules in the Express
     * Edition.
     */
    public AdminPanel getPanel(final String key) {
        return optionsPanelMap.get(key);
    }

    public SlaDashboardFFAdapter getSlaDashboardFFAdapter() {
        return slaDashboardFFAdapter;
    }

    /**
     * Registers a panel in three places: optionsPanelMap and panelStack under its key, and the
     * tree under its category. A null panel is ignored, which lets init leave out a panel by
     * passing null.
     */
    private void addOptionsPanel(final AdminPanel panel) {
        if (panel != null) {
            optionsPanelMap.put(panel.getKey(), panel);
            panelStack.add((Component) panel, panel.getKey());

            final AdminAction action = panel.getAction();
            final DefaultMutableTreeNode treeNode = new DefaultMutableTreeNode(panel.getAction());
            // Recorded so showPanel can go from an action to the node it selects.
            actionTreeNodeMap.put(action, treeNode);
            DefaultMutableTreeNode parent = null;

            // Category nodes are created on first use.
            AdminAction category = panel.getCategoryAction();
            // For example, the first SERVER panel finds no node, so a new one is created under
            // root and recorded; the next SERVER panel finds that node and joins it.
            if (category != null) {
                parent = actionTreeNodeMap.get(category);
                if (parent == null) {
                    // New category, so add its node into the tree
                    parent = new DefaultMutableTreeNode(category);
                    rootNode.add(parent);
                    actionTreeNodeMap.put(category, parent);
                }
            }

            // Panels without a category sit directly under root.
            if (parent != null) {
                parent.add(treeNode);
            } else {
                Globals.Log.debug("Admin console category tree node not found" + action.getKey());
                rootNode.add(treeNode);
            }
        }
    }

    /**
     * Every listener in this list receives each setEnabled call made on msDisconnectedListener.
     */
    private List<DisconnectedListener> disconnectedListeners = new ArrayList<DisconnectedListener>();

    /**
     * The first call also creates msDisconnectedListener, an action whose only job is to pass its
     * enabled state on; later calls just extend the list. Adding the same listener twice makes it
     * called twice.
     */
    public void addDisconnectedListener(final DisconnectedListener listener) {
        disconnectedListeners.add(listener);
        if (msDisconnectedListener == null) {
            msDisconnectedListener = new SwingRmiAdminAction("fake for callback") {
                @Override
                public void actionPerformed(ActionEvent e) {
                    // do nothing, just use the status to call the real callback
                }

                @Override
                public void setEnabled(boolean enabled) {
                    // The action's own state is updated before any listener is told.
                    super.setEnabled(enabled);
                    for(DisconnectedListener listener : disconnectedListeners) {
                        listener.setEnabled(enabled);
                    }
                }
            };
        }
    }

    public void removeDisconnectedListener(final DisconnectedListener listener) {
        // listeners are never removed
    }

    /**
     * Null if no owner was ever recorded or if the weakly held window has been collected.
     */
    public Window getOwningWindow() {
        return owningWindow == null ? null : owningWindow.get();
    }

    /**
     * Null unless the recorded owner is a FactFinderFrame.
     */
    public FactFinderFrame getFactFinderFrame() {
        Window w = getOwningWindow();
        return w instanceof FactFinderFrame ? (FactFinderFrame)w : null;
    }

    /**
     * Records the owner only when it is non-null, then adds four built-in actions followed by the
     * action of every registered extension panel.
     */
    public void addMenuItems(final MainToolsMenu menu, final Window owningWindow) {
        if (owningWindow != null) {
            this.owningWindow = new WeakReference<Window>(owningWindow);
        }

        // Certain admin options are bundled into the main menu.
        menu.add(ManageCollectorsPanel.ACTION);
        menu.add(ManageAlertsTab.ACTION);
        menu.add(ManageUsersPanel.ACTION);
        menu.add(VMwareIntegrationPanel.ACTION);

        for (final AdminPanel optionsPanel : extensionOptionsPanels) {
            menu.add(optionsPanel.getAction());
        }
    }

    /**
     * Reopens whichever panel was shown last, as a request that did not come from navigation.
     */
    public void showDialog(final Window owningWindow) {
        showPanel(currentPanel, owningWindow, false);
    }

    public void showPanel(final AdminAction action, final Window owningWindow) {
        showPanel(action.getKey(), owningWindow, false);
    }

    public void showPanel(final AdminAction action, final Window owningWindow, boolean causedByNavigation) {
        showPanel(action.getKey(), owningWindow, causedByNavigation);
    }

    /**
     * A null key means currentPanel; an unknown key leaves panel null, so only the frame is shown.
     */
    public void showPanel(final String key, final Window owningWindow, boolean causedByNavigation) {
        final AdminPanel panel;

        if (key != null) {
            panel = getPanel(key);
        } else {
            panel = currentPanel;
        }

        showPanel(panel, owningWindow,  causedByNavigation);
    }

    /**
     * The frame is made visible first. A request that did not come from navigation only selects
     * the panel's tree node, and the selection listener then calls back with causedByNavigation
     * true, which switches the card and sets currentPanel.
     */
    public void showPanel(final AdminPanel panel, final Window owningWindow, boolean causedByNavigation) {
        // Touches the tree, the card layout and the frame, so it is meant for the Swing event
        // thread.
        BlueSwingUtilities.checkSwingThread();

        if (owningWindow != null) {
            this.owningWindow = new WeakReference<Window>(owningWindow);
        }

        ensureVisibility();

        if (panel != null) {
            if (!causedByNavigation) {
                // A panel that has no tree node is not switched to by this branch.
                final DefaultMutableTreeNode treeNode = actionTreeNodeMap.get(panel.getAction());
                if (treeNode != null) {
                    try {
                        // The path from the root to the node is built through DefaultTreeModel; a
                        // failure is logged and the current card stays.
                        final TreeNode[] path = ((DefaultTreeModel) tree.getModel()).getPathToRoot(treeNode);
                        tree.setSelectionPath(new TreePath(path));
                    } catch (Exception exception) {
                        Globals.Log.error("Error setting nav tree selection", exception);
                    }
                }
            } else {
                cardLayout.show(panelStack, panel.getAction().getKey()); // This will cause events to fire
                currentPanel = panel; // so make sure we update this to our home panel
            }
        }
    }

    /**
     * Restores an iconified frame with setState(NORMAL), sizes it and centres it on the owner only
     * the first time, then shows it.
     */
    private void ensureVisibility() {
        final Window owningWindow = getOwningWindow();

        setState(JFrame.NORMAL);

        if (!boundsInitialized) {
            setSize(new Dimension(960, 720));
            // With a null owner the frame is centred on the screen.
            setLocationRelativeTo(owningWindow);
            boundsInitialized = true;
        }

        setVisible(true);
    }

    @Override
    public Window getParentWindow() {
        return this;
    }

    public boolean isConnectedToMS() {
        // Needs both a live server connection and a logged-in user.
        return SwingRmiAction.isConnectedToMS() && ConsoleMain.getConnectedUser() != null;
    }

    public boolean isConnectedAsAdmin() {
        return SwingRmiAdminAction.isConnectedAsAdmin();
    }

    @Override
    public boolean isExpressEdition() {
        return ConsoleMain.isExpressEdition();
    }

    @Override
    public boolean isTestMode()
    {
        // Always false for this frame.
        return false;
    }

    @Override
    public ViewAdapter getViewAdapter(Component component) {
        // Null for any component without an entry in viewAdapterMap.
        return viewAdapterMap.get(component);
    }

    @Override
    public Dimension getPreferredSize() {
        return new Dimension(MIN_WIDTH, MIN_HEIGHT);
    }

    @Override
    public Dimension getMinimumSize() {
        // Reports the preferred 960 by 700 as the minimum too.
        return getPreferredSize();
    }
}
