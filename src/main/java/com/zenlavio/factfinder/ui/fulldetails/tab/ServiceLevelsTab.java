/*
 * Builds the white "Service Levels" tab for one machine, and all of its wiring happens in the
 * constructor. The top row holds front-end response and load charts, a picture of the machine with
 * its identity details and links that pop up its front-end and back-end lists, then the matching
 * back-end charts. Below a rule sit a per-process ART bar chart, a list of apps the machine
 * belongs to, and a per-connection TRT bar chart. Clicks lead to other tabs of the owning
 * MachineFullDetails, to a chart context menu, or to the App Explorer.
 */
package com.zenlavio.factfinder.ui.fulldetails.tab;

import com.zenlavio.factfinder.model.ClientCreatedLink;
import com.zenlavio.factfinder.model.CompositeLink;
import com.zenlavio.factfinder.model.Machine;
import com.zenlavio.factfinder.model.ModelGraph;
import com.zenlavio.factfinder.model.metric.IMetric;
import com.zenlavio.factfinder.model.metric.MetricDisplayInformation;
import com.zenlavio.factfinder.ui.FactFinderFrame;
import com.zenlavio.factfinder.ui.charts.BarChartBuilder;
import com.zenlavio.factfinder.ui.charts.BarChartBuilder.BarChartClickHandler;
import com.zenlavio.factfinder.ui.charts.BarChartBuilder.BarChartDataElement;
import com.zenlavio.factfinder.ui.charts.BlueChartPanel;
import com.zenlavio.factfinder.ui.charts.DatasetBuilder;
import com.zenlavio.factfinder.ui.charts.LineChartBuilder;
import com.zenlavio.factfinder.ui.charts.LineChartBuilder.ApologeticParams;
import com.zenlavio.factfinder.ui.components.BlueLabel;
import com.zenlavio.factfinder.ui.components.JLabel12Bold;
import com.zenlavio.factfinder.ui.components.JLabel9Bold;
import com.zenlavio.factfinder.ui.components.VariableHeightHtmlLabel;
import com.zenlavio.factfinder.ui.console.ConsoleMain;
import com.zenlavio.factfinder.ui.fulldetails.AppInfo;
import com.zenlavio.factfinder.ui.fulldetails.FullDetailsUtils;
import com.zenlavio.factfinder.ui.fulldetails.FullDetailsUtils.BarChartWithTitlePanel;
import com.zenlavio.factfinder.ui.fulldetails.MachineFullDetails;
import com.zenlavio.factfinder.ui.map.BluePopup;
import com.zenlavio.factfinder.ui.map.render.ABlueNodeRenderer;
import com.zenlavio.factfinder.ui.map.render.MachineNodeRealizer;
import com.zenlavio.factfinder.ui.map.render.StaticMachineViewRenderer;
import com.zenlavio.factfinder.ui.model.YFilesModelMapper;
import com.zenlavio.factfinder.ui.plaf.ZenlaVioColors;
import com.zenlavio.factfinder.ui.util.BlueSwingUtilities;
import com.zenlavio.factfinder.ui.util.Labeler;
import com.zenlavio.util.BlueStringUtils;
import com.zenlavio.util.CollectionUtils;
import com.zenlavio.util.NumberUtils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.StringEscapeUtils;

public class ServiceLevelsTab extends AFullDetailsTab
{
    /**
     * Wrap width in pixels for the DNS, IP, OS and VM value labels in the machine info grid, so
     * long values grow downward instead of widening the middle column.
     */
    private static final int VALUE_WIDTH = 130;

    /**
     * Used both as the fixed outer size of each titled line chart and, in createChartWithTitle, to
     * derive the title wrap width (150 - 10 = 140 pixels).
     */
    private final static Dimension ChartSize = new Dimension(150, 150);

    private final static String ArrowIconPath = "/com/zenlavio/factfinder/ui/resource/service_levels_arrow.png";
    private final MachineFullDetails machineFullDetails;
    /**
     * Loaded once for the class and resolved through ABlueNodeRenderer's class, so the leading
     * slash makes the path absolute on the classpath; the same icon instance is shown in both
     * arrow cells.
     */
    private static final ImageIcon arrowIcon = new ImageIcon(ABlueNodeRenderer.class.getResource(ArrowIconPath));
    /**
     * Passed as the second argument when building the DNS and IP label text; the tooltips call the
     * same helper without it, so the tooltip is the place to see the whole list.
     */
    private static final int MAX_IPS = 6;

