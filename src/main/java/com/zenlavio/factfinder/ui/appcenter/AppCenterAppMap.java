/*
 * Builds the App Center system map panel: a header bar with a title, a help button, machine and
 * collector counts, a redraw button and a Fit Map check box, stacked above the map view that
 * createView makes. The Fit Map setting is read from the holder's UI configuration and written
 * back to it, and every change goes through setFitMapToWindow. That method shows the overview only
 * when the map is not fitted and rebuilds the view's glass pane. Subclasses supply the header
 * colour and the edit and popup modes, and view state moves between maps by snapshotting one map
 * and applying it to another.
 */
package com.zenlavio.factfinder.ui.appcenter;

import com.zenlavio.factfinder.model.Machine;
import com.zenlavio.factfinder.ui.components.ColoredPanel;
import com.zenlavio.factfinder.ui.help.ContextualHelpButton;
import com.zenlavio.factfinder.ui.map.ABlue2DView;
import com.zenlavio.factfinder.ui.map.ABlueAppMap;
import com.zenlavio.factfinder.ui.map.ABlueEditMode;
import com.zenlavio.factfinder.ui.map.ABluePopupMode;
import com.zenlavio.factfinder.ui.map.BlueOverview;
import com.zenlavio.factfinder.ui.plaf.ZenlaVioColors;
import com.zenlavio.factfinder.ui.util.BlueSwingUtilities;
import com.zenlavio.util.NumberUtils;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

/**
 * A system map: UI view of the model.
 * 
 */
public abstract class AppCenterAppMap extends ABlueAppMap {

    /**
     * Dimensions for the redraw button.
     */
    public static final int REDRAW_BUTTON_HEIGHT = 20;

    private static final String SystemMapHelpId = "AppCenter";

    /**
     * Shows the machine and collector counts and is rewritten by updateMapStatus; it is protected
     * so subclasses can reach it.
     */
    protected final JLabel mapStatusCountsLabel;
    private final JLabel mapStatusTitleLabel;
    private final JPanel mapStatusPanel;
    private final JPanel fitPanel;
    private final JPanel headerBar;

    /**
     * True when the glass pane should carry the overview; setFitMapToWindow sets it to the
     * opposite of fit-to-window, and configureGlassPane reads it.
     */
    private boolean hasOverview = false;

