/*
 * Builds the PDF pages of a single report that show, for each machine, the per-process
 * service-level and resource metrics. addPages gives every machine its own page: a section-header
 * table wraps a one-column stack holding a large machine header, the process details table and,
 * when the machine has OS or VM data, a resource table. Every grid table uses the same 17
 * RELATIVE_COLUMN_WIDTHS, so the row builders must add exactly 17 columns of cells, left to right,
 * in the order of the header labels. Each metric cell is a nested one-column table that stacks a
 * short-formatted number over a sparkline chart, which is drawn through the report's PDF writer.
 */
package com.zenlavio.factfinder.ui.report.single.perf;

import com.zenlavio.factfinder.model.Machine;
import com.zenlavio.factfinder.model.Process;
import com.zenlavio.factfinder.model.ProcessGroup;
import com.zenlavio.factfinder.model.metric.IMetric;
import com.zenlavio.factfinder.model.metric.MetricDisplayInformation;
import com.zenlavio.factfinder.model.metric.MetricDisplayInformation.MetricType;
import com.zenlavio.factfinder.ui.charts.LineChartBuilder;
import com.zenlavio.factfinder.ui.plaf.ZenlaVioColors;
import com.zenlavio.factfinder.ui.report.single.SingleReport;
import com.zenlavio.util.NumberUtils;
import com.lowagie.text.Chunk;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Element;
import com.lowagie.text.Font;
import com.lowagie.text.Phrase;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Set;

import org.jfree.chart.JFreeChart;

public class ProcessDetailsSectionBuilder extends PerfSingleBuilder {
    /**
     * Caps the process rows listed under one group; e.g. a group with 30 processes shows 25 rows
     * followed by a "More (5 Processes)" line.
     */
    private static final int MAX_PROCESSES_PER_GROUP = 25;

    /**
     * Relative, not absolute, widths that sum to 21.0, so the name column gets 5.2/21 ≈ 25% of the
     * table width. The array length fixes the column count at 17 for every table built from it,
     * which is why each row method pads with empty cells.
     */
    private static final float[] RELATIVE_COLUMN_WIDTHS = new float[] {
        0.6f,  // +/x
        5.2f,  // Process Group or Process
        1.2f,  // PID
        1.0f,  // Frt Load
        1.0f,  // Frt ART
        1.0f,  // Frt RT
        1.0f,  // Frt Stl
        1.0f,  // Frt Rds
        1.0f,  // Bck Load
        1.0f,  // Bck ART
        1.0f,  // Bck RT
        1.0f,  // Bck Stl
        1.0f,  // Bck Rds
        1.0f,  // Bck Con
        1.0f,  // Net I/O
        1.0f,  // Memory
        1.0f   // CPU
    };

    /**
     * The iteration order of the given set decides the order of the machine pages.
     */
    public static void addPages(SingleReport sr, Set<Machine> machines) throws DocumentException {

        for (Machine machine : machines) {
            // Start a new page for each machine

            sr.getDoc().newPage();
            PdfPTable t1 = createFullWidthTableWithSectionHeader("Machine Process Details");
            // Applies the shared bottom padding to the wrapper's default cell, which the nested
            // stack is added through.
            t1.getDefaultCell().setPaddingBottom(DEFAULT_PADDING_BOTTOM);

            // One borderless column that stacks the large header, the process table and the
            // optional resource table vertically.
            PdfPTable t2 = new PdfPTable(1);
            t2.getDefaultCell().setBorder(Rectangle.NO_BORDER);
            addLargeHeader(t2, machine);

            PdfPTable processTable = createProcessDetailsTable(sr, machine);
            t2.addCell(processTable);

            PdfPTable osVmTable = createOsVmHostDetailsTable(sr, machine);
            // A null table means the machine has neither recent OS data nor detailed VM data, so
            // no resource section is drawn.
            if(osVmTable!=null) {
                t2.addCell(osVmTable);
            }

            t1.addCell(t2);
            // The page is written only after the whole nested structure is assembled.
            sr.getDoc().add(t1); // Add this page
        }
    }

