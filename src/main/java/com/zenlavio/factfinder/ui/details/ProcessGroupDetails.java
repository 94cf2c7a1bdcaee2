/*
 * Builds the details panel for a process group: a white top grid with response-time and load line
 * charts, a summary of the group's process names and zone, optional CPU and memory charts, chart
 * captions and a legend, over a bordered bottom strip showing the group name. The constructor does
 * all of the layout, and MigLayout places each cell by the order of the add calls and their wrap,
 * newline and span constraints, so reordering them moves cells between rows. Request-based series
 * are added to both charts, and the legend changes, only when the metric builder reports request
 * data for the group. createDetailsPanel fills the summary column and bumps the inherited
 * column2TextRows counter, and getTitle joins the group and machine names.
 */
package com.zenlavio.factfinder.ui.details;

import static com.zenlavio.factfinder.model.metric.MetricDisplayInformation.MetricType.AverageResponseTimeBackEnd;
import static com.zenlavio.factfinder.model.metric.MetricDisplayInformation.MetricType.AverageResponseTimeFrontEnd;
import static com.zenlavio.factfinder.model.metric.MetricDisplayInformation.MetricType.AverageResponseTimeRequest;
import static com.zenlavio.factfinder.model.metric.MetricDisplayInformation.MetricType.LoadBackEnd;
import static com.zenlavio.factfinder.model.metric.MetricDisplayInformation.MetricType.LoadFrontEnd;
import static com.zenlavio.factfinder.model.metric.MetricDisplayInformation.MetricType.LoadRequest;
import static com.zenlavio.factfinder.model.metric.MetricDisplayInformation.MetricType.MaxResponseTimeBackEnd;
import static com.zenlavio.factfinder.model.metric.MetricDisplayInformation.MetricType.MaxResponseTimeFrontEnd;
import static com.zenlavio.factfinder.model.metric.MetricDisplayInformation.MetricType.MaxResponseTimeRequest;

import com.zenlavio.factfinder.model.Process;
import com.zenlavio.factfinder.model.ProcessGroup;
import com.zenlavio.factfinder.model.metric.MetricDisplayInformation;
import com.zenlavio.factfinder.model.metric.MetricField;
import com.zenlavio.factfinder.model.metric.derived.AverageResponseTimeMetric;
import com.zenlavio.factfinder.ui.charts.BlueChartPanel;
import com.zenlavio.factfinder.ui.charts.DatasetBuilder;
import com.zenlavio.factfinder.ui.charts.LineChartBuilder;
import com.zenlavio.factfinder.ui.components.BlueLabel;
import com.zenlavio.factfinder.ui.components.VariableHeightHtmlLabel;
import com.zenlavio.factfinder.ui.fulldetails.tab.AFullDetailsTab;
import com.zenlavio.factfinder.ui.model.AppFilteredMetricBuilder;
import com.zenlavio.factfinder.ui.model.YFilesModelMapper;
import com.zenlavio.factfinder.ui.plaf.ZenlaVioColors;
import com.zenlavio.factfinder.ui.util.Labeler;

