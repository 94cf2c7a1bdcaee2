/*
 * Builds the app explorer map component. A yFiles view fills a main panel, with an optional
 * scrollable details panel docked on its west side. An overview panel sits over the top-right
 * corner and holds the redraw, plus/minus detail, fit-in-window and link-overlay controls. The
 * constructor picks background property keys by whether the app is a machine view app, then wires
 * the overview, the details panel and a trace button on the view's glass pane. The fit-in-window
 * state moves from the checkbox through fitMapToWindow to the base-class flag, and
 * AppExplorerAppMapViewState captures and replays the view settings.
 */
package com.zenlavio.factfinder.ui.appex;

import com.zenlavio.factfinder.model.ModelGraph;
import com.zenlavio.factfinder.model.application.Application;
import com.zenlavio.factfinder.model.policy.ApplicationPolicy;
import com.zenlavio.factfinder.ui.components.JLabel9;
import com.zenlavio.factfinder.ui.map.ABlue2DView;
import com.zenlavio.factfinder.ui.map.ABlueAppMap;
import com.zenlavio.factfinder.ui.map.BlueOverview;
import com.zenlavio.factfinder.ui.map.overlay.ALinkOverlay;
import com.zenlavio.factfinder.ui.map.overlay.LinkOverlayPicker;
import com.zenlavio.factfinder.ui.map.render.ABlueNodeRenderer;
import com.zenlavio.factfinder.ui.map.render.ProcessViewRenderer;
import com.zenlavio.factfinder.ui.model.YFilesModelMapper;
import com.zenlavio.factfinder.ui.plaf.ZenlaVioColors;
import com.zenlavio.factfinder.ui.trace.StartTraceDialog;
import com.zenlavio.factfinder.ui.util.BlueSwingUtilities;
import com.zenlavio.factfinder.ui.util.IRefreshablePanel;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToggleButton;

import net.miginfocom.swing.MigLayout;

/**
 * Displays an interactive yFiles map of the app together with an overview panel, and a details panel to the
 * west (such as App Health graphs) when one is provided.
 */
public class AppExplorerAppMap extends ABlueAppMap {
    /**
     * The path starts with a slash, so getResource resolves it from the classpath root and the
     * class only supplies the class loader.
     */
    private static final String plusIconPath = "/com/zenlavio/factfinder/ui/resource/plus_15x15.png";
    public static final ImageIcon plusIcon = new ImageIcon(
            ProcessViewRenderer.class.getResource(plusIconPath));

    private static final String minusIconPath = "/com/zenlavio/factfinder/ui/resource/minus_15x15.png";
    public static final ImageIcon minusIcon = new ImageIcon(
            ProcessViewRenderer.class.getResource(minusIconPath));

    private static final int DEFAULT_ZOOM_LEVEL = 4;

    private static final boolean DEFAULT_FIT_IN_WINDOW = false;

    /**
     * Used as the fixed column width of the west panel, giving the column constraint "[160]".
     */
    private static final int DETAILS_PANEL_AREA_WIDTH = 160;

    /**
     * Used as the fixed width of OverviewPanel for its minimum, preferred and maximum size alike.
     */
    protected static final int OVERVIEW_WIDTH = 190;

    private static final int OVERVIEW_HEIGHT = 180;

    public static final int MAX_ZOOM = 4;

    //yFiles map background color
    private static final Color COLOR_MAP = Color.WHITE;

    protected final boolean isRealMap;

    /**
     * Created with this map and added to the overview panel; view-state capture and restore read
     * and set its selected index.
     */
    private final LinkOverlayPicker linkOverlayPicker;

    private final OverviewPanel overviewPanel;

    /**
     * Holds the optional west panel and the map view, and is laid out under the overview panel.
     */
    protected final JPanel mainPanel;

    /**
     * Null if this map has no details panel.
     */
    protected final JPanel west;

    /**
     * Cached from the holder at construction and returned by getApplication and the label getters.
     */
    private final Application app;

    /**
     * can be null if not needed
     */
    private final JPanel detailsPanel;

    /**
     * Assigned inside the OverviewPanel constructor, so it is null until overviewPanel has been
     * built; setFitMapToWindowCheckbox relies on that order.
     */
    private JCheckBox fitInWindowCheckBox;

    private ButtonGroup zoomButtons;

    private JToggleButton bigBoxesButton;

    private JToggleButton smallBoxesButton;

