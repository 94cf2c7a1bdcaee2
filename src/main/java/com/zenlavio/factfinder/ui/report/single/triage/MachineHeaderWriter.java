/*
 * Draws a bold one-line heading at the top of each page as that page ends, using the text last
 * passed to setText.
 */
package com.zenlavio.factfinder.ui.report.single.triage;

import com.zenlavio.factfinder.ui.report.ReportBuilder;
import com.zenlavio.factfinder.ui.report.single.SingleReport;
import com.lowagie.text.Cell;
import com.lowagie.text.Document;
import com.lowagie.text.Font;
import com.lowagie.text.Phrase;
import com.lowagie.text.pdf.PdfPTable;
import com.lowagie.text.pdf.PdfPageEventHelper;
import com.lowagie.text.pdf.PdfWriter;

public class MachineHeaderWriter extends ReportBuilder {
	/**
	 * Read when each page ends, so a value set right after newPage labels the page just opened;
	 * null draws nothing.
	 */
	private String text = null;

	public MachineHeaderWriter(final SingleReport report) {
		report.getWriter().setPageEvent(new PdfPageEventHelper() {
			public void onEndPage(PdfWriter writer, Document document) {
				if (text == null)
					return;

				PdfPTable table = new PdfPTable(1);
				table.setTotalWidth(document.right() - document.left());
				table.getDefaultCell().setBorder(Cell.NO_BORDER);
				Phrase phrase = new Phrase(text);
				phrase.getFont().setStyle(Font.BOLD);
				table.addCell(phrase);

				// A row end of -1 writes every row of the table, placed at the top-left corner of
				// the content area.
				int rows = -1;
				table.writeSelectedRows(0, rows, document.left(), document.top(), report.getWriter().getDirectContent());
			}
		});
	}

	public void setText(String text) {
		this.text = text;
	}
}
