/*
 * Adds a "Listing by Machine" stats table on a new page, with one nested table per machine in the
 * order the set iterates. Each nested table starts with a machine header row: the name, client and
 * server response-time and load values, failed connections, then machine-level network I/O, CPU
 * and memory totals. One indented row per process group follows, filled by
 * addStatsForProcessGroup.
 */
package com.zenlavio.factfinder.ui.report.single.perf;

import com.zenlavio.factfinder.model.Machine;
import com.zenlavio.factfinder.model.ProcessGroup;
import com.zenlavio.factfinder.ui.report.PerformanceReportBuilder;
import com.zenlavio.factfinder.ui.report.single.SingleReport;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Element;
import com.lowagie.text.Phrase;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;

import java.util.Set;

public class MachineStatsPerfSingleBuilder extends PerfSingleBuilder {

    public static void addPages(SingleReport singleReport, Set<Machine> machines) throws DocumentException {
        // Starting a new page puts the listing at the top of a fresh page, apart from earlier
        // sections.
        singleReport.getDoc().newPage();
        PdfPTable machineListTable = createStatsTable("Listing by Machine", "Machine Name/Process Group");
        for (Machine mach : machines) {
            machineListTable.addCell(createTable(singleReport, mach));
        }
        singleReport.getDoc().add(machineListTable);
    }

    private static PdfPTable createTable(
            SingleReport singleReport,
            Machine mach)
    throws DocumentException
    {
        // Nine columns fit both row shapes: the header row is 1 label + 5 metric values + 3
        // totals, and each group row is 1 label + the 8 cells from addStatsForProcessGroup.
        PdfPTable innerTable = createRelativeWidthsTable(RELATIVE_WIDTHS_9);
        addValueHeaderText(innerTable, mach.getName());
        addStatsForMachineOrAcrossGroups(
                innerTable,
                mach.getAverageResponseTimeToClientsMetric(),
                mach.getAverageResponseTimeFromServersMetric(),
                mach.getReadWaitMetric());
        addValueHeaderNumber(innerTable, getMachineNetworkIoValue(mach));
        addValueHeaderNumber(innerTable, getMachineCpuValue(mach));
        addValueHeaderNumber(innerTable, getMachineMemoryValue(mach));
        // Groups are listed in the order given by getSortedProcessGroups, each label indented by
        // 30 points.
        for (ProcessGroup group : getSortedProcessGroups(mach.getGroups())) {
            addIndentedPhrase(innerTable, new Phrase(group.getName()), 30f);
            addStatsForProcessGroup(singleReport, innerTable, group);
        }
        return innerTable;
    }

    /**
     * Overload for plain numbers rather than metrics, formatted with DefaultNumberFormatter and
     * styled like the metric header cells.
     */
    private static void addValueHeaderNumber(PdfPTable table, Number text) {
        PdfPCell headerCell = createHeaderCell(
                PerformanceReportBuilder.DefaultNumberFormatter.INSTANCE.format(text),
                BG_COLOR_VALUE,
                -1);
        headerCell.setHorizontalAlignment(Element.ALIGN_RIGHT);
        table.addCell(headerCell);
    }
}