    /**
     * One-column container whose first row is the column header table; setHeaderRows(1) makes
     * iText repeat that header on each page when the groups overflow. Groups follow the order of
     * getSortedProcessGroups, and each is its own nested table.
     */
    private static PdfPTable createProcessDetailsTable(SingleReport sr, Machine machine) throws DocumentException {
        PdfPTable t = new PdfPTable(1);
        t.getDefaultCell().setBorder(Rectangle.NO_BORDER);
        t.getDefaultCell().setPaddingLeft(0);
        t.getDefaultCell().setPaddingRight(0);
        t.addCell(createProcessDetailsHeaderTable(sr, machine));
        t.setHeaderRows(1);
        for (ProcessGroup processGroup : getSortedProcessGroups(machine.getGroups())) {
            t.addCell(createProcessDetailsTable(sr, processGroup));
        }

        return t;
    }

    /**
     * The upper line's column spans add up to 3 + 5 + 6 + 3 = 17, and the lower line adds 17
     * single cells, so both lines fill complete rows. The flag passed to the vertical labels is
     * true only on the first column of each band (4, 9 and 15).
     */
    private static PdfPTable createProcessDetailsHeaderTable(SingleReport sr, Machine machine) throws DocumentException {
        PdfPTable t = createAbsoluteWidthTable(RELATIVE_COLUMN_WIDTHS);

        // Upper header line
        addLabelHeaderTextCentered(t, "", false, 3);  // 3 cols
        // Covers columns 4 to 8; the back-end band covers 9 to 14 and the resource band 15 to 17.
        addLabelHeaderTextCentered(t, "Front-End Service Levels", true, 5);  // 5 cols
        addLabelHeaderTextCentered(t, "Back-End Service Levels", true, 6);  // 6 cols
        addLabelHeaderTextCentered(t, "Average Resource Usage", true, 3);  // 3 cols

        // Lower header line
        addLabelHeaderTextBottom(t, "+/x");  // 1
        addLabelHeaderTextBottom(t, "Process Groups and Processes");  // 2
        addLabelHeaderTextBottom(t, "PID");  // 3

        addLabelHeaderTextVertical(t, MetricType.Load, true);  // 4
        addLabelHeaderTextVertical(t, MetricType.AverageResponseTime, false);  // 5
        addLabelHeaderTextVertical(t, MetricType.ResponseTime, false);  // 6
        addLabelHeaderTextVertical(t, MetricType.Stalls, false);  // 7
        addLabelHeaderTextVertical(t, MetricType.PendingReads, false);  // 8

        addLabelHeaderTextVertical(t, MetricType.Load, true);  // 9
        addLabelHeaderTextVertical(t, MetricType.AverageResponseTime, false);  // 10
        addLabelHeaderTextVertical(t, MetricType.ResponseTime, false);  // 11
        addLabelHeaderTextVertical(t, MetricType.Stalls, false);  // 12
        addLabelHeaderTextVertical(t, MetricType.PendingReads, false);  // 13
        addLabelHeaderTextVertical(t, MetricType.FailedConnections, false);  // 14

        addLabelHeaderTextVertical(t, MetricType.NetworkIo, true);  // 15
        addLabelHeaderTextVertical(t, MetricType.Memory, false);  // 16
        addLabelHeaderTextVertical(t, MetricType.Cpu, false);  // 17

        return t;
    }

