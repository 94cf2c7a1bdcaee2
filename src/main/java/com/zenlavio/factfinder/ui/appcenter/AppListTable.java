/*
 * Shows the applications as a single-column JTable whose model is a chain: the app list model is
 * filtered by either label, sorted by the given comparator, and adapted to a read-only table
 * model. Selection changes are pushed to AppCenter, which shows or hides the summary and records
 * the selection in the UI configuration. Right clicks open a context menu and double clicks on
 * active apps open the explorer. Hovering the traffic light area yields its tooltip text, and the
 * shared tooltip delay is shortened while the pointer is over the table. cleanUpAfterRemoval
 * disposes the filter model, both on removeNotify and from AppListPlusSorter before a table is
 * replaced.
 */
package com.zenlavio.factfinder.ui.appcenter;

import com.zenlavio.factfinder.model.application.Application;
import com.zenlavio.factfinder.model.metric.MetricDisplayInformation.MetricType;
import com.zenlavio.factfinder.ui.charts.LineChartBuilder;
import com.zenlavio.factfinder.ui.components.FilteredListModel;
import com.zenlavio.factfinder.ui.components.VariableHeightHtmlLabel;
import com.zenlavio.factfinder.ui.components.model.ListModelToSingleColumnTableModelAdapter;
import com.zenlavio.factfinder.ui.components.model.SortedListModel;
import com.zenlavio.factfinder.ui.map.fancytips.AFancyTip;
import com.zenlavio.factfinder.ui.menu.AppListContextMenu;
import com.zenlavio.factfinder.ui.menu.AppListTxGroupContextMenu;
import com.zenlavio.factfinder.ui.plaf.ZenlaVioColors;
import com.zenlavio.factfinder.ui.util.Labeler;
import com.zenlavio.util.BlueStringUtils;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Comparator;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JViewport;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import net.miginfocom.swing.MigLayout;

/**
 * Table of the {@link com.zenlavio.factfinder.model.application.Application}
 * objects.
 */
public class AppListTable extends JTable {

    /**
     * Every row has this height; isTrafficLight measures its vertical threshold from the top of
     * the row's cell rectangle.
     */
    public static final int ROW_HEIGHT = 68; // height of cells (in pixels)

    private final Comparator<Application> comparator;

