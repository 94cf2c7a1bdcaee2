/*
 * Shared cell helpers for the single-report performance pages, extending PerformanceReportBuilder.
 * Subclasses call them to append cells in row order, and since a PdfPTable fills its rows left to
 * right, callers depend on how many cells each helper adds: five for
 * addStatsForMachineOrAcrossGroups and eight for addStatsForProcessGroup. Metric values are
 * rendered through getReportValueText and charts through addImageToTable, both inherited.
 */
package com.zenlavio.factfinder.ui.report.single.perf;

import com.zenlavio.factfinder.model.Machine;
import com.zenlavio.factfinder.model.ProcessGroup;
import com.zenlavio.factfinder.model.metric.IMetric;
import com.zenlavio.factfinder.model.metric.MetricDisplayInformation;
import com.zenlavio.factfinder.model.metric.MetricDisplayInformation.MetricType;
import com.zenlavio.factfinder.ui.report.PerformanceReportBuilder;
import com.zenlavio.factfinder.ui.report.single.SingleReport;
import com.lowagie.text.Chunk;
import com.lowagie.text.Element;
import com.lowagie.text.Font;
import com.lowagie.text.Phrase;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;

import java.util.ArrayList;

public class PerfSingleBuilder extends PerformanceReportBuilder {

    /**
     * Relative weights for five-column tables: the first column gets 2/6 (about 33%) of the width
     * and each of the others 1/6 (about 17%).
     */
    protected static final float [] RELATIVE_COLUMN_WIDTHS_5 = new float[] { 2, 1, 1, 1, 1 };

    /**
     * Adds five header-style value cells: client response time and load, server response time and
     * load, and read wait shown as failed connections. AppPerfSingleBuilder passes null for the
     * server and read-wait metrics, so how a null metric renders is left to getReportValueText.
     */
    protected static void addStatsForMachineOrAcrossGroups(
            PdfPTable table,
            IMetric clientMetric,
            IMetric serverMetric,
            IMetric readWaitMetric)
    {
        addValueHeaderNumber(table, clientMetric, MetricType.AverageResponseTime);
        addValueHeaderNumber(table, clientMetric, MetricType.Load);
        addValueHeaderNumber(table, serverMetric, MetricType.AverageResponseTime);
        addValueHeaderNumber(table, serverMetric, MetricType.Load);
        addValueHeaderNumber(table, readWaitMetric, MetricType.FailedConnections);
    }

    /**
     * Header-style value cell with the value background, right-aligned so numbers line up in their
     * columns.
     */
    protected static void addValueHeaderNumber(PdfPTable table, IMetric metric, MetricDisplayInformation metricType) {
        PdfPCell headerCell = createHeaderCell(
                getReportValueText(metric, metricType),
                BG_COLOR_VALUE,
                -1);
        headerCell.setHorizontalAlignment(Element.ALIGN_RIGHT);
        table.addCell(headerCell);
    }

    /**
     * Adds eight plain cells for one process group. The memory cell is blank unless the group's
     * machine is known to be Windows, which keeps the count at eight either way.
     */
    protected static void addStatsForProcessGroup(SingleReport singleReport, PdfPTable table, ProcessGroup group) {
        addSimpleNumber(table, group.getAverageResponseTimeToClientsMetric(), MetricType.AverageResponseTime);
        addSimpleNumber(table, group.getAverageResponseTimeToClientsMetric(), MetricType.Load);
        addSimpleNumber(table, group.getAverageResponseTimeFromServersMetric(), MetricType.AverageResponseTime);
        addSimpleNumber(table, group.getAverageResponseTimeFromServersMetric(), MetricType.Load);
        addSimpleNumber(table, group.getReadWaitMetric(), MetricType.FailedConnections);
        addSimpleNumber(table, group.getNetworkRollupMetric(), MetricType.NetworkIo);
        addSimpleNumber(table, group.getProcessResourceRollupMetric(), MetricType.Cpu);
        if (group.getMachine().isDefinitelyWindows()) {
            addSimpleNumber(table, group.getProcessResourceRollupMetric(), MetricType.Memory);
        } else {
            addSimpleText(table, "");
        }
    }

    protected static void addSimpleNumber(
            PdfPTable table,
            IMetric metric,
            MetricDisplayInformation metricType)
    {
        PdfPCell valueCell = createSimpleCell(getReportValueText(metric, metricType));
        valueCell.setHorizontalAlignment(Element.ALIGN_RIGHT);
        table.addCell(valueCell);
    }

    /**
     * The chart is drawn at the table's current cell width, so a table's widths must be set before
     * charts go in; createResourcesTableForMachine sets its total width right after creating the
     * table.
     */
    protected static void addChart(
            SingleReport singleReport,
            PdfPTable table,
            IMetric metric,
            MetricDisplayInformation metricType)
    {
        float cellWidth = getCellWidth(table);
        addImageToTable(table, singleReport.getWriter(), metric, metricType, cellWidth, false);
    }

    protected static void addMiddleAlignedText(PdfPTable table, String text) {
        addMiddleAlignedPhrase(table, new Phrase(text));
    }

    protected static void addMiddleAlignedPhrase(PdfPTable table, Phrase phrase) {
        PdfPCell headerCell = createPhraseCell(phrase);
        headerCell.setVerticalAlignment(Element.ALIGN_MIDDLE);
        table.addCell(headerCell);
    }

    /**
     * Builds the machine-name phrase in 12-point bold by changing the font of each of its chunks,
     * and puts it in a borderless cell whose maximum colspan covers the whole row.
     */
    public static void addLargeHeader(PdfPTable table, Machine mach) {
        Phrase phrase = getMachineNamePhrase(mach);
        for (Chunk chunk : (ArrayList<Chunk>) phrase.getChunks()) {
            chunk.getFont().setSize(12);
            chunk.getFont().setStyle(Font.BOLD);
        }

        PdfPCell headerCell = new PdfPCell(phrase);
        headerCell.setColspan(Integer.MAX_VALUE);
        headerCell.setBorder(Rectangle.NO_BORDER);
        table.addCell(headerCell);

        // Make headers repeat.
        table.setHeaderRows(1);
    }
}