    /**
     * Draws one group as a sub-header row of rolled-up group metrics, a blank row, then up to
     * MAX_PROCESSES_PER_GROUP process rows that use the same column mapping. In both header and
     * process rows, columns 4–6 read the to-clients response metric, 7–8 the server read-wait
     * metric, 9–11 the from-servers metric and 12–14 the read-wait metric.
     */
    private static PdfPTable createProcessDetailsTable(SingleReport sr, ProcessGroup processGroup) {
        PdfPTable t = createAbsoluteWidthTable(RELATIVE_COLUMN_WIDTHS);

        // Process Group sub-header
        addValueHeaderText(t, "");  // Empty +/x column for this line
        addValueHeaderText(t, processGroup.getName(), 2);  // name, colspan=2

        // Header cells use the value-header variant, which leaves a blank cell with no sparkline
        // when a metric has no value.
        addValueHeaderReportValue(sr, t, processGroup.getAverageResponseTimeToClientsMetric(), MetricType.Load);  // 4
        addValueHeaderReportValue(sr, t, processGroup.getAverageResponseTimeToClientsMetric(), MetricType.AverageResponseTime);  // 5
        addValueHeaderReportValue(sr, t, processGroup.getAverageResponseTimeToClientsMetric(), MetricType.ResponseTime);  // 6

        addValueHeaderReportValue(sr, t, processGroup.getServerReadWaitMetric(), MetricType.Stalls);  // 7
        addValueHeaderReportValue(sr, t, processGroup.getServerReadWaitMetric(), MetricType.PendingReads);  // 8

        addValueHeaderReportValue(sr, t, processGroup.getAverageResponseTimeFromServersMetric(), MetricType.Load);  // 9
        addValueHeaderReportValue(sr, t, processGroup.getAverageResponseTimeFromServersMetric(), MetricType.AverageResponseTime);  // 10
        addValueHeaderReportValue(sr, t, processGroup.getAverageResponseTimeFromServersMetric(), MetricType.ResponseTime);  // 11

        addValueHeaderReportValue(sr, t, processGroup.getReadWaitMetric(), MetricType.Stalls);  // 12
        addValueHeaderReportValue(sr, t, processGroup.getReadWaitMetric(), MetricType.PendingReads);  // 13
        addValueHeaderReportValue(sr, t, processGroup.getReadWaitMetric(), MetricType.FailedConnections);  // 14

        addValueHeaderReportValue(sr, t, processGroup.getNetworkRollupMetric(), MetricType.NetworkIo);  // 15
        addValueHeaderReportValue(sr, t, processGroup.getProcessResourceRollupMetric(), MetricType.Memory);  // 16
        addValueHeaderReportValue(sr, t, processGroup.getProcessResourceRollupMetric(), MetricType.Cpu);  // 17

        addValueHeaderText(t, "", Integer.MAX_VALUE);  // Blank row spanning the full width

        // Counts the sub-header and the blank row, so both repeat at the top of a page if this
        // group's rows continue on the next page.
        t.setHeaderRows(2);

        // Add in individual processes
        ArrayList<Process> processes = getSortedProcesses(processGroup.getProcesses());
        int totalNumProcesses = processes.size();
        // Clamps to the cap; a group with fewer processes shows all of them and no "More" line.
        final int numProcessesToShow = Math.min(totalNumProcesses, MAX_PROCESSES_PER_GROUP);

        for (int p = 0; p < numProcessesToShow; p++) {
            Process process = processes.get(p);

            // Add in the +/x, Name, PID
            addPlusOrX(t, process.isFaded(), process.isNew());
            // The 15-point indent sets process names visually under the group name above them.
            addIndentedPhrase(t, new Phrase(process.getName()), 15f);
            // A process pool has no single PID to show, so the column reads "Pool" instead of a
            // real PID string.
            if (process.isProcessPool()) {
                addSimpleText(t, "Pool");  // PID
            } else {
                addSimpleText(t, process.getOneRealPidString());  // PID
            }

            addSimpleReportValue(sr, t, process.getAverageResponseTimeToClientsMetric(), MetricType.Load);  // 4
            addSimpleReportValue(sr, t, process.getAverageResponseTimeToClientsMetric(), MetricType.AverageResponseTime);  // 5
            addSimpleReportValue(sr, t, process.getAverageResponseTimeToClientsMetric(), MetricType.ResponseTime);  // 6

            addSimpleReportValue(sr, t, process.getServerReadWaitMetric(), MetricType.Stalls);  // 7
            addSimpleReportValue(sr, t, process.getServerReadWaitMetric(), MetricType.PendingReads);  // 8

            addSimpleReportValue(sr, t, process.getAverageResponseTimeFromServersMetric(), MetricType.Load);  // 9
            addSimpleReportValue(sr, t, process.getAverageResponseTimeFromServersMetric(), MetricType.AverageResponseTime);  // 10
            addSimpleReportValue(sr, t, process.getAverageResponseTimeFromServersMetric(), MetricType.ResponseTime);  // 11

            addSimpleReportValue(sr, t, process.getReadWaitMetric(), MetricType.Stalls);  // 12
            addSimpleReportValue(sr, t, process.getReadWaitMetric(), MetricType.PendingReads);  // 13
            addSimpleReportValue(sr, t, process.getReadWaitMetric(), MetricType.FailedConnections);  // 14

            addSimpleReportValue(sr, t, process.getNetworkRollupMetric(), MetricType.NetworkIo);  // 15
            // Process rows read memory and CPU from the per-process resource metric, while the
            // group row uses the rolled-up resource metric.
            addSimpleReportValue(sr, t, process.getProcessResourceMetric(), MetricType.Memory);  // 16
            addSimpleReportValue(sr, t, process.getProcessResourceMetric(), MetricType.Cpu);  // 17
        }

        // Check for any more:
        if (totalNumProcesses > numProcessesToShow) {
            int moreProcesses = totalNumProcesses - numProcessesToShow;
            // Picks the plural suffix: 1 hidden process gives "More (1 Process)", 4 give "More (4
            // Processes)".
            String plural = moreProcesses == 1 ? "" : "es";
            addItalicText(t, String.format("More (%d Process%s)", moreProcesses, plural), Integer.MAX_VALUE);
        }

        return t;
    }

