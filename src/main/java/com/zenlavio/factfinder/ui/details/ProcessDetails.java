/*
 * Builds the Swing summary panel for one process: a three-column grid of response-time and load
 * charts, a nested panel of key/value details, and an info pane that shows the process name and
 * description. Request series are added only when the mapper's app-filtered metric builder reports
 * request data. CPU and memory charts and their captions appear only when the process's machine
 * has ever had an agent connected. A chart gets a caption only when its builder returned a
 * BlueChartPanel; otherwise that cell is left empty or filled with glue. getSmallPidList shortens
 * a pool's PID list for the details panel.
 */
package com.zenlavio.factfinder.ui.details;

import com.zenlavio.factfinder.model.metric.MetricDisplayInformation;
import com.zenlavio.factfinder.model.metric.MetricField;
import com.zenlavio.factfinder.model.metric.derived.AverageResponseTimeMetric;
import com.zenlavio.factfinder.ui.charts.BlueChartPanel;
import com.zenlavio.factfinder.ui.charts.DatasetBuilder;
import com.zenlavio.factfinder.ui.charts.LineChartBuilder;
import com.zenlavio.factfinder.ui.components.VariableHeightHtmlLabel;
import com.zenlavio.factfinder.ui.fulldetails.tab.AFullDetailsTab;
import com.zenlavio.factfinder.ui.model.AppFilteredMetricBuilder;
import com.zenlavio.factfinder.ui.model.YFilesModelMapper;
import com.zenlavio.factfinder.ui.plaf.ZenlaVioColors;
import com.zenlavio.factfinder.ui.util.Labeler;
import com.zenlavio.util.BlueStringUtils;
import com.zenlavio.util.CollectionUtils;

import java.awt.Color;
import java.util.Collection;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

/**
 * Panel containing metrics for a single Process
 */
public class ProcessDetails extends ABlueDetailsPanel {
    /**
     * Kept after construction so that getTitle can read the pool flag, the name and the machine.
     */
    private final com.zenlavio.factfinder.model.Process proc;

