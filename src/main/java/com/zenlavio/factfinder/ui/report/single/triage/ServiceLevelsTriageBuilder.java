/*
 * Renders the machine service-levels Swing tab into a PDF template that fills the page's content
 * area, then stamps the template at the lower-left margin corner. addPage passes the work to
 * BlueSwingUtilities.invokeNowOrWait because addPageSync builds and prints a Swing component. Any
 * exception inside addPageSync goes to SneakyThrow.sneakyThrow rather than being declared.
 */
package com.zenlavio.factfinder.ui.report.single.triage;

import com.zenlavio.factfinder.model.Machine;
import com.zenlavio.factfinder.ui.fulldetails.tab.MachineServiceLevelsTab;
import com.zenlavio.factfinder.ui.report.single.SingleReport;
import com.zenlavio.factfinder.ui.util.BlueSwingUtilities;
import com.zenlavio.util.SneakyThrow;
import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfTemplate;
import com.lowagie.text.pdf.PdfWriter;

import java.awt.Graphics2D;
import java.io.IOException;

import javax.swing.JComponent;

public class ServiceLevelsTriageBuilder extends TriageBuilder
{


	/** Adds a picture of the machine's service level graphs to the pdf */
	public static void addPage(final SingleReport report, final Machine machine)
			throws IOException, DocumentException
	{
		BlueSwingUtilities.invokeNowOrWait(new Runnable()
		{
			public void run()
			{
				addPageSync(report,machine);
			}
		});
	}

	/** Adds a picture of the machine's service level graphs to the pdf */
	public static void addPageSync(SingleReport report, Machine machine)
	{
		try
		{

			Document doc = report.getDoc();
			PdfWriter writer = report.getWriter();

			// For example, a 612 by 792 point page with 36-point margins gives a 540 by 695
			// template. The 25 points taken off the height stay blank above the image, because the
			// template sits on the bottom margin.
			float width = doc.getPageSize().getWidth()
					- doc.leftMargin()
					- doc.rightMargin();
			float height = doc.getPageSize().getHeight()
					- doc.topMargin()
					- doc.bottomMargin()
					- 25;


			PdfContentByte cb = writer.getDirectContent();
			PdfTemplate tp = cb.createTemplate(width,height);

			Graphics2D g2d = tp.createGraphics(width, height);

			JComponent c = new MachineServiceLevelsTab(report.getYFilesModelMapper(),machine);

			// addNotify makes the unparented tab displayable, so setSize and validate can lay out
			// its children before it is printed.
			c.addNotify();
			c.setSize(c.getPreferredSize());
			c.validate();
			// Each axis is scaled separately, so the tab's preferred size maps exactly onto the
			// template; a 1080-pixel-wide tab on a 540-point template is drawn at half width.
			g2d.scale(tp.getWidth() / c.getWidth(), tp.getHeight() / c.getHeight());
			c.print(g2d);

			cb.addTemplate(tp, doc.left(), doc.bottom());

			g2d.dispose();
			writer.releaseTemplate(tp);
		}
		catch(Exception x)
		{
			SneakyThrow.sneakyThrow(x);
		}

	}



}
