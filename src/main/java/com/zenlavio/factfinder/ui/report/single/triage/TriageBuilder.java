package com.zenlavio.factfinder.ui.report.single.triage;

import com.zenlavio.factfinder.model.metric.IMetric;
import com.zenlavio.factfinder.model.metric.MetricDisplayInformation;
import com.zenlavio.factfinder.ui.report.ReportBuilder;
import com.lowagie.text.Chunk;
import com.lowagie.text.Font;
import com.lowagie.text.Phrase;
import com.lowagie.text.pdf.PdfPTable;
import com.lowagie.text.pdf.PdfWriter;

public class TriageBuilder extends ReportBuilder
{

	/** Add an image of a chart generated with info from the given metric to the given PdfPTable */
	public static void addChart( PdfPTable table, PdfWriter writer, float width, IMetric metric,
			MetricDisplayInformation info )
	{

		// This overload never forces the y-axis maximum.
		addImageToTable( table, writer, metric, info, width, false );
	}

	/** Add an image of a chart generated with info from the given metric to the given PdfPTable */
	public static void addChart( PdfPTable table, PdfWriter writer, float width, IMetric metric,
			MetricDisplayInformation info, boolean forceYMax )
	{
		addImageToTable( table, writer, metric, info, width, forceYMax );
	}

	/** Adds a text item of the form "<label>: <value>" to the given table, if the value is not null */
	public static void addText( PdfPTable table, String label, String value )
	{
		// A null value adds nothing. An empty string still adds "label: ".
		if ( value != null )
		{
			Phrase p = new Phrase();

			p.add( new Chunk( label + ": " ) );
			// Family and size are left undefined so only the bold style is set on the value.
			p.add( new Chunk( value, new Font( Font.UNDEFINED, Font.UNDEFINED, Font.BOLD ) ) );

			addSimplePhrase( table, p );
		}
	}

	/** Returns an array of uniform widths, each of length "1", and of size "length" */
	public static float[] getUniformWidths( int length )
	{
		// Equal relative widths, for example 3 gives {1, 1, 1}. A length of 0 gives an empty
		// array.
		float[] result = new float[length];

		for ( int i = 0; i < result.length; i++ )
		{
			result[i] = 1;
		}
		return result;
	}

}
