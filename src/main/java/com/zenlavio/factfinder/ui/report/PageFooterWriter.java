/*
 * Adds a footer to every page of a single report while enabled. It is drawn by a page event
 * registered on construction and shows the time range type and time range text in a small
 * two-column table at the bottom margin.
 */
package com.zenlavio.factfinder.ui.report;

import com.zenlavio.factfinder.ui.report.single.SingleReport;
import com.zenlavio.util.SneakyThrow;
import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Element;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;
import com.lowagie.text.pdf.PdfPageEventHelper;
import com.lowagie.text.pdf.PdfWriter;

@SuppressWarnings("synthetic-access")
public class PageFooterWriter
{
    private boolean enabled = true;
    
    public PageFooterWriter( final SingleReport report )
    {
        report.getWriter().setPageEvent(new PdfPageEventHelper() {
            
            @Override
            public void onEndPage(PdfWriter writer, Document document) {
                
                // The flag is read at each page end, so setEnabled affects only pages that end
                // after the call.
                if( ! enabled )
                    return;
                
                PdfPTable table;
                try {
                    table = ReportBuilder.createRelativeWidthsTable(new float[]{1, 5});
                } catch (DocumentException e) {
                    // onEndPage cannot declare checked exceptions, so the error is rethrown
                    // unchecked; the return only satisfies definite assignment of table.
                    SneakyThrow.sneakyThrow( e );
                    return;
                }

                PdfPCell cell = ReportBuilder.createSimpleCell(report.getTimeRangeType().getName());
                cell.setHorizontalAlignment( Element.ALIGN_RIGHT );
                table.addCell(cell);

                ReportBuilder.addSimpleText(table, ReportBuilder.getTimeRangeText(report));

                // On a page 612 points wide, the table is 183.6 points wide and starts at x 122.4
                // for a Before report or x 306 otherwise.
                table.setTotalWidth(document.getPageSize().getWidth() * 0.3f);
                
                float startX;
                if (TimeRangeType.Before.equals(report.getTimeRangeType()))
                    startX = document.getPageSize().getWidth() * 0.20f;
                else
                    startX = document.getPageSize().getWidth() * 0.50f;
                
                table.writeSelectedRows( 
                    0, 1,                                     // only the first row
                    startX,                                   // offset as a fraction of the page width
                    document.bottom(), writer.getDirectContent());
            }
        });
    }
    
    public void setEnabled( boolean enabled )
    {
        this.enabled = enabled;
    }
}
