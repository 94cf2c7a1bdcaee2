/*
 * Builds one PDF page summarizing a machine's outgoing back-end links: a stacked bar chart of
 * total response time per link, then a table with a group of rows for each charted link. addPage
 * drives the flow. It takes the plot from StackedBarChartBuilder and matches each legend entry
 * back to a CompositeLink, then uses createChartTable and createTextTable to build each link's
 * chart row and detail text. Each link's chart row uses the same widths array as the column
 * header, so the per-metric charts line up beneath their headings. Nothing is written when the
 * machine yields no plot.
 */
package com.zenlavio.factfinder.ui.report.single.triage;

import com.zenlavio.factfinder.model.CompositeLink;
import com.zenlavio.factfinder.model.Machine;
import com.zenlavio.factfinder.model.metric.MetricDisplayInformation.MetricType;
import com.zenlavio.factfinder.model.nav.PortAndLabel;
import com.zenlavio.factfinder.ui.charts.StackedBarChartBuilder;
import com.zenlavio.factfinder.ui.report.single.SingleReport;
import com.zenlavio.util.SneakyThrow;
import com.lowagie.text.Cell;
import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Image;
import com.lowagie.text.pdf.DefaultFontMapper;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;
import com.lowagie.text.pdf.PdfTemplate;
import com.lowagie.text.pdf.PdfWriter;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.util.List;

import org.jfree.chart.JFreeChart;
import org.jfree.chart.LegendItem;
import org.jfree.chart.LegendItemCollection;
import org.jfree.chart.plot.XYPlot;

public class BackEndLinksTriageBuilder extends TriageBuilder {
	private static final int MAX_TO_LIST = 4;

	public static void addPage(SingleReport report, Machine machine) throws DocumentException {
		// A null plot means there is nothing to chart for this machine, so the method returns
		// before any page is started.
		XYPlot plot = StackedBarChartBuilder.buildPlot(machine, MAX_TO_LIST);
		if (plot == null)
			return;

		Font font = new Font(Font.SANS_SERIF, Font.PLAIN, 10);
		JFreeChart chart = new JFreeChart("Total Response Time by Link (ms)", font, plot, false);
		chart.setBackgroundPaint(Color.white);

		PdfPTable table = createAbsoluteWidthTable(new float[] { 1 });
		table.addCell(createHeaderCell("Back-end Total Response Time Summary", null, -1));

		if (plot != null) {
			PdfPCell cell = createSimpleCell("The top links by total response time are shown in the upper chart. If there are more than "
					+ MAX_TO_LIST + " links, the rest are represented in aggregate using the gray bars.");
			cell.setColspan(-1);
			table.addCell(cell);
		}

		// The chart image is sized to the single column's width so it spans the summary table.
		float width = getCellWidth(table);
		table.addCell(getChartImage(report.getWriter(), chart, width, 200));

		PdfPTable linksTable = createAbsoluteWidthTable(new float[] { 1 });

		String[] headerStrings = new String[] { "Legend", getColumnText(MetricType.NetworkIoToBackEnd), getColumnText(MetricType.NetworkIoFromBackEnd),
				getColumnText(MetricType.AverageResponseTimeBackEnd), getColumnText(MetricType.LoadBackEnd), getColumnText(MetricType.ResponseTimeBackEnd),
				getColumnText(MetricType.PendingReadsBackEnd), getColumnText(MetricType.StallsBackEnd) };

		float[] widths = getUniformWidths(headerStrings.length);
		// The legend column holds only a color swatch, so it is narrowed from the uniform width;
		// the same array goes to createChartTable so each link's chart cells sit under these
		// headings.
		widths[0] = 0.6f;

		PdfPTable headerTable = createAbsoluteWidthTable(widths);
		for (String s : headerStrings)
			addLabelHeaderText(headerTable, s);

		linksTable.addCell(headerTable);
		// Marks the column header row to repeat when the links table runs onto another page.
		linksTable.setHeaderRows(1);

		List<CompositeLink> links = machine.getOutCompositeLinks();

		// Walks legend items in the plot's order; items with no matching link are skipped and do
		// not count toward the limit, and the loop stops once linksCount exceeds MAX_TO_LIST.
		LegendItemCollection legend = plot.getLegendItems();
		int linksCount = 0;
		for (int i = 0; i < legend.getItemCount() && linksCount <= MAX_TO_LIST; i++) {
			LegendItem legendItem = legend.get(i);
			CompositeLink link = StackedBarChartBuilder.getLink(links, legendItem);
			if (link == null)
				continue;

			linksCount++;

			PdfPTable nestedTable = createAbsoluteWidthTable(new float[] { 1 });
			// The chart row is added only when the link's read-wait metric has data; the text
			// details are added either way.
			if (link.getReadWaitMetric().hasData())
				nestedTable.addCell(createChartTable(report.getWriter(), link, legendItem, widths));

			nestedTable.addCell(createTextTable(link));

			linksTable.addCell(nestedTable);
		}

		// The page break comes only after both tables are built, so a machine without a plot gets
		// no blank page.
		Document doc = report.getDoc();
		doc.newPage();
		doc.add(table);
		doc.add(linksTable);
	}

