/*
 * Builds a closeable full-details tab for one process: a header with the process name, a column of
 * small line charts, and a tabbed pane with tabs down its left side. Most tabs are added only when
 * the process has matching data, such as a generic metric store, composite links, request metrics
 * or services. The constructor does all of the assembly in a fixed order. It also fills the
 * front-end and back-end tab fields and the two protocol-keyed maps, which getViewState and
 * applyViewState later walk to save and restore nested tab state along with the selected tab
 * title.
 */
package com.zenlavio.factfinder.ui.fulldetails.process;

import com.zenlavio.factfinder.model.ClientCreatedLink;
import com.zenlavio.factfinder.model.CompositeLink;
import com.zenlavio.factfinder.model.Process;
import com.zenlavio.factfinder.model.ProcessPool;
import com.zenlavio.factfinder.model.ProcessService;
import com.zenlavio.factfinder.model.metric.MetricDisplayInformation;
import com.zenlavio.factfinder.model.metric.MetricDisplayInformation.MetricType;
import com.zenlavio.factfinder.model.metric.generic.GenericMetricStore;
import com.zenlavio.factfinder.model.requestmetric.RequestMetricManager;
import com.zenlavio.factfinder.model.util.Protocol;
import com.zenlavio.factfinder.ui.TabHeader;
import com.zenlavio.factfinder.ui.charts.BlueChartPanel;
import com.zenlavio.factfinder.ui.charts.DatasetBuilder;
import com.zenlavio.factfinder.ui.charts.LineChartBuilder;
import com.zenlavio.factfinder.ui.components.BlueLabel;
import com.zenlavio.factfinder.ui.components.ColoredPanel;
import com.zenlavio.factfinder.ui.components.JLabel12Bold;
import com.zenlavio.factfinder.ui.components.JLabel9;
import com.zenlavio.factfinder.ui.components.JLabelBold;
import com.zenlavio.factfinder.ui.fulldetails.FullDetailsUtils.ProcessInfoPanelBuilder;
import com.zenlavio.factfinder.ui.fulldetails.MachineFullDetails;
import com.zenlavio.factfinder.ui.fulldetails.tab.AFullDetailsTab;
import com.zenlavio.factfinder.ui.fulldetails.tab.BackEndsTab;
import com.zenlavio.factfinder.ui.fulldetails.tab.ClientRequestsTab;
import com.zenlavio.factfinder.ui.fulldetails.tab.FrontEndsTab;
import com.zenlavio.factfinder.ui.fulldetails.tab.ServerRequestsTab;
import com.zenlavio.factfinder.ui.fulldetails.tab.TraceRequestIdInfo;
import com.zenlavio.factfinder.ui.plaf.BlueFonts;
import com.zenlavio.factfinder.ui.plaf.ZenlaVioColors;
import com.zenlavio.factfinder.ui.util.PluginDataHelper;
import com.zenlavio.util.BlueStringUtils;
import com.zenlavio.util.NumberUtils;
import com.zenlavio.util.ui.UISerializationUtils;
import com.jidesoft.grid.SortableTable;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.border.LineBorder;
import javax.swing.border.MatteBorder;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.StringUtils;

/**
 * This tab contains basic metrics for a process, that cannot be applied across a whole machine (CPU, memory)
 * and a link between this process and all other processes (front-ends/back-ends) and the back-end request metrics (timings)
 * between this process and all other connected processes.
 */
@SuppressWarnings({ "CloneableClassWithoutClone", "CloneableClassWithoutClone", "CloneableClassWithoutClone" })
public class ProcessExplorerTab extends AFullDetailsTab {

