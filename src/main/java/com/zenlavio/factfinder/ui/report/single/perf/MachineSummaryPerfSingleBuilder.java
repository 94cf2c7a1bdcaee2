/*
 * Adds one "Machine Performance Summary" page for each machine in the set. Each page stacks,
 * inside a one-column table, an ins/outs table (large machine header, then an "Overall" row of
 * client and server response-time and load charts) above a two-column row. That row pairs a grid
 * of resource charts with a text column of counts and status notes. The resources table gets an
 * absolute width computed from the page size and margins before any chart is added, because the
 * charts are sized from the table's cell width.
 */
package com.zenlavio.factfinder.ui.report.single.perf;

import com.zenlavio.factfinder.model.CompositeLink;
import com.zenlavio.factfinder.model.Machine;
import com.zenlavio.factfinder.model.metric.MetricDisplayInformation.MetricType;
import com.zenlavio.factfinder.ui.report.single.SingleReport;
import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;

import java.util.Set;

public class MachineSummaryPerfSingleBuilder extends PerfSingleBuilder {

    public static void addPages(SingleReport singleReport, Set<Machine> machines) throws DocumentException {
        for (Machine mach : machines) {
            Document doc = singleReport.getDoc();
            // The new page comes before each machine's table, so every summary starts on its own
            // page.
            doc.newPage();
            PdfPTable fullTable = createFullWidthTableWithSectionHeader("Machine Performance Summary");
            fullTable.getDefaultCell().setPaddingBottom(DEFAULT_PADDING_BOTTOM);
            
            PdfPTable topRow1col = new PdfPTable(1);
            topRow1col.getDefaultCell().setBorder(Rectangle.NO_BORDER);
            topRow1col.addCell(createInsOutsTableForMachine(singleReport, mach));
            
            float pageWidth = doc.getPageSize().getWidth();
            // Content width is the page width minus both margins; for example a 612-point page
            // with 36-point margins gives 540, so the resources table gets 540 × 0.7 = 378 points.
            float width = pageWidth - doc.leftMargin() - doc.rightMargin();
            // Column weights 0.7 and 0.3 follow RESOURCES_TABLE_WIDTH_PERCENT, the same share used
            // for the resources table's absolute width.
            PdfPTable resourcesAndStats = createAbsoluteWidthTable(new float[] { RESOURCES_TABLE_WIDTH_PERCENT / 100f, 1 - RESOURCES_TABLE_WIDTH_PERCENT / 100f });
            resourcesAndStats.addCell(createResourcesTableForMachine(
                    singleReport,
                    mach,
                    width * (RESOURCES_TABLE_WIDTH_PERCENT / 100f)));
            resourcesAndStats.addCell(createStatsTableForMachine(singleReport, mach));
            topRow1col.addCell(resourcesAndStats);

            fullTable.addCell(topRow1col);

            doc.add(fullTable);
        }
    }

    /**
     * The resources table's percentage share of the content width; it sets both the column weights
     * and the absolute width, so the two stay consistent.
     */
    static final float RESOURCES_TABLE_WIDTH_PERCENT = 70;

    /**
     * These four labels must stay in the same order as the charts in addMachineSparkData, since
     * each label heads the column its chart lands in.
     */
    private static void addMachineSparkLabels(PdfPTable table) {
        addLabelHeaderTextForNumber(table, MetricType.AverageResponseTimeFrontEnd, true);
        addLabelHeaderTextForNumber(table, MetricType.LoadFrontEnd, false);
        addLabelHeaderTextForNumber(table, MetricType.AverageResponseTimeBackEnd, true);
        addLabelHeaderTextForNumber(table, MetricType.LoadBackEnd, false);
    }

    private static void addMachineSparkData(SingleReport singleReport, PdfPTable table, Machine mach) {
        addChart(singleReport, table, mach.getAverageResponseTimeToClientsMetric(), MetricType.AverageResponseTime);
        addChart(singleReport, table, mach.getAverageResponseTimeToClientsMetric(), MetricType.Load);
        addChart(singleReport, table, mach.getAverageResponseTimeFromServersMetric(), MetricType.AverageResponseTime);
        addChart(singleReport, table, mach.getAverageResponseTimeFromServersMetric(), MetricType.Load);
    }

    private static PdfPTable createInsOutsTableForMachine(SingleReport singleReport, Machine mach) {
        // Five columns weighted 2, 1, 1, 1, 1: the row label column takes 2/6 of the width and
        // each chart column 1/6. The label row and the "Overall" row each add exactly five cells.
        PdfPTable table = createAbsoluteWidthTable(RELATIVE_COLUMN_WIDTHS_5);
        // The large header spans all columns and becomes the repeating header row, so it must be
        // the first row added.
        addLargeHeader(table, mach);

        addLabelHeaderTextForNumber(table, "", false);
        addMachineSparkLabels(table);

        addMiddleAlignedText(table, "Overall");
        addMachineSparkData(singleReport, table, mach);

        return table;
    }

