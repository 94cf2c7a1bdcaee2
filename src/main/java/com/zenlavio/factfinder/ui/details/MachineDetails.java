/*
 * Builds the Swing summary panel for one machine from the data its MachineNodeRealizer holds: a
 * white content pane of charts with captions sits above an info pane with a top border that holds
 * the machine's text. The constructor takes the model mapper and machine from the realizer and
 * builds front-end and back-end response-time and load series through the mapper's app-filtered
 * metric builder. Request series are added only when that builder reports request data. CPU and
 * memory charts appear only when the machine's CPU metric has data. Components are added in a
 * fixed order because the content pane's rows pair each chart row with a caption row below it.
 */
package com.zenlavio.factfinder.ui.details;

import com.zenlavio.factfinder.model.Machine;
import com.zenlavio.factfinder.model.ProcessGroup;
import com.zenlavio.factfinder.model.metric.MetricDisplayInformation;
import com.zenlavio.factfinder.model.metric.MetricField;
import com.zenlavio.factfinder.model.metric.derived.AverageResponseTimeMetric;
import com.zenlavio.factfinder.ui.charts.DatasetBuilder;
import com.zenlavio.factfinder.ui.charts.LineChartBuilder;
import com.zenlavio.factfinder.ui.components.BlueLabel;
import com.zenlavio.factfinder.ui.components.VariableHeightHtmlLabel;
import com.zenlavio.factfinder.ui.fulldetails.tab.AFullDetailsTab;
import com.zenlavio.factfinder.ui.map.render.MachineNodeRealizer;
import com.zenlavio.factfinder.ui.map.render.ProcessGroupComparator;
import com.zenlavio.factfinder.ui.model.AppFilteredMetricBuilder;
import com.zenlavio.factfinder.ui.model.YFilesModelMapper;
import com.zenlavio.factfinder.ui.plaf.ZenlaVioColors;
import com.zenlavio.factfinder.ui.util.Labeler;
import com.zenlavio.util.IPv4;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Collections;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class MachineDetails extends ABlueDetailsPanel {
    /**
     * The first loop names at most MAX_GROUP_NAMES - 1 = 5 groups, which leaves the sixth line for
     * the "(+N more)" summary.
     */
    public static final int MAX_GROUP_NAMES = 6;

    /**
     * Kept after construction so that getTitle can read the VM flag and display text.
     */
    private final MachineNodeRealizer mnr;

    public MachineDetails(final MachineNodeRealizer mnr) {
    	this.mnr = mnr;
    	setLayout(new MigLayout("flowy, ins 0, gap 0"));

    	// In the row constraints, each chart row is bottom-aligned with no gap above its caption
    	// row, and 10 pixels separate the first caption row from the second chart row.
    	JPanel contentPane = new JPanel(new MigLayout("", "", "[align bottom]0[]10[align bottom]0[]"));
    	
    	JPanel infoPane = new JPanel(new MigLayout());

        contentPane.setBackground(Color.WHITE);
        contentPane.setOpaque(true);
        infoPane.setBorder(BorderFactory.createMatteBorder(1, 0, 0, 0, ZenlaVioColors.DARK_GRAY_40));

        add(contentPane);
        add(infoPane, "growx, growy");

        //get stuff from MNR
        YFilesModelMapper yFilesModelMapper = mnr.getYFilesModelMapper();
        Machine machine = mnr.getMachine();

        final AppFilteredMetricBuilder appFilteredMetricBuilder = yFilesModelMapper.getAppFilteredMetricBuilder();

        AverageResponseTimeMetric responseArtFrontEnd = appFilteredMetricBuilder.getResponseArtFrontEnd(machine);
        AverageResponseTimeMetric artBackEnd = appFilteredMetricBuilder.getArtBackEnd(machine);
        // Stays null unless request data exists, and the load chart below reuses it only under
        // that same check.
        AverageResponseTimeMetric requestArtFrontEnd = null;

    	DatasetBuilder avgARTFrontEndDS = DatasetBuilder.start().data(responseArtFrontEnd, MetricDisplayInformation.MetricType.AverageResponseTimeFrontEnd, mnr.getText()).create();
    	DatasetBuilder maxARTFrontEndDS = DatasetBuilder.start().data(responseArtFrontEnd, MetricDisplayInformation.MetricType.MaxResponseTimeFrontEnd, mnr.getText()).create();
    	DatasetBuilder avgARTBackEndDS = DatasetBuilder.start().data(artBackEnd, MetricDisplayInformation.MetricType.AverageResponseTimeBackEnd, mnr.getText()).create();
    	DatasetBuilder maxARTBackEndDS = DatasetBuilder.start().data(artBackEnd, MetricDisplayInformation.MetricType.MaxResponseTimeBackEnd, mnr.getText()).create();
    	// The max series are dashed and marked optional, while the average series stay solid.
    	LineChartBuilder artChartBuilder = LineChartBuilder.start().addData(avgARTFrontEndDS).addData(maxARTFrontEndDS.dashed().optional(true)).addData(avgARTBackEndDS).addData(maxARTBackEndDS.dashed().optional(true)).magnify();
    	if (appFilteredMetricBuilder.hasRequestData(machine)) {
    		requestArtFrontEnd = appFilteredMetricBuilder.getRequestArtFrontEnd(machine);
    		// The request series are labelled with machine.getName(), while every other series in
    		// this chart uses mnr.getText().
    		DatasetBuilder avgARTRequestDS = DatasetBuilder.start().data(requestArtFrontEnd, MetricDisplayInformation.MetricType.AverageResponseTimeRequest, machine.getName()).create();
    		DatasetBuilder maxARTRequestDS = DatasetBuilder.start().data(requestArtFrontEnd, MetricDisplayInformation.MetricType.MaxResponseTimeRequest, machine.getName()).create();
    		artChartBuilder.addData(avgARTRequestDS);
    		artChartBuilder.addData(maxARTRequestDS.dashed().optional(true));
    	}
    	contentPane.add(artChartBuilder.chart(), "h 100!, w 144!, aligny bottom");

        ArrayList<ProcessGroup> groupNames = new ArrayList<ProcessGroup>(machine.getGroups());
        // The groups are sorted first so that the names listed, and the cut-off point for "more",
        // follow the comparator's order.
        Collections.sort(groupNames, new ProcessGroupComparator(yFilesModelMapper));
        String procGroups = "<html>Processes and Groups in App";
        int i;
        // The loop scans index positions 0 to 4, not five matches, and a group outside the app
        // contents still uses up a position. With 8 groups of which 3 in positions 0 to 4
        // intersect the app, 3 names are shown and i ends at 5.
        for (i = 0; i < groupNames.size() && i < MAX_GROUP_NAMES - 1; i++) {
        	if (yFilesModelMapper.getAppContents().intersectsWithProcessGroup(groupNames.get(i))) {
        		procGroups += "<br/><b>" + groupNames.get(i).getName() + "</b>";
        	}
        }
        // The loop looks for the first later group in the app and counts every group from that
        // index onward, including groups outside the app. Continuing the example, if the group at
        // index 6 intersects, 8 - 6 gives "(+2 more)". If none intersects, nothing is appended.
        while (i < groupNames.size()) {
        	if (yFilesModelMapper.getAppContents().intersectsWithProcessGroup(groupNames.get(i))) {
        		procGroups += "<br/><b>(+" + (groupNames.size() - i) + " more)";
        		break;
        	}
        	i++;
        }
        // Spans two columns and two rows so that the list sits beside the response-time chart and
        // its caption.
        contentPane.add(new VariableHeightHtmlLabel(procGroups, 210), "spanx 2, spany 2, aligny top, wrap");

        JLabel artLabel = new JLabel(Labeler.formatHtml(MetricDisplayInformation.MetricType.AverageResponseTime));
        artLabel.setBorder(BorderFactory.createEmptyBorder(5, 10, 5, 0));
        contentPane.add(artLabel, "growx, span, wrap");

        DatasetBuilder loadFrontEndDS = DatasetBuilder.start().data(responseArtFrontEnd, MetricDisplayInformation.MetricType.LoadFrontEnd, mnr.getText()).create();
        DatasetBuilder loadBackEndDS = DatasetBuilder.start().data(artBackEnd, MetricDisplayInformation.MetricType.LoadBackEnd, mnr.getText()).create();
    	if (loadFrontEndDS == null) System.out.println("null loadDataFrontEnd");
    	LineChartBuilder loadChartBuilder = LineChartBuilder.start().addData(loadFrontEndDS).addData(loadBackEndDS).magnify();
        if (appFilteredMetricBuilder.hasRequestData(machine)) {
            loadChartBuilder.addData(DatasetBuilder.start().data(requestArtFrontEnd, MetricDisplayInformation.MetricType.LoadRequest, machine.getName()).create());
        }
        contentPane.add(loadChartBuilder.chart(), "h 100!, w 144!");


    	MetricField metricField = machine.getMetricField(MetricDisplayInformation.MetricType.Cpu);
        // Only CPU data is checked, so the memory chart is added whenever CPU has data, whatever
        // memory holds.
        if (metricField.metric.hasData()) {
        	contentPane.add(LineChartBuilder.start().data(metricField, mnr.getText()).magnify().chart(), "h 80!, w 115!");

        	MetricField memField = machine.getMetricField(MetricDisplayInformation.MetricType.Memory);
        	contentPane.add(LineChartBuilder.start().data(memField, mnr.getText()).magnify().chart(), "h 80!, w 115!, aligny bottom, wrap");
        } else {
        	// When there are no CPU or memory charts, the glue fills the two cells they would use,
        	// and wrap ends the chart row.
        	contentPane.add(Box.createVerticalGlue(), "span 2, wrap");
        }

        JLabel loadLabel = new JLabel(Labeler.formatHtml(MetricDisplayInformation.MetricType.Load));
        loadLabel.setBorder(BorderFactory.createEmptyBorder(5, 10, 5, 0));
        contentPane.add(loadLabel, "growx");

        // Repeats the earlier check so that the captions line up under the charts above them, or
        // glue fills their two cells.
        if (metricField.metric.hasData()) {
        	JLabel cpuLabel = new JLabel(Labeler.formatHtml(MetricDisplayInformation.MetricType.Cpu));
        	cpuLabel.setBorder(BorderFactory.createEmptyBorder(5, 10, 5, 0));
        	contentPane.add(cpuLabel, "growx");

        	JLabel memLabel = new JLabel(Labeler.formatHtml(MetricDisplayInformation.MetricType.Memory));
        	memLabel.setBorder(BorderFactory.createEmptyBorder(5, 10, 5, 0));
        	contentPane.add(memLabel, "growx, wrap");
        } else {
        	contentPane.add(Box.createVerticalGlue(), "span 2, wrap");
        }

    	// The split puts the legend and the filter note together in one spanned cell.
    	contentPane.add(AFullDetailsTab.createLegendPanel(appFilteredMetricBuilder.hasRequestData(machine)), "span, split 2");
    	contentPane.add(new BlueLabel("Data in charts is filtered by view"));
    
    	// The summary is built in this order: the bold display text, the VM name when present, and
    	// every IPv4 address. The bold tag is closed before any zone or VM details.
    	String summaryText = "<html><b>" + mnr.getText();
    	if (mnr.isVM() && (mnr.getVMName() != null)) {
    		summaryText += "<br/>" + mnr.getVMName();
    	}
    	for (IPv4 ip : mnr.getIPv4s()) {
    		summaryText += "<br/>" + ip.toString();
    	}
    	if (mnr.hasZones()) {
    		summaryText += "</b><br/>" + mnr.getMachineDetailsZonesInfo();
    	}
    	if (mnr.isVM()) {
    		summaryText += "</b><br/>" + mnr.getMachineDetailsVMInfo();
    	}

    	infoPane.add(new JLabel(summaryText), "span");
    }

    @Override
    public String getTitle() {
    	// Gives "Virtual Machine Summary - name" for a VM and "Machine Summary - name" otherwise.
    	String title = "";
    	if (mnr.isVM()) {
    		title += "Virtual ";
    	}
    	title += "Machine Summary - ";
    	title += mnr.getText();
        return title;
    }
}
