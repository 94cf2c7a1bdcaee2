/*
 * Adds an application performance section to a single report, and skips it when the report has no
 * application policy or the policy is a machine-view one. addPages resolves the Application from
 * the policy and the report's model graph and builds one full-width table headed with the
 * application's primary label. It then appends two nested tables: a row of charts, and a numbers
 * table with an application summary row followed by one row per root process. Cell creation,
 * formatting and chart drawing come from helpers inherited through PerfSingleBuilder.
 */
package com.zenlavio.factfinder.ui.report.single.perf;

import com.zenlavio.factfinder.model.application.Application;
import com.zenlavio.factfinder.model.metric.MetricDisplayInformation;
import com.zenlavio.factfinder.model.metric.MetricDisplayInformation.MetricType;
import com.zenlavio.factfinder.model.metric.derived.AverageResponseTimeMetric;
import com.zenlavio.factfinder.model.policy.ApplicationPolicy;
import com.zenlavio.factfinder.ui.charts.loadcurves.LoadCurveGenerator;
import com.zenlavio.factfinder.ui.report.single.SingleReport;
import com.zenlavio.factfinder.ui.util.Labeler;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Element;
import com.lowagie.text.Phrase;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;

import org.jfree.chart.JFreeChart;

public class AppPerfSingleBuilder extends PerfSingleBuilder {

    public static void addPages(SingleReport singleReport) throws DocumentException {
        ApplicationPolicy appPolicy = singleReport.getApplicationPolicy();
        // Returning here leaves the document untouched, so no application section appears for a
        // null or machine-view policy.
        if (appPolicy == null || appPolicy.isMachineViewPolicy()) {
            return;
        }

        // The resolved application's primary label titles the section and also heads the numbers
        // table.
        Application app = Application.findOrCreateApplication(appPolicy, singleReport.getModelGraph());
        PdfPTable fullTable = createFullWidthTableWithSectionHeader("Application: " + app.getPrimaryLabel());
        
        // The chart table is added before the numbers table, so the charts appear above the
        // numbers inside the full-width table.
        fullTable.addCell(createChartTable(singleReport, app));
        fullTable.addCell(createNumbersTable(singleReport, app));

        singleReport.getDoc().add(fullTable);
    }

    private static PdfPTable createChartTable(
            SingleReport singleReport,
            Application app) {
        // Five columns weighted 1, .5, 1, .5, 1 (total 4) give three chart columns of 25% each,
        // separated by two spacer columns of 12.5% each.
        PdfPTable table = createAbsoluteWidthTable(new float[] { 1, .5f, 1, .5f, 1});
        // The header row interleaves three chart titles with two empty labels, filling the five
        // columns exactly.
        addChartHeaderText(table, MetricType.LoadCurve);
        addLabelHeaderText(table, "");
        addChartHeaderText(table, MetricType.AverageResponseTimeFrontEnd);
        addLabelHeaderText(table, "");
        addChartHeaderText(table, MetricType.LoadFrontEnd);
        // Marking the first row as a header makes it repeat if the table splits across pages.
        table.setHeaderRows(1);
        
        AverageResponseTimeMetric appMetric = app.getArtMetric();

        // The load curve is built from the application's average-response-time metric, pairing
        // Load with AverageResponseTime.
        JFreeChart curveChart = LoadCurveGenerator.createChart(appMetric, MetricType.Load, MetricType.AverageResponseTime);
        // The chart is sized to the table's current cell width, the same width addChart uses for
        // the other two charts.
        addChartToTable(table, singleReport.getWriter(), curveChart, getCellWidth(table), false);
        addEmptyText(table);
        // These charts plot the same metric as the load curve, once for AverageResponseTime and
        // once for Load, matching the header titles above them.
        addChart(singleReport, table, appMetric, MetricType.AverageResponseTime);
        addEmptyText(table);
        addChart(singleReport, table, appMetric, MetricType.Load);
        addEmptyText(table);
        return table;
    }

    /**
     * Builds a header cell from the metric's label as formatted by Labeler.formatSimpleNewline,
     * right-aligned with 12 points of right padding.
     */
    private static void addChartHeaderText(PdfPTable table, MetricDisplayInformation metricType) {
        PdfPCell headerCell = createHeaderCell(Labeler.formatSimpleNewline(metricType), BG_COLOR_LABEL, -1);
        headerCell.setPaddingRight(12);
        headerCell.setHorizontalAlignment(Element.ALIGN_RIGHT);
        table.addCell(headerCell);
    }

    private static PdfPTable createNumbersTable(
            SingleReport singleReport,
            Application app)
    throws DocumentException
    {
        PdfPTable table = createStatsHeaderTable("Application/Root Processes");
        // The first two rows are marked to repeat when the table spans pages.
        table.setHeaderRows(2);
        
        // The summary row has nine cells: the label, five values from the application's metric
        // (server and read-wait are passed as null), then three empty cells.
        addValueHeaderText(table, app.getPrimaryLabel());
        addStatsForMachineOrAcrossGroups(table, app.getArtMetric(), null, null);
        addValueHeaderText(table, "");
        addValueHeaderText(table, "");
        addValueHeaderText(table, "");
        
        // Each root process gets a nine-cell row in the order returned by getSortedProcesses,
        // labelled "name on machine" and indented by 30 points.
        for (com.zenlavio.factfinder.model.Process proc : getSortedProcesses(app.getAppContents().getRoots())) {
            addIndentedPhrase(table, new Phrase(proc.getName() + " on " + proc.getMachine().getName()), 30f);
            addSimpleNumber(table, proc.getAverageResponseTimeToClientsMetric(), MetricType.AverageResponseTime);
            addSimpleNumber(table, proc.getAverageResponseTimeToClientsMetric(), MetricType.Load);
            addSimpleNumber(table, proc.getAverageResponseTimeFromServersMetric(), MetricType.AverageResponseTime);
            addSimpleNumber(table, proc.getAverageResponseTimeFromServersMetric(), MetricType.Load);
            addSimpleNumber(table, proc.getReadWaitMetric(), MetricType.FailedConnections);
            addSimpleNumber(table, proc.getNetworkRollupMetric(), MetricType.NetworkIo);
            addSimpleNumber(table, proc.getProcessResourceMetric(), MetricType.Cpu);
            // Memory is shown only for machines known to be Windows; the empty cell otherwise
            // keeps the row at nine cells so later rows stay aligned.
            if (proc.getMachine().isDefinitelyWindows()) {
                addSimpleNumber(table, proc.getProcessResourceMetric(), MetricType.Memory);
            } else {
                addSimpleText(table, "");
            }
        }
        return table;
    }

}