    /**
     * Uses the same 17 widths so its columns line up under the process table. The upper line spans
     * 5 + 2 + 4 + 2 + 2 + 2 = 17, placing Network over columns 6–7, Memory over 8–11, CPU over
     * 12–13 and Storage over 14–15. Returns null when no data row was added, so a table with only
     * its two header rows is never shown.
     */
    private static PdfPTable createOsVmHostDetailsTable(SingleReport sr, Machine machine) {
        PdfPTable t = createAbsoluteWidthTable(RELATIVE_COLUMN_WIDTHS);

        // Upper header line
        addLabelHeaderTextCentered(t, "", false, 5);  // 5 cols
        addLabelHeaderTextCentered(t, "Network", true, 2);  // 2 cols
        addLabelHeaderTextCentered(t, "Memory", true, 4);  // 4 cols
        addLabelHeaderTextCentered(t, "CPU", true, 2);  // 2 cols
        addLabelHeaderTextCentered(t, "Storage", true, 2);  // 2 cols
        addLabelHeaderTextCentered(t, "", true, 2);  // 2 cols

        // Lower header line
        addLabelHeaderTextBottom(t, "+/x");  // 1
        addLabelHeaderTextBottom(t, "Resources");  // 2
        addLabelHeaderTextBottom(t, "");  // 3 Blank out PID space

        addLabelHeaderTextVertical(t, "", false);  // 4
        addLabelHeaderTextVertical(t, "", false);  // 5
        addLabelHeaderTextVertical(t, "", true);  // 6

        addLabelHeaderTextVertical(t, "Average Network I/O (KB/s)", false);  // 7
        addLabelHeaderTextVertical(t, "Total Pages In", true);  // 8
        addLabelHeaderTextVertical(t, "Total Pages Out", false);  // 9

        addLabelHeaderTextVertical(t, "Average Memory Usage (%)", false);  // 10
        addLabelHeaderTextVertical(t, "Peak Memory Balloon (KB)", false);  // 11

        addLabelHeaderTextVertical(t, "Peak CPU Ready (%)", true);  // 12
        addLabelHeaderTextVertical(t, "Average CPU Usage (%)", false);  // 13

        addLabelHeaderTextVertical(t, "Peak Disk Queue Length", true);  // 14
        addLabelHeaderTextVertical(t, "", false);  // 15
        addLabelHeaderTextVertical(t, "", true);  // 16
        addLabelHeaderTextVertical(t, "", false);  // 17

        t.setHeaderRows(2);

        // Records whether any data row was appended; the header rows alone do not count.
        boolean added = false;

        // The OS row depends only on recent full-volume agent data; the VM and host rows below are
        // always added together.
        if (machine.hasAgentBeenFullVolumeInRecentMemory() == true) {
            added = true;
            addOSData(sr, machine, t);
        }

        if (machine.hasDetailedVmData()) {
            added = true;
            addVMData(sr, machine, t);
            addHostSystemData(sr, machine, t);
        }

        return added ? t : null;
    }

    /**
     * Fills one 17-cell row for the operating system: the machine's own faded/new state chooses
     * the marker, and the resource columns come from the machine resource metric, except disk
     * queue length in column 14, which comes from the storage rollup.
     */
    private static void addOSData(SingleReport sr, Machine machine, PdfPTable t) {
        addPlusOrX(t, machine.isFaded(), machine.isNew());
        addResourcesHeader(t, "Operating System", "");
        addEmptyText(t);  // PID

        addEmptyText(t);  // 4
        addEmptyText(t);  // 5
        addEmptyText(t);  // 6

        addSimpleReportValue(sr, t, machine.getMachineResourceMetric(), MetricType.NetworkIo);  // 7
        addSimpleReportValue(sr, t, machine.getMachineResourceMetric(), MetricType.PagesIn);  // 8
        addSimpleReportValue(sr, t, machine.getMachineResourceMetric(), MetricType.PagesOut);  // 9

        addSimpleReportValue(sr, t, machine.getMachineResourceMetric(), MetricType.Memory);  // 10
        addEmptyText(t);  // 11

        addEmptyText(t);  // 12
        addSimpleReportValue(sr, t, machine.getMachineResourceMetric(), MetricType.Cpu);  // 13

        addSimpleReportValue(sr, t, machine.getStorageRollupMetric(), MetricType.QueueLength);  // 14

        addEmptyText(t);  // 15
        addEmptyText(t);  // 16
        addEmptyText(t);  // 17
    }

