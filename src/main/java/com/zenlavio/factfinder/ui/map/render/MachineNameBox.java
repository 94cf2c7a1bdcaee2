package com.zenlavio.factfinder.ui.map.render;

import A.I.QA;

import com.zenlavio.factfinder.model.Machine;
import com.zenlavio.factfinder.model.ModelElement;
import com.zenlavio.factfinder.model.metric.IMetric;
import com.zenlavio.factfinder.model.metric.MetricDisplayInformation;
import com.zenlavio.factfinder.ui.appex.AppExplorerAppMap;
import com.zenlavio.factfinder.ui.charts.BlueChartPanel;
import com.zenlavio.factfinder.ui.charts.LineChartBuilder;
import com.zenlavio.factfinder.ui.console.SwingRmiAction;
import com.zenlavio.factfinder.ui.fulldetails.MachineFullDetailsProvider;
import com.zenlavio.factfinder.ui.map.ABlue2DView;
import com.zenlavio.factfinder.ui.map.ABlueAppMap;
import com.zenlavio.factfinder.ui.plaf.ZenlaVioColors;
import com.zenlavio.factfinder.ui.util.BlueSwingUtilities;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.geom.Point2D;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JToolTip;

public class MachineNameBox extends RoundedPanel {
    /**
     * The sparkline is 44x35, which fits inside the box's height of 43.
     */
    private static final int MACHINE_SPARKLINE_WIDTH = 44;
    private static final int MACHINE_SPARKLINE_HEIGHT = 35;
    /**
     * The status panel and its two lines live as long as the box; setMachine empties the lines and
     * re-adds the panel after removeAll.
     */
    private JPanel statusPanel = new JPanel();
    private JPanel statusLine1 = new JPanel();
    private JPanel statusLine2 = new JPanel();
    private ClickableMachineChart machineSparkLine;

    public MachineNameBox() {
        setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
        statusPanel.setLayout(new BoxLayout(statusPanel, BoxLayout.Y_AXIS));
        statusPanel.setOpaque(false);
        // The vertical glue on top pushes both status lines to the bottom of the column.
        statusPanel.add(Box.createVerticalGlue());
        statusPanel.add(statusLine1);
        statusPanel.add(statusLine2);

        statusLine1.setLayout(new BoxLayout(statusLine1, BoxLayout.X_AXIS));
        statusLine1.setOpaque(false);

        statusLine2.setLayout(new BoxLayout(statusLine2, BoxLayout.X_AXIS));
        statusLine2.setOpaque(false);
    }

    public void setMachine(MachineNodeRealizer mnr, boolean isGrown) {
        // Both lines are cleared first so that icons from the previous machine do not pile up.
        statusLine1.removeAll();
        statusLine2.removeAll();

        statusLine1.add(Box.createHorizontalGlue());
        // getAlertIcon repeats this check, so here it always yields an AlertIconLabel.
        if (mnr.getAttractionCount() > 0) {
            statusLine1.add(getAlertIcon(mnr));
        }
        statusLine1.add(getTracingIcon(mnr));

        statusLine2.add(Box.createHorizontalGlue());
        // A faded machine shows the shutdown icon even if it is also new, so the line holds at
        // most one icon.
        if (mnr.getMachine().isFaded()) {
            statusLine2.add(new JLabel(ProcessViewRenderer.shutdownIcon));
        } else if (mnr.getMachine().isNew()) {
            statusLine2.add(new JLabel(ProcessViewRenderer.newIcon));
        }

        // The 5x15 rigid areas keep a right margin and a row height even when a line has no icons.
        statusLine1.add(Box.createRigidArea(new Dimension(5, 15)));
        statusLine2.add(Box.createRigidArea(new Dimension(5, 15)));

        // removeAll also drops the status panel and any previous sparkline, and the code below
        // adds them back.
        removeAll();

        if (mnr.getYFilesModelMapper().isSparkLineVisible()) {
            addMachineChart(mnr);
        }
        add(Box.createRigidArea(ABlueNodeRenderer.itemHGap));

        JPanel rolesImagePanel = mnr.getRolesImagePanel(4, isGrown);
        if (rolesImagePanel != null) {
            add(rolesImagePanel);
        }

        add(Box.createHorizontalGlue());
        add(statusPanel);

        // All sizes are fixed, so layouts never resize the box.
        BlueSwingUtilities.setAllSizes(this, new Dimension(184, 43));
    }

    @Override
    public Color getBackground() {
        // The fixed color is returned whatever background has been set.
        return ZenlaVioColors.COLOR_MACHINE_NAME_BACKGROUND;
    }

    protected void addMachineChart(MachineNodeRealizer mnr) {
        machineSparkLine = createMachineChart(mnr);
        add(Box.createRigidArea(ProcessViewRenderer.itemHGap));
        add(machineSparkLine);
    }