    // Every tab is added through addLeftAlignedTab, which appends it and swaps in a fixed-size
    // left-aligned header; the final tab count also sets this pane's minimum height.
    private final JTabbedPane tabbedPane = new JTabbedPane(JTabbedPane.LEFT);
    // Keyed by protocol label, holding at most one ClientRequestsTab per label even when several
    // links carry that protocol; the view-state methods match saved states to tabs by these same
    // labels.
    private final HashMap<String, ClientRequestsTab> protocolToClientRequestsTab = new HashMap<String, ClientRequestsTab>();
    // Server-side counterpart of the client map, filled only for process pools and holding one
    // ServerRequestsTab per protocol label that has metrics.
    private final HashMap<String, ServerRequestsTab> protocolToServerRequestsTab = new HashMap<String, ServerRequestsTab>();
    // Stays null when the process has no incoming composite links, and the view-state methods
    // check for that before touching it.
    private FrontEndsTab frontEndsTab;
    // Stays null when the process has no outgoing composite links; guarded the same way as
    // frontEndsTab.
    private BackEndsTab backEndsTab;
    private final Process process;

    public ProcessExplorerTab(
            Process process,
            MachineFullDetails machineFullDetails,
            boolean containsUnusualCompositeLink,
            Map<Protocol, Map<ClientCreatedLink, TraceRequestIdInfo>> nonpoolClientLinkTraceRequestIdInfoMaps,
            Map<Protocol, Map<ProcessPool, TraceRequestIdInfo>> traceRequestIdInfoMaps) {
        super(machineFullDetails, null);
        this.process = process;
        // Runs only after process is assigned, because the header reads the process name; the
        // overridden setDescription does nothing, so the header is built here.
        reallySetDescription();

        // graph panel
        final JPanel graphsPanel = new JPanel(new MigLayout("fillx, ins 0 0 n 0"));
        // The charts are built first, but the panel is only placed at the end, above the tabbed
        // pane.
        buildGraphsPanel(process, graphsPanel);

        tabbedPane.setBorder(new LineBorder(ZenlaVioColors.LIGHT_GREEN, 2));

        // May be null, and every Java-specific tab and the Generic Metrics tab are skipped in that
        // case.
        final GenericMetricStore genericMetricStore = process.findGenericMetricStore();

        if (genericMetricStore != null) {
            // The tab-name prefix comes from the group name, and WebSphere is tested first. For
            // example, a group named "WebLogic Cluster" yields "WebLogic Sessions", while a name
            // containing both words gets "WebSphere".
            String javaApp = "Java";
            if (StringUtils.contains(process.getGroupGivenName(), "WebSphere")) {
                javaApp = "WebSphere";
            } else if (StringUtils.contains(process.getGroupGivenName(), "WebLogic")) {
                javaApp = "WebLogic";
            }
            // This panel has no hasData check, so it is shown only when its construction added at
            // least one child component.
            final JavaSummaryMetricsPanel sessionCreatePanel = new JavaSummaryMetricsPanel(machineFullDetails, genericMetricStore);
            // check for useless panel
            if (sessionCreatePanel.getComponentCount() > 0) {
                addLeftAlignedTab(javaApp + " Overview", this.createScrollPane(sessionCreatePanel));
            }
            // Each of these four panels goes through addTabIfData, so a panel reporting no data
            // adds no tab.
            addTabIfData(javaApp + " Sessions", new JavaAppSessionsPanel(machineFullDetails, genericMetricStore));
            addTabIfData("JDBC Connection Pools", new JavaJdbcPanel(machineFullDetails, genericMetricStore));
            addTabIfData("JVM Memory Health", new JavaMemoryPanel(machineFullDetails, genericMetricStore));
            addTabIfData("Thread Health", new JavaThreadsPanel(machineFullDetails, genericMetricStore));
        }

        // process info
        final JPanel infoPanel = new JPanel(new MigLayout("fillx, wrap 2", "[][grow]", "top"));
        // The anonymous builder supplies small field labels without tooltips and read-only
        // CopyableValueLabel values, so long values such as command lines wrap and can be selected
        // and copied.
        final ProcessInfoPanelBuilder<BlueLabel, CopyableValueLabel> processInfoPanelBuilder = new ProcessInfoPanelBuilder<BlueLabel, CopyableValueLabel>(infoPanel) {
            @Override
            protected BlueLabel buildFieldLabel(String string) {
                return new BlueLabel(string).fontSize(9).noToolTip();
            }

            @Override
            protected CopyableValueLabel buildValueLabel(String s) {
                return new CopyableValueLabel(s);
            }

            @Override
            protected String getValueLabelConstraints() {
                return "growx";
            }
        };
        ProcessInfoPanelBuilder.buildColumn1(process, processInfoPanelBuilder);
        ProcessInfoPanelBuilder.buildColumn2(process, processInfoPanelBuilder);
        // These two rows follow the two standard columns; in the wrap-2 layout each field label
        // and its growing value occupy one row.
        processInfoPanelBuilder.addIfNotEmpty("Working Directory", process.getProcessWorkingDirectory());
        processInfoPanelBuilder.addIfNotEmpty("Command Line", process.getProcessCommandLine());

        // Always added, whatever data the process has.
        addLeftAlignedTab("Process Info", this.createScrollPane(infoPanel));

        final String commandLine = process.getProcessCommandLine();
        // Only an executable named java or javaw passes, compared case-insensitively: "JAVA"
        // matches but "java.exe" does not. A null command line is excluded before parsing, and the
        // tab appears only when the parse result reports data.
        if ((StringUtils.equalsIgnoreCase("java", process.getExecutableName()) ||
                StringUtils.equalsIgnoreCase("javaw", process.getExecutableName())) &&
                commandLine != null) {
            final JavaCommandLineParser.JavaParserResult result = JavaCommandLineParser.parse(commandLine);
            if (result.hasData()) {
                addLeftAlignedTab("Command Line Config",
                        new JavaConfigPanel(result));
            }
        }

        // Only process pools can show server ports, and the tab appears only when the panel
        // reports data.
        if (process instanceof ProcessPool) {
            final ProcessPool pool = (ProcessPool) process;
            final ServerResponseTablePanel serverResponseTablePanel = new ServerResponseTablePanel(pool, machineFullDetails);
            if (serverResponseTablePanel.hasData()) {
                addLeftAlignedTab("Server Ports", serverResponseTablePanel);
            }
        }


        // Incoming links become the Front-Ends tab and outgoing links the Back-Ends tab; an empty
        // set leaves the matching field null.
        Set<CompositeLink> inCompositeLinks = process.getInCompositeLinks();
        if (!inCompositeLinks.isEmpty()){
            frontEndsTab = new FrontEndsTab(inCompositeLinks, machineFullDetails, "Front-Ends", false);
            addLeftAlignedTab("Front-Ends", frontEndsTab);
        }

        Set<CompositeLink> outCompositeLinks = process.getOutCompositeLinks();
        if (!outCompositeLinks.isEmpty()){
            backEndsTab = new BackEndsTab(outCompositeLinks, machineFullDetails, "Back-Ends", false, false);
            addLeftAlignedTab("Back-Ends", backEndsTab);
        }

        // Pools get one server-requests tab per protocol label among managers that have metrics.
        // The first manager with a label creates the tab and later ones with that label are
        // skipped, so two HTTP managers give one HTTP tab. Each tab receives this process alone
        // plus the full traceRequestIdInfoMaps.
        if (process instanceof ProcessPool) {
            final ProcessPool pool = (ProcessPool) process;
            final Collection<? extends RequestMetricManager> requestMetricManagers = pool.getAllServerRequestMetricManagers();
            for (final RequestMetricManager requestMetricManager : requestMetricManagers) {
                if (requestMetricManager.getNumMetrics() > 0){
                    final String protocol = requestMetricManager.getProtocol().getLabel();
                    if (!protocolToServerRequestsTab.containsKey(protocol)){     // we may have multiple pools
                        final ServerRequestsTab serverRequestsTab = new ServerRequestsTab(process.getMachine(),
                                Collections.<Process>singleton(process), traceRequestIdInfoMaps, protocol, machineFullDetails, containsUnusualCompositeLink, false);
                        protocolToServerRequestsTab.put(protocol, serverRequestsTab);

                        addLeftAlignedTab(serverRequestsTab.getTitle(), serverRequestsTab);
                    }
                }
            }

            // Only outgoing links that are ClientCreatedLink are scanned for client metrics. A tab
            // created for a protocol receives every outgoing link of the pool, not just the link
            // that triggered it.
            for (final CompositeLink compositeLink : pool.getOutCompositeLinks()){
                if (compositeLink instanceof ClientCreatedLink) {
                    final Collection<? extends RequestMetricManager> clientRequestMetricManagers = ((ClientCreatedLink) compositeLink).getAllClientRequestMetricManagers();
                    for (final RequestMetricManager requestMetricManager : clientRequestMetricManagers) {
                        if (requestMetricManager.getNumMetrics() > 0){
                            final String protocol = requestMetricManager.getProtocol().getLabel();
                            if (!protocolToClientRequestsTab.containsKey(protocol)) {   // we may have multiple pools
                                final ClientRequestsTab clientRequestsTab = new ClientRequestsTab(pool.getMachine(), pool.getOutCompositeLinks(),
                                        nonpoolClientLinkTraceRequestIdInfoMaps, protocol, machineFullDetails, containsUnusualCompositeLink, false);
                                protocolToClientRequestsTab.put(protocol, clientRequestsTab);

                                addLeftAlignedTab(clientRequestsTab.getTitle(), clientRequestsTab);
                            }

                        }
                    }
                }
            }
        }

        // The services table is built from raw Vectors: one row per service with its service name
        // and display name. Multi-column sorting is off and the two columns prefer widths of 200
        // and 400.
        final List<ProcessService> services = process.getServices();
        if (!services.isEmpty()) {
            final Vector headers = new Vector<Object>();
            headers.add("Service Name");
            headers.add("Service Description");

            final Vector rows = new Vector<Object>();

            for (final ProcessService service : services) {
                final Vector row = new Vector<Object>();

                row.add(service.getServiceName());
                row.add(service.getDisplayName());

                rows.add(row);
            }

            final SortableTable serviceTable = new SortableTable(rows, headers);
            serviceTable.setMultiColumnSortable(false);
            serviceTable.getColumnModel().getColumn(0).setPreferredWidth(200);
            serviceTable.getColumnModel().getColumn(1).setPreferredWidth(400);

            addLeftAlignedTab("Services", createScrollPane(serviceTable));
        }

        // Always added: the process type comes first, followed by one row per property-map entry.
        final JPanel advancedItemsPanel = new JPanel(new MigLayout("wrap 2, gapy 2"));
        advancedItemsPanel.add(new JLabel9("Process Type:"), "gap bottom 10");
        advancedItemsPanel.add(new JLabelBold(process.getAppType().toString()), "gap bottom 10");
        for (Map.Entry<String, String> entry : process.getPropertyMapItemsSortedForDisplay(false).entrySet()) {
            advancedItemsPanel.add(new JLabel9(entry.getKey() + ":"));
            // The shown value is cut to 100 characters by BlueStringUtils.elide, so the tooltip
            // set next carries the full text.
            JLabelBold advancedJlb = new JLabelBold(BlueStringUtils.elide(entry.getValue(), 100));
            // The tooltip renders the full value as bold HTML, with line breaks inserted at a
            // width of 100.
            advancedJlb.setToolTipText("<html><b>" + BlueStringUtils.addLineBreaksToHtmlString(entry.getValue(),100));
            advancedItemsPanel.add(advancedJlb);
        }
        addLeftAlignedTab("Advanced", createScrollPane(advancedItemsPanel));
        // Needs both a metric store and the plugin-data flag.
        if ((genericMetricStore != null) && (PluginDataHelper.showPluginDataTab())) {
            addLeftAlignedTab("Generic Metrics", new GenericMetricTree(machineFullDetails, genericMetricStore));
        }

        // trick to make sure the tabs don't have huge heights when viewed in a large monitor
        tabbedPane.setMinimumSize(new Dimension(0, 22 * tabbedPane.getTabCount() + 10));

        // bring together!
        mainPanel.setLayout(new MigLayout("fill, flowy", "", "[][grow]"));
        // The flowy layout stacks the graphs row at its preferred height and gives the remaining
        // space to the tabbed pane. The minimum height set just above is 22 pixels per tab plus
        // 10, so eight tabs give 186, matching the 22-pixel tab headers from addLeftAlignedTab.
        mainPanel.add(graphsPanel, "growx");
        mainPanel.add(tabbedPane, "grow");
    }

