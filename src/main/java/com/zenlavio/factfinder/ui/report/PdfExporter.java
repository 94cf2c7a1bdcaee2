/*
 * Writes a landscape letter-size PDF report to the file named in the creation parameters, then
 * sends the work either to a comparison path or to a single-time-range path. Each path adds a
 * cover page, then map pages with footers, then a fixed sequence of page builders chosen by report
 * type, and some types end with legend pages copied from a PDF resource. All builders write
 * through the same Document and PdfWriter held by the report objects, so the page order in the
 * output follows the call order here. A finally block closes the document even when a builder
 * throws, and unsupported report types raise UnsupportedOperationException.
 */
package com.zenlavio.factfinder.ui.report;

import com.zenlavio.factfinder.model.Machine;
import com.zenlavio.factfinder.ui.report.comparison.ComparisonReport;
import com.zenlavio.factfinder.ui.report.comparison.benchmark.MachineInvCompBuilder;
import com.zenlavio.factfinder.ui.report.comparison.benchmark.MachineListCompBuilder;
import com.zenlavio.factfinder.ui.report.comparison.benchmark.MachinePerfCompBuilder;
import com.zenlavio.factfinder.ui.report.comparison.benchmark.PerfCompBuilder;
import com.zenlavio.factfinder.ui.report.single.SingleReport;
import com.zenlavio.factfinder.ui.report.single.inventory.MachineInvSingleBuilder;
import com.zenlavio.factfinder.ui.report.single.perf.AppPerfSingleBuilder;
import com.zenlavio.factfinder.ui.report.single.perf.MachineStatsPerfSingleBuilder;
import com.zenlavio.factfinder.ui.report.single.perf.MachineSummaryPerfSingleBuilder;
import com.zenlavio.factfinder.ui.report.single.perf.PerfSingleBuilder;
import com.zenlavio.factfinder.ui.report.single.perf.ProcessDetailsSectionBuilder;
import com.zenlavio.factfinder.ui.report.single.triage.MachineTablesTriageBuilder;
import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.PageSize;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.PdfImportedPage;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfWriter;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * Exports a report to a PDF file.
 *
 */
public class PdfExporter {
    
    public static void createPdf(PdfCreationParams params) throws Exception {
        // LETTER is 612 x 792 points, so the swapped rectangle is 792 wide and 612 high.
        final Rectangle pageSize = new Rectangle(PageSize.LETTER.getHeight(), PageSize.LETTER.getWidth()); // reverse to make landscape
        // The side and top margins are 36 points (half an inch), and the bottom margin is larger
        // at 60 points.
        Document doc = new Document(pageSize, 36, 36, 36, 60); // left, right, top and bottom
        PdfWriter w = PdfWriter.getInstance(doc, new FileOutputStream(params.selectedFile));
        
        try {
            
            doc.open();
            // The page-number event is registered right after open and before any builder adds
            // content.
            PageNumberWriter.registerPageEvent(w);
            
            if (params.isComparisonReport()) {
                createComparisonReport(doc, w, params);
            } else {
                // A single report uses only the first app map and the Single time range.
                SingleReport rpt =
                    new SingleReport(
                        doc,
                        w,
                        params.reportNotes,
                        params.getAppMap1(),
                        TimeRangeType.Single);
                createSingleTimeRangeReport(rpt, params.reportType, params.getCustomReportConfig());
            }
        }
        finally {
            // Closing the document finishes the PDF output, so this runs even if a builder fails
            // partway through.
            doc.close();
        }
        
    } // createPdf
    
    /**
     * Builds the cover page, then the map pages (skipped for Inventory), then resolves the machine
     * set and hands it to the page builders for the given report type.
     */
    private static void createSingleTimeRangeReport(
            SingleReport rpt,
            ReportType reportType,
            Map<ReportConfigKey, Object> reportConfig) throws DocumentException, IOException {

        CoverPageBuilder.addCoverPage(rpt, reportType);
        // The page break keeps the cover page on its own page before the footer writer is created.
        rpt.getDoc().newPage();
        
        new PageFooterWriter(rpt);
        
        // Inventory reports go straight from the cover page to the machine pages, with no
        // whole-map or attraction page.
        if (reportType != ReportType.Inventory) {
            WholeMapPageBuilder.addWholeMapPage(rpt);
            AttractionPageBuilder.addAttractionPage(rpt);
        }
        
        // If the SelectedMachines value is a Set, it is passed to getMachinesByPolicies and the
        // result is sorted by ReportBuilder.MachineComparator. Any other value, including null
        // when the key is absent, falls back to every machine in the map.
        final Object machinesSet = reportConfig.get(ReportConfigKey.SelectedMachines);
        final TreeSet<Machine> machines;
        if (machinesSet instanceof Set) {
            // Machines that compare as equal under this comparator collapse into one entry of the
            // TreeSet.
            final TreeSet<Machine> ms = new TreeSet<>(new ReportBuilder.MachineComparator());
            ms.addAll(rpt.getModelGraph().getMachinesByPolicies((Set)machinesSet));
            machines = ms;
        } else {
            machines = ReportBuilder.getMachinesInMap(rpt.getYFilesModelMapper());
        }
        
        switch (reportType) {
            case Inventory:
                MachineInvSingleBuilder.addPages(rpt, machines);
                ClientSummaryBuilder.addClientSummaryPage(rpt);
                break;
                
            case Performance: {
                    // Performance pages start on a fresh page, after the attraction page.
                    rpt.getDoc().newPage();
                    
                AppPerfSingleBuilder.addPages(rpt);
                MachineStatsPerfSingleBuilder.addPages(rpt, machines);
                    MachineSummaryPerfSingleBuilder.addPages(rpt, machines);
                ProcessDetailsSectionBuilder.addPages(rpt, machines);
                    ClientSummaryBuilder.addClientSummaryPage(rpt);
                    // The legend pages are read from the ReportLegend.pdf resource that sits next
                    // to PerfSingleBuilder.
                    addReportLegendPage(rpt, PerfSingleBuilder.class);
                } break;
                
            // A triage report has app performance pages and machine tables only, with no client
            // summary and no legend.
            case TriageConclusion: {
                    
                    rpt.getDoc().newPage();
                    
                    AppPerfSingleBuilder.addPages(rpt);
                MachineTablesTriageBuilder.addPages(rpt, machines);
                } break;
                
            default:
                throw new UnsupportedOperationException("Unknown ReportType " + reportType);
        }
    } // createSingleTimeRangeReport
    