    public AppListTable(final AppCenter appCenter, Comparator<Application> comparator1, final String filterText) {
        super(new ListModelToSingleColumnTableModelAdapter(new SortedListModel(
                new FilteredListModel(appCenter.getAppModel().getAppListModel(), filterText) {
            // The filter is applied to each label's text rather than to the Application itself, so
            // an app passes when either its primary or secondary label matches.
            @Override
            protected boolean passesFilter(Object o) {
                Application a = (Application) o;
                return super.passesFilter(a.getPrimaryLabel())
                        || super.passesFilter(a.getSecondaryLabel());
            }
        }, comparator1)) {
            @Override
            public boolean isCellEditable(int row, int column) {
                // No cell is editable in this table.
                return false;
            }
        });
        this.comparator = comparator1;

        // With single selection, getSelectedRow identifies the one selected app.
        setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        getSelectionModel().addListSelectionListener(new ListSelectionListener() {
            @Override
            public void valueChanged(ListSelectionEvent e) {
                // Null when the selection is cleared, for example by clearSelection.
                Application selectedApp = getSelectedApplication();
                if (selectedApp == null) {
                    appCenter.hideAppSummary();
                    appCenter.getUIConfiguration().setAppListSelection(null);
                } else {
                    // A faded app is still recorded in the UI configuration, but its summary is
                    // not shown.
                    if (selectedApp.hasActiveRoots()) {
                        appCenter.showAppSummary(selectedApp);
                    }
                    appCenter.getUIConfiguration().setNavigationSelectionIndex(1);
                    appCenter.getUIConfiguration().setAppListSelection(selectedApp.getAppPolicy());
                }
            }
        });
        // JTable picks this renderer by column class, so the adapter's column class must be
        // Application for it to apply.
        setDefaultRenderer(Application.class, new AppListCellRenderer(appCenter));
        setShortToolTipDelay();
        setTableHeader(null);
        setRowHeight(ROW_HEIGHT);

        addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(final MouseEvent e) {
                Application clicked = (Application) getValueAt(rowAtPoint(e.getPoint()), columnAtPoint(e.getPoint()));
                if (SwingUtilities.isRightMouseButton(e)) {
                    // This shows the context menu if a user right-clicks in the list view.
                    if (clicked.isTxGroup()) {
                        new AppListTxGroupContextMenu(appCenter, clicked).show(e); // popup
                    } else {
                        new AppListContextMenu(appCenter, clicked).show(e); // popup
                    }
                } else { // explore if the user double-clicks, in the list.
                    // Only the left-click branch checks the click count; an app opens in the
                    // explorer only if it still has active roots.
                    if (e.getClickCount() >= 2 && clicked.hasActiveRoots()) {
                        appCenter.getOwningFrame().showAppExplorer(clicked);
                    }
                }
            }
        });
    }

    /**
     * True only when the pointer is within the first 47 px, the app's light is not EMPTY, and the
     * pointer is more than 38 px below the cell top. Example: row 2 starts at y 136 (2 × 68), so y
     * must exceed 174.
     */
    private boolean isTrafficLight(Application app, MouseEvent e) {
        return e.getX() < AppListCellRenderer.TrafficLightWidth && app != null
                && app.getTrafficLightState().getColor() != TrafficLightState.TrafficLightColor.EMPTY
                // the traffic light sits in the lower part of the cell
                && e.getY() > 38 + getCellRect(rowAtPoint(e.getPoint()), columnAtPoint(e.getPoint()), false).getY();
    }

    @Override
    public String getToolTipText(MouseEvent e) {
        // Any exception from the lookup, such as a pointer below the last row, falls through to
        // the default tooltip.
        try {
            Application app = (Application) getValueAt(rowAtPoint(e.getPoint()), columnAtPoint(e.getPoint()));
            if (isTrafficLight(app, e)) {
                return app.getTrafficLightState().getToolTipText();
            }
        } catch (Exception ex) {
            // Ignored. Let default processing response apply.
        }
        return super.getToolTipText(e);
    }

    /**
     * ToolTipManager is shared across the whole application, so the global delay is saved on enter
     * and restored on exit; a hand cursor is shown while the pointer is over the table.
     */
    private void setShortToolTipDelay() {
        addMouseListener(new MouseAdapter() {
            private int originalInitialDelay; // restore this value.

            @Override
            public void mouseEntered(MouseEvent e) {
                setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
                ToolTipManager ttm = ToolTipManager.sharedInstance();
                originalInitialDelay = ttm.getInitialDelay();
                ttm.setInitialDelay(APPLIST_TOOLTIP_DELAY);
                super.mouseEntered(e);
            }

            @Override
            public void mouseExited(MouseEvent e) {
                // Cursor type 0 is Cursor.DEFAULT_CURSOR.
                setCursor(Cursor.getPredefinedCursor(0));
                ToolTipManager.sharedInstance().setInitialDelay(originalInitialDelay);
                super.mouseExited(e);
            }
        });
    }
    /**
     * Initial tooltip delay in milliseconds while the pointer is over the list.
     */
    protected static final int APPLIST_TOOLTIP_DELAY = 500;

    @Override
    public void removeNotify() {
        // cleanUpAfterRemoval casts back through the adapter and the sorted model to reach the
        // FilteredListModel built in the constructor, so any change to that model chain must keep
        // those casts in step.
        super.removeNotify();
        // When the UI is being dismantled, unhook from the model to avoid a
        // memory leak.
        cleanUpAfterRemoval();
    }
    // Package-private so that AppListPlusSorter can call it.

    void cleanUpAfterRemoval() {
        ((FilteredListModel) (((SortedListModel) (((ListModelToSingleColumnTableModelAdapter) (this.getModel())).getListModel())).getSource())).dispose();
    }

    /**
     * Get the comparator used to order this list, if any.
     *
     * @return The comparator, if any.
     */
    public Comparator<Application> getComparator() {
        return comparator;
    }

    public void selectApp(Application selectedApp) {
        // A linear scan compared by identity, not equals; it stops at the first match and leaves
        // the selection unchanged when the app is absent.
        for (int i = 0; i < getRowCount(); i++) {
            Application app = (Application) getValueAt(i, 0);
            if (app == selectedApp) {
                selectRow(i);
                break;
            }
        }
    }

    public void selectRow(int row) {
        // With toggle and extend both false, the selection is replaced by this single row.
        changeSelection(row, 0, false, false);
    }

    public Application getSelectedApplication() {
        int row = getSelectedRow();
        // getSelectedRow returns -1 when nothing is selected.
        return row == -1 ? null : (Application) getValueAt(row, 0);
    }

    public void scrollToSelectedApp() {
        int index = getSelectedRow();
        if (index == -1) {
            return;
        }
        // Requires the table to be the view of a JViewport, as it is inside AppListPlusSorter's
        // scroll pane.
        JViewport viewPort = (JViewport) getParent();
        Rectangle rect = getCellRect(index, 0, true);
        Point pt = viewPort.getViewPosition();
        // The cell rectangle is in table coordinates, so it is shifted by the view position.
        // Example: a cell at y 340 with the view at y 200 becomes y 140.
        rect.setLocation(rect.x - pt.x, rect.y - pt.y);
        viewPort.scrollRectToVisible(rect);
    }

    /**
     * Builds a tooltip panel for one app in tipPanel, with charts added only when moreDetails is
     * set.
     */
    public static class AppListToolTip extends AFancyTip {

        /**
         * Each of the two columns is at most half this width, 250 px.
         */
        private static int TIP_WIDTH = 500; // The width, in pixels, of the Tool Tip.

        public AppListToolTip(JComponent targetComponent, Application app, boolean moreDetails) {
            super(targetComponent);
            // An inactive app gets only this message and nothing else.
            if (!app.hasActiveRoots()) {
                tipPanel.add(new JLabel("This application is no longer active"));
                return;
            }
            // Two columns, each 150 to 250 px wide. The five rows hold the name, description,
            // chart titles, charts (at most 155 px) and the hint.
            tipPanel.setLayout(new MigLayout("fill", "[:150:" + TIP_WIDTH / 2 + "]0[:150:" + TIP_WIDTH / 2 + "]", "[]0[]5[]0[::155]5[]"));

            VariableHeightHtmlLabel appName = new VariableHeightHtmlLabel("<html><b>" + BlueStringUtils.escapeHtml(app.getPrimaryLabel()), TIP_WIDTH - 10);
            JTextArea appDescription = new JTextArea(app.getSecondaryLabel());
            appDescription.setEditable(false);
            appDescription.setLineWrap(true);
            appDescription.setWrapStyleWord(true);
            appDescription.setBackground(ZenlaVioColors.TRANSPARENT);

            tipPanel.add(appName, "span 2, wrap");
            // With details, the description spans 495 px across both columns; without them it is
            // fixed at 300 px.
            tipPanel.add(appDescription, moreDetails ? ("span 2, w " + (TIP_WIDTH - 5) + "!, wrap") : ("span 2, w 300!, wrap"));

            // Without details, the tip ends after the name and description.
            if (!moreDetails) {
                return;
            }

            // :::::::::::::: CHARTS :::::::::::::::
            JLabel toolTipResponseTimeLabel = new JLabel(Labeler.formatHtml(MetricType.AverageResponseTimeFrontEnd));
            toolTipResponseTimeLabel.setBackground(Color.WHITE);
            toolTipResponseTimeLabel.setOpaque(true);
            toolTipResponseTimeLabel.setBorder(BorderFactory.createEmptyBorder(5, 10, 5, 0));
            tipPanel.add(toolTipResponseTimeLabel, "growx");

            JLabel toolTipLoadLabel = new JLabel(Labeler.formatHtml(MetricType.LoadFrontEnd));
            toolTipLoadLabel.setBackground(Color.WHITE);
            toolTipLoadLabel.setOpaque(true);
            toolTipLoadLabel.setBorder(BorderFactory.createEmptyBorder(5, 10, 5, 0));
            tipPanel.add(toolTipLoadLabel, "growx, wrap");

            // Both charts use front-end metrics and are fixed at 150 px high and 245 px wide, so
            // the pair fits within the 500 px tip.
            JPanel toolTipResponseTimeChartPanel = LineChartBuilder.start().data(app.getArtMetric(), MetricType.AverageResponseTimeFrontEnd).chart();
            tipPanel.add(toolTipResponseTimeChartPanel, "h 150!, w " + (TIP_WIDTH / 2 - 5) + "!");

            JPanel toolTipLoadChartPanel = LineChartBuilder.start().data(app.getArtMetric(), MetricType.LoadFrontEnd).chart();
            tipPanel.add(toolTipLoadChartPanel, "h 150!, w " + (TIP_WIDTH / 2 - 5) + "!, wrap");

            // The hint spans both columns and describes the double-click handling in the
            // constructor's mouse listener.
            JLabel hintLabel = new JLabel("Double-click the row to explore this application in a new tab.");
            hintLabel.setForeground(ZenlaVioColors.GRAY);
            tipPanel.add(hintLabel, "span");
        }
    }
}
