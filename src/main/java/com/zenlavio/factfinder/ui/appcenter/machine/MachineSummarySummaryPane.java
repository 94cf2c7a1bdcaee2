/*
 * Builds the app center's summary pane for one machine when the machine summary map is active. The
 * pane has a title row with collector state and operating system, a details column with labels and
 * action links, and three small charts. The constructor, setMachine and appMapWasRedrawn all lead
 * into reloadUI, which clears and refills titlePanel and bodyPanel each time, so the layout is
 * defined in one place. createChartWithTitle wraps each chart and attaches GraphClickHandler. The
 * action links and the click handler both read the current app map as a MachineSummaryAppMap to
 * reach the machine's application.
 */
package com.zenlavio.factfinder.ui.appcenter.machine;

import com.zenlavio.factfinder.model.Machine;
import com.zenlavio.factfinder.model.ProcessGroup;
import com.zenlavio.factfinder.model.application.Application;
import com.zenlavio.factfinder.model.metric.IMetric;
import com.zenlavio.factfinder.model.metric.MetricDisplayInformation;
import com.zenlavio.factfinder.model.metric.MetricDisplayInformation.MetricType;
import com.zenlavio.factfinder.model.util.OperatingSystem;
import com.zenlavio.factfinder.ui.ActionItem;
import com.zenlavio.factfinder.ui.LinkActionsPanel;
import com.zenlavio.factfinder.ui.admin.AdminFrame;
import com.zenlavio.factfinder.ui.admin.VMwareIntegrationPanel;
import com.zenlavio.factfinder.ui.alerts.MetricAlertDialog;
import com.zenlavio.factfinder.ui.appcenter.AppCenter;
import com.zenlavio.factfinder.ui.appcenter.AppCenterSummaryPane;
import com.zenlavio.factfinder.ui.charts.BlueChartPanel;
import com.zenlavio.factfinder.ui.charts.ChartColorHelper;
import com.zenlavio.factfinder.ui.charts.ChartDetailsPanel;
import com.zenlavio.factfinder.ui.charts.DatasetBuilder;
import com.zenlavio.factfinder.ui.charts.LineChartBuilder;
import com.zenlavio.factfinder.ui.components.BlueLabel;
import com.zenlavio.factfinder.ui.console.SwingRmiAction;
import com.zenlavio.factfinder.ui.console.SwingRmiAdminAction;
import com.zenlavio.factfinder.ui.fff.SaveSnapshot;
import com.zenlavio.factfinder.ui.fulldetails.tab.AFullDetailsTab;
import com.zenlavio.factfinder.ui.map.render.ABlueNodeRealizer;
import com.zenlavio.factfinder.ui.map.render.ABlueNodeRenderer;
import com.zenlavio.factfinder.ui.map.render.IBlueToolTip;
import com.zenlavio.factfinder.ui.map.render.MachineNodeRealizer;
import com.zenlavio.factfinder.ui.map.render.ProcessGroupComparator;
import com.zenlavio.factfinder.ui.model.YFilesModelMapper;
import com.zenlavio.factfinder.ui.plaf.ZenlaVioColors;
import com.zenlavio.factfinder.ui.report.ReportType;
import com.zenlavio.factfinder.ui.report.wizard.ReportWizardFactory;
import com.zenlavio.factfinder.ui.snapshots.SnapshotManagementDialog;
import com.zenlavio.factfinder.ui.trace.TraceActionBuilder;
import com.zenlavio.util.BlueTimer;
import com.zenlavio.util.DateUtils;
import com.zenlavio.util.NumberUtils;

import java.awt.Color;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.TimerTask;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JToolTip;
import javax.swing.SwingUtilities;

import net.miginfocom.swing.MigLayout;

/**
 * Summary pane for a single Machine, drawn in the machine summary colour, whose content is rebuilt
 * whenever the machine or the map changes.
 */
public class MachineSummarySummaryPane extends AppCenterSummaryPane {
    /**
     * The machine whose data is shown; every rebuild and every action link reads it, and
     * setMachine replaces it.
     */
    private Machine machine;
    /**
     * Maximum width in pixels for the detail labels, passed to MigLayout as "wmax" so long names
     * or addresses cannot widen the details column.
     */
    private static final int MAX_INFO_WIDTH = 185;