    /**
     * Wraps both app maps in one ComparisonReport, gives the before and after reports their own
     * footer writer and map page, and then adds the comparison pages.
     */
    private static void createComparisonReport(Document doc, PdfWriter w, PdfCreationParams params) throws DocumentException, IOException {
        final ComparisonReport rpt = new ComparisonReport(
                doc,
                w,
                params.reportNotes,
                params.getAppMap1(),
                params.getAppMap2());
        
        final Object thresholdObj = params.getCustomReportConfig().get(ReportConfigKey.PercentChangeThreshold);
        // Only an Integer value is used; a missing key or any other type, such as a Long, gives a
        // threshold of 0.
        final int perfPercentChangeThreshold = (thresholdObj instanceof Integer) ? (Integer)thresholdObj : 0;
        final ReportType reportType = params.reportType;
        CoverPageBuilder.addCoverPage(rpt, reportType, perfPercentChangeThreshold);
        rpt.getDoc().newPage();
        
        final SingleReport beforeRpt = rpt.getBeforeReport();
        PageFooterWriter footerBefore = new PageFooterWriter(beforeRpt);
        // Each footer is switched on only while its own report's map page is added.
        addIntroPages(beforeRpt, footerBefore);
        
        SingleReport afterRpt = rpt.getAfterReport();
        PageFooterWriter footerAfter = new PageFooterWriter(afterRpt);
        addIntroPages(afterRpt, footerAfter);
        
        // Once both intro sections are done, both footers are switched on for all remaining pages.
        footerBefore.setEnabled(true);
        footerAfter.setEnabled(true);
        
        // MachinePairs must be present, because new TreeSet(null) throws NullPointerException. Its
        // elements must be mutually Comparable, because the TreeSet uses their natural ordering.
        final Set machinePairs = (Set)params.getCustomReportConfig().get(ReportConfigKey.MachinePairs);
        // Sort the machine pairs
        final TreeSet sortedMachinePairs = new TreeSet<>(machinePairs);
        // BenchmarkComparison is the only comparison type handled; any other type throws.
        switch (reportType) {
            case BenchmarkComparison:
                MachineListCompBuilder.addPages(rpt, sortedMachinePairs);
                
                // Only the performance comparison builder receives the percent-change threshold.
                new MachinePerfCompBuilder(perfPercentChangeThreshold).addPages(rpt, sortedMachinePairs);
                
                MachineInvCompBuilder.addPages(rpt, sortedMachinePairs);
                addReportLegendPage(rpt, PerfCompBuilder.class);
                break;
            default:
                throw new UnsupportedOperationException("Unknown ReportType " + reportType);
        }
    } // createComparisonReport
    
    /**
     * The page break comes before the footer is switched off, so the footer is still enabled when
     * the map page ends.
     */
    private static void addIntroPages(final SingleReport rpt, final PageFooterWriter footer) throws DocumentException, IOException {
        footer.setEnabled(true);
        WholeMapPageBuilder.addWholeMapPage(rpt);
        rpt.getDoc().newPage();
        footer.setEnabled(false);
    }
    
    private static void addReportLegendPage(final Report rpt, final Class builderClass) throws IOException {
        if (builderClass != null) {
            // The resource name is resolved relative to the package of builderClass.
            InputStream io = builderClass.getResourceAsStream("ReportLegend.pdf");
            addStaticPdfPage(rpt, io);
            io.close();
        }
    }
    
    /**
     * Copies every page of the given PDF stream into the report, one new page each, and closes the
     * reader in a finally block.
     */
    private static void addStaticPdfPage(final Report rpt, final InputStream io) throws IOException {
        final com.lowagie.text.pdf.PdfReader reader = new com.lowagie.text.pdf.PdfReader(io);
        try {
            // PdfReader numbers its pages from 1, so the loop runs from 1 up to and including the
            // page count.
            for (int i = 1; i <= reader.getNumberOfPages(); i++) {
                rpt.getDoc().newPage();
                final PdfImportedPage importedPage = rpt.getWriter().getImportedPage(reader, i);
                // Each imported page is placed at the lower-left origin without scaling, so the
                // document margins do not apply to it.
                rpt.getWriter().getDirectContent().addTemplate(importedPage, 0, 0);
            } 
        } finally {
            reader.close();
        }
    }

} // PdfExporter