    /**
     * Create a new system map JPanel.
     */
    public AppCenterAppMap(AppCenter holder) {
        super(holder, holder.getModelGraph(), "zenlavio.factfinder.ui.map.appcenter.background",
                "zenlavio.factfinder.ui.map.appcenter.backgroundmode", null);
        // flowy stacks children vertically: the header bar goes on top, and the view fills the
        // rest through grow, push.
        setLayout(new MigLayout("fill, ins 0, gap 0, flowy"));

        setBackground(getMapBackground());

        // build the title bar for the top of the graph
        fitPanel = new JPanel();
        fitPanel.setOpaque(false);
        fitPanel.setLayout(new MigLayout("gap 5 0, ins 0, fill"));

        RedrawButton redrawButton = new RedrawButton();
        redrawButton.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        redrawButton.setToolTipText("Redraw and center System Map");
        // Sets the button to a square of REDRAW_BUTTON_HEIGHT on each side, which is 20 by 20.
        BlueSwingUtilities.setAllSizes(redrawButton, new Dimension(REDRAW_BUTTON_HEIGHT, REDRAW_BUTTON_HEIGHT));
        fitPanel.add(redrawButton, "gapleft 10");

        final JCheckBox fitInWindowCheckBox = new JCheckBox("Fit Map");
        // The check box and the map both start from the stored setting; setSelected fires no
        // ActionEvent, so setFitMapToWindow is called directly here.
        boolean mapFitInWindow = holder.getUIConfiguration().getMapFitInWindow();
        fitInWindowCheckBox.setSelected(mapFitInWindow);
        setFitMapToWindow(mapFitInWindow);
        fitInWindowCheckBox.setToolTipText("Scale the map to fit in the window");
        fitInWindowCheckBox.setOpaque(false);
        fitInWindowCheckBox.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        fitInWindowCheckBox.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Applies the new mode, re-centres the map and schedules a repaint, then stores
                // the choice so later maps built from this holder start the same way.
                boolean mapFitInWindow = fitInWindowCheckBox.isSelected();
                setFitMapToWindow(mapFitInWindow);
                getView().centerMap();

                repaintGraphLater();

                // set property
                holder.getUIConfiguration().setMapFitInWindow(mapFitInWindow);
            }
        });
        fitPanel.add(fitInWindowCheckBox);

        mapStatusTitleLabel = new JLabel("System Map");
        mapStatusTitleLabel.setFont(mapStatusTitleLabel.getFont().deriveFont(Font.BOLD, 14));

        mapStatusPanel = new JPanel(new MigLayout("ins 0, gap 0 0, fill"));
        mapStatusPanel.setOpaque(false);
        // "split 2" puts the title and the help button in one cell, and the counts label below
        // spans both columns.
        mapStatusPanel.add(mapStatusTitleLabel, "split 2");
        mapStatusPanel.add(new ContextualHelpButton(SystemMapHelpId, false), "wrap");

        // A single space gives the label a text height before the first counts arrive.
        mapStatusCountsLabel = new JLabel(" ");
        mapStatusCountsLabel.setFont(mapStatusCountsLabel.getFont().deriveFont(9f));
        mapStatusPanel.add(mapStatusCountsLabel, "span 2, wrap");

        headerBar = new ColoredPanel(getStatusPanelBackground());
        // The [44!] row constraint fixes the header row at 44 pixels; the insets are top 0, left
        // 10, bottom 0 and right 6.
        headerBar.setLayout(new MigLayout("gap 0 0, fill, ins 0 10 0 6", "", "[44!]"));
        headerBar.setBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, ZenlaVioColors.APPCENTER_GREY_BORDER_COLOR));
        headerBar.add(mapStatusPanel, "growx, push");
        headerBar.add(fitPanel, "growy");

        add(headerBar, "id headerBar, growx");
        add(getView(), "grow, push");

        // Called again after the header is complete: the earlier call through setFitMapToWindow
        // measured fitPanel before the check box was added, so the overview width now reflects the
        // finished fit panel.
        configureGlassPane();
    }

    /**
     * Called during this constructor, before subclass fields are assigned, so an implementation
     * cannot depend on them.
     */
    protected abstract Color getStatusPanelBackground();

    /**
     * Rebuilds the glass pane on each call, and removeAll drops any earlier overview so repeated
     * toggles never stack copies.
     */
    private void configureGlassPane() {
        // Set glass pane for elements like map overview
        JPanel glassPane = getView().getGlassPane();
        glassPane.removeAll();
        glassPane.setLayout(new BoxLayout(glassPane, BoxLayout.X_AXIS));

        if (hasOverview) {
            JPanel overviewParent = new JPanel();
            overviewParent.setOpaque(false);
            overviewParent.setLayout(new BoxLayout(overviewParent, BoxLayout.X_AXIS));
            overviewParent.setAlignmentY(Component.TOP_ALIGNMENT);

            BlueOverview blueOverview = new BlueOverview(getView());
            // The glue pushes the overview to the right edge, and the top alignment keeps it at
            // the top.
            overviewParent.add(Box.createHorizontalGlue());
            overviewParent.add(blueOverview);

            int fitPanelWidth = fitPanel.getPreferredSize().width;
            // The overview is one pixel narrower than fitPanel and as tall as fitPanel is wide; a
            // 120-pixel fit panel gives a 119 by 120 overview.
            BlueSwingUtilities.setAllSizes(blueOverview, new Dimension(fitPanelWidth - 1, fitPanelWidth));
            blueOverview.setBorder(BorderFactory.createMatteBorder(0, 1, 1, 0, ZenlaVioColors.APPCENTER_GREY_BORDER_COLOR));

            glassPane.add(overviewParent);
        }

        // Runs in both branches, so removing the overview takes effect as well.
        glassPane.revalidate();
    }

    @Override
    protected ABlue2DView createView() {
        return new AppCenter2DView(this);
    }

    public AppCenterAppMapViewState createViewState() {
        return new AppCenterAppMapViewState(this);
    }

    /**
     * Snapshots from's view state and applies it to this map's view.
     */
    public void transferViewState(AppCenterAppMap from) {
        from.createViewState().applyViewState(this);
    }

    @Override
    public AppCenter getHolder() {
        // The constructor takes only an AppCenter as holder, and this cast relies on that.
        return (AppCenter) super.getHolder();
    }

    /**
     * The tab title of the system map is a constant.
     * 
     * @return The title of the tab in the GUI representing the system map
     */
    @Override
    public String getTitle() {
        return "System Map";
    }

    /**
     * @return The name of the app center tab that is highlighted for this map
     */
    @Override
    public String getAppPolicyOrAppCenterTitle() {
        return "App Center";
    }

    /**
     * @return The formatted names of the app policies for this browser tab.
     */
    @Override
    public String getFormattedNames() {
        return "";
    }

    public void setMapStatusTitle(String title) {
        mapStatusTitleLabel.setText(title);
    }

    @Override
    public void updateMapStatus() {
        mapStatusCountsLabel.setText("<html>" + getMachineAndCollectorCountsString());
    }

    protected String getMachineAndCollectorCountsString() {
        // Counts only visible machines, with collectors being those whose isAgentFullVolume is
        // true; for 5 visible machines of which 2 qualify, pluralize gets 5 with "Machine" and 2
        // with "Collector".
        Set<Machine> machines = getYFilesModelMapper().getVisibleMachines();
        int agents = 0;
        for (Machine machine : machines) {
            if (machine.isAgentFullVolume()) {
                agents++;
            }
        }
        return NumberUtils.pluralize(machines.size(), "Machine", "s") + ", " + NumberUtils.pluralize(agents, "Collector", "s");
    }

    @Override
    public void setFitMapToWindow(boolean fitMapToWindow) {
        super.setFitMapToWindow(fitMapToWindow);
        // The overview is the inverse of fit-to-window, and the glass pane is rebuilt at once to
        // add or remove it.
        hasOverview = !fitMapToWindow;
        configureGlassPane();
    }

    public abstract ABlueEditMode buildEditMode();

    /**
     * AppCenterEditMode's constructor calls this to install its popup mode.
     */
    public abstract ABluePopupMode buildPopupMode();

}