    private static float FONT_SIZE = 11;

    /**
     * Chart size in pixels; createChartWithTitle applies it with MigLayout's "!" suffix, which
     * fixes the size instead of just suggesting it.
     */
    protected static final int MACHINE_SUMMARY_CHART_HEIGHT = 125;
    protected static final int MACHINE_SUMMARY_CHART_WIDTH = 158;

    /**
     * The body stacks its cells vertically (flowy) in a column capped at 398 pixels. The machine
     * is assigned before reloadUI, because reloadUI reads it throughout.
     */
    public MachineSummarySummaryPane(AppCenter appCenter, Machine machine) {
        super(appCenter);
        this.machine = machine;
        setBackground(ZenlaVioColors.APPCENTER_MACHINE_SUMMARY_COLOR);
        bodyPanel.setLayout(new MigLayout("fillx, flowy, gap 5 0", "[::398]", "5[shrink]"));
        bodyPanel.setOpaque(false);
        reloadUI();
    }

    /**
     * Always returns the summary colour, whatever setBackground stored, so the colour cannot be
     * changed from outside.
     */
    public Color getBackground() {
        return ZenlaVioColors.APPCENTER_MACHINE_SUMMARY_COLOR;
    }

    /**
     * Reporting opaque makes Swing paint the overridden background colour instead of showing the
     * parent through.
     */
    public boolean isOpaque() {
        return true;
    }

    /**
     * Swapping the machine rebuilds the whole pane at once. Nothing of the previous machine is
     * kept.
     */
    public void setMachine(Machine machine) {
        this.machine = machine;
        reloadUI();
    }