    /**
     * Fills one 17-cell row for the virtual machine; there is no marker, and the VM name follows
     * the bold title. Only network, memory, balloon memory, CPU ready and CPU usage are shown.
     */
    private static void addVMData(SingleReport sr, Machine machine, PdfPTable t) {
        addEmptyText(t);  // +/x column for this line
        addResourcesHeader(t, "Virtual Machine: ", machine.getVMName());
        addEmptyText(t);  // PID

        addEmptyText(t);  // 4
        addEmptyText(t);  // 5
        addEmptyText(t);  // 6

        addSimpleReportValue(sr, t, machine.getVmMetric(), MetricType.NetworkIo);  // 7

        addEmptyText(t);  // 8
        addEmptyText(t);  // 9
        addSimpleReportValue(sr, t, machine.getVmMetric(), MetricType.Memory);  // 10

        addSimpleReportValue(sr, t, machine.getVmMetric(), MetricType.BalloonMemory);  // 11

        addSimpleReportValue(sr, t, machine.getVmMetric(), MetricType.CpuReady);  // 12
        addSimpleReportValue(sr, t, machine.getVmMetric(), MetricType.Cpu);  // 13

        addEmptyText(t);  // 14
        addEmptyText(t);  // 15
        addEmptyText(t);  // 16
        addEmptyText(t);  // 17
    }

    /**
     * Fills one 17-cell row for the host system with network, memory and CPU values from the host
     * metric; every other column is blank to keep the row complete.
     */
    private static void addHostSystemData(SingleReport sr, Machine machine, PdfPTable t) {
        addEmptyText(t);  // +/x column for this line
        addResourcesHeader(t, "Host System: ", machine.getHostSystemName());
        addEmptyText(t);  // PID

        addEmptyText(t);  // 4
        addEmptyText(t);  // 5
        addEmptyText(t);  // 6

        addSimpleReportValue(sr, t, machine.getHostSystemMetric(), MetricType.NetworkIo);  // 7

        addEmptyText(t);  // 8
        addEmptyText(t);  // 9
        addSimpleReportValue(sr, t, machine.getHostSystemMetric(), MetricType.Memory);  // 10

        addEmptyText(t);  // 11
        addEmptyText(t);  // 12
        addSimpleReportValue(sr, t, machine.getHostSystemMetric(), MetricType.Cpu);  // 13

        addEmptyText(t);  // 14
        addEmptyText(t);  // 15
        addEmptyText(t);  // 16
        addEmptyText(t);  // 17
    }

    /**
     * Combines a bold 9-point title with a regular 9-point name in one phrase; the OS row passes
     * an empty name, so only the title shows. Copying the table's default cell keeps its border
     * and padding consistent with neighbouring cells.
     */
    private static void addResourcesHeader(PdfPTable t, String title, String resourceName) {
        Phrase linePhrase = new Phrase(title);
        linePhrase.getFont().setSize(9f);
        linePhrase.getFont().setStyle(Font.BOLD);

        Phrase valuePhrase = new Phrase(resourceName);
        valuePhrase.getFont().setSize(9f);

        Phrase combinedPhrase = new Phrase();
        combinedPhrase.add(linePhrase);
        combinedPhrase.add(valuePhrase);

        PdfPCell cell = new PdfPCell(t.getDefaultCell());
        cell.setPhrase(combinedPhrase);

        t.addCell(cell);
    }

    /**
     * Maps an entity's lifetime to the marker in the +/x column: Before draws a coloured "x",
     * After a coloured "+", and BeforeAndAfter draws nothing.
     */
    private enum Existence {
        Before {
            @Override
            public Chunk getSymbolAsChunk() {
                return Existence.getChunk("x", ZenlaVioColors.COLOR_EX);
            }
        },
        After {
            @Override
            public Chunk getSymbolAsChunk() {
                return Existence.getChunk("+", ZenlaVioColors.COLOR_PLUS);
            }
        },
        BeforeAndAfter {
            @Override
            public Chunk getSymbolAsChunk() {
                // An empty chunk still produces a cell, so the row keeps its 17 columns.
                return new Chunk("");
            }
        };

        public abstract Chunk getSymbolAsChunk();

        public Phrase getSymbol() {
            Phrase p = new Phrase(getSymbolAsChunk());
            return p;
        }

