/*
 * Builds one PDF table that summarises storage performance for each storage resource of a machine.
 * createDiskTable makes a single-column outer table with two header rows: a title, and a row of
 * seven metric labels. It then adds one nested block per resource, holding a row of charts from
 * createChartTable above a two-column text block from createTextTable. The label row and every
 * chart row share one equal-width array, so each chart sits under its label.
 */
package com.zenlavio.factfinder.ui.report.single.triage;

import com.zenlavio.factfinder.model.Machine;
import com.zenlavio.factfinder.model.StorageResource;
import com.zenlavio.factfinder.model.metric.MetricDisplayInformation;
import com.zenlavio.factfinder.model.metric.raw.IRawMetric;
import com.zenlavio.factfinder.ui.report.single.SingleReport;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.PdfPTable;
import com.lowagie.text.pdf.PdfWriter;

public class StorageTableTriageBuilder extends TriageBuilder
{

	/**
	 * Creates a table for the storage resources of the machine, including all charts and details.
	 *
	 **/
	public static PdfPTable createDiskTable( SingleReport report, Machine machine )
	{

		// these are the metrics that make up each column
		MetricDisplayInformation[] metrics = new MetricDisplayInformation[]{
				MetricDisplayInformation.MetricType.QueueLength,
				MetricDisplayInformation.MetricType.ReadRate, MetricDisplayInformation.MetricType.ReadCount,
				MetricDisplayInformation.MetricType.ReadWaitTime,
				MetricDisplayInformation.MetricType.WriteRate, MetricDisplayInformation.MetricType.WriteCount,
				MetricDisplayInformation.MetricType.WriteWaitTime };

		PdfPTable t = createAbsoluteWidthTable( new float[]{1} );

		// Seven entries of 1 give equal relative widths. Passing this same array to
		// createChartTable keeps each chart column under its label, so the order of metrics here
		// must match the addChart calls there.
		float[] aWidth = getUniformWidths( metrics.length );
		PdfPTable headerTable = createAbsoluteWidthTable( aWidth );
		for ( MetricDisplayInformation metric : metrics )
		{
			addLabelHeaderText( headerTable, metric );
		}

		t.addCell( createHeaderCell( "Storage Performance Summary", null, -1 ) );
		t.addCell( headerTable );
		// Both the title cell and the label row repeat at the top of each page the table breaks
		// onto.
		t.setHeaderRows( 2 );

		// Blocks follow the map's iteration order; a machine with no storage resources yields a
		// table with only the two header rows.
		for ( StorageResource disk : machine.getStorageResourceMap().values() )
		{

			PdfPTable table = createAbsoluteWidthTable( new float[]{1} );
			PdfPTable imageCell = createChartTable( report, disk, aWidth );
			PdfPTable textCell = createTextTable( disk );

			table.addCell( imageCell );
			table.addCell( textCell );
			t.addCell( table );
		}

		return t;
	}

	/** Only creates a row of charts - no labels */
	private static PdfPTable createChartTable( SingleReport report, StorageResource disk, float[] aWidth )
	{

		PdfPTable table = createAbsoluteWidthTable( aWidth );

		// All seven charts are drawn at the one width getCellWidth returns for this table of
		// uniform columns.
		float width = getCellWidth( table );
		PdfWriter writer = report.getWriter();

		IRawMetric storage = disk.getStorageMetric();

		addChart( table, writer, width, storage, MetricDisplayInformation.MetricType.QueueLength );

		addChart( table, writer, width, storage, MetricDisplayInformation.MetricType.ReadRate );
		addChart( table, writer, width, storage, MetricDisplayInformation.MetricType.ReadCount );
		addChart( table, writer, width, storage, MetricDisplayInformation.MetricType.ReadWaitTime );

		addChart( table, writer, width, storage, MetricDisplayInformation.MetricType.WriteRate );
		addChart( table, writer, width, storage, MetricDisplayInformation.MetricType.WriteCount );
		addChart( table, writer, width, storage, MetricDisplayInformation.MetricType.WriteWaitTime );

		return table;
	}

	private static PdfPTable createTextTable( StorageResource disk )
	{

		// Two equal columns, each holding a borderless single-column table. addText leaves out any
		// null value, so one column can end up shorter than the other, or empty.
		PdfPTable table = createAbsoluteWidthTable( new float[]{ 1, 1 } );

		PdfPTable left = new PdfPTable( 1 );
		left.getDefaultCell().setBorder( Rectangle.NO_BORDER );
		table.addCell( left );

		PdfPTable right = new PdfPTable( 1 );
		right.getDefaultCell().setBorder( Rectangle.NO_BORDER );
		table.addCell( right );

		addText( left, "Mount Point", disk.getMountPoint() );
		addText( left, "Resource", disk.getDiskName() );
		addText( left, "Physical Disk", disk.getPhysicalDiskString() );

		addText( right, "File System", disk.getFileSystem() );
		addText( right, "Size", disk.getSizeString() );
		return table;
	}


}