    /**
     * The rebuild is queued with invokeLater, so it runs on the Swing event thread after the
     * current event finishes, not inside the redraw callback.
     */
    public void appMapWasRedrawn() {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                reloadUI();
            }
        });
    }

    /**
     * Rebuilds the title and body from scratch: it creates new panels, fills them from the machine
     * and the model mapper, then swaps them in and revalidates.
     */
    private void reloadUI() {
        // All later steps and the click and action handlers depend on the machine summary map, so
        // nothing is built under any other map.
        if (!(appCenter.getAppMap() instanceof MachineSummaryAppMap)) {
            // nothing to show unless the machine summary map is active
            return;
        }
        YFilesModelMapper modelMapper = appCenter.getYFilesModelMapper();
        ABlueNodeRealizer abstractPane = modelMapper.getModelNodeRealizer(machine);
        JPanel titlePanelInner = new JPanel(new MigLayout("flowx, ins 0, gap 0 0"));
        titlePanelInner.setOpaque(false);
        // Chooses the collector icon. Full volume gives the active icon; connected or recently
        // full volume gives the inactive icon; otherwise no icon is shown at all.
        if (machine.isAgentFullVolume()) {
            titlePanelInner.add(new JLabel(ABlueNodeRenderer.activeCollectorIcon));
        }
        else if (machine.isAgentConnected() || machine.hasAgentBeenFullVolumeInRecentMemory()) {
            titlePanelInner.add(new JLabel(ABlueNodeRenderer.inactiveCollectorIcon));
        }
        JLabel machineNameLabel = new JLabel(machine.getName());
        machineNameLabel.setFont(machineNameLabel.getFont().deriveFont(Font.BOLD, 14));
        machineNameLabel.setToolTipText(machine.getName());
        titlePanelInner.add(machineNameLabel, "gap left 2, wrap");
        // The OS icon and name row appears only when the full OS name is known. getOSIcon still
        // handles an unknown OS type separately.
        if (machine.getOperatingSystem().getFullName() != null) {
            titlePanelInner.add(getOSIcon(machine));
            titlePanelInner.add(new JLabel(machine.getOperatingSystem().getFullName()), "gap left 2, wmax " + getNameLabelMaxWidth());
        }
        // The title panel is cleared before the new inner panel goes in, so repeated rebuilds do
        // not pile up title rows.
        titlePanel.removeAll();
        titlePanel.add(titlePanelInner, "growx, wmax " + getNameLabelMaxWidth());
        JPanel detailsPanel = new JPanel(new MigLayout("flowy, ins 0, gap 0 0"));
        detailsPanel.setOpaque(false);
        // A custom label set through the model mapper is shown first, with a bold heading; a null
        // label skips both lines.
        String model = modelMapper.getCustomMachineLabel(machine);
        if (model != null) {
            detailsPanel.add(new BlueLabel("Custom Label").fontSize(FONT_SIZE).fontStyle(Font.BOLD));
            detailsPanel.add(new BlueLabel(model).fontSize(FONT_SIZE).fontStyle(Font.PLAIN), "gap bottom 10, wmax " + MAX_INFO_WIDTH);
        }
        // At most five addresses are listed. With eight, the loop adds five, then on the sixth
        // pass adds "(+3 More)" and stops. With exactly five, the loop ends before that pass, so
        // no "More" line appears.
        int ipToHide = 5;
        Set<String> ipAddresses = machine.getIPv4sWithSharedStringsAndZones();
        // The plural "es" comes from hasMultipleIPv4Addresses, not from the size of the set that
        // is listed.
        String ipSuffix = machine.hasMultipleIPv4Addresses() ? "es" : "";
        detailsPanel.add(new BlueLabel("IP Address" + ipSuffix).fontSize(FONT_SIZE).fontStyle(Font.BOLD));
        int count = 0;
        for (String ip : ipAddresses) {
            if (count >= ipToHide) {
                detailsPanel.add(new BlueLabel("(+" + (ipAddresses.size() - ipToHide) + " More)").fontSize(FONT_SIZE).fontStyle(Font.PLAIN));
                break;
            }
            detailsPanel.add(new BlueLabel(ip).fontSize(FONT_SIZE).fontStyle(Font.PLAIN), "wmax " + MAX_INFO_WIDTH);
            count++;
        }
        // The collector section shows only when a non-empty version string exists; the revision is
        // appended after a space.
        if (machine.getCollectorVersion() != null && !machine.getCollectorVersion().isEmpty()) {
            detailsPanel.add(new BlueLabel("Collector Version").fontSize(FONT_SIZE).fontStyle(Font.BOLD), "gap top 10");
            detailsPanel.add(new BlueLabel(machine.getCollectorVersion() + " " + machine.getCollectorRevision()).fontSize(FONT_SIZE));
        }
        // The virtual machine heading shows for any VM, but its Type and Host lines each appear
        // only when that value is non-null.
        if (machine.isVM()) {
            detailsPanel.add(new BlueLabel("Virtual Machine").fontSize(FONT_SIZE).fontStyle(Font.BOLD), "gap top 10");
            if (machine.getVirtualMachineType() != null) {
                detailsPanel.add(new BlueLabel("Type: " + machine.getVirtualMachineType()).fontSize(FONT_SIZE));
            }
            if (machine.getHostSystemName() != null) {
                detailsPanel.add(new BlueLabel("Host: " + machine.getHostSystemName()).fontSize(FONT_SIZE));
            }
        }
        // The groups are copied into a new list so that sorting with the mapper-aware comparator
        // leaves the machine's own collection in its order.
        List<ProcessGroup> processGroups = new ArrayList<ProcessGroup>();
        processGroups.addAll(machine.getGroups());
        Collections.sort(processGroups, new ProcessGroupComparator(modelMapper));
        int groupsToHide = 5;
        if (processGroups.size() > 0) {
            detailsPanel.add(new BlueLabel("Processes and Groups").fontSize(FONT_SIZE).fontStyle(Font.BOLD), "gap top 10");
        }
        // Shows up to five sorted group names. With seven groups, indexes 0 to 4 are listed and
        // the check below adds "(+2 More)". With three, the loop breaks after index 2.
        for (int i = 0; i < groupsToHide; i++) {
            if (i >= processGroups.size()) {
                break;
            }
            detailsPanel.add(new BlueLabel(processGroups.get(i).getName()).fontSize(FONT_SIZE).fontStyle(Font.PLAIN), "wmax " + MAX_INFO_WIDTH);
        }
        if (processGroups.size() > groupsToHide) {
            detailsPanel.add(new BlueLabel("(+" + (processGroups.size() - groupsToHide) + " More)").fontSize(FONT_SIZE).fontStyle(Font.PLAIN));
        }
        if (machine.getLastRebootTime() != null) {
            detailsPanel.add(new BlueLabel("Last Reboot").fontSize(FONT_SIZE).fontStyle(Font.BOLD), "gap top 10");
            detailsPanel.add(new BlueLabel(DateUtils.DATE_TIME_LONG.format(machine.getLastRebootTime())).fontSize(FONT_SIZE).fontStyle(Font.PLAIN));
        }
        // Role icons exist only on a MachineNodeRealizer; for any other realizer, or none, the
        // Machine Roles section is left out.
        if (abstractPane instanceof MachineNodeRealizer) {
            detailsPanel.add(new BlueLabel("Machine Roles").fontSize(FONT_SIZE).fontStyle(Font.BOLD), "gap top 10");
            JPanel iconPanel = new JPanel(new MigLayout());
            iconPanel.setOpaque(false);
            Set<ImageIcon> roleIcons = ((MachineNodeRealizer) abstractPane).getRoleIcons(5, false);
            for (ImageIcon icon : roleIcons) {
                iconPanel.add(new JLabel(icon));
            }
            detailsPanel.add(iconPanel, "gap top 5");
        }
        // The action links are added last in the details column, below all the information
        // sections.
        detailsPanel.add(new MachineSummaryActionsPanel(), "gap left 5, gap top 15");
        /*Charts*/
        IMetric machineRequestMetric = machine.getAverageResponseTimeToClientsMetric();
        // Max response time is drawn as an optional dashed line on the same chart as the average.
        // It is added only when the metric's MaxResponseTime sum is above zero, so a machine with
        // no max data shows just the average.
        DatasetBuilder optResponseTimeDataset = DatasetBuilder.start().
                data(machineRequestMetric,  MetricType.MaxResponseTimeFrontEnd, machine.getName()).optional(true).dashed().create();
        LineChartBuilder responseTimeBuilder = LineChartBuilder.start().
                        borderColor(ZenlaVioColors.APPCENTER_MACHINE_SUMMARY_COLOR).
                        data(machineRequestMetric, MetricType.AverageResponseTimeFrontEnd, machine.getName());
        if (NumberUtils.isBiggerThanZeroAsDouble(machineRequestMetric.getSum(MetricType.MaxResponseTime))) {
            responseTimeBuilder.addData(optResponseTimeDataset);
        }
        JComponent responseTimeChart = createChartWithTitle(responseTimeBuilder.chart(), MetricType.AverageResponseTime);

        // The load chart uses the same metric as the response time chart, plotting its
        // LoadFrontEnd series.
        JComponent loadChart = createChartWithTitle(LineChartBuilder.start().
                borderColor(ZenlaVioColors.APPCENTER_MACHINE_SUMMARY_COLOR).
                data(machineRequestMetric, MetricType.LoadFrontEnd, machine.getName()).chart(),
                MetricType.Load);
        // CPU and memory each get their own dataset and share one chart. createChartWithTitle
        // colours the words CPU and Memory with palette indexes 0 and 1, matching the order the
        // datasets are added here.
        DatasetBuilder cpuDataset = DatasetBuilder.start().data(machine.getMetricField(MetricType.Cpu), machine.getName());
        DatasetBuilder memDataset = DatasetBuilder.start().data(machine.getMetricField(MetricType.Memory), machine.getName());
        JComponent cpuAndMemoryChart = createChartWithTitle(LineChartBuilder.start().
                borderColor(ZenlaVioColors.APPCENTER_MACHINE_SUMMARY_COLOR).
                setChartDetailsPanelTitle(MetricType.CpuAndMemory).addData(cpuDataset).addData(memDataset).chart(),
                    MetricType.CpuAndMemory);

        // Each rebuild puts the details in the left column, spanning three rows at the top. The
        // three charts stack in the next cell and share the "charts" size group, so they stay the
        // same size.
        bodyPanel.removeAll();
        bodyPanel.add(detailsPanel, "gap left 20, spany 3, aligny top, wrap");
        bodyPanel.add(responseTimeChart, "sg charts, aligny top, split 4");
        bodyPanel.add(loadChart, "gap top 7, sg charts");
        bodyPanel.add(cpuAndMemoryChart, "gap top 7, sg charts");

        // The components were replaced after the pane was first laid out, so revalidate is needed
        // for the new panels to be measured and shown.
        revalidate();
    }

    /**
     * An unknown OS type gets an empty label. That still takes the icon cell in the title row, so
     * the OS name keeps its position.
     */
    protected JComponent getOSIcon(Machine machine) {
        if (machine.getOperatingSystem().getOperatingSystemType() != OperatingSystem.OperatingSystemType.UNKNOWN) {
            return new OSIconLabel(machine.getOperatingSystem());
        }
        return new JLabel();
    }

    /**
     * Icon label whose tooltip text is the operating system's full name, read through the
     * IBlueToolTip interface.
     */
    protected static class OSIconLabel extends JLabel implements IBlueToolTip {
        private final OperatingSystem os;
        public OSIconLabel(OperatingSystem os) {
            super(os.getIcon());
            this.os = os;
        }
        public JToolTip getToolTipComponent(JComponent component) {
            return super.createToolTip();
        }
        public String getToolTipString(Point2D viewPoint) {
            return os.getFullName();
        }
    }

    /**
     * Wraps a chart with a bold short name, a units line and a fixed-size chart cell. Only a
     * BlueChartPanel gets these and the click handlers; any other component yields an empty panel
     * that has only the magnifier cursor.
     */
    private JComponent createChartWithTitle(JComponent chart, MetricDisplayInformation metricShortName) {
        final JPanel chartPanel = new JPanel(new MigLayout("ins 0, gap 0 0", "[]5[]")) {
            @Override
            public Color getBackground() {
                return ZenlaVioColors.APPCENTER_MACHINE_SUMMARY_COLOR;
            }
            @Override
            public boolean isOpaque() {
                return true;
            }
        };
        if (chart instanceof BlueChartPanel) {
            BlueChartPanel panel = (BlueChartPanel) chart;
            String chartName = metricShortName.getShortName();
            // custom description for cpu and memory graph
            if (metricShortName == MetricDisplayInformation.MetricType.CpuAndMemory) {
                chartName = "<html>" + ChartColorHelper.getHtmlColor(0, "CPU") +
                        "/" + ChartColorHelper.getHtmlColor(1, "Memory");
            }
            JLabel shortLabel = new JLabel(chartName);
            shortLabel.setFont(shortLabel.getFont().deriveFont(Font.BOLD, 11));
            chartPanel.add(shortLabel, "span, gapleft 40 ,wrap");
            JLabel unitLabel = new JLabel("(" + metricShortName.getLongUnitsName() + ")");
            unitLabel.setFont(unitLabel.getFont().deriveFont(9.0f));
            chartPanel.add(unitLabel, "span, gapleft 40 ,wrap");
            // "span 2" lets the chart cover both columns of the "[]5[]" layout under the two text
            // rows.
            chartPanel.add(chart, "span 2, w " + MACHINE_SUMMARY_CHART_WIDTH + "!, h " +
                    MACHINE_SUMMARY_CHART_HEIGHT + "!");
            // The chart and its surrounding panel each get their own handler, so clicking the
            // title text acts like clicking the chart. Each handler has its own double-click flag.
            panel.addMouseListener(new GraphClickHandler(panel));
            chartPanel.addMouseListener(new GraphClickHandler(panel));
        }
        chartPanel.setCursor(LineChartBuilder.getMagnifierCursor());
        return chartPanel;
    }

    @Override
    protected Color getHeaderColor() {
        return ZenlaVioColors.APPCENTER_MACHINE_SUMMARY_HEADER_COLOR;
    }

    /**
     * Link list under the details. Its entries depend on the machine and on the frame: VMware
     * host, alert fields, traceability, and live or snapshot mode.
     */
    private class MachineSummaryActionsPanel extends LinkActionsPanel {

        @Override
        public Color getBackground() {
            return ZenlaVioColors.APPCENTER_MACHINE_SUMMARY_HEADER_COLOR;
        }

        @Override
        protected void initActions() {
            add(new ActionItem(new AbstractAction("Open Machine View...") {
                public void actionPerformed(ActionEvent e) {
                    // The cast assumes the machine summary map is still the current app map when
                    // the link is clicked.
                    MachineSummaryAppMap map = (MachineSummaryAppMap) appCenter.getAppMap();
                    Application machineApp = map.getMachineApp();
                    appCenter.getOwningFrame().showAppExplorer(machineApp);
                }
            }));

            // The VMware link opens the admin integration panel and is offered only for machines
            // that are VMware hosts.
            if (machine.isVMwareHost()) {
                add(new ActionItem(new AbstractAction("VMware Integration...") {
                    public void actionPerformed(ActionEvent e) {
                        AdminFrame.getInstance().showPanel(VMwareIntegrationPanel.ACTION, appCenter.getOwningFrame());
                    }
                }));
            }

            add(new ActionItem(new SwingRmiAction("Save Snapshot...") {
                public void actionPerformed(ActionEvent e) {
                    new SaveSnapshot(appCenter.getOwningFrame(), appCenter.getAppMap()).actionPerformed(e);
                }
            }));

            add(new ActionItem(new AbstractAction("View Snapshots...") {
                public void actionPerformed(ActionEvent e) {
                    SnapshotManagementDialog.showDialog(appCenter.getOwningFrame());
                }
            }));

            add(new ActionItem(new AbstractAction("Run Performance Report...") {
                public void actionPerformed(ActionEvent e) {
                    ReportWizardFactory.createReportWizard(ReportType.Performance, appCenter, null, machine).packAndShow(appCenter.getOwningFrame());
                }
            }));

            // Alerts are offered only when the machine has a non-null list of possible alert
            // fields and the frame is not showing a snapshot.
            if (machine.getPossibleAlertFields() != null && !appCenter.getOwningFrame().isSnapshot()) {
                add(new ActionItem(new SwingRmiAdminAction("Add Alerts...") {
                    public void actionPerformed(ActionEvent e) {
                        new MetricAlertDialog(machine, null).show(appCenter);
                    }
                }));
            }

            if (machine.canBeTraced()) {
                add(TraceActionBuilder.buildActionItem(machine, appCenter.getOwningFrame(), MachineSummarySummaryPane.this));
            }

            // "View Live Data" appears only when the model graph is not live and the frame is not
            // a snapshot, and it switches the app center to live data.
            if (!machine.getModelGraph().isLive() && !appCenter.getOwningFrame().isSnapshot()){
                add(new ActionItem(new AbstractAction("View Live Data"){
                    public void actionPerformed(ActionEvent event) {
                        appCenter.setLive();
                    }
                }));
            }
        }
    }

    /**
     * Tells single from double left clicks on a chart: a single click opens the resizable chart
     * details, a double click opens the machine view, and a right click opens the full details
     * context menu.
     */
    private class GraphClickHandler extends MouseAdapter {

        private final BlueChartPanel chart;
        /**
         * Set by a double click so that the single-click task already scheduled by the first click
         * skips opening the details.
         */
        private boolean wasDoubleClick = false;

        public GraphClickHandler(BlueChartPanel chart) {
            this.chart = chart;
        }

        @Override
        public void mouseClicked(MouseEvent e) {
            MachineSummaryAppMap map = (MachineSummaryAppMap) appCenter.getAppMap();
            Application machineApp = map.getMachineApp();
            if (SwingUtilities.isLeftMouseButton(e)) {
                // Timeline: the first click schedules the task for 300 ms later. A second click
                // within that time sets the flag and opens the machine view. When the task runs it
                // sees the flag, clears it and returns, so only the machine view opens.
                if (e.getClickCount() > 1) {
                    wasDoubleClick = true;
                    appCenter.getOwningFrame().showAppExplorer(machineApp);
                } else {
                    BlueTimer.runOnceInFutureOnSwingThread(new TimerTask() {
                        public void run() {
                            if (wasDoubleClick) {
                                wasDoubleClick = false;
                                return;
                            }
                            ChartDetailsPanel.showResizeable(chart);
                        }
                    }, 300);
                }
            } else if (SwingUtilities.isRightMouseButton(e)) {
                // The context menu gets the chart's dataset builders and the machine application's
                // policy, with the machine passed as both of its model arguments.
                new AFullDetailsTab.FullDetailsContextMenu
                        (appCenter.getAppMap(), machine, machine, chart.getChartBuilder().getDatasetBuilders(true), machineApp.getAppPolicy()).show(e);
            }
        }
    }
}