    // Calls to this method have no effect; the visible header comes only from
    // reallySetDescription.
    @Override
    protected void setDescription(String description) {
        // we don't want this to do anything here
    }

    // Builds the header: a gray box holding "Process" and "Explorer" with a right border line,
    // then the process name, all above a bottom border. It is placed at the NORTH position of this
    // component, so process must already be set when it runs.
    protected void reallySetDescription() {
        final ColoredPanel headerPanel = new ColoredPanel(ZenlaVioColors.WHITE);
        headerPanel.setLayout(new MigLayout("ins 0"));
        final ColoredPanel coloredPanel = new ColoredPanel(ZenlaVioColors.LIGHT_GRAY_F4);
        coloredPanel.setLayout(new MigLayout("ins 0 6 2 6, gapx 3"));
        coloredPanel.setBorder(new MatteBorder(0, 0, 0, 1, ZenlaVioColors.LIGHT_GRAY_D0));

        // title of the page
        final JLabel title = new JLabel("Process");
        title.setFont(BlueFonts.LARGE_SEMIBOLD_HEADING_FONT2);
        title.setForeground(ZenlaVioColors.DARK_GREEN);
        coloredPanel.add(title);

        // sub title
        final JLabel subtitle = new JLabel("Explorer");
        subtitle.setFont(BlueFonts.LARGE_THIN_HEADING_FONT2);
        subtitle.setForeground(ZenlaVioColors.DARK_GRAY_50);
        coloredPanel.add(subtitle);

        headerPanel.add(coloredPanel);

        // label
        final JLabel12Bold area = new JLabel12Bold(process.getName());
        headerPanel.add(area, "gapleft 5, gaptop 2");
        headerPanel.setBorder(new MatteBorder(0, 0, 1, 0, ZenlaVioColors.LIGHT_GRAY_D0));
        add(headerPanel, BorderLayout.NORTH);
    }

