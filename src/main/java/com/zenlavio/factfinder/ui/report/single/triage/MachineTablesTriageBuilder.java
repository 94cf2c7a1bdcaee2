/*
 * Writes the following for each machine, in the set's sort order: a service-levels page, then the
 * inventory, process and storage tables, then the back-end links page. A single
 * MachineHeaderWriter labels the pages. Its text is changed just after each newPage so the heading
 * applies to the page being opened rather than the one being closed.
 */
package com.zenlavio.factfinder.ui.report.single.triage;

import com.zenlavio.factfinder.model.Machine;
import com.zenlavio.factfinder.ui.report.ReportBuilder;
import com.zenlavio.factfinder.ui.report.single.SingleReport;
import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.HeaderFooter;
import com.lowagie.text.Phrase;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.PdfPTable;

import java.io.IOException;
import java.util.TreeSet;

public class MachineTablesTriageBuilder extends ReportBuilder {
	public static void addPages(SingleReport report, TreeSet<Machine> machines) throws DocumentException, IOException {
		// Created once, so this method registers a single page event for all machines.
		MachineHeaderWriter headerWriter = new MachineHeaderWriter(report);
		for (Machine machine : machines) {
			Document doc = report.getDoc();
			HeaderFooter header = new HeaderFooter(new Phrase(" "), false);
			header.setBorder(Rectangle.NO_BORDER);
			doc.setHeader(header);
			doc.newPage();
			headerWriter.setText("Machine Service Levels: " + machine.getName());
			ServiceLevelsTriageBuilder.addPage(report, machine);

			doc.newPage();
			headerWriter.setText(machine.getName());

			PdfPTable table;
			table = MachineInvTriageBuilder.createMachineTableByMachine(machine);
			doc.add(table);
			table = ProcessTableTriageBuilder.createProcessTable(report, machine);
			doc.add(table);
			table = StorageTableTriageBuilder.createDiskTable(report, machine);
			doc.add(table);
			BackEndLinksTriageBuilder.addPage(report, machine);
		}
	}
}