    public ProcessDetails(final com.zenlavio.factfinder.model.Process proc, final YFilesModelMapper yFilesModelMapper) {
        this.proc = proc;
        setLayout(new MigLayout("flowy, ins 0, gap 0"));

        // With "wrap 3", a row ends after three cells unless an explicit wrap or newline ends it
        // sooner, and the code below depends on this.
        JPanel contentPane = new JPanel(new MigLayout("wrap 3", "", "[align bottom]0[]10[align bottom]0[]"));
    	
    	JPanel infoPane = new JPanel(new MigLayout());

    	contentPane.setBackground(Color.WHITE);
        contentPane.setOpaque(true);
        infoPane.setBorder(BorderFactory.createMatteBorder(1, 0, 0, 0, ZenlaVioColors.DARK_GRAY_40));

        add(contentPane);
        add(infoPane, "growx, growy");
        
        final AppFilteredMetricBuilder appFilteredMetricBuilder = yFilesModelMapper.getAppFilteredMetricBuilder();

        AverageResponseTimeMetric responseArtFrontEnd = appFilteredMetricBuilder.getResponseArtFrontEnd(proc);
        AverageResponseTimeMetric artBackEnd = appFilteredMetricBuilder.getArtBackEnd(proc);
        // Stays null unless request data exists, and the load chart reuses it only under the same
        // check.
        AverageResponseTimeMetric requestArtFrontEnd = null;

    	DatasetBuilder avgARTFrontEndDS = DatasetBuilder.start().data(responseArtFrontEnd, MetricDisplayInformation.MetricType.AverageResponseTimeFrontEnd, proc.getName()).create();
    	DatasetBuilder maxARTFrontEndDS = DatasetBuilder.start().data(responseArtFrontEnd, MetricDisplayInformation.MetricType.MaxResponseTimeFrontEnd, proc.getName()).create();
    	DatasetBuilder avgARTBackEndDS = DatasetBuilder.start().data(artBackEnd, MetricDisplayInformation.MetricType.AverageResponseTimeBackEnd, proc.getName()).create();
    	DatasetBuilder maxARTBackEndDS = DatasetBuilder.start().data(artBackEnd, MetricDisplayInformation.MetricType.MaxResponseTimeBackEnd, proc.getName()).create();
    	LineChartBuilder artChartBuilder = LineChartBuilder.start().addData(avgARTFrontEndDS).addData(maxARTFrontEndDS.dashed().optional(true)).addData(avgARTBackEndDS).addData(maxARTBackEndDS.dashed().optional(true)).magnify();
        if(appFilteredMetricBuilder.hasRequestData(proc)) {
        	requestArtFrontEnd = appFilteredMetricBuilder.getRequestArtFrontEnd(proc);
            DatasetBuilder avgARTRequestDS = DatasetBuilder.start().data(requestArtFrontEnd, MetricDisplayInformation.MetricType.AverageResponseTimeRequest, proc.getName()).create();
            DatasetBuilder maxARTRequestDS = DatasetBuilder.start().data(requestArtFrontEnd, MetricDisplayInformation.MetricType.MaxResponseTimeRequest, proc.getName()).create();
            artChartBuilder.addData(avgARTRequestDS);
            artChartBuilder.addData(maxARTRequestDS.dashed().optional(true));
        }
        JPanel artChart = artChartBuilder.chart();
        contentPane.add(artChart, "h 100!, w 144!, aligny bottom");

        // process details in their own nested panel
        JPanel descPane = new JPanel(new MigLayout("wrap 1, ins 0, gap 0 0"));
        descPane.setBackground(Color.WHITE);
        // Fills descPane with key and value labels and leaves out any row whose value is empty, so
        // the panel's height varies from one process to another.
        createDetailsPanel(proc, descPane);
        // Takes columns two and three across two rows, beside the response-time chart and its
        // caption.
        contentPane.add(descPane, "spanx 2, spany 2, aligny top, wrap");
        
        // The caption is added only when the builder returned a BlueChartPanel; for any other
        // panel type the caption cell is simply not filled.
        if (artChart instanceof BlueChartPanel) {
            JLabel artLabel = new JLabel(Labeler.formatHtml(MetricDisplayInformation.MetricType.AverageResponseTime));
            artLabel.setBorder(BorderFactory.createEmptyBorder(5, 10, 5, 0));
            contentPane.add(artLabel, "growx, span");
        }

        DatasetBuilder loadFrontEndDS = DatasetBuilder.start().data(responseArtFrontEnd, MetricDisplayInformation.MetricType.LoadFrontEnd, proc.getName()).create();
        DatasetBuilder loadBackEndDS = DatasetBuilder.start().data(artBackEnd, MetricDisplayInformation.MetricType.LoadBackEnd, proc.getName()).create();
    	LineChartBuilder loadChartBuilder = LineChartBuilder.start().addData(loadFrontEndDS).addData(loadBackEndDS).magnify();
        if (appFilteredMetricBuilder.hasRequestData(proc)) {
            loadChartBuilder.addData(DatasetBuilder.start().data(requestArtFrontEnd, MetricDisplayInformation.MetricType.LoadRequest, proc.getName()).create());
        }
        JPanel loadChart = loadChartBuilder.chart();
        // The newline starts the second chart row, whether or not the caption above was added.
        contentPane.add(loadChart, "h 100!, w 144!, newline");

        // This view decides whether to show CPU and memory by agent connection on the machine, not
        // by whether the data is present as the machine view does.
        if (proc.getMachine().hasAgentEverConnected()) {
            MetricField metricField = proc.getMetricField(MetricDisplayInformation.MetricType.Cpu);
            contentPane.add(LineChartBuilder.start().data(metricField, proc.getName()).magnify().chart(), "h 80!, w 115!");

            MetricField memField = proc.getMetricField(MetricDisplayInformation.MetricType.Memory);
            contentPane.add(LineChartBuilder.start().data(memField, proc.getName()).magnify().chart(), "h 80!, w 115!, aligny bottom");
        }
        
        if (loadChart instanceof BlueChartPanel) {
            JLabel loadLabel = new JLabel(Labeler.formatHtml(MetricDisplayInformation.MetricType.Load));
            loadLabel.setBorder(BorderFactory.createEmptyBorder(5, 10, 5, 0));
            contentPane.add(loadLabel, "growx, newline");
        } else {
        	// The glue keeps a component in the caption position so that the CPU and memory
        	// captions still start a new row.
        	contentPane.add(Box.createVerticalGlue(), "newline");
        }

        if (proc.getMachine().hasAgentEverConnected()) {
        	JLabel cpuLabel = new JLabel(Labeler.formatHtml(MetricDisplayInformation.MetricType.Cpu));
        	cpuLabel.setBorder(BorderFactory.createEmptyBorder(5, 10, 5, 0));
        	contentPane.add(cpuLabel, "growx");

        	JLabel memLabel = new JLabel(Labeler.formatHtml(MetricDisplayInformation.MetricType.Memory));
        	memLabel.setBorder(BorderFactory.createEmptyBorder(5, 10, 5, 0));
        	contentPane.add(memLabel, "growx, wrap");
        } else {
        	// The glue fills the two caption cells that the CPU and memory labels would take.
        	contentPane.add(Box.createVerticalGlue(), "span 2, wrap");
        }
        
        contentPane.add(AFullDetailsTab.createLegendPanel(appFilteredMetricBuilder.hasRequestData(proc)), "span, split 2, wrap");
        
        // write out process name and description to infoPane
    	String summaryText = "<html><b>" + proc.getName();
    	// The description is optional, so a process without one shows only its bold name.
    	if (proc.getProcessDescription() != null) {
    		summaryText += " - " + proc.getProcessDescription();
    	}
        infoPane.add(new VariableHeightHtmlLabel(summaryText, 344), "newline");
    }