    private static PdfPTable createResourcesTableForMachine(
            SingleReport singleReport,
            Machine mach,
            float totalWidth)
    throws DocumentException
    {
        // Six columns: a row label plus five metric columns. Every row below adds exactly six
        // cells, filling unused metric columns with empty text so the columns stay aligned.
        PdfPTable table = new PdfPTable(6);
        table.setTotalWidth(totalWidth);
        table.getDefaultCell().setBorder(Rectangle.NO_BORDER);

        addLabelHeaderTextForNumber(table, "", false);
        addLabelHeaderTextForNumber(table, "Network I/O (KB/s)", false);
        addLabelHeaderTextForNumber(table, "Memory Usage (%)", true);
        addLabelHeaderTextForNumber(table, "CPU Usage (%)", true);
        addLabelHeaderTextForNumber(table, "CPU Ready (%)", false);
        addLabelHeaderTextForNumber(table, "Disk Queue Length", true);

        addMiddleAlignedText(table, "All Interesting Processes");
        addChart(singleReport, table, mach.getNetworkRollupMetric(), MetricType.NetworkIo);
        // Memory is charted only for machines known to be Windows; otherwise an empty cell holds
        // the memory column.
        if (mach.isDefinitelyWindows()) {
            addChart(singleReport, table, mach.getProcessResourceRollupMetric(), MetricType.Memory);
        } else {
            addSimpleText(table, "");
        }
        addChart(singleReport, table, mach.getProcessResourceRollupMetric(), MetricType.Cpu);
        addSimpleText(table, "");
        addSimpleText(table, "");

        // The operating-system row appears only when the machine resource metric has data; its
        // disk queue chart comes from the storage rollup metric instead.
        if (mach.getMachineResourceMetric().hasData()) {
            addMiddleAlignedText(table, "Operating System");
            addChart(singleReport, table, mach.getMachineResourceMetric(), MetricType.NetworkIo);
            addChart(singleReport, table, mach.getMachineResourceMetric(), MetricType.Memory);
            addChart(singleReport, table, mach.getMachineResourceMetric(), MetricType.Cpu);
            addSimpleText(table, "");
            addChart(singleReport, table, mach.getStorageRollupMetric(), MetricType.QueueLength);
        }

        // The VM row appears only with detailed VM data, and it is the only row that fills the CPU
        // Ready column.
        if (mach.hasDetailedVmData()) {
            addMiddleAlignedText(table, String.format("VM Name: '%s'", mach.getVMName()));
            addChart(singleReport, table, mach.getVmMetric(), MetricType.NetworkIo);
            addChart(singleReport, table, mach.getVmMetric(), MetricType.Memory);
            addChart(singleReport, table, mach.getVmMetric(), MetricType.Cpu);
            addChart(singleReport, table, mach.getVmMetric(), MetricType.CpuReady);
            addSimpleText(table, "");

            // The host row is nested under the VM check, so it needs both detailed VM data and a
            // non-null host system; a null host name is shown as "?".
            if (mach.getHostSystem() != null) {
                String hostName = "";
                if (mach.getHostSystemName() == null) {
                    hostName = "?";
                } else {
                    hostName = mach.getHostSystemName();
                }
                addMiddleAlignedText(table, String.format("Host Name: '%s'", hostName));
                addChart(singleReport, table, mach.getHostSystemMetric(), MetricType.NetworkIo);
                addChart(singleReport, table, mach.getHostSystemMetric(), MetricType.Memory);
                addChart(singleReport, table, mach.getHostSystemMetric(), MetricType.Cpu);
                addSimpleText(table, "");
                addSimpleText(table, "");
            }
        }

        return table;
    }

    /**
     * Each line is its own cell with only a left border, so the column reads as text beside a
     * vertical divider next to the resources grid.
     */
    private static PdfPTable createStatsTableForMachine(SingleReport singleReport, Machine mach) {
        PdfPTable table = new PdfPTable(1);
        
        // The leading newline cell adds vertical space above the counts.
        addLeftBorderText(table, "\n");
        addLeftBorderText(table, "Number of Process Groups: " + mach.getProcessGroupCount());
        addLeftBorderText(table, "Number of Processes: " + mach.getProcessCount());
        if (hasIncreasingPendingReads(mach)) {
            addLeftBorderText(table, "Pending reads are growing.");
        }
        // The combined case is tested first because the single-flag branches below would otherwise
        // report only "added" for a machine that is both new and faded.
        if (mach.isNew() && mach.isFaded()) {
            addLeftBorderText(table, "This machine was recently added and removed.");
        } else if (mach.isNew()) {
            addLeftBorderText(table, "This machine was recently added.");
        } else if (mach.isFaded()) {
            addLeftBorderText(table, "This machine was recently removed.");
        }
        return table;
    }

    private static void addLeftBorderText(PdfPTable table, String text) {
        PdfPCell cell = createSimpleCell(text);
        cell.setBorder(Rectangle.LEFT);
        cell.setPaddingBottom(10);
        table.addCell(cell);
    }

    /**
     * Returns true at the first composite link with growing pending reads, and false when none are
     * growing or the machine has no links.
     */
    private static boolean hasIncreasingPendingReads(Machine mach) {
        for (CompositeLink composite : mach.getAllCompositeLinks()) {
            if (composite.arePendingReadsGrowing()) {
                return true;
            }
        }
        return false;
    }

}