    // Wraps addLeftAlignedTab so Java table panels whose hasData is false add no tab.
    private void addTabIfData(String title, JavaTablePanel sessionCreateatePanel) {
        if (sessionCreateatePanel.hasData()) {
            addLeftAlignedTab(title, sessionCreateatePanel);
        }
    }

    // Inserts at index tabCount, which always appends. It then replaces the default tab title with
    // a TabHeader inside a fixed 125 by 22 panel anchored west, so every title is left-aligned and
    // every tab header has the same size. The tab component is set at the same index just used for
    // the insert.
    protected void addLeftAlignedTab(String title, Component component) {
        final int tabCount = tabbedPane.getTabCount();
        tabbedPane.insertTab(title, null, component, null, tabCount);
        TabHeader tabHeader = new TabHeader(component, tabbedPane);
        tabHeader.initUI();// required!
        final JPanel panel = new JPanel();
        panel.setLayout(new BorderLayout());
        panel.setPreferredSize(new Dimension(125, 22));
        panel.add(tabHeader, BorderLayout.WEST);
        tabbedPane.setTabComponentAt(tabCount, panel);
    }

    // Scrolling is vertical only, so content is never scrolled sideways, and the wrapping value
    // areas in Process Info lay out within the visible width.
    private JScrollPane createScrollPane(Component component) {
        return new JScrollPane(component,
                JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
                JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
    }

    // Exposes the process this tab was built for, the same one whose name serves as the tab title.
    public Process getProcess() {
        return process;
    }

    @Override
    public String getTitle() {
        return process.getName();
    }

    // Process tabs can always be closed.
    @Override
    public boolean isCloseable() {
        return true;
    }

    // Adds eight charts, each built from a fresh list of dataset builders; all share the "sg
    // chart" size group so they get equal widths. Most charts pair a front-end series with a
    // back-end series, while the last two pair CPU with memory and live with exited process
    // counts. Every series is labelled with the process name.
    private void buildGraphsPanel(Process process, JPanel graphsPanel) {

        List<DatasetBuilder> lineDatasetBuilders = new ArrayList<DatasetBuilder>();

        // average response time
        lineDatasetBuilders.add(DatasetBuilder.start().data(process.getMetricField(MetricType.AverageResponseTimeFrontEnd), process.getName()).create());
        lineDatasetBuilders.add(DatasetBuilder.start().data(process.getMetricField(MetricType.AverageResponseTimeBackEnd), process.getName()).create());
        // The dashed maximum-response lines are optional and added only when the matching metric's
        // MaxResponseTime sum is above zero. For example, a sum of 0 for the client side leaves
        // the first chart with just the two average lines.
        if (NumberUtils.isBiggerThanZeroAsDouble(process.getAverageResponseTimeToClientsMetric().getSum(MetricType.MaxResponseTime)))
            lineDatasetBuilders.add(DatasetBuilder.start().data(process.getMetricField(MetricType.MaxResponseTimeFrontEnd), process.getName()).optional(true).dashed().create());
        if (NumberUtils.isBiggerThanZeroAsDouble(process.getAverageResponseTimeFromServersMetric().getSum(MetricType.MaxResponseTime)))
            lineDatasetBuilders.add(DatasetBuilder.start().data(process.getMetricField(MetricType.MaxResponseTimeBackEnd), process.getName()).optional(true).dashed().create());
        graphsPanel.add(createChartPanel(lineDatasetBuilders, MetricType.AverageResponseTime), "sg chart");

        lineDatasetBuilders = new ArrayList<DatasetBuilder>();
        lineDatasetBuilders.add(DatasetBuilder.start().data(process.getMetricField(MetricType.LoadFrontEnd), process.getName()).create());
        lineDatasetBuilders.add(DatasetBuilder.start().data(process.getMetricField(MetricType.LoadBackEnd), process.getName()).create());
        graphsPanel.add(createChartPanel(lineDatasetBuilders, MetricType.Load), "sg chart");

        // response time
        lineDatasetBuilders = new ArrayList<DatasetBuilder>();
        lineDatasetBuilders.add(DatasetBuilder.start().data(process.getMetricField(MetricType.ResponseTimeFrontEnd), process.getName()).create());
        lineDatasetBuilders.add(DatasetBuilder.start().data(process.getMetricField(MetricType.ResponseTimeBackEnd), process.getName()).create());
        graphsPanel.add(createChartPanel(lineDatasetBuilders, MetricType.ResponseTime), "sg chart");

        // stalls
        lineDatasetBuilders = new ArrayList<DatasetBuilder>();
        lineDatasetBuilders.add(DatasetBuilder.start().data(process.getMetricField(MetricType.StallsFrontEnd), process.getName()).create());
        lineDatasetBuilders.add(DatasetBuilder.start().data(process.getMetricField(MetricType.StallsBackEnd), process.getName()).create());
        graphsPanel.add(createChartPanel(lineDatasetBuilders, MetricType.Stalls), "sg chart");

        // pending reads
        lineDatasetBuilders = new ArrayList<DatasetBuilder>();
        lineDatasetBuilders.add(DatasetBuilder.start().data(process.getMetricField(MetricType.PendingReadsFrontEnd), process.getName()).create());
        lineDatasetBuilders.add(DatasetBuilder.start().data(process.getMetricField(MetricType.PendingReadsBackEnd), process.getName()).create());
        graphsPanel.add(createChartPanel(lineDatasetBuilders, MetricType.PendingReads), "sg chart");

        // network IO
        lineDatasetBuilders = new ArrayList<DatasetBuilder>();
        lineDatasetBuilders.add(DatasetBuilder.start().data(process.getMetricField(MetricType.NetworkIoFrontEnd), process.getName()).create());
        lineDatasetBuilders.add(DatasetBuilder.start().data(process.getMetricField(MetricType.NetworkIoBackEnd), process.getName()).create());
        graphsPanel.add(createChartPanel(lineDatasetBuilders, MetricType.NetworkIo), "sg chart");

        // CPU/Memory
        lineDatasetBuilders = new ArrayList<DatasetBuilder>();
        lineDatasetBuilders.add(DatasetBuilder.start().data(process.getMetricField(MetricType.Cpu), process.getName()).create());
        lineDatasetBuilders.add(DatasetBuilder.start().data(process.getMetricField(MetricType.Memory), process.getName()).create());
        graphsPanel.add(createChartPanel(lineDatasetBuilders, MetricType.CpuAndMemory), "sg chart");

        // Process Count
        lineDatasetBuilders = new ArrayList<DatasetBuilder>();
        lineDatasetBuilders.add(DatasetBuilder.start().data(process.getMetricField(MetricType.ProcessPoolCount), process.getName()).create());
        lineDatasetBuilders.add(DatasetBuilder.start().data(process.getMetricField(MetricType.ProcessExitedCount), process.getName()).create());
        graphsPanel.add(createChartPanel(lineDatasetBuilders, MetricType.ProcessesLiveAndExitedCount), "sg chart");

    }

    // Each chart gets its own adapter holding that chart's dataset builders, so the context menu
    // acts on the series actually drawn.
    private class ProcessExplorerMouseAdapter extends MouseAdapter {
        private final List<DatasetBuilder> datasetBuilders;

        public ProcessExplorerMouseAdapter(List<DatasetBuilder> datasetBuilders) {
            this.datasetBuilders = datasetBuilders;
        }

        @Override
        public void mouseClicked(final MouseEvent e) {
            // Only right clicks open the menu, and other buttons are ignored; the process is
            // passed both as the selected item and as the context.
            if (SwingUtilities.isRightMouseButton(e))
                new FullDetailsContextMenu(fullDetails.getAppMap(), process, process, datasetBuilders).show(e);
        }
    }

    // Returns a white, always-opaque panel with a bottom-aligned bold title row fixed at 27
    // pixels, above the chart fixed at 93 pixels.
    private JComponent createChartPanel(List<DatasetBuilder> datasetBuilders, MetricDisplayInformation.MetricType metricType) {

        // chart panel
        JPanel chartPanel = new JPanel(new MigLayout("flowy, fill, ins 0, gap 0 0")) {
            // Always white whatever setBackground receives, so charts keep the same backdrop under
            // any look and feel.
            @Override
            public Color getBackground() {
                return Color.WHITE;
            }

            @Override
            public boolean isOpaque() {
                return true;
            }
        };

        // The right-click adapter is attached only when the builder returns a BlueChartPanel, so
        // other chart components get no context menu.
        final JComponent chart = LineChartBuilder.start()
                .addData(datasetBuilders).setChartDetailsPanelTitle(metricType)
                .magnify()
                .chart();

        // right click support
        if (chart instanceof BlueChartPanel)
            chart.addMouseListener(new ProcessExplorerMouseAdapter(datasetBuilders));

        // The metric's short name is bolded through an HTML label.
        final JLabel title = new JLabel("<html><b>" + metricType.getShortName());
        title.setVerticalAlignment(JLabel.BOTTOM);

        chartPanel.add(title, "h 27!, gapx 30 0, growx");
        chartPanel.add(chart, "growx, h 93!");

        return chartPanel;
    }

    // Collects nested view states: front-end and back-end states stay null when those tabs were
    // never created. Request-tab states are keyed by the same protocol labels as the live maps,
    // and the selected tab is recorded by its title.
    @Override
    public IFullDetailsTabViewState getViewState() {
        final ProcessExplorerTabViewState viewState = new ProcessExplorerTabViewState();
        if (frontEndsTab != null)
            viewState.frontEndsTabViewState = frontEndsTab.getViewState();
        if (backEndsTab != null)
            viewState.backEndsTabViewState = backEndsTab.getViewState();
        for (final Map.Entry<String, ClientRequestsTab> clientRequestsTabEntry : protocolToClientRequestsTab.entrySet())
            viewState.clientRequestsTabViewStates.put(clientRequestsTabEntry.getKey(), clientRequestsTabEntry.getValue().getViewState());
        for (final Map.Entry<String, ServerRequestsTab> serverRequestsTabEntry : protocolToServerRequestsTab.entrySet())
            viewState.serverRequestsTabViewStates.put(serverRequestsTabEntry.getKey(), serverRequestsTabEntry.getValue().getViewState());
        viewState.currentTabTitle = UISerializationUtils.getSelectedTabTitle(tabbedPane);
        return viewState;
    }

    // A null state leaves everything unchanged, and a state of any other class than
    // ProcessExplorerTabViewState fails the cast. Request tabs are restored only when the saved
    // state has their protocol label, so a protocol that appears after saving keeps its default
    // view. The front-end and back-end tabs receive their saved states even when those are null.
    @Override
    public void applyViewState(IFullDetailsTabViewState viewState) {
        if (viewState != null) {

            final ProcessExplorerTabViewState pews = (ProcessExplorerTabViewState) viewState;

            if (frontEndsTab != null)
                frontEndsTab.applyViewState(pews.frontEndsTabViewState);
            if (backEndsTab != null)
                backEndsTab.applyViewState(pews.backEndsTabViewState);

            for (final Map.Entry<String, ClientRequestsTab> clientRequestsTabEntry : protocolToClientRequestsTab.entrySet())
                if (pews.clientRequestsTabViewStates.containsKey(clientRequestsTabEntry.getKey()))
                    clientRequestsTabEntry.getValue().applyViewState(pews.clientRequestsTabViewStates.get(clientRequestsTabEntry.getKey()));
            for (final Map.Entry<String, ServerRequestsTab> serverRequestsTabEntry : protocolToServerRequestsTab.entrySet())
                if (pews.serverRequestsTabViewStates.containsKey(serverRequestsTabEntry.getKey()))
                    serverRequestsTabEntry.getValue().applyViewState(pews.serverRequestsTabViewStates.get(serverRequestsTabEntry.getKey()));

            // Selection is restored by title rather than index, because which tabs exist depends
            // on the data present when each tab was built.
            UISerializationUtils.setSelectedTabByTitle(tabbedPane, pews.currentTabTitle);
        }
    }

    // Plain holder filled by getViewState and read by applyViewState; its maps mirror the
    // protocol-keyed tab maps of the enclosing tab.
    private static class ProcessExplorerTabViewState implements IFullDetailsTabViewState {
        private final HashMap<String, IFullDetailsTabViewState> clientRequestsTabViewStates = new HashMap<String, IFullDetailsTabViewState>();
        private final HashMap<String, IFullDetailsTabViewState> serverRequestsTabViewStates = new HashMap<String, IFullDetailsTabViewState>();
        private IFullDetailsTabViewState backEndsTabViewState;
        private IFullDetailsTabViewState frontEndsTabViewState;
        private String currentTabTitle;
    }

    // A read-only, line-wrapping text area made to look like a bold label, so the user can select
    // and copy the value text.
    private static class CopyableValueLabel extends JTextArea {
        public CopyableValueLabel(String string) {
            super(string);

            // Not editable, yet still selectable, which is what lets the value be copied.
            this.setEditable(false);
            this.setLineWrap(true);
            this.setBackground(ZenlaVioColors.TRANSPARENT);
            this.setBorder(null);
            this.setFont(this.getFont()
                    .deriveFont(Font.BOLD));
            this.setBorder(null);
        }

        /**
         * Reporting non-opaque lets the parent's background show through, together with the
         * transparent background set in the constructor.
         */
        @Override
        public boolean isOpaque() {
            return false; // to make looks identical to label
        }
    }

}