    /**
     * Adds rows in a fixed order: group, PID or PIDs, ports, then zone. A pool shows a shortened
     * PID list ending in "(N more)", while a single process shows one PID. When both port
     * collections are empty, a single "Ports: none" row replaces both port rows. The zone row is
     * labelled with the short name of the machine's zone type.
     */
    private void createDetailsPanel(final com.zenlavio.factfinder.model.Process proc, final JPanel configPane) {
        addKeyValueText(configPane, "Process Group", proc.getGroupGivenName());
        if (proc.isProcessPool()) {
            addKeyValueText(configPane, "PIDs", getSmallPidList(proc, true));
        } else {
            addKeyValueText(configPane, "PID", proc.getOneRealPidString());
        }

        final Collection<String> tPorts = proc.getTransactionalPortsWithIpUnlessWildcard();
        final Collection<String> ntPorts = proc.getNonTransactionalPortsWithIpUnlessWildcard();

        if (tPorts.isEmpty() && ntPorts.isEmpty()) {
            addKeyValueText(configPane, "Ports", "none");
        } else {
            addKeyValueText(configPane, "Transactional Ports", CollectionUtils.toSimpleCommaSeparatedList(tPorts, 10));
            addKeyValueText(configPane, "Non-Transactional Ports", CollectionUtils.toSimpleCommaSeparatedList(ntPorts, 10));
        }

        //Zones
        if (proc.hasZoneId()) {
            addKeyValueText(configPane, proc.getMachine().getZoneType().getShortName(), proc.getProcessZoneNamePossiblyGlobal());
        }
    }

    /**
     * Adds nothing when BlueStringUtils.isEmpty reports the value empty. Otherwise it adds a plain
     * key label and then a bold value label 220 wide, and descPane's "wrap 1" places each on its
     * own row.
     */
    private void addKeyValueText(final JPanel configPane, final String key, final String value) {
        if (!BlueStringUtils.isEmpty(value)) {
            configPane.add(new JLabel(key));
            configPane.add(new VariableHeightHtmlLabel("<html><b>" + value, 220), "gap bottom 5, wrap");
        }
    }

    @Override
    public String getTitle() {
    	// Gives, for example, "Process Pool Summary - name on host" for a pool and "Process
    	// Summary - name on host" otherwise.
    	String title = "Process";
    	if (proc.isProcessPool()) {
    		title += " Pool ";
    	} else {
    		title += " ";
    	}
    	title += "Summary - ";
        title += proc.getName();
        title += " on ";
        title += proc.getMachine().getName();
        return title;
    }

    /**
     * Joins the sampled PIDs and compares their count with the number of live processes. With 3
     * sampled PIDs and 7 live processes, diff is 4, so showMore appends ", (4 more)" and otherwise
     * "..." is appended. When diff is zero or negative, nothing is added.
     */
    public static String getSmallPidList(final com.zenlavio.factfinder.model.Process proc, final boolean showMore) {
        final Set<Integer> pids = proc.getSomeRealPids();
        String retval = CollectionUtils.toSimpleCommaSeparatedList(pids);
        int diff = proc.getNumLiveProcesses() - pids.size();
        if (diff > 0) {
            if (showMore) {
                retval += ", (" + diff + " more)";
            } else {
                retval += "...";
            }
        }
        return retval;
    }
}