        /**
         * Shared styling for both markers: 9-point text in the given colour.
         */
        private static Chunk getChunk(String c, Color color) {
            Chunk chunk = new Chunk(c);
            chunk.getFont().setSize(9);
            chunk.getFont().setColor(color);
            return chunk;
        }
    }

    /**
     * Being faded takes precedence, so an entity that is both faded and new gets the "x" marker.
     */
    private static void addPlusOrX(PdfPTable t, boolean entityIsFaded, boolean entityIsNew) {
        if (entityIsFaded) {
            t.addCell(Existence.Before.getSymbol());
        } else if (entityIsNew) {
            t.addCell(Existence.After.getSymbol());
        } else {
            t.addCell(Existence.BeforeAndAfter.getSymbol());
        }
    }

    /**
     * Right-aligns the short-formatted number in a header cell with the value background colour.
     */
    private static void addValueHeaderNumber(PdfPTable t, Number n) {
        PdfPCell cell = createHeaderCell(NumberUtils.toShortString(n), BG_COLOR_VALUE, -1);
        cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
        t.addCell(cell);
    }

    /**
     * Builds a two-row nested cell: the number, or a blank when the value is null, above an empty
     * row where a sparkline would sit. This gives the cell the same two-row shape as cells that
     * have a chart.
     */
    private static void addValueHeaderNumberShort(PdfPTable t, Number value) {
        PdfPTable t2 = new PdfPTable(1);
        if (value == null) {
            addValueHeaderText(t2, " ");  // Blank number
        } else {
            addValueHeaderNumber(t2, value);
        }

        addSimpleText(t2, " ");
        PdfPCell cell = new PdfPCell(t2);
        cell.setBorder(Rectangle.NO_BORDER);
        cell.setPadding(0);
        t.addCell(cell);
    }

    /**
     * Header-row variant: a null value gives a blank cell with no sparkline, and any other value
     * gives the number above a sparkline sized to this table's cell width.
     */
    private static void addValueHeaderReportValue(SingleReport sr, PdfPTable t, IMetric metricHolder, MetricDisplayInformation type) {
        Number value = getReportValue(metricHolder, type);

        if (value == null) {
            addValueHeaderNumberShort(t, null);
        } else {
            PdfPTable t2 = new PdfPTable(1);
            t2.getDefaultCell().setBorder(Rectangle.NO_BORDER);

            addValueHeaderNumber(t2, value);

            // Add a sparkline to this cell...
            addSparklineImage(t2, sr, getCellWidth(t), metricHolder, type);

            PdfPCell cell = new PdfPCell(t2);
            cell.setBorder(Rectangle.NO_BORDER);
            cell.setPadding(0);
            t.addCell(cell);
        }
    }

    /**
     * Right-aligned simple cell holding the short string form of the number.
     */
    public static void addSimpleNumberShort(PdfPTable t, Number n) {
        PdfPCell cell = createSimpleCell(NumberUtils.toShortString(n));
        cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
        t.addCell(cell);
    }

    /**
     * Unlike the header variant, it does not test the value for null; it always builds the number
     * cell and tries to add a sparkline.
     */
    private static void addSimpleReportValue(SingleReport sr, PdfPTable t, IMetric metricHolder, MetricDisplayInformation type) {
        Number value = getReportValue(metricHolder, type);

        PdfPTable t2 = new PdfPTable(1);
        t2.getDefaultCell().setBorder(Rectangle.NO_BORDER);

        addSimpleNumberShort(t2, value);

        // Add a sparkline to this cell...
        addSparklineImage(t2, sr, getCellWidth(t), metricHolder, type);

        PdfPCell cell = new PdfPCell(t2);
        cell.setBorder(Rectangle.NO_BORDER);
        cell.setPadding(0);
        t.addCell(cell);
    }

    /**
     * Builds a sparkline from the metric's series for this display type; when no chart is
     * produced, a single-space cell keeps the nested table's second row. Otherwise the chart
     * becomes an image at the given cell width, with 11f as the fixed size argument.
     */
    private static void addSparklineImage(
            PdfPTable t, SingleReport sr, float cellWidth, IMetric metricHolder, MetricDisplayInformation type) {

        JFreeChart chart = LineChartBuilder.start().data(metricHolder, type).reportSpark();
        if (chart == null) {
            t.addCell(" ");
        } else {
            t.addCell(getChartImage(sr.getWriter(), chart, cellWidth, 11f));
        }
    }
}