    /**
     * infosForMachine fills the app participation list, and isLiveMode decides which model graph
     * the App Explorer receives when an app entry is opened.
     */
    public ServiceLevelsTab(final Machine machine, final MachineFullDetails machineFullDetails, final Set<AppInfo> infosForMachine, boolean isLiveMode)
    {
        super(machineFullDetails);
        this.machineFullDetails = machineFullDetails;

        // Seven column groups match the seven cells of the first row: front-end charts, left
        // separator, front-end arrow and link, machine, back-end arrow and link, right separator,
        // back-end charts. The push gaps share spare width among the middle columns. The overrides
        // keep the panel opaque and white whatever background is set on it.
        final JPanel mainFillContentPanel = new JPanel(new MigLayout("fillx", "30[]10[]push[]push[]push[]push[]5[]30")){
            @Override
            public boolean isOpaque()
            {
                return true;
            }

            @Override
            public Color getBackground()
            {
                return Color.WHITE;
            }
        };

        //BAR CHART
        final Set<BarChartDataElement> top10ARTs = new TreeSet<BarChartDataElement>();
        // Each remaining process adds one bar holding its average response time report value,
        // keyed by ProcessOverviewTab.getBarChartId so a click can find the same row in the
        // Processes tab. The TreeSet orders bars by the element's own comparison and drops any
        // element that compares equal to one already present.
        for (final com.zenlavio.factfinder.model.Process aProcess: machine.getAllProcesses()) {
            // ZenlaVio's own processes are left out of the ART chart.
            if (!aProcess.isZenlaVioProduct())
            {
                final int ArtBarChartId = ProcessOverviewTab.getBarChartId(aProcess);
                final IMetric aggRtData = aProcess.getAverageResponseTimeToClientsMetric();
                final BarChartDataElement barChartDataElement = new BarChartDataElement(aProcess.getName(), MetricDisplayInformation.MetricType.AverageResponseTime.getShortUnitsName(), aggRtData.getReportValue(MetricDisplayInformation.MetricType.AverageResponseTime), ArtBarChartId);
                top10ARTs.add(barChartDataElement);
            }
        }

        // Outgoing client-created links, minus collector links, give one bar each: labelled by the
        // bound port with its machine, carrying a longer "client to port" text, and keyed by
        // BackEndsTab.getBarChartId for the Back-Ends tab lookup.
        final Set<BarChartDataElement> top10TRTs = new TreeSet<BarChartBuilder.BarChartDataElement>();
        for( final ClientCreatedLink out: machine.getOutClientCreatedLinks()){
            if(!out.isCollectorLink()) {
                final int trtBarChartId = BackEndsTab.getBarChartId(out);
                final IMetric aggRtData = out.getAverageResponseTimeFromServersMetric();
                final BarChartDataElement barChartDataElement = new BarChartDataElement(
                                                                                        out.getBoundPort().getDescriptionWithMachine(),
                                                                                        MetricDisplayInformation.MetricType.ResponseTime.getShortUnitsName(),
                                                                                        out.getClient() + " to " + out.getBoundPort().getDescriptionWithMachine(),
                                                                                        aggRtData.getReportValue(MetricDisplayInformation.MetricType.ResponseTime),
                                                                                        trtBarChartId);
                top10TRTs.add(barChartDataElement);
            }
        }

        // One aggregate metric feeds both front-end charts, the response chart and the load chart,
        // each reading a different metric type from it.
        final IMetric frontEndMetric = machine.getAverageResponseTimeToClientsMetric();


        // Dashed, optional maximum-response line; it is built up front but joins the chart only
        // when the check below finds any maximum data.
        final DatasetBuilder maxRTLine = DatasetBuilder.start()
                                                       .data(frontEndMetric, MetricDisplayInformation.MetricType.MaxResponseTimeFrontEnd, machine.getName())
                                                       .optional(true)
                                                       .dashed()
                                                       .create();

        final LineChartBuilder frontEndResponsesChartBuilder = LineChartBuilder.start()
                                                                        .frozen()
                                                                        .data(frontEndMetric, MetricDisplayInformation.MetricType.AverageResponseTimeFrontEnd, machine.getName())
                                                                        .apology(new ApologeticParams(false, false, false))
                                                                        .magnify();

        // The test sums MaxResponseTime while the line plots MaxResponseTimeFrontEnd. For example,
        // if every max sample is 0 the sum is 0, the line is skipped and only the average curve is
        // drawn.
        if (NumberUtils.isBiggerThanZeroAsDouble(frontEndMetric.getSum(MetricDisplayInformation.MetricType.MaxResponseTime)))
            frontEndResponsesChartBuilder.addData(maxRTLine);

        final JPanel frontEndResponses = frontEndResponsesChartBuilder.chart();

        // The listener receives this chart's own dataset builders, so the right-click menu acts on
        // exactly the series shown, including the max line when it was added.
        frontEndResponses.addMouseListener(new ServiceLevelsMouseAdapter(machine, frontEndResponsesChartBuilder.getDatasetBuilders(true)));

        // The apology flag is set only for back-end charts and only when the agent is not full
        // volume; front-end charts always pass false for all three flags.
        final boolean showApology = !machine.isAgentFullVolume();

        final IMetric backEndMetric = machine.getAverageResponseTimeFromServersMetric();

        final DatasetBuilder maxBackBackLine = DatasetBuilder.start()
                                                             .data(backEndMetric, MetricDisplayInformation.MetricType.MaxResponseTimeBackEnd, machine.getName())
                                                             .optional(true)
                                                             .dashed()
                                                             .create();

        final LineChartBuilder backEndResponsesChartBuilder = LineChartBuilder.start()
                                                                              .frozen()
                                                                              .data(backEndMetric, MetricDisplayInformation.MetricType.AverageResponseTimeBackEnd, machine.getName())
                                                                              .apology(new ApologeticParams(showApology, false, false))
                                                                              .magnify();

        if (NumberUtils.isBiggerThanZeroAsDouble(backEndMetric.getSum(MetricDisplayInformation.MetricType.MaxResponseTime)))
            backEndResponsesChartBuilder.addData(maxBackBackLine);

        final JPanel backEndResponses = backEndResponsesChartBuilder.chart();

        backEndResponses.addMouseListener(new ServiceLevelsMouseAdapter(machine, backEndResponsesChartBuilder.getDatasetBuilders(true)));

        final List<BlueChartPanel> inPlotPanels = new ArrayList<BlueChartPanel>();
        // Only charts returned as BlueChartPanel take part in normalisation; any other panel type
        // from chart() is left at its own scale. This must run after both charts are built so each
        // sees the other's range.
        if (frontEndResponses instanceof BlueChartPanel)
            inPlotPanels.add((BlueChartPanel)frontEndResponses);
        if (backEndResponses instanceof BlueChartPanel)
            inPlotPanels.add((BlueChartPanel)backEndResponses);

        BlueChartPanel.normalizeYAxes(inPlotPanels);

        final LineChartBuilder frontEndLoadChartBuilder = LineChartBuilder.start()
                                                                          .frozen()
                                                                          .data(frontEndMetric, MetricDisplayInformation.MetricType.LoadFrontEnd, machine.getName())
                                                                          .apology(new ApologeticParams(false, false, false))
                                                                          .magnify();

        final JPanel frontEndLoad = frontEndLoadChartBuilder.chart();
        frontEndLoad.addMouseListener(new ServiceLevelsMouseAdapter(machine, frontEndLoadChartBuilder.getDatasetBuilders(true)));

        final LineChartBuilder backEndLoadChartBuilder = LineChartBuilder.start()
                                                                         .frozen()
                                                                         .data(backEndMetric, MetricDisplayInformation.MetricType.LoadBackEnd, machine.getName())
                                                                         .apology(new ApologeticParams(showApology, false, false))
                                                                         .magnify();

        final JPanel backEndLoad = backEndLoadChartBuilder.chart();
        backEndLoad.addMouseListener(new ServiceLevelsMouseAdapter(machine, backEndLoadChartBuilder.getDatasetBuilders(true)));

        // The list is reused but cleared, so the load charts are aligned only with each other and
        // never share an axis with the response charts, which plot different units.
        inPlotPanels.clear();
        if (frontEndLoad instanceof BlueChartPanel)
            inPlotPanels.add((BlueChartPanel)frontEndLoad);
        if (backEndLoad instanceof BlueChartPanel)
            inPlotPanels.add((BlueChartPanel)backEndLoad);

        BlueChartPanel.normalizeYAxes(inPlotPanels);

        // With "wrap 2", every two adds form one row, so labels and values must always be added in
        // pairs or every later row shifts by a cell.
        final JPanel machineInfoPanel = new JPanel(new MigLayout("wrap 2, ins 0", "[right][left]", "[top]"));

        // The DNS row appears only when names exist, while the IP row below is always added, even
        // when the address list is empty.
        if (!machine.getDNSNames().isEmpty()){
            machineInfoPanel.add(new BlueLabel("DNS Name:").fontSize(10.0f));

            final BlueLabel blueLabelDnsName = new BlueLabel(CollectionUtils.toSimpleCommaSeparatedList(machine.getDNSNames(), MAX_IPS)).html().bold().variableHeight(VALUE_WIDTH).fontSize(9.0f);
            blueLabelDnsName.setToolTipText(CollectionUtils.toSimpleCommaSeparatedList(machine.getDNSNames()));
            machineInfoPanel.add(blueLabelDnsName);
        }

        machineInfoPanel.add(new BlueLabel("IP Address:").fontSize(10.0f));
        final BlueLabel blueLabelIpAddress = new BlueLabel(CollectionUtils.toSimpleCommaSeparatedList(machine.getIPv4sWithSharedStrings(), MAX_IPS)).html().bold().variableHeight(VALUE_WIDTH).fontSize(9.0f);
        blueLabelIpAddress.setToolTipText(CollectionUtils.toSimpleCommaSeparatedList(machine.getIPv4sWithSharedStrings()));
        // hmax 80 caps the IP value at 80 pixels tall however many addresses wrap.
        machineInfoPanel.add(blueLabelIpAddress, "hmax 80");

        // The OS row is skipped when the full name is null; getOperatingSystem() itself is
        // dereferenced without a check.
        if (machine.getOperatingSystem().getFullName() != null){
            machineInfoPanel.add(new BlueLabel("OS:").fontSize(10.0f));
            machineInfoPanel.add(new VariableHeightHtmlLabel("<html><b><span style='font-size:10pt'>"+machine.getOperatingSystem().getFullName(), VALUE_WIDTH));
        }

        if (machine.getVirtualMachineType() != null) {
            machineInfoPanel.add(new BlueLabel("VM Type:").fontSize(10.0f));

            machineInfoPanel.add(new VariableHeightHtmlLabel("<html><b><span style='font-size:10pt'>"+machine.getVirtualMachineType(), VALUE_WIDTH));
        }

        // Machines reached by several incoming links appear once thanks to the HashSet; self links
        // and collector links are excluded. The list is filled once here, so the popup shows the
        // neighbours as they were when the tab was built.
        final Set<Machine> uniqueFrontEnds = new HashSet<Machine>();
        for (final CompositeLink link : machine.getInCompositeLinks())
            if (!link.isCollectorLink() && !link.isSelfLink())
                uniqueFrontEnds.add(link.getClientMachine());
        final ArrayList<Machine> frontEndsArrayList = new ArrayList<Machine>(uniqueFrontEnds);
        Collections.sort(frontEndsArrayList, new MachineImportanceComparator());
        final DefaultListModel listModel = new DefaultListModel();
        for (final Machine eachMachine : frontEndsArrayList)
            listModel.addElement(eachMachine.getName());
        final JList frontEndsList = new JList(listModel);
        // The href value is never read; the listener below reacts to any activated link in this
        // pane.
        final ClickableHtmlText listFrontEndsPopup = new ClickableHtmlText("<html><font color='"+ZenlaVioColors.LINK_BLUE_HEX+"'><a href='foo'>List Front-Ends</a></font>");
        listFrontEndsPopup.addHyperlinkListener(new HyperlinkListener() {

            @Override
            public void hyperlinkUpdate(final HyperlinkEvent e) {
                if(e.getEventType() == HyperlinkEvent.EventType.ACTIVATED){
                    // Each click wraps the same JList in a new scroll pane sized 200 by 220 and
                    // shows it in a resizable popup titled with the machine's string form.
                    final JScrollPane scrolledFrontEndsList = new JScrollPane(frontEndsList, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
                    BlueSwingUtilities.setAllSizes(scrolledFrontEndsList, new Dimension(200, 220));

                    BluePopup.showResizeable(listFrontEndsPopup, scrolledFrontEndsList, "Front-Ends for " + machine);
                }
            }
        });

        // Mirror of the front-end list: outgoing composite links give the distinct server
        // machines, sorted by the same importance order.
        final Set<Machine> uniqueBackEnds = new HashSet<Machine>();
        for (final CompositeLink compositeLink : machine.getOutCompositeLinks())
            if (!compositeLink.isCollectorLink() && !compositeLink.isSelfLink())
                uniqueBackEnds.add(compositeLink.getServerMachine());
        final ArrayList<Machine> backEndsArrayList = new ArrayList<Machine>(uniqueBackEnds);
        Collections.sort(backEndsArrayList, new MachineImportanceComparator());
        final DefaultListModel listModel2 = new DefaultListModel();
        for (final Machine eachMachine : backEndsArrayList)
            listModel2.addElement(eachMachine.getName());
        final JList backEndsList = new JList(listModel2);
        final ClickableHtmlText listBackEndsPopup = new ClickableHtmlText("<html><font color='"+ZenlaVioColors.LINK_BLUE_HEX+"'><a href='foo'>List Back-Ends</a></font>");
        listBackEndsPopup.addHyperlinkListener(new HyperlinkListener() {

            @Override
            public void hyperlinkUpdate(final HyperlinkEvent e) {
                if(e.getEventType() == HyperlinkEvent.EventType.ACTIVATED){
                    final JScrollPane scrolledBackEndsList = new JScrollPane(backEndsList, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
                    BlueSwingUtilities.setAllSizes(scrolledBackEndsList, new Dimension(200, 220));

                    BluePopup.showResizeable(listBackEndsPopup, scrolledBackEndsList, "Back-Ends for " + machine);
                }
            }
        });

        // Three transparent panels exist only to draw one-pixel separators: the left and right
        // ones draw their left edge as vertical lines, and the bottom one draws a horizontal rule
        // under the first row.
        final JPanel leftBorderPanel = new JPanel(){
            @Override
            public boolean isOpaque()
            {
                return false;
            }
        };
        leftBorderPanel.setBorder(BorderFactory.createMatteBorder(0, 1, 0, 0, ZenlaVioColors.CHART_BORDER_COLOR));

        final JPanel rightBorderPanel = new JPanel(){
            @Override
            public boolean isOpaque()
            {
                return false;
            }
        };
        // Like the left panel, this uses a left-edge line, so both vertical separators are drawn
        // at the left side of their own cells.
        rightBorderPanel.setBorder(BorderFactory.createMatteBorder(0, 1, 0, 0, ZenlaVioColors.CHART_BORDER_COLOR));

        final JPanel bottomBorderPanel = new JPanel(){
            @Override
            public boolean isOpaque()
            {
                return false;
            }
        };

        bottomBorderPanel.setBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, ZenlaVioColors.CHART_BORDER_COLOR));

        //FRONT END TITLE
        mainFillContentPanel.add(new JLabel12Bold("Front-End Service Levels"), "split 3, flowy");
        //FRONT END RESPONSES
        mainFillContentPanel.add(createChartWithTitle(MetricDisplayInformation.MetricType.AverageResponseTime.getLongUnitsName(), frontEndResponses, ChartSize), "left");
        //FRONT END LOAD
        mainFillContentPanel.add(createChartWithTitle(Labeler.formatSimple(MetricDisplayInformation.MetricType.Load), frontEndLoad, ChartSize), "left");
        // growy stretches the separator to the row height, and the gapy values inset it 40 pixels
        // from the top and 20 from the bottom.
        mainFillContentPanel.add(leftBorderPanel, "gapy 40 20, growy");

        // Arrow and link share one cell stacked vertically, which keeps the link centred under the
        // arrow.
        mainFillContentPanel.add(new JLabel(arrowIcon), "split 2, flowy, center");
        mainFillContentPanel.add(listFrontEndsPopup, "center");
        //MACHINE
        mainFillContentPanel.add(buildRenderedMachine(machine), "split 2, flowy, center");
        mainFillContentPanel.add(machineInfoPanel, "center");

        mainFillContentPanel.add(new JLabel(arrowIcon), "split 2, flowy, center");
        mainFillContentPanel.add(listBackEndsPopup, "center");

        mainFillContentPanel.add(rightBorderPanel, "gapy 40 20, growy");

        //BACK END TITLE
        mainFillContentPanel.add(new JLabel12Bold("Back-End Service Levels"), "split 3, flowy");
        //BACK END RESPONSES
        mainFillContentPanel.add(createChartWithTitle(MetricDisplayInformation.MetricType.AverageResponseTime.getLongUnitsName(), backEndResponses, ChartSize), "right");
        //BACK END LOAD
        mainFillContentPanel.add(createChartWithTitle(Labeler.formatSimple(MetricDisplayInformation.MetricType.Load), backEndLoad, ChartSize), "right, wrap");

        // Spanning all columns and wrapping puts the rule across the whole width and starts the
        // bar charts on a fresh row.
        mainFillContentPanel.add(bottomBorderPanel, "growx, span, wrap");

        // Front-end bars use an alpha of 100 out of 255, lighter than the 150 used for the
        // back-end bars.
        final BarChartWithTitlePanel barChartPanel = FullDetailsUtils.buildBarChartWithoutChooser("Top Front-End Activity by Process (ART)", top10ARTs, BlueSwingUtilities.changeAlpha(ZenlaVioColors.COLOR_FRONT_END, 100));
        // The bar identifier comes from ProcessOverviewTab.getBarChartId, so the Processes table
        // must use the same scheme for the scroll to find the row; scrolling happens before the
        // tab is selected.
        barChartPanel.getBarChart().setClickHander(new BarChartClickHandler() {
                @Override
                public void itemClicked(final BarChartDataElement barChartDataElement)
                {
                    machineFullDetails.getProcessesTab().getTable().scrollIdentifierToVisible(barChartDataElement.getIdentifier());
                    machineFullDetails.setSelectedTab(machineFullDetails.getProcessesTab());
                }
        });
        // "span, split 3" puts the three bottom components in one full-width cell; they share size
        // group bottom3 so MigLayout sizes them alike, and wmax 300 caps the ART chart's width.
        mainFillContentPanel.add(barChartPanel, "span, split 3, sg bottom3, wmax 300");

        final Component appParticipantsPanel = buildAppParticipationPanel(machine, infosForMachine, isLiveMode);

        // Push gaps on both sides keep the app list floating between the two bar charts, aligned
        // to the top of the row.
        mainFillContentPanel.add(appParticipantsPanel, "gapx push push, top, sg bottom3");

        final BarChartWithTitlePanel trtBarPanel = FullDetailsUtils.buildBarChartWithoutChooser("Top Back-End Activity by Connection (TRT)", top10TRTs, BlueSwingUtilities.changeAlpha(ZenlaVioColors.COLOR_BACK_END, 150));
        trtBarPanel.getBarChart().setClickHander(new BarChartClickHandler() {
            @Override
            public void itemClicked(final BarChartDataElement barChartDataElement)
            {
                // Same pattern as the ART chart, using BackEndsTab.getBarChartId identifiers
                // against the Back-Ends table.
                machineFullDetails.getBackEndsTab().getTable().scrollIdentifierToVisible(barChartDataElement.getIdentifier());
                machineFullDetails.setSelectedTab(machineFullDetails.getBackEndsTab());
            }
        });
        mainFillContentPanel.add(trtBarPanel, "sg bottom3");

        // mainPanel comes from the base tab; zero insets and grow let the content panel fill the
        // whole tab area.
        mainPanel.setLayout(new MigLayout("ins 0, fill"));
        mainPanel.add(mainFillContentPanel, "grow");
    }