    protected ClickableMachineChart createMachineChart(MachineNodeRealizer mnr) {
        // The chart is built only on the first call for a realizer and stored in
        // mnr.machineSparkLine, so later calls return that same instance with its metric bound at
        // creation.
        if (mnr.machineSparkLine == null) {
            IMetric metric = mnr.getAppFilteredAverageResponseTimeToClientsMetric();
            // The chart plots the app-filtered average response time to clients, is titled with
            // the machine's front-end metric type, drops the sorting number and is built as a
            // spark chart.
            BlueChartPanel chartPanel = LineChartBuilder.start().data(metric,
                    MetricDisplayInformation.MetricType.AverageResponseTime,
                    mnr.getMachine().getName()).setChartDetailsPanelTitle(
                    mnr.getYFilesModelMapper()
                            .getAppFilteredMetricBuilder()
                            .getArtFrontEndMetricType(
                                    mnr.getMachine())).noSortingNumber().spark();
            mnr.machineSparkLine = new ClickableMachineChart(chartPanel);
            BlueSwingUtilities.setAllSizes(mnr.machineSparkLine, new Dimension(MACHINE_SPARKLINE_WIDTH,
                    MACHINE_SPARKLINE_HEIGHT));
        }

        return mnr.machineSparkLine;
    }

    protected static JComponent getAlertIcon(MachineNodeRealizer mnr) {
        if (mnr.getAttractionCount() > 0) {
            return new AlertIconLabel(mnr);
        } else {
            return new JLabel();
        }
    }

    protected static JComponent getTracingIcon(MachineNodeRealizer mnr) {
        Machine.TraceDataAvailability tda = mnr.getMachine().checkAvailableTraceData();
        // The icon appears when the machine is being traced or has any stored AutoTrace or full
        // trace data; otherwise an empty label holds the slot.
        if (mnr.getMachine().isBeingTraced() || tda.hasFullTraceData || tda.hasAutoTraceData) {
            // Active tracing needs both a running trace and a live graph. A traced machine in a
            // non-live graph that has only full data therefore shows a static icon with "Full
            // Trace data is available."
            return new TracingIconLabel(mnr.getMachine().isBeingTraced() && mnr.getModelGraph().isLive(),
                    tda.hasAutoTraceData, tda.hasFullTraceData, mnr);
        } else {
            return new JLabel();
        }
    }

    private static class AlertIconLabel extends JLabel implements IBlueToolTip {
        private final MachineNodeRealizer mnr;

        public AlertIconLabel(MachineNodeRealizer mnr) {
            super(ABlueNodeRenderer.alertIcon);
            this.mnr = mnr;
        }

        public JToolTip getToolTipComponent(JComponent c) {
            return super.createToolTip();
        }

        public String getToolTipString(Point2D point) {
            // A count of 1 gives "... has 1 active alert", and a count of 3 gives "... has 3
            // active alerts".
            return mnr.getText() + " has " + mnr.getAttractionCount() + " active alert"
                    + (mnr.getAttractionCount() > 1 ? "s" : "");
        }
    }

    private static class TracingIconLabel extends JLabel implements IBlueToolTip, IBlueSingleClick {
        private static int RATE = 100;
        private static float ALPHA = .5f;
        private static float ALPHA_STEP = .1f;
        /**
         * The animator is static, so every tracing icon reads one shared alpha.
         */
        private static AlphaAnimationViewHelper animator = new AlphaAnimationViewHelper(RATE, ALPHA, ALPHA_STEP);
        private boolean hasActiveTracing;
        private boolean hasAutoTraceData;
        private boolean hasFullTraceData;
        private MachineNodeRealizer mnr;

        public TracingIconLabel(boolean hasActiveTracing, boolean hasAutoTraceData, boolean hasFullTraceData,
                MachineNodeRealizer mnr) {
            super(ABlueNodeRenderer.activeTraceIcon);
            this.mnr = mnr;
            this.hasActiveTracing = hasActiveTracing;
            this.hasAutoTraceData = hasAutoTraceData;
            this.hasFullTraceData = hasFullTraceData;
            // Only active icons register the graph's view with the animator, so that it repaints
            // while the alpha changes.
            if (this.hasActiveTracing) {
                QA yFilesGraph = mnr.getYFilesModelMapper().getYFilesGraph();
                animator.addAnimatedView((ABlue2DView) yFilesGraph.Č());
            }
        }

        @Override
        public String getToolTipString(Point2D point) {
            // A running trace takes precedence, then both kinds of data, then a single kind; when
            // AutoTrace is false the message names full trace data.
            if (hasActiveTracing) {
                return "A trace is running on this machine.";
            } else if (hasAutoTraceData && hasFullTraceData) {
                return "AutoTrace and Full trace data is available.";
            } else {
                return hasAutoTraceData ? "AutoTrace data is available." : "Full Trace data is available.";
            }
        }

        public JToolTip getToolTipComponent(JComponent c) {
            return super.createToolTip();
        }

        @Override
        public void paint(Graphics graphics) {

            if (hasActiveTracing) {
                Graphics2D g2d = (Graphics2D) graphics;
                // The old composite is saved and restored afterward, so the alpha does not leak
                // into later painting on the shared Graphics.
                Composite composite = g2d.getComposite();
                g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, animator.getAlpha()));
                super.paint(g2d);
                g2d.setComposite(composite);
            } else {
                super.paint(graphics);
            }
        }

        @Override
        public void singleClickAction(ModelElement modelElement, ABlueAppMap map) {

            // The map is cast to AppExplorerAppMap, so this handler assumes it is clicked inside
            // that map type.
            SwingRmiAction action = new MachineFullDetailsProvider(mnr.getMachine(), (AppExplorerAppMap) map)
                    .createViewTracesAction(
                            map.getFactFinderFrame(), true);

            // A null action means there is nothing to show; otherwise it runs at once with a null
            // event.
            if (action != null) {
                action.actionPerformed(null);
            }
        }
    }
}
