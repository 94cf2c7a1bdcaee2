package com.zenlavio.factfinder.ui.report;

import com.zenlavio.factfinder.ui.report.comparison.ComparisonReport;
import com.zenlavio.factfinder.ui.report.single.SingleReport;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Element;
import com.lowagie.text.Font;
import com.lowagie.text.Phrase;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.BaseFont;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;

import java.io.IOException;

public class CoverPageBuilder extends ReportBuilder
{
    public static final float MEDIUM_FONT_SIZE = 14f;

    public static void addCoverPage( SingleReport report, ReportType reportType )
        throws DocumentException, IOException
    {
        PdfPTable table = addProlog( report, reportType, false );

        addTimeAndContextText( report, table );

        addFinalSection( report, reportType, table );

        report.getDoc().add( table );
    }

    public static void addCoverPage( ComparisonReport report, ReportType reportType, int similarityPercentage)
        throws DocumentException, IOException
    {
        PdfPTable table = addProlog( report, reportType, true );

        // Before
        addEmptyText( table );
        // An empty left cell puts the heading in the value column, and its bottom border draws a
        // rule under it in the report line color.
        PdfPCell cell = createValueCell( "Before", false );
        cell.setBorder( Rectangle.BOTTOM );
        table.addCell( cell );
        addTimeAndContextText( report.getBeforeReport(), table );
        addEmptyRow( table );

        // After
        addEmptyText( table );
        cell = createValueCell( "After", false );
        cell.setBorder( Rectangle.BOTTOM );
        table.addCell( cell );
        addTimeAndContextText( report.getAfterReport(), table );
        addEmptyRow( table );

        // Threshold
        String thresholdText = 
            "Comparison Sensitivity Threshold: " + similarityPercentage + "%";
        addEmptyText( table );
        cell = createValueCell( thresholdText, false );
        cell.setBorder( Rectangle.TOP | Rectangle.BOTTOM );
        // Extra bottom padding keeps the text clear of the lower rule.
        cell.setPaddingBottom( 6 );
        table.addCell( cell );

        addFinalSection( report, reportType, table );

        report.getDoc().add( table );
    }

    private static void addTimeAndContextText( SingleReport report, PdfPTable table )
    {
        addLabel( table, "Data Source" );
        addValue( table, report.getOriginalDataSourceName(), true );

        addLabel( table, "Context" );
        addValue( table, report.getAppPolicyOrAppCenterTitle(), true );

        addLabel( table, "Date/Time" );
        addValue( table, getTimeRangeText(report), true);
    }

    private static PdfPTable addProlog( Report report, ReportType reportType, 
            boolean is_comparison )
            throws DocumentException, IOException
    {
        String header = String.format( "FactFinder %s Report", reportType.getTitle() );

        Phrase phrase = new Phrase( header );
        phrase.getFont().setStyle( Font.BOLD );
        phrase.getFont().setSize( 28 );

        // Create overall cover page details table
        PdfPTable table = new PdfPTable( 2 );
        // The left column takes one quarter of the width and the right column three quarters.
        table.setWidths( new float[] { 1, 3 });
        table.setWidthPercentage( 100 );
        table.getDefaultCell().setBorder( Rectangle.NO_BORDER );

        for( int i=0 ; i<3; ++i )
            addEmptyRow( table );

        // An empty left cell places the title in the right column, in line with the values.
        addEmptyText( table );
        table.addCell( phrase );

        for( int i=0 ; i<3; ++i )
            addEmptyRow( table );

        return table;
    }

    private static void addFinalSection( Report report, ReportType reportType, PdfPTable table ) 
            throws DocumentException, IOException
    {
        // Add report type description
        String coverPageDescription = reportType.getCoverPageDescription();
        // The description gets two blank rows and a ruled cell, but only when the report type
        // supplies one. Notes below are added only when non-empty.
        if( coverPageDescription != null )
        {
            addEmptyRow( table );
            addEmptyRow( table );
            addEmptyText( table );

            Phrase descPhrase = new Phrase( coverPageDescription );
            descPhrase.getFont().setSize( 11.5f );

            PdfPCell cell = new PdfPCell( descPhrase );
            cell.setBorderColor( REPORT_LINE_COLOR );
            cell.setBorder( Rectangle.TOP | Rectangle.BOTTOM );
            cell.setPaddingBottom( 6 );
            table.addCell( cell );
        }

        // Add report notes
        String notes = report.getReportNotes();
        if( notes != null && ! notes.isEmpty() ) 
        {
            addEmptyRow( table );
            addLabel( table, "Report Notes" );
            addValue( table, notes, false );
        }

        // Both lines are drawn on the writer's direct content at absolute coordinates, outside the
        // table flow. They sit at x 216, at y 40 and y 25, whatever the table's height.
        String text = "Prepared " + getFormattedTime(System.currentTimeMillis());
        addFloatingText( report.getWriter().getDirectContent(),
            BaseFont.createFont(), text, 216f, 40f );

        String copyright = "Copyright " + '\u00a9' + " 2008-2014 Example Corp.";
        addFloatingText( report.getWriter().getDirectContent(),
                BaseFont.createFont(), copyright, 216f, 25f );
    }

    private static void addLabel( PdfPTable table, String value )
    {
        // Labels are right-aligned with a colon and 10 points of right padding so they sit next to
        // their values.
        Phrase phrase = new Phrase( value + ":" );
        phrase.getFont().setSize( MEDIUM_FONT_SIZE );
        PdfPCell cell = new PdfPCell( phrase );
        cell.setBorder( Rectangle.NO_BORDER );
        cell.setHorizontalAlignment( Element.ALIGN_RIGHT );
        cell.setPaddingRight( 10 );
        table.addCell( cell );
    }

    private static void addValue( PdfPTable table, String value, boolean bold )
    {
        table.addCell( createValueCell( value, bold ));
    }

    private static PdfPCell createValueCell( String text, boolean bold )
    {
        Phrase phrase = new Phrase( text );
        phrase.getFont().setSize( MEDIUM_FONT_SIZE );
        if( bold ) 
            phrase.getFont().setStyle( Font.BOLD );

        PdfPCell cell = new PdfPCell( phrase );
        // The border color is set even though no border is drawn. A caller that turns a border on,
        // as the Before, After and threshold cells do, then gets a rule in the report line color.
        cell.setBorderColor( REPORT_LINE_COLOR );
        cell.setBorder( Rectangle.NO_BORDER );
        return cell;
    }
}
