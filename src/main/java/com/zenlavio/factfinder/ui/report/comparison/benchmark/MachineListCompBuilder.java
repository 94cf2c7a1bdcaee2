/*
 * Adds the "Machines in this Report" table to a comparison PDF, with a before column and an after
 * column in a 1:2 width ratio. It lists matched pairs first, sorted by before name ignoring case.
 * Then come machines only in the before map, marked "Not present" under After, and then machines
 * only in the after map, marked "Not present" under Before. Unmatched machines are found by
 * removing every paired machine from each map's machine set.
 */
package com.zenlavio.factfinder.ui.report.comparison.benchmark;

import com.zenlavio.factfinder.model.Machine;
import com.zenlavio.factfinder.ui.report.ReportBuilder;
import com.zenlavio.factfinder.ui.report.comparison.ComparisonReport;
import com.zenlavio.factfinder.ui.report.comparison.MachinePair;
import com.lowagie.text.DocumentException;
import com.lowagie.text.pdf.PdfPTable;

import java.util.Collection;
import java.util.Comparator;
import java.util.TreeSet;

public class MachineListCompBuilder extends ReportBuilder {
	public static void addPages(ComparisonReport cRep, Collection<MachinePair> machinePairs) throws DocumentException {
		PdfPTable table = createRelativeWidthsTable(new float[] {1,2});
		table.setWidthPercentage(100.0f);

		addSectionHeader(table, "Machines in this Report");
		addLabelHeaderText(table, "Before");
		addLabelHeaderText(table, "After");
		// The section header row and the Before/After row repeat on each page the table spans.
		table.setHeaderRows(2);

		TreeSet<Machine> beforeMachines = getMachinesInMap(cRep.getBeforeReport().getYFilesModelMapper());
		TreeSet<Machine> afterMachines = getMachinesInMap(cRep.getAfterReport().getYFilesModelMapper());

		for(MachinePair machinePair : machinePairs) {
			beforeMachines.remove(machinePair.getBefore());
			afterMachines.remove(machinePair.getAfter());
		}

		// The custom comparator replaces MachinePair's case-sensitive ordering, so that "alpha"
		// sorts before "Beta" here.
		TreeSet<MachinePair> sortedMachinePairs = new TreeSet<MachinePair>(new Comparator<MachinePair>() {
			public int compare(MachinePair o1, MachinePair o2) {
				return o1.getBefore().getName().compareToIgnoreCase(o2.getBefore().getName());
			}});
		sortedMachinePairs.addAll(machinePairs);

		for(MachinePair mp : sortedMachinePairs) {
			addSimpleText(table, mp.getBefore().getName());
			addSimpleText(table, mp.getAfter().getName());
		}

		// Empty rows separate the matched group from the unmatched groups.
		addEmptyRow(table);

		for(Machine m : beforeMachines) {
			addSimpleText(table, m.getName());
			addItalicText (table, "Not present");
		}

		addEmptyRow(table);

		for(Machine m : afterMachines) {
			addItalicText(table, "Not present");
			addSimpleText(table, m.getName());
		}

		cRep.getDoc().add(table);
	}
}
