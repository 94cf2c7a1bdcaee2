/*
 * Draws a frame on every page: a thick rule along the top margin, a thin rule at y 36, a small
 * logo at the lower left, and "Page N of M". The total M is unknown until the document closes, so
 * each page places one shared template after "of ". That template is filled with the final count
 * at close. The logo is loaded once for the class.
 */
package com.zenlavio.factfinder.ui.report;

import com.zenlavio.util.Closer;
import com.zenlavio.util.SneakyThrow;
import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Image;
import com.lowagie.text.pdf.BaseFont;
import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfPageEventHelper;
import com.lowagie.text.pdf.PdfTemplate;
import com.lowagie.text.pdf.PdfWriter;
import com.lowagie.text.pdf.codec.PngImage;

import java.io.IOException;
import java.io.InputStream;

public class PageNumberWriter extends ReportBuilder
{

    private static final String logoPath = 
        "/com/zenlavio/factfinder/ui/resource/block_logo_512x512.png";
    
    private static Image logoImage;
    static
    {
    	// Loaded once when the class initializes; a read failure is rethrown unchecked.
    	InputStream inputStream = PageNumberWriter.class.getResourceAsStream( logoPath );
    	try 
    	{
    	    logoImage = PngImage.getImage(inputStream);
    	    // 18 points square, placed at x 36, y 38, just above the thin rule at y 36.
    	    logoImage.scaleAbsolute(18f, 18f);
    	    logoImage.setAbsolutePosition(36, 38);
    	} catch (IOException e) { SneakyThrow.sneakyThrow(e); }
    	Closer.close(inputStream);
    }

    public static void registerPageEvent( PdfWriter writer )
        throws DocumentException, IOException 
    {

        final BaseFont baseFont = BaseFont.createFont();
        // One template is shared by all pages. It stays blank until onCloseDocument writes the
        // total, so every page shows the same number.
        final PdfTemplate
            template = writer.getDirectContent().createTemplate(100, 100);

        writer.setPageEvent(new PdfPageEventHelper() {
            @Override
            public void onEndPage( PdfWriter writer, Document document )
            {
                addHorizontalLines( writer, document );

                addLogoIcon( writer, document );

                pageNumberEndPage(writer, document);
            }

            private void addLogoIcon( PdfWriter writer, Document document )
            {
                try {
                    document.add( logoImage ); 
                } catch (DocumentException e) { SneakyThrow.sneakyThrow( e ); }
            }

            private void addHorizontalLines( PdfWriter writer, Document document )
            {
                PdfContentByte cb = writer.getDirectContent();

                cb.setColorStroke( REPORT_LINE_COLOR );
                cb.setLineWidth( 4 );
                cb.moveTo( document.left(), document.top() );
                cb.lineTo( document.right(), document.top() );
                cb.stroke();

                cb.setLineWidth( 1 );
                cb.moveTo( document.left(), 36 );  
                cb.lineTo( document.right(), 36 );
                cb.stroke();
            }

            private void pageNumberEndPage( PdfWriter writer, Document document ) 
            {
                PdfContentByte cb = writer.getDirectContent();

                String text = "Page " + writer.getPageNumber() + " of ";

                // The text starts 70 points left of the right margin and 4 points above the thin
                // rule.
                float x = document.right() - 70;
                float y = 40;
                addFloatingText(cb, baseFont, text, x, y);

                // The width is measured at size 9 so the template lands right after the end of "of
                // ".
                float textSize = baseFont.getWidthPoint(text, 9);
                cb.addTemplate(template, x + textSize, y );
            }

            @Override
            public void onCloseDocument( PdfWriter writer, Document document )
            {
                // At close the writer's page number is already one past the last page, so a
                // 12-page document reads 13 here and 12 is written.
                String text = String.valueOf( writer.getPageNumber() - 1 );
                addFloatingText(template, baseFont, text, 0, 0);
            }
        });
    }
}
