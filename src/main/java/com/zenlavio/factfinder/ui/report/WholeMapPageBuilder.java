/*
 * Builds the whole-map PDF page for a single report, drawing straight onto the writer's direct
 * content at fixed positions rather than flowing through the document. The page is built in three
 * steps: a legend imported from the bundled MapLegend.pdf resource at the bottom-left, a
 * one-column table of map settings at the top-left, and the map itself. The legend is placed first
 * because its bounding box sets the width of the settings table and how far right the map starts.
 * The work runs through BlueSwingUtilities.invokeNowOrWait, and any exception is rethrown
 * unchecked through SneakyThrow.
 */
package com.zenlavio.factfinder.ui.report;

import app.graph.PreparedView;

import com.zenlavio.factfinder.ui.report.single.SingleReport;
import com.zenlavio.factfinder.ui.util.BlueSwingUtilities;
import com.zenlavio.util.SneakyThrow;
import com.lowagie.text.Chunk;
import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Font;
import com.lowagie.text.Phrase;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfImportedPage;
import com.lowagie.text.pdf.PdfPTable;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfTemplate;
import com.lowagie.text.pdf.PdfWriter;

import java.awt.Graphics2D;
import java.io.IOException;
import java.io.InputStream;

public class WholeMapPageBuilder extends ReportBuilder {
	public static void addWholeMapPage(final SingleReport report) throws DocumentException {
		BlueSwingUtilities.invokeNowOrWait(new Runnable() {
			public void run() {
				addWholeMapPageSync(report);
			}
		});
	}

	private static void addWholeMapPageSync(final SingleReport report) {
		try {
			// The legend's bounding box is needed by both later steps, so it must be drawn first.
			final Rectangle legendRect = addLegend(report);
			createMapCustomizationsTable(report, legendRect);
			addMapToPdf(report, legendRect);
		} catch (Exception e) {
			SneakyThrow.sneakyThrow(e);
		}
	}

	private static Rectangle addLegend(final SingleReport report) throws IOException {
		InputStream inputStream = WholeMapPageBuilder.class.getResourceAsStream("MapLegend.pdf");
		PdfReader reader = new PdfReader(inputStream);
		// Only the first page of the legend PDF is imported.
		final PdfImportedPage newPdf = report.getWriter().getImportedPage(reader, 1);

		final Rectangle bbox = newPdf.getBoundingBox();

		final Document doc = report.getDoc();
		final float x = doc.left();
		final float y = doc.bottom();

		// The legend's lower-left corner goes at the bottom-left of the document margins.
		report.getWriter().getDirectContent().addTemplate(newPdf, x, y);
		reader.close();
		inputStream.close();
		return bbox;
	}

	private static void createMapCustomizationsTable(SingleReport report, final Rectangle legendRect) {
		PdfPTable simpleTable = new PdfPTable(1);
		simpleTable.setTotalWidth(legendRect.getWidth());

		if (!TimeRangeType.Single.equals(report.getTimeRangeType())) {
			addSimpleText(simpleTable, report.getTimeRangeType().getName() + " Map");
		}

		addSimplePhrase(simpleTable, createPhrase("Link Overlay", report.getLinkOverlayName()));

		Document doc = report.getDoc();
		// Rows 0 to -1 write every row, with the table's top-left corner at the top-left margin,
		// so it sits above the legend and has the same width.
		simpleTable.writeSelectedRows(0, -1, doc.left(), doc.top(), report.getWriter().getDirectContent());
	}

	private static Phrase createPhrase(String label, String value) {
		return createPhrase(label, new Chunk(value));
	}

	private static Phrase createPhrase(String label, Chunk chunk) {
		final Chunk labelChunk = new Chunk(label + ": ");
		// Only the label part is bold, so a row reads as a bold "Link Overlay: " followed by the
		// plain overlay name.
		labelChunk.getFont().setStyle(Font.BOLD);

		final Phrase phrase = new Phrase();
		phrase.add(labelChunk);
		phrase.add(chunk);
		return phrase;
	}

	private static void addMapToPdf(final SingleReport report, final Rectangle legendRect) throws IOException, DocumentException {
		Document doc = report.getDoc();
		PdfWriter writer = report.getWriter();
		// The map starts just right of the legend. For example, a 612-wide page with 36-point side
		// margins and a 150-wide legend gives w = 612 - 36 - 36 - 150 = 390.
		final float x = doc.left() + legendRect.getWidth();
		final float y = doc.bottom();

		final float w = doc.getPageSize().getWidth() - doc.leftMargin() - doc.rightMargin() - legendRect.getWidth();
		final float h = doc.getPageSize().getHeight() - doc.topMargin() - doc.bottomMargin();

		PreparedView preparedView = report.getPreparedView(w,h);

		final PdfContentByte dc = writer.getDirectContent();
		final PdfTemplate pdfTemplate = dc.createTemplate(w, h);
		final Graphics2D g2d = pdfTemplate.createGraphics(w, h);

		// Scaling maps the view's own size onto the template. A view 780 wide drawn into a
		// 390-wide template gets xScale 0.5. The two axes are scaled on their own, so the aspect
		// ratio is not kept.
		final double xScale = pdfTemplate.getWidth() / preparedView.getWidth();
		final double yScale = pdfTemplate.getHeight() / preparedView.getHeight();
		g2d.scale(xScale, yScale);
		preparedView.print(g2d);

		dc.addTemplate(pdfTemplate, x,y);
		// The graphics are disposed before releaseTemplate so that what was drawn is complete when
		// the template is written out.
		g2d.dispose();
		writer.releaseTemplate(pdfTemplate);
	}
}
