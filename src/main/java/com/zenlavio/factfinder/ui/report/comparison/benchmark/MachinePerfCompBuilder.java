/*
 * Adds the "Performance Listing by Machine" section to a comparison PDF on a new page. Each
 * machine pair gets a nested table that starts with a machine row of before/after metric
 * comparisons. A process group row follows for each given name found on either machine, in sorted
 * order. The number of benchmark days is passed up to PerfCompBuilder, which supplies the table
 * layout and the comparison cell helpers.
 */
package com.zenlavio.factfinder.ui.report.comparison.benchmark;

import com.zenlavio.factfinder.model.Machine;
import com.zenlavio.factfinder.model.metric.IMetric;
import com.zenlavio.factfinder.model.metric.MetricDisplayInformation;
import com.zenlavio.factfinder.ui.report.comparison.ComparisonReport;
import com.zenlavio.factfinder.ui.report.comparison.MachinePair;
import com.lowagie.text.DocumentException;
import com.lowagie.text.pdf.PdfPTable;

import java.util.Collection;

public class MachinePerfCompBuilder extends PerfCompBuilder {

	public MachinePerfCompBuilder(int benchmarkDaysBefore) {
		super(benchmarkDaysBefore);
	}

	public void addPages(ComparisonReport cRep, Collection<MachinePair> machinePairs) throws DocumentException {
		cRep.getDoc().newPage();
		PdfPTable table = createStatsTable("Performance Listing by Machine", "Machine Name/Process Group");

		for(MachinePair machinePair : machinePairs) {
			// Every pair gets a nested table, including pairs whose metrics did not change.
			PdfPTable nTable = createTable(cRep, machinePair);
			table.addCell(nTable);
		}

		cRep.getDoc().add(table);
	}

	private PdfPTable createTable(ComparisonReport cRep, MachinePair machinePair) throws DocumentException {
		PdfPTable table = createRelativeWidthsTable(RELATIVE_WIDTHS_9);

		addMachineStats(cRep, table, machinePair);

		for(String pgGivenName : machinePair.getSortedProcessGroupGivenNames()) {
			// The given name is passed both as the group to look up and as the label shown.
			addProcessGroupStats(cRep, table, machinePair, pgGivenName, pgGivenName);
		}

		return table;
	}

	private void addMachineStats(ComparisonReport cRep, PdfPTable table, MachinePair machinePair) {
		addValueHeaderText(table, "", Integer.MAX_VALUE);
		Machine beforeMachine = machinePair.getBefore();
		Machine afterMachine = machinePair.getAfter();

		// The name cell shows both names on separate lines when the machine was renamed.
		addValueHeaderText(table, machinePair.getNameWithPossibleChange("\n"));

		IMetric beforeMetric;
		IMetric afterMetric;

		// A missing machine gives a null metric, so the comparison cell can still be drawn for the
		// side that exists.
		beforeMetric = beforeMachine == null ? null : beforeMachine.getAverageResponseTimeToClientsMetric();
		afterMetric = afterMachine == null ? null : afterMachine.getAverageResponseTimeToClientsMetric();
		// The same metric object fills two cells, one showing average response time and one
		// showing load.
		addHeaderComparisonCell(table, beforeMetric, afterMetric, MetricDisplayInformation.MetricType.AverageResponseTime);
		addHeaderComparisonCell(table, beforeMetric, afterMetric, MetricDisplayInformation.MetricType.Load);

		beforeMetric = beforeMachine == null ? null : beforeMachine.getAverageResponseTimeFromServersMetric();
		afterMetric = afterMachine == null ? null : afterMachine.getAverageResponseTimeFromServersMetric();
		addHeaderComparisonCell(table, beforeMetric, afterMetric, MetricDisplayInformation.MetricType.AverageResponseTime);
		addHeaderComparisonCell(table, beforeMetric, afterMetric, MetricDisplayInformation.MetricType.Load);

		beforeMetric = beforeMachine == null ? null : beforeMachine.getReadWaitMetric();
		afterMetric = afterMachine == null ? null : afterMachine.getReadWaitMetric();
		// The read-wait metric is shown with the FailedConnections display type.
		addHeaderComparisonCell(table, beforeMetric, afterMetric, MetricDisplayInformation.MetricType.FailedConnections);

		// Between the blank header lines, the machine row has nine cells: name, four response-time
		// and load cells, read wait, network I/O, CPU and memory.
		addHeaderComparisonCell(table, getMachineNetworkIoValue(beforeMachine), getMachineNetworkIoValue(afterMachine));
		addHeaderComparisonCell(table, getMachineCpuValue(beforeMachine), getMachineCpuValue(afterMachine));
		addHeaderComparisonCell(table, getMachineMemoryValue(beforeMachine), getMachineMemoryValue(afterMachine));

		addValueHeaderText(table, "", Integer.MAX_VALUE);
	}

}
