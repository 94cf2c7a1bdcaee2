/*
 * Base class for the tabs of a full details view: it puts a white main panel in the center and,
 * when given a description, a bold label on top, leaving subclasses to fill the main panel. Static
 * helpers build a search bar for a table, add metric columns named by their short names, and draw
 * legend panels with colored line swatches. The view-state, tabShown and closeTab hooks do nothing
 * by default, and tabs are not closeable unless a subclass overrides isCloseable. A nested context
 * menu builds correlation, alert, extender and launch-script items for a metric source and its
 * model element.
 */
package com.zenlavio.factfinder.ui.fulldetails.tab;

import com.zenlavio.factfinder.model.ModelElement;
import com.zenlavio.factfinder.model.metric.MetricDisplayInformation;
import com.zenlavio.factfinder.model.policy.ApplicationPolicy;
import com.zenlavio.factfinder.ui.ABlueTab;
import com.zenlavio.factfinder.ui.charts.DatasetBuilder;
import com.zenlavio.factfinder.ui.components.BlueJideTable;
import com.zenlavio.factfinder.ui.components.BlueQuickTableFilterField;
import com.zenlavio.factfinder.ui.components.ColoredPanel;
import com.zenlavio.factfinder.ui.components.JLabel12Bold;
import com.zenlavio.factfinder.ui.components.JLabel9;
import com.zenlavio.factfinder.ui.fulldetails.FullDetails;
import com.zenlavio.factfinder.ui.map.ABlueAppMap;
import com.zenlavio.factfinder.ui.menu.ABlueAppMapContextMenu;
import com.zenlavio.factfinder.ui.plaf.ZenlaVioColors;
import com.zenlavio.ms.alerts.metric.MetricSource;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.geom.GeneralPath;
import java.util.List;
import java.util.TreeSet;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.border.EmptyBorder;
import javax.swing.table.DefaultTableModel;

import net.miginfocom.swing.MigLayout;

public abstract class AFullDetailsTab extends ABlueTab {

    protected final FullDetails fullDetails;
    /**
     * Created at field initialization, so it already exists when the constructor adds it to the
     * center.
     */
    protected final JPanel mainPanel = new ColoredPanel(Color.WHITE);

    public AFullDetailsTab(final FullDetails fullDetails) {
        // Passes a null description, so no top label is added.
        this(fullDetails, null);
    }

    public AFullDetailsTab(final FullDetails fullDetails, String description) {
        super(fullDetails);
        this.fullDetails = fullDetails;

        setLayout(new BorderLayout());
        add(mainPanel, BorderLayout.CENTER);

        setDescription(description);
    }

    /**
     * The category text goes into the checkbox labels, so "Processes" gives "Show Only Selected
     * Processes". The quick filter is fixed at 170 pixels.
     */
    protected JPanel createSearchPanel(String category, BlueJideTable table, BlueQuickTableFilterField quickFilter, boolean showFactFinderOption, boolean showLegend) {
        JPanel labelPanel = new JPanel();
        labelPanel.setLayout(new MigLayout("ins 5 0 5 0, fillx"));
        labelPanel.add(quickFilter, "w 170!");
        labelPanel.add(table.getRowCountLabel());
        labelPanel.add(table.getSelectAllPanel(), "gapleft 10");
        labelPanel.add(table.createSelectOnlyCheckbox("Show Only Selected " + category), "gapleft 10");
        if (showFactFinderOption) {
            labelPanel.add(table.createShowFactFinderCheckbox("Include FactFinder " + category), "gapleft 10");
        }
        // When showLegend is false, an empty panel takes the legend's right-aligned cell. The
        // legend shown is the compact one without Tx data.
        labelPanel.add(showLegend ? createLegendPanel(false, true) : new JPanel(), "push, align right, gapleft 10");
        return labelPanel;
    }

    public IFullDetailsTabViewState getViewState() {
        // The default state carries no data, and applyViewState ignores whatever it gets.
        return new IFullDetailsTabViewState() {
        };
    }

    public static interface IFullDetailsTabViewState {
    }

    /**
     * Only the header text is added; callers must add row cells in the same order as the columns.
     */
    public static void addTableColumn(DefaultTableModel model, MetricDisplayInformation mdi) {
        model.addColumn(mdi.getShortName());
    }

    public void applyViewState(IFullDetailsTabViewState viewState) {
        //do nothing
    }

    public void tabShown() {
        //do nothing
    }

    public void closeTab() {
        //do nothing
    }

    public boolean isCloseable() {
        return false;
    }

    @Override
    public FullDetails getTabHolder() {
        // Narrows the holder type; it throws ClassCastException if the holder is not a
        // FullDetails.
        return (FullDetails) super.getTabHolder();
    }

    public static class FullDetailsContextMenu extends ABlueAppMapContextMenu {

        public FullDetailsContextMenu(ABlueAppMap appMap, MetricSource metricSource, ModelElement element, List<DatasetBuilder> datasets) {
            // Takes the policy selected on the app map's holder; if that is null, the full
            // constructor falls back to the element's machine.
            this(appMap, metricSource, element, datasets, appMap.getHolder().getSelectedAppPolicy());
        }