import java.awt.Color;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class ProcessGroupDetails extends ABlueDetailsPanel {
    private final ProcessGroup group;
    /**
     * Number of named processes listed in the summary; processes reached after that many names are
     * only counted as additional.
     */
    private static final int MAX_DISPLAY_COUNT = 5;

    public ProcessGroupDetails(ProcessGroup group, YFilesModelMapper mapper) {
        this.group = group;
        // flowy stacks top above bottom with no insets or gaps between them.
        this.setLayout(new MigLayout("flowy, ins 0, gap 0"));

        // The four row constraints pair a bottom-aligned chart row with a caption row directly
        // under it (0 gap), and put 10 pixels between the first pair and the second.
        JPanel top = new JPanel(new MigLayout("", "", "[align bottom]0[]10[align bottom]0[]"));
        JPanel bottom = new JPanel(new MigLayout());
        top.setBackground(Color.WHITE);
        top.setOpaque(true);
        bottom.setBorder(BorderFactory.createMatteBorder(1, 0, 0, 0, ZenlaVioColors.DARK_GRAY_40));

        add(top);
        // The bottom strip grows to take whatever space the top grid leaves.
        add(bottom, "growx, growy");

        // First row: server side response time.

        AppFilteredMetricBuilder builder = mapper.getAppFilteredMetricBuilder();
        AverageResponseTimeMetric avgResponseMetricFront = builder.getResponseArtFrontEnd(group);
        AverageResponseTimeMetric avgResponseMetricBack = builder.getArtBackEnd(group);
        // Each metric feeds two series, its average and its maximum; the maximum series are made
        // dashed and optional below.
        DatasetBuilder avg = DatasetBuilder.start().
                data(avgResponseMetricFront, AverageResponseTimeFrontEnd, group.getName()).create();
        DatasetBuilder max = DatasetBuilder.start().
                data(avgResponseMetricFront, MaxResponseTimeFrontEnd, group.getName()).create();
        DatasetBuilder avg1 = DatasetBuilder.start().
                data(avgResponseMetricBack, AverageResponseTimeBackEnd, group.getName()).create();
        DatasetBuilder avg2 = DatasetBuilder.start().
                data(avgResponseMetricBack, MaxResponseTimeBackEnd, group.getName()).create();
        LineChartBuilder builder1 = LineChartBuilder.start().addData(avg)
                .addData(max.dashed().optional(true))
                .addData(avg1).addData(avg2.dashed().optional(true))
                .magnify();

        // Stays null unless request data exists; the second hasRequestData check must give the
        // same answer, or the load section would pass this null metric into a dataset.
        AverageResponseTimeMetric avgResponseMetricRequest = null;
        if (builder.hasRequestData(group)) {
            avgResponseMetricRequest = builder.getRequestArtFrontEnd(group);
            DatasetBuilder avg3 = DatasetBuilder.start().
                    data(avgResponseMetricRequest, AverageResponseTimeRequest, group.getName()).create();
            DatasetBuilder avg4 = DatasetBuilder.start().
                    data(avgResponseMetricRequest, MaxResponseTimeRequest, group.getName()).create();
            builder1.addData(avg3);
            builder1.addData(avg4.dashed().optional(true));
        }
        JPanel chart1 = builder1.chart();
        // Fixed 100 by 144 chart in the first cell of row 0.
        top.add(chart1, "h 100!, w 144!, aligny bottom");

        // Second row: group summary.

        final JPanel groupSummary = new JPanel(new MigLayout("wrap 1, ins 0, gap 0 0"));
        groupSummary.setBackground(Color.WHITE);
        createDetailsPanel(group, groupSummary);

        // The summary spans columns 1 and 2 across rows 0 and 1; wrap ends row 0 so the caption
        // lands in row 1 under the chart.
        top.add(groupSummary, "spanx 2, spany 2, aligny top, wrap");
        // The caption is added only when the built chart is a BlueChartPanel; otherwise row 1 has
        // no caption under the chart.
        if (chart1 instanceof BlueChartPanel) {
            JLabel avgLabel = new JLabel(Labeler.formatHtml(MetricDisplayInformation.MetricType.AverageResponseTime));
            avgLabel.setBorder(BorderFactory.createEmptyBorder(5, 10, 5, 0));
            top.add(avgLabel, "growx, span");
        }

        // Third row: server side load.

        DatasetBuilder load1 = DatasetBuilder.start().
                data(avgResponseMetricFront, LoadFrontEnd, group.getName()).create();
        DatasetBuilder load2 = DatasetBuilder.start().
                data(avgResponseMetricBack, LoadBackEnd, group.getName()).create();
        LineChartBuilder lineChartBuilder2 = LineChartBuilder.start().addData(load1)
                .addData(load2).magnify();
        if (builder.hasRequestData(group)) {
            DatasetBuilder load3 = DatasetBuilder.start().
                    data(avgResponseMetricRequest, LoadRequest, group.getName()).create();
            lineChartBuilder2.addData(load3);
        }
        JPanel chart2 = lineChartBuilder2.chart();
        // newline starts row 2 in column 0, below the response-time caption.
        top.add(chart2, "h 100!, w 144!, newline");

        // For machines whose agent has ever connected, the 4th row is CPU and Memory metrics.

        if (group.getMachine().hasAgentEverConnected()) {
            MetricField cpu = group.getMetricField(MetricDisplayInformation.MetricType.Cpu);
            top.add(LineChartBuilder.start().data(cpu, group.getName()).magnify().chart(), "h 80!, w 115!");
            MetricField memory = group.getMetricField(MetricDisplayInformation.MetricType.Memory);
            top.add(LineChartBuilder.start().data(memory, group.getName()).magnify().chart(), "h 80!, w 115!, aligny bottom, wrap");
        } else {
            top.add(Box.createVerticalGlue(), "span 2, wrap");
        }

        // 5th row: chart labels and legend.

        if (chart2 instanceof BlueChartPanel) {
            JLabel loadLabel = new JLabel(Labeler.formatHtml(MetricDisplayInformation.MetricType.Load));
            loadLabel.setBorder(BorderFactory.createEmptyBorder(5, 10, 5, 0));
            top.add(loadLabel, "growx, newline");
        } else {
            top.add(Box.createVerticalGlue(), "newline");
        }
        if (group.getMachine().hasAgentEverConnected()) {
            JLabel cpuLabel = new JLabel(Labeler.formatHtml(MetricDisplayInformation.MetricType.Cpu));
            cpuLabel.setBorder(BorderFactory.createEmptyBorder(5, 10, 5, 0));
            top.add(cpuLabel, "growx");
            JLabel memLabel = new JLabel(Labeler.formatHtml(MetricDisplayInformation.MetricType.Memory));
            memLabel.setBorder(BorderFactory.createEmptyBorder(5, 10, 5, 0));
            top.add(memLabel, "growx, wrap");
        } else {
            top.add(Box.createVerticalGlue(), "span 2, wrap");
        }
        // The legend variant follows the same hasRequestData answer that decided whether request
        // series were charted.
        JPanel panel = AFullDetailsTab.createLegendPanel(builder.hasRequestData(group));
        // split 2 lets the legend and the label added next share one cell spanning the row.
        top.add(panel, "span, split 2");
        top.add(new BlueLabel("Data in charts is filtered by view"));

        String name = group.getName();
        name = "<html><b>" + name;
        bottom.add(new VariableHeightHtmlLabel(name, 344));
    }

    /**
     * Walks the processes once, sorting each into listed names, unnamed ones or additional ones.
     * The panel wraps after every component, so each caption or blank spacer sits on its own line
     * above its value. Example: seven named processes list five names and then "2 additional
     * processes"; the names A, empty, B list A and B and then "(1 process with an unknown name)".
     */
    public void createDetailsPanel(ProcessGroup group, final JPanel groupSummary) {
        int noPublicName = 0;
        int publicName = 0;
        int additional = 0;
        for (Process p : group.getProcesses()) {
            if (publicName >= MAX_DISPLAY_COUNT) {
                // Once five names are listed, every further process is only counted.
                additional++;
            } else if (p.getName() == null || p.getName().equals("")) {
                // Null or empty names are only counted, and only while fewer than five names are
                // listed.
                noPublicName++;
            } else {
                // A process that is both faded and new gets the removed suffix, since faded is
                // checked first.
                String suffix = "";
                if (p.isFaded()) {
                    suffix = " (recently removed)";
                } else if (p.isNew()) {
                    suffix = " (recently added)";
                }
                // Only the first listed name gets the "All Processes" caption; later names get an
                // empty spacer label in its place.
                if (publicName == 0) {
                    groupSummary.add(new JLabel("All Processes"));
                } else {
                    groupSummary.add(new JLabel(""));
                }
                String name = "<html><b>" + p.getName() + " " + suffix;
                groupSummary.add(new VariableHeightHtmlLabel(name, 220), "wrap");
                // publicName counts names already added. Processes after the fifth name are
                // neither listed nor counted as unnamed, only counted as additional.
                publicName++;
            }

        }
        if (additional > 0) {
            groupSummary.add(new JLabel(""));
            String name = "<html><b>" + additional + " additional processes";
            groupSummary.add(new VariableHeightHtmlLabel(name, 220), "wrap");
        }
        // The unknown-name note is dropped once five names are listed. Example: an unnamed process
        // followed by six named ones gives noPublicName 1, publicName 5 and additional 1, so only
        // the additional line appears.
        if (noPublicName > 0 && publicName < MAX_DISPLAY_COUNT) {
            groupSummary.add(new JLabel(""));
            // Singular or plural wording; the closing parenthesis pairs with the one opened on the
            // next line.
            String sProcess = (noPublicName == 1 ?
                    " process with an unknown name)" : " processes with unknown names)");
            String name = "<html><b>(" + noPublicName + sProcess;
            groupSummary.add(new VariableHeightHtmlLabel(name, 220), "wrap");
            column2TextRows++;
        }
        // The zone row is added only when a zone name exists; its caption is the machine's
        // zone-type short name, with 5 pixels of extra space above it.
        if (group.getGroupZoneNamePossiblyGlobal() != null) {
            groupSummary.add(new JLabel(group.getMachine().getZoneType().getShortName()), "gap top 5");
            String zoneName = "<html><b>" + group.getGroupZoneNamePossiblyGlobal();
            groupSummary.add(new VariableHeightHtmlLabel(zoneName, 220), "wrap");
            column2TextRows++;
        }
    }

    /**
     * Example: group "web" on machine "host1" gives "Process Group Summary - web on host1".
     */
    @Override
    public String getTitle() {
        String out = "Process Group Summary";
        out += " - " + group.getName() + " on ";
        out += group.getMachine().getName();
        return out;
    }
}