    @Override
    public String getTitle()
    {
        return "Service Levels";
    }

    /**
     * The tab reports white and opaque no matter what background is set, matching the content
     * panel.
     */
    @Override
    public Color getBackground()
    {
        return Color.WHITE;
    }

    @Override
    public boolean isOpaque()
    {
        return true;
    }

    /**
     * Returns a titled, bordered scroll list with one hoverable label per AppInfo, in the set's
     * iteration order, or a single message when the set is empty. Double-click or the context menu
     * opens that app in the App Explorer.
     */
    private Component buildAppParticipationPanel(final Machine machine, final Set<AppInfo> infosForMachine, final boolean isLiveMode)
    {
        // The first row holds the title at its natural height; the second row grows and takes the
        // scroll pane.
        final JPanel titlePanel = new JPanel(new MigLayout("flowy, gapy 0, fill", "", "[top][top, grow]"))
        {
            @Override
            public boolean isOpaque()
            {
                return false;
            }
        };

        final JPanel listContainer = new JPanel(new MigLayout("flowy, gapy 0"))
        {
            @Override
            public boolean isOpaque()
            {
                return false;
            }

            @Override
            public Color getBackground()
            {
                return Color.WHITE;
            }
        };

        titlePanel.add(new JLabel12Bold("Apps This Machine Participates In"), "gap bottom 8");

        for (final AppInfo model : infosForMachine)
        {
            // Labels are XML-escaped before going into HTML so markup characters show as text.
            // They are then cut to 40 characters for display, while the tooltip keeps the full
            // escaped text.
            final String primary = StringEscapeUtils.escapeXml(model.getPrimaryLabel());
            final String secondary = StringEscapeUtils.escapeXml(model.getSecondaryLabel());
            final String html = "<html>" +
                                "<b>" + BlueStringUtils.elide(primary, 40) + "</b>" +
                                "<br/>" + BlueStringUtils.elide(secondary, 40);

            // 250 is the wrap width; because the scroll pane below never scrolls sideways, long
            // text must wrap within it.
            final VariableHeightHtmlLabel curLabel = new VariableHeightHtmlLabel(html, 250);
            curLabel.setToolTipText("<html><b>" + primary + "</b><br/>" + secondary);
            curLabel.addMouseListener(new MouseAdapter()
            {
                @Override
                public void mouseEntered(final MouseEvent e)
                {
                    // The label paints its background only while opaque, so hover turns opacity on
                    // with the highlight colour, and exit turns it off again.
                    curLabel.setBackground(ZenlaVioColors.HIGHLIGHTED_APP_COLOR);
                    curLabel.setOpaque(true);
                }

                @Override
                public void mouseExited(final MouseEvent e)
                {
                    curLabel.setBackground(Color.white);
                    curLabel.setOpaque(false);
                }

                @Override
                public void mousePressed(final MouseEvent e)
                {
                    // The popup trigger is checked on both press and release because Swing
                    // platforms differ on which of the two events reports it.
                    if (e.isPopupTrigger())
                    {
                        showContextMenu(e);
                    }
                }

                @Override
                public void mouseReleased(final MouseEvent e)
                {
                    if (e.isPopupTrigger())
                    {
                        showContextMenu(e);
                    }
                }

                private void showContextMenu(final MouseEvent e)
                {
                    final JPopupMenu menu = new JPopupMenu();
                    final JMenuItem openInAppExplorer = new JMenuItem("Open in App Explorer");
                    openInAppExplorer.addActionListener(new ActionListener()
                    {
                        @Override
                        public void actionPerformed(final ActionEvent e)
                        {
                            showAppExplorer();
                        }
                    });
                    menu.add(openInAppExplorer);
                    menu.show(e.getComponent(), e.getX(), e.getY());
                }

                @Override
                public void mouseClicked(final MouseEvent e)
                {
                    // Exactly two clicks open the explorer, so the third click of a triple-click
                    // does not open it again.
                    if (e.getClickCount() == 2)
                        showAppExplorer();
                }

                private void showAppExplorer()
                {
                    // Live mode uses the console's live model; otherwise the machine's own model
                    // graph is used, so the explorer shows the same data source as this tab.
                    final ModelGraph modelGraph = isLiveMode ? ConsoleMain.getConsoleLiveModel() : machine.getModelGraph();
                    final FactFinderFrame fff = getTabHolder().getFactFinderFrame();
                    fff.showAppExplorer(model.getAppPolicy(), modelGraph);
                    // After the explorer is shown, the frame is de-iconified with NORMAL state and
                    // brought to the front, so it is visible even if it was minimised.
                    fff.requestFocus();
                    fff.setState(Frame.NORMAL);
                    fff.toFront();
                }
            });

            listContainer.add(curLabel, "gap bottom 8");
        }

        // An empty set still yields the titled, bordered box, holding this message instead of app
        // entries.
        if (infosForMachine.isEmpty())
            listContainer.add(new JLabel9Bold("This machine does not participate in any applications."));

        final JScrollPane scrollPane = new JScrollPane(listContainer, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        scrollPane.setBorder(BorderFactory.createMatteBorder(1, 1, 1, 1, ZenlaVioColors.CHART_BORDER_COLOR));
        titlePanel.add(scrollPane, "grow");

        return titlePanel;
    }

    private JPanel createChartWithTitle(final String title, final JPanel chart, final Dimension chartSize)
    {
        final JPanel panel = new JPanel();
        panel.setLayout(new BorderLayout());

        // The title wraps at ChartSize.width - 10 (140 pixels) whatever chartSize is passed in;
        // its opaque background uses the line chart colour so the strip blends with the chart
        // under it.
        final JLabel futureTitle = new VariableHeightHtmlLabel("<html><b>" + title, ChartSize.width - 10);
        futureTitle.setOpaque(true);
        futureTitle.setBackground(LineChartBuilder.BackgroundColorWhite);
        panel.add(futureTitle, BorderLayout.NORTH);

        panel.add(chart, BorderLayout.CENTER);
        // The fixed size covers title and chart together, so the chart gets the 150 by 150 box
        // minus the title's height.
        BlueSwingUtilities.setAllSizes(panel, chartSize);

        return panel;
    }

    /**
     * Renders the machine as a static node picture: a mapper built for this view feeds a realizer
     * that snapshots the machine, the renderer measures it, and the component is taken before the
     * mapper is detached from the model graph.
     */
    private JComponent buildRenderedMachine(final Machine machine)
    {
        final StaticMachineViewRenderer renderer = new StaticMachineViewRenderer();

        final YFilesModelMapper aModelMapper = YFilesModelMapper.buildForMachineFullDetails(machine);
        final MachineNodeRealizer realizer = new MachineNodeRealizer(aModelMapper);
        realizer.setConfiguration("Machine");
        // The snapshot must be taken before measuring, since getNodeHeight reads the realizer's
        // content; 10 pixels of padding are then added to both width and height.
        realizer.takeMachineSnapshot(machine);

        final double height = renderer.getNodeHeight(realizer);

        realizer.setSize(renderer.getNodeWidth()+10, height+10);

        final JComponent component = renderer.getNodeCellRendererComponent(realizer, false);
        aModelMapper.detachFromModelGraph();
        return component;
    }

    /**
     * A non-editable HTML JEditorPane is used because JEditorPane fires hyperlink events only when
     * it is not editable; the white background and five-pixel left inset match the surrounding
     * panel.
     */
    private static class ClickableHtmlText extends JEditorPane{

        public ClickableHtmlText(final String htmlText)
        {
            super("text/html", htmlText);
            setOpaque(true);
            setBackground(Color.WHITE);
            setEditable(false);
            setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 0));
        }
    }

    /**
     * Sorts full-volume agents first, then agents connected in recent memory, then by name
     * ignoring case. For example, a full-volume "zeta" sorts before a "alpha" that is not full
     * volume, because the first test returns -1 and the names are never compared.
     */
    public static class MachineImportanceComparator implements Comparator<Machine>, Serializable {

        @Override
        public int compare(final Machine o1, final Machine o2) {
            final int fullVolumeValue = compBoolean(o1.isAgentFullVolume(), o2.isAgentFullVolume());
            if (fullVolumeValue != 0)
                return fullVolumeValue;
            final int connectedValue = compBoolean(o1.hasAgentConnectedInRecentMemory(), o2.hasAgentConnectedInRecentMemory());
            if (connectedValue != 0)
                return connectedValue;
            return o1.getName().compareToIgnoreCase(o2.getName());
        }

        /**
         * true sorts before false: (true, false) gives -1, (false, true) gives 1, and equal values
         * give 0 so the next rule decides.
         */
        public int compBoolean(boolean mine, boolean other) {
            if (mine && !other)
                return -1;
            if (!mine && other)
                return 1;
            return 0;
        }

    }

    /**
     * Inner class so it can reach machineFullDetails; each line chart gets its own instance
     * holding that chart's dataset builders.
     */
    private class ServiceLevelsMouseAdapter extends MouseAdapter
    {
        final private List<DatasetBuilder> datasetBuilders;
        private final Machine machine;

        public ServiceLevelsMouseAdapter(final Machine machine, final List<DatasetBuilder> datasetBuilders)
        {
            this.machine = machine;
            this.datasetBuilders = datasetBuilders;
        }

        @Override
        public void mouseClicked(final MouseEvent e)
        {
            // Only right-button clicks act; the menu gets the app map, the machine in both machine
            // positions, and the chart's dataset builders.
            if(SwingUtilities.isRightMouseButton(e)){
                final FullDetailsContextMenu rightClickMenu = new FullDetailsContextMenu(machineFullDetails.getAppMap(), machine, machine, datasetBuilders);
                rightClickMenu.show(e);
            }
        }
    }
}