	private static PdfPTable createTextTable(CompositeLink link) {
		// Two side-by-side columns: server-side details on the left, client process and link
		// counts on the right.
		PdfPTable table = createAbsoluteWidthTable(new float[] { 1, 1 });

		PdfPTable textLeftTable = new PdfPTable(1);
		textLeftTable.getDefaultCell().setBorder(Cell.NO_BORDER);
		table.addCell(textLeftTable);

		PdfPTable textRightTable = new PdfPTable(1);
		textRightTable.getDefaultCell().setBorder(Cell.NO_BORDER);
		table.addCell(textRightTable);

		addText(textLeftTable, "Server Machine", link.getServerMachine().getName());
		addText(textLeftTable, "Server Processes", link.getBoundPort().getServerProcessesText());
		addText(textLeftTable, "Server Port", new PortAndLabel(link.getServerPort(), link.getBoundPort().getIpPort().getTransport()).toString());

		addText(textRightTable, "Client Process", link.getClient().getName());
		addText(textRightTable, "Links Created", String.valueOf(link.getNumCreated()));
		addText(textRightTable, "Terminated", String.valueOf(link.getNumTerminated()));
		addText(textRightTable, "Failed", String.valueOf(link.getNumFailed()));

		return table;
	}

	private static PdfPTable createChartTable(PdfWriter writer, CompositeLink link, LegendItem legendItem, float[] widths) {
		// One cell per header column: the legend swatch first, then seven metric charts in the
		// same order as headerStrings in addPage.
		PdfPTable table = createAbsoluteWidthTable(widths);
		float userLinkCellWidth = getCellWidth(table);

		table.addCell(getLegendImage(writer, legendItem, userLinkCellWidth));

		addChart(table, writer, userLinkCellWidth, link.getReadWaitMetric(), MetricType.NetworkIoToBackEnd);
		addChart(table, writer, userLinkCellWidth, link.getReadWaitMetric(), MetricType.NetworkIoFromBackEnd);
		addChart(table, writer, userLinkCellWidth, link.getAverageResponseTimeFromServersMetric(), MetricType.AverageResponseTime);
		addChart(table, writer, userLinkCellWidth, link.getAverageResponseTimeFromServersMetric(), MetricType.Load);
		addChart(table, writer, userLinkCellWidth, link.getReadWaitMetric(), MetricType.ResponseTime);
		addChart(table, writer, userLinkCellWidth, link.getReadWaitMetric(), MetricType.PendingReads);
		addChart(table, writer, userLinkCellWidth, link.getReadWaitMetric(), MetricType.Stalls);

		return table;
	}

	public static Image getLegendImage(PdfWriter writer, LegendItem legendItem, float width) {
		Image legendImg = null;
		try {
			// Draws a filled swatch in the legend item's paint, offset a fifth of the cell inward
			// and half its size; for a width of 70 the height is 50 and the rectangle sits at (14,
			// 10) with size 35 by 25.
			float height = width / 1.4f;
			PdfTemplate template = writer.getDirectContent().createTemplate(width, height);
			Graphics2D g2d = template.createGraphics(width, height, new DefaultFontMapper());
			g2d.setPaint(legendItem.getFillPaint());
			g2d.fill(new java.awt.Rectangle(Math.round(width / 5), Math.round(height / 5), Math.round(width / 2), Math.round(height / 2)));
			g2d.dispose();
			legendImg = Image.getInstance(template);
			// The image is taken from the template before the template is released to the writer.
			writer.releaseTemplate(template);
		} catch (Exception e) {
			// Any failure is handed to SneakyThrow.sneakyThrow, so the signature declares no
			// checked exception.
			SneakyThrow.sneakyThrow(e);
		}

		return legendImg;
	}
}
