/*
 * Renders the report's attractions as a page section. A new page is started, the attraction set is
 * read through a Runnable passed to BlueSwingUtilities.invokeNowOrWait, and each attraction
 * becomes a small nested image-and-text table. These tables fill a borderless three-column grid
 * under a section header that shows the count.
 */
package com.zenlavio.factfinder.ui.report;

import com.zenlavio.factfinder.ui.map.attraction.Attraction;
import com.zenlavio.factfinder.ui.report.single.SingleReport;
import com.zenlavio.factfinder.ui.util.BlueSwingUtilities;
import com.zenlavio.util.ObjectHolder;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Element;
import com.lowagie.text.Phrase;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;
import com.lowagie.text.pdf.codec.PngImage;

import java.io.IOException;
import java.util.Set;

public class AttractionPageBuilder extends ReportBuilder
{
    
    public static void addAttractionPage( final SingleReport report )
        throws IOException, DocumentException 
    {
        // Starting a new page first means the section always opens at the top of a fresh page,
        // whatever came before it.
        report.getDoc().newPage();
        addAttractions( report );
    }
    
    private static void addAttractions( final SingleReport report ) throws DocumentException, IOException
    {
        // The Runnable cannot assign a local variable, so the set is passed out through this
        // holder and read once invokeNowOrWait returns.
        ObjectHolder<Set<Attraction>> holder = new ObjectHolder<Set<Attraction>>();
        BlueSwingUtilities.invokeNowOrWait( new Runnable() {
            @Override
            public void run() {
                holder.set( report.getAllAttractions() );
            }} );
        
        Set<Attraction> attractions = holder.get();
        
        PdfPTable table = new PdfPTable( 3 );
        table.getDefaultCell().setBorder( Rectangle.NO_BORDER );
        table.getDefaultCell().setPadding( 10f );
        table.setWidthPercentage( 100 );
        
        String timeType = "";
        // Only a time range type other than Single adds a prefix. With four attractions and a type
        // named "X", the header reads "X Map - Events (4)"; otherwise it reads "Events (4)".
        if ( ! TimeRangeType.Single.equals(report.getTimeRangeType())) 
        {
            timeType = String.format("%s Map - ", report.getTimeRangeType().getName());
        }
        String sectionHeaderText = String.format("%sEvents (%d)", 
            timeType, attractions.size());
        addSectionHeader( table, sectionHeaderText );
        if( attractions.isEmpty() ) 
        {
            addEmptyText(table);
        }
        else
        {
            for( Attraction entry : attractions ) 
            {
                table.addCell(createCellForAttraction( report, entry ));
            }
        }
        // Pads the last row with default cells, because iText leaves out a partly filled row; with
        // four attractions the fourth would otherwise be lost.
        table.completeRow();
        report.getDoc().add( table );
    }
    
    private static PdfPTable createCellForAttraction( Report report, Attraction attraction )
        throws DocumentException, IOException
    {
        PdfPTable table = createRelativeWidthsTable( new float[] { 1, 4 });
        
        // Both cells start as copies of the nested table's default cell. The image goes in the
        // column that is one fifth of the width, and the focus text goes in the rest.
        PdfPCell imageCell = new PdfPCell(table.getDefaultCell());
        imageCell.addElement(PngImage.getImage( attraction.getImageURL()));
        table.addCell(imageCell);
        
        PdfPCell textCell = new PdfPCell(table.getDefaultCell());
        textCell.setVerticalAlignment( Element.ALIGN_MIDDLE );
        textCell.setPhrase( new Phrase( attraction.getFocusText() ));
        table.addCell(textCell);
        
        return table;
    }
}