    /**
     * Created in configureGlassPane; updateMapStatus re-evaluates whether it is visible.
     */
    private JButton gatherTracesButton;

    public AppExplorerAppMap(ABlueExplorer holder, 
    						ModelGraph graph, 
    						boolean isRealMap, 
    						boolean closeable, 
    						Object graphVizConfiguration) {
        // Machine view apps and ordinary apps read their background image and mode from different
        // property keys; the same test picks both keys.
        super(  holder, 
        		graph, 
        		holder.getApplication().getAppContents().isMachineViewApp() ? 
        				"zenlavio.factfinder.ui.map.machineex.background" : "zenlavio.factfinder.ui.map.appex.background", 
        		holder.getApplication().getAppContents().isMachineViewApp() ? 
        				"zenlavio.factfinder.ui.map.machineex.backgroundmode" : "zenlavio.factfinder.ui.map.appex.backgroundmode", 
        		graphVizConfiguration);
        this.isRealMap = isRealMap;
        app = holder.getApplication();

        setBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, ZenlaVioColors.LIGHT_GRAY_C0));

        // Must exist before OverviewPanel is constructed, because that panel adds this picker to
        // itself.
        linkOverlayPicker = new LinkOverlayPicker(this);

        // The base constructor has already run, so getView() returns the map view that the
        // overview mirrors.
        BlueOverview bo = new BlueOverview(getView());
        overviewPanel = new OverviewPanel(bo);
        // Inside OverviewPanel, setFitMapToWindowCheckbox skips the setter when the flag already
        // equals the default; this call sets the flag explicitly either way.
        this.setFitMapToWindow(DEFAULT_FIT_IN_WINDOW);

        mainPanel = new JPanel();
        mainPanel.setLayout(new MigLayout("fill, gap 0 0, ins 0"));
                
        // Subclasses may return null here, and then no west panel is created and west stays null.
        detailsPanel = createDetailsPanel();
        if (detailsPanel == null) {
            west = null;
        } else {
            west = new JPanel(new MigLayout("fill, gap 0, ins 0", "[" + DETAILS_PANEL_AREA_WIDTH + "]")) {

                // Overridden so the panel paints white whatever setBackground is later given.
                public Color getBackground() {
                    return Color.WHITE;
                }

                public boolean isOpaque() {
                    return true;
                }

            };
            JScrollPane sp = new JScrollPane(detailsPanel);
            // Details can only scroll vertically within the fixed 160-pixel column.
            sp.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
            sp.setBorder(BorderFactory.createEmptyBorder());
            west.add(sp, "grow");
            west.setBorder(BorderFactory.createMatteBorder(0, 0, 0, 2, ZenlaVioColors.LIGHT_GRAY_C0));
            west.setBackground(Color.WHITE);
            mainPanel.add(west, "west");
        }
        // Added after the west dock, so the view grows into all the space left over.
        mainPanel.add(getView(), "grow");

        configureGlassPane();

        setLayout(new MigLayout("fill, ins 0"));
        // "pos n 0 100%" leaves x unset, puts the top at y 0 and the right edge at the container's
        // right edge. The panel's fixed 190x180 size then places it over the top-right corner of
        // the main panel.
        add(overviewPanel, "pos n 0 100%");
        add(mainPanel, "grow");
        setMinimumSize(new Dimension(100, 50));
    }

    public JPanel getDetailsPanel() {
        return detailsPanel;
    }

    public OverviewPanel getOverviewPanel() {
        return overviewPanel;
    }
    
    /**
     * Creates the panel showing details about the selected item. May return null if this map type doesn't use
     * any details panel.
     * 
     * @return the details panel, or null
     */
    protected JPanel createDetailsPanel() {
        // refreshDetailsPanel casts the result to IRefreshablePanel, so a non-null panel returned
        // by an override must implement that interface.
        return new AppHealthGraphs(this);
    }

    /**
     * Attach some buttons to the top-right corner of the view.
     */
    private void configureGlassPane() {
        JPanel glassPane = getView().getGlassPane();

        // Clearing first means repeated calls replace the button instead of stacking copies.
        glassPane.removeAll();
        glassPane.setLayout(new MigLayout());

        gatherTracesButton = new JButton(StartTraceDialog.createStartTraceOnAllAction(this));
        // Clearing the text that the action supplies leaves an icon-only button.
        gatherTracesButton.setText(null);
        gatherTracesButton.setIcon(ABlueNodeRenderer.activeTraceIcon);
        gatherTracesButton.setMargin(new Insets(1, 2, 2, 2));
        gatherTracesButton.setToolTipText("Gather Traces on All Machines in Map...");
        setGatherTracesButtonVisibility();
        // "gap right push" pushes the button to the right edge of the glass pane.
        glassPane.add(gatherTracesButton, "gap right push");
        glassPane.revalidate();
    }

    private void setGatherTracesButtonVisibility() {
        // The button is shown only while the model graph is live and tracing is available for this
        // map's model mapper.
        gatherTracesButton.setVisible(getModelGraph().isLive() && StartTraceDialog.isTracingAvailable(getYFilesModelMapper()));
    }

    public ABlueExplorer getHolder() {
        // The holder passed to super is an ABlueExplorer, so the cast holds for maps built by this
        // constructor.
        return (ABlueExplorer) super.getHolder();
    }

    public ALinkOverlay getLinkOverlay() {
        return linkOverlayPicker.getLinkOverlay();
    }

    public boolean hasLinkOverlay() {
        return linkOverlayPicker != null && linkOverlayPicker.hasLinkOverlay();
    }

    public LinkOverlayPicker getLinkOverlayPicker() {
        return linkOverlayPicker;
    }

    /**
     * Displays an overview of the map component and various buttons.
     * 
     */
    public class OverviewPanel extends JPanel {

        /**
         * An inner class, because it assigns the outer fitInWindowCheckBox and adds the outer
         * linkOverlayPicker.
         */
        public OverviewPanel(BlueOverview overview) {
            // flowy stacks the children vertically: the overview, then the button row, the
            // separator line, the label and the picker.
            setLayout(new MigLayout("ins 0, gap 0 0, flowy, fill"));

            RedrawButtonSmall redraw = new RedrawButtonSmall();
            redraw.setAlignmentX(0.5f);
            BlueSwingUtilities.setAllSizes(redraw, new Dimension(22, 22));

            // add overview panel
            overview.setBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, Color.BLACK));
            add(overview);
            JPanel glass = overview.getGlassPane();
            // The horizontal BoxLayout with trailing glue keeps the 22x22 redraw button at the
            // top-left of the overview.
            glass.setLayout(new BoxLayout(glass, BoxLayout.X_AXIS));
            redraw.setAlignmentY(0);
            glass.add(redraw);
            glass.add(Box.createHorizontalGlue());

            // add overview buttons
            fitInWindowCheckBox = new JCheckBox("Fit In Window", DEFAULT_FIT_IN_WINDOW);
            // The outer field is assigned here, so it stays null until this constructor has run.
            fitInWindowCheckBox.setToolTipText("Scale the map to fit in the window");
            fitInWindowCheckBox.setBackground(ZenlaVioColors.APPCENTER_MAP_CONTROLS_COLOR);
            fitInWindowCheckBox.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    // fitMapToWindow returns early when the state is unchanged, so repeated clicks
                    // only recenter and repaint on a real change.
                    boolean state = fitInWindowCheckBox.isSelected();
                    fitMapToWindow(state);
                }
            });
            AppExplorerAppMap.this.setFitMapToWindowCheckbox(DEFAULT_FIT_IN_WINDOW);

            JButton plusButton = new JButton(plusIcon);
            plusButton.setToolTipText("Show More Detail");
            plusButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent arg0) {
                    // showMoreDetail reports whether the detail level changed. Only then is the
                    // graph relaid out and the selected item recentred.
                    if (getYFilesModelMapper().showMoreDetail()) {
                        relayoutGraphLater();
                        centerSelectedItem();
                    }
                }
            });
            plusButton.setMargin(new Insets(0, 0, 0, 0));

            JButton minusButton = new JButton(minusIcon);
            minusButton.setToolTipText("Show Less Detail");
            minusButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent arg0) {
                    // Less detail relays out the graph but does not recentre the selection, unlike
                    // the plus button.
                    if (getYFilesModelMapper().showLessDetail()) {
                        relayoutGraphLater();
                    }
                }
            });
            minusButton.setMargin(new Insets(0, 0, 0, 0));

            // "split 3, flowx" puts the plus button, the minus button and the checkbox on one
            // horizontal row within the vertical flow.
            add(plusButton, "gapleft 5, split 3, flowx");
            add(minusButton);
            add(fitInWindowCheckBox, "gapleft push, right");

            JPanel line = new JPanel();
            line.setBorder(BorderFactory.createMatteBorder(1, 0, 0, 0, Color.BLACK));
            // hmax 2 makes this empty panel a thin separator drawn only by its black top border.
            add(line, "growx, hmax 2");

            // Add the link overlay picker
            add(new JLabel9("Link Overlays"), "gap left 7, growx");
            add(linkOverlayPicker, "gap left 7, gap bottom 4, growx");

            // draw lines on the left and bottom sides
            setBorder(BorderFactory.createMatteBorder(0, 1, 1, 0, Color.BLACK));
            setOpaque(true);
        }

        public JComponent getLinkOverlayPicker() {
            return linkOverlayPicker;
       }

        @Override
        public Dimension getMaximumSize() {
            // All three sizes return the same value, so layouts keep the panel at exactly 190x180.
            return new Dimension(OVERVIEW_WIDTH, OVERVIEW_HEIGHT);
        }

        @Override
        public Dimension getMinimumSize() {
            return new Dimension(OVERVIEW_WIDTH, OVERVIEW_HEIGHT);
        }

        @Override
        public Dimension getPreferredSize() {
            return new Dimension(OVERVIEW_WIDTH, OVERVIEW_HEIGHT);
        }

        public boolean isOpaque() {
            return true;
        }

        public Color getBackground() {
            return ZenlaVioColors.APPCENTER_MAP_CONTROLS_COLOR;
        }

    }

    @Override
    protected ABlue2DView createView() {
        // Factory override that supplies the explorer-specific view shown by getView().
        return new AppExplorer2DView(this);
    }

    public AppExplorerAppMapViewState createViewState() {
        return new AppExplorerAppMapViewState(this);
    }

    public void transferViewState(AppExplorerAppMap fromMap) {
        // The state is captured from the other map and replayed onto this one, so overlay,
        // expansion and fit settings carry over.
        AppExplorerAppMapViewState state = fromMap.createViewState();
        state.applyViewState(this);
    }

    public Application getApplication() {
        return app;
    }

    public ApplicationPolicy getAppPolicy() {
        return app.getAppPolicy();
    }

    public String getTitle() {
        // The title is the policy's view label followed by two spaces.
        return getAppPolicy().getLabelForView() + "  ";
    }

    public String getFormattedNames() {
        // Machine view policies have no secondary names, so an empty string is returned for them.
        return getAppPolicy().isMachineViewPolicy() ? "" : app.getSecondaryLabel();

    }

    public String getAppPolicyOrAppCenterTitle() {
        return app.getPrimaryLabel();
    }

    /**
     * Refreshes the details panel, if there is one.
     * 
     */
    public void refreshDetailsPanel() {
        if (detailsPanel != null) {
            ((IRefreshablePanel) detailsPanel).refresh();
        }
    }

    @Override
    public void updateMapStatus() {
        // The live state and tracing availability can change after construction, so the trace
        // button's visibility is recomputed on each status update.
        setGatherTracesButtonVisibility();
    }

    @Override
    protected YFilesModelMapper buildYFilesModelMapper(Object graphVizConfiguration) {
        // The mapper is built from the holder's application and UI configuration, a copy of the
        // frame's profile configuration and the given graph configuration.
        return YFilesModelMapper.buildForExplorer(getHolder().getApplication(), getHolder().getUIConfiguration(),
                getFactFinderFrame().getProfileConfigurationCopy(), graphVizConfiguration);
    }

    @Override
    protected Color getMapBackground() {
        return COLOR_MAP;
    }

    private void fitMapToWindow(boolean newValue) {
        // Returning early avoids a needless recentre and repaint when the flag is unchanged.
        if(newValue==isFitMapToWindow()) {
            return;//don't bother reevaluating if it's the same value.
        }
        setFitMapToWindow(newValue);
        // The map is recentred after the flag changes, because scaling to the window changes how
        // the map sits in the view.
        getView().centerMap();
        repaintGraphLater();
    }

    public void setFitMapToWindowCheckbox(boolean newValue) {
        // Calling setSelected on the checkbox fires no ActionEvent, so syncing it afterwards does
        // not run the listener again.
        this.fitMapToWindow(newValue);
        fitInWindowCheckBox.setSelected(newValue);
    }
}