        /**
         * Menu order is correlation items first (only when datasets and a policy are available), then alert
         * options, extenders and launch scripts. mdi comes from the first dataset and stays null
         * when there are none.
         */
        public FullDetailsContextMenu(ABlueAppMap appMap, MetricSource metricSource, ModelElement element, List<DatasetBuilder> datasets, ApplicationPolicy appPolicy) {
            super(appMap);
            MetricDisplayInformation mdi = null;
            if (datasets != null && !datasets.isEmpty()) {
                // A passed policy wins, then the machine's list policy, then none. With both
                // appPolicy and element null, no correlation item is added, but mdi is still read
                // from the first dataset.
                ApplicationPolicy policy = appPolicy != null ? appPolicy
                        : element != null && element.getMachine() != null ? element.getMachine().makeMachineListPolicy() : null;
                if (policy != null) {
                    add(correlate(metricSource, datasets, policy));
                }
                mdi = datasets.get(0).getMetricDisplayInformation();
            }
            // Runs even when there are no datasets, then with a null mdi.
            addAlertOptions(metricSource, mdi);
            runExtenders(metricSource);
            if (element != null) {
                if (element.getMachine() != null) {
                    // A TreeSet merges the scripts of all processes on the machine, so a script
                    // named by two processes gives one menu item, and items come in sorted order.
                    TreeSet<String> machineLaunchScripts = new TreeSet<String>();
                    for (com.zenlavio.factfinder.model.Process process : element.getMachine().getAllProcesses()) {
                        if (process.hasPropertyMapValues("MachineLaunchScript")) {
                            machineLaunchScripts.addAll(process.getPropertyMapValues("MachineLaunchScript"));
                        }
                    }
                    // The separator is added only when at least one script exists, so an empty
                    // group leaves no stray divider.
                    if (machineLaunchScripts.size() > 0) {
                        add(new JSeparator());
                        for (String machineLaunchScript : machineLaunchScripts) {
                            add(launchMachineLaunchScript(element.getMachine(), machineLaunchScript));
                        }
                    }
                }
                // Only process elements get an internet search item and their own launch scripts,
                // after any machine scripts.
                if (element instanceof com.zenlavio.factfinder.model.Process) {
                    final com.zenlavio.factfinder.model.Process ef = (com.zenlavio.factfinder.model.Process) element;
                    addInternetSearchForProcess(ef);
                    if (ef.hasPropertyMapValues("ProcessLaunchScript")) {
                        TreeSet<String> processLaunchScripts = new TreeSet<String>();
                        processLaunchScripts.addAll(ef.getPropertyMapValues("ProcessLaunchScript"));
                        // The size check covers a property that exists but holds no values, so no
                        // bare separator is added.
                        if (processLaunchScripts.size() > 0) {
                            add(new JSeparator());
                            for (String processLaunchScript : processLaunchScripts) {
                                add(launchProcessLaunchScript(ef, processLaunchScript));
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Defaults to a stacked legend without the Tx entry.
     */
    public static JPanel createLegendPanel() {
        return createLegendPanel(false);
    }

    public static JPanel createLegendPanel(boolean includeTX) {
        return createLegendPanel(includeTX, false);
    }

    public static JPanel createLegendPanel(boolean includeTX, boolean compact) {
        // Compact mode uses insets of 3 and an empty constraint for each label, so every entry
        // sits on one row; otherwise each text label wraps and the entries stack vertically with
        // insets of 1.
        JPanel legendPanel = new JPanel(new MigLayout("ins " + (compact ? "3" : "1")));
        legendPanel.add(new LegendLabel(ZenlaVioColors.COLOR_FRONT_END));
        legendPanel.add(new JLabel9("Front-end data"), compact ? "" : "wrap");
        legendPanel.add(new LegendLabel(ZenlaVioColors.COLOR_BACK_END));
        legendPanel.add(new JLabel9("Back-end data"), compact ? "" : "wrap");
        // The Tx swatch reuses the front-end request color and is added only on request.
        if (includeTX) {
            legendPanel.add(new LegendLabel(ZenlaVioColors.COLOR_REQUEST_FRONT_END));
            legendPanel.add(new JLabel9("Tx data"), compact ? "" : "wrap");
        }
        // A one-pixel border in the chart border color frames the legend; being transparent and
        // not opaque, it shows the parent's background.
        legendPanel.setBorder(BorderFactory.createMatteBorder(1, 1, 1, 1, ZenlaVioColors.CHART_BORDER_COLOR));
        legendPanel.setBackground(ZenlaVioColors.TRANSPARENT);
        legendPanel.setOpaque(false);
        return legendPanel;
    }

    protected void setDescription(String description) {
        // A null description adds nothing, so the north area stays empty.
        if (description != null) {
            JLabel12Bold descriptionLabel = new JLabel12Bold(description);
            descriptionLabel.setBorder(new EmptyBorder(10, 5, 5, 5));
            add(descriptionLabel, BorderLayout.NORTH);
        }
    }

    /**
     * Five spaces give the label a width, but paint is fully overridden, so no text or background
     * is drawn, only the colored line.
     */
    private static class LegendLabel extends JLabel9 {

        private final Color color;

        LegendLabel(Color color) {
            super("     ");
            this.color = color;
        }

        @Override
        public void paint(Graphics g) {
            Graphics2D g2d = (Graphics2D) g;
            g2d.setPaint(color);
            // Square caps reach 1.5 pixels past each end of the 3-pixel stroke, so the line from x
            // 3 to 18 covers about 1.5 to 19.5 at y 6.
            g2d.setStroke(new BasicStroke(3.0f, BasicStroke.CAP_SQUARE, BasicStroke.JOIN_BEVEL));
            GeneralPath polyline = new GeneralPath();
            polyline.moveTo(3, 6);
            polyline.lineTo(18, 6);
            g2d.draw(polyline);
        }
    }
}
