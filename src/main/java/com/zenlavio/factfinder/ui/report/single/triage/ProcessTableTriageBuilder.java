/*
 * Builds the "Top Processes by Machine" table, choosing at most MAX_TO_LIST processes and giving
 * each a row of small metric charts plus a block of descriptive text. The picks come in order: the
 * top CPU user if its value exceeds 5, the top stall producer, then processes by descending
 * average response time. Each pick carries the index of the chart column to highlight.
 * createChartTable compares that index against its running column counter, so the index numbers
 * must match the order in which it adds charts.
 */
package com.zenlavio.factfinder.ui.report.single.triage;

import com.zenlavio.factfinder.model.Machine;
import com.zenlavio.factfinder.model.Process;
import com.zenlavio.factfinder.model.metric.MetricDisplayInformation;
import com.zenlavio.factfinder.model.metric.MetricDisplayInformation.MetricType;
import com.zenlavio.factfinder.model.metric.raw.NullMetric;
import com.zenlavio.factfinder.ui.report.single.SingleReport;
import com.zenlavio.util.CollectionUtils;
import com.lowagie.text.Cell;
import com.lowagie.text.pdf.PdfPTable;
import com.lowagie.text.pdf.PdfWriter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.TreeSet;

public class ProcessTableTriageBuilder extends TriageBuilder {
	private static final int MAX_TO_LIST = 5;

	/**
	 * Pairs a process with one metric value so a TreeSet can rank candidates for a single measure.
	 */
	private static class ComparableProcess implements Comparable<ComparableProcess> {
		private final Process process;
		private final double value;

		public ComparableProcess(Process process, double value) {
			this.process = process;
			this.value = value;
		}

		public Process getProcess() {
			return process;
		}

		// descending by value
		public int compareTo(ComparableProcess o) {
			// Comparing o before this reverses the natural order; ties fall back to identity hash
			// order so distinct processes with equal values are not dropped as duplicates by the
			// TreeSet.
			int c = Double.compare(o.value, value);
			if (c != 0)
				return c;
			return Integer.compare(System.identityHashCode(process), System.identityHashCode(o.process));
		}
	}

	public static PdfPTable createProcessTable(SingleReport report, Machine machine) {
		MetricDisplayInformation[] headerTypes = new MetricDisplayInformation[] { MetricType.AverageResponseTimeFrontEnd, MetricType.LoadFrontEnd, MetricType.Cpu,
				MetricType.Memory, MetricType.AverageResponseTimeBackEnd, MetricType.LoadBackEnd, MetricType.StallsBackEnd };

		if (machine.hasProcessPools()) {
			// Arrays.asList is fixed-size, so the array is copied into an ArrayList before the
			// pool column is appended last, matching the last chart createChartTable adds on pool
			// machines.
			List<MetricDisplayInformation> list = new ArrayList<MetricDisplayInformation>(Arrays.asList(headerTypes));
			list.add(MetricType.ProcessPoolCount);
			headerTypes = list.toArray(new MetricDisplayInformation[0]);
		}

		PdfPTable table = createAbsoluteWidthTable(new float[] { 1 });

		float[] widths = getUniformWidths(headerTypes.length);
		PdfPTable headerTable = createAbsoluteWidthTable(widths);
		for (MetricDisplayInformation type : headerTypes)
			addLabelHeaderText(headerTable, type);

		table.addCell(createHeaderCell("Top Processes by Machine", null, -1));
		table.addCell(headerTable);
		// Both the title row and the column header row repeat when the table spans pages.
		table.setHeaderRows(2);

		// Processes flagged by isZenlaVioProduct are left out of every ranking.
		Set<Process> allProcesses = new HashSet<Process>();
		for (Process process : machine.getAllProcesses()) {
			if (!process.isZenlaVioProduct())
				allProcesses.add(process);
		}

		// process -> index of the chart to highlight
		Map<Process, Integer> topProcesses = new HashMap<Process, Integer>();

		// CPU
		TreeSet<ComparableProcess> set = new TreeSet<ProcessTableTriageBuilder.ComparableProcess>();
		for (Process process : allProcesses) {
			Number value = process.getProcessResourceMetric().getReportValue(MetricType.Cpu);
			if (value != null && value.doubleValue() > 0)
				set.add(new ComparableProcess(process, value.doubleValue()));
		}
		if (set.size() > 0) {
			// Only the single highest CPU value is considered, and it is kept only if it exceeds
			// 5; index 2 is the Cpu chart.
			ComparableProcess p = set.iterator().next();
			if (p.value > 5)
				topProcesses.put(p.getProcess(), 2);
		}

		// STALLS
		set.clear();
		for (Process process : allProcesses) {
			Number value = process.getReadWaitMetric().getReportValue(MetricType.Stalls);
			if (value != null && value.doubleValue() > 0)
				set.add(new ComparableProcess(process, value.doubleValue()));
		}
		// Index 6 is the Stalls chart; if this process was already the CPU pick, its highlight
		// moves to stalls.
		if (set.size() > 0)
			topProcesses.put(set.iterator().next().getProcess(), 6);

		TreeSet<ComparableProcess> responseSet = new TreeSet<ProcessTableTriageBuilder.ComparableProcess>();

		// RESPONSE TIMES
		for (Process process : allProcesses) {
			Number value = process.getAverageResponseTimeToClientsMetric().getReportValue(MetricType.AverageResponseTime);
			if (value != null && value.doubleValue() > 0)
				responseSet.add(new ComparableProcess(process, value.doubleValue()));
		}
		// Response-time picks fill the remaining slots with highlight index 0 and never replace an
		// earlier pick; with CPU pick A and stalls pick B, a ranking C, A, D, E adds C, skips A,
		// then adds D and E, reaching five and stopping.
		for (ComparableProcess p : responseSet) {
			if (!topProcesses.containsKey(p.getProcess()))
				topProcesses.put(p.getProcess(), 0);

			if (topProcesses.size() >= MAX_TO_LIST)
				break;
		}

		for (Process process : getSortedProcesses(topProcesses.keySet())) {
			PdfPTable processTable = createAbsoluteWidthTable(new float[] { 1 });
			processTable.addCell(createChartTable(report, process, widths, topProcesses.get(process)));
			processTable.addCell(createTextTable(process));
			table.addCell(processTable);
		}

		return table;
	}

	private static PdfPTable createChartTable(SingleReport report, Process process, float[] widths, int topIndex) {
		PdfPTable table = createAbsoluteWidthTable(widths);
		float width = getCellWidth(table);

		PdfWriter writer = report.getWriter();
		// Columns count in the order charts are added: 0 and 1 front-end response time and load, 2
		// CPU, 3 memory, 4 and 5 back-end response time and load, 6 stalls, 7 pool count.
		int index = 0;

		// frontend
		addChart(table, writer, width, process.getAverageResponseTimeToClientsMetric(), MetricType.AverageResponseTime, index++ == topIndex);
		addChart(table, writer, width, process.getAverageResponseTimeToClientsMetric(), MetricType.Load, index++ == topIndex);
		addChart(table, writer, width, process.getProcessResourceMetric(), MetricType.Cpu, index++ == topIndex);
		addChart(table, writer, width, process.getProcessResourceMetric(), MetricType.Memory, index++ == topIndex);

		// backend
		addChart(table, writer, width, process.getAverageResponseTimeFromServersMetric(), MetricType.AverageResponseTime, index++ == topIndex);
		addChart(table, writer, width, process.getAverageResponseTimeFromServersMetric(), MetricType.Load, index++ == topIndex);
		addChart(table, writer, width, process.getReadWaitMetric(), MetricType.Stalls, index++ == topIndex);

		// Every process on a pool machine gets the pool column so its row matches the header;
		// non-pool processes get an empty metric there.
		if (process.getMachine().hasProcessPools())
			addChart(table, writer, width, process.isProcessPool() ? process.getProcessResourceMetric() : NullMetric.emptyMetric(), MetricType.ProcessPoolCount,
					index++ == topIndex);

		return table;
	}

	private static PdfPTable createTextTable(Process process) {
		PdfPTable table = createAbsoluteWidthTable(new float[] { 1, 1 });

		PdfPTable textLeftTable = new PdfPTable(1);
		textLeftTable.getDefaultCell().setBorder(Cell.NO_BORDER);
		table.addCell(textLeftTable);

		PdfPTable textRightTable = new PdfPTable(1);
		textRightTable.getDefaultCell().setBorder(Cell.NO_BORDER);
		table.addCell(textRightTable);

		addText(textLeftTable, "Process Display Name", process.getDisplayNameWithZone());
		addText(textLeftTable, "Process Name", process.getName());
		addText(textLeftTable, "Process Description", process.getProcessDescription());
		addText(textLeftTable, "Process Group", process.getGroupGivenName());

		// Extra property entries follow the four fixed rows in the left column.
		for (Entry<String, String> e : process.getPropertyMapItemsSortedForDisplay(true).entrySet())
			addText(textLeftTable, e.getKey(), e.getValue());

		addText(textRightTable, "Product Name", process.getProductName());
		addText(textRightTable, "Product Version", process.getProductVersion());
		if (process.isProcessPool())
			addText(textRightTable, "Example PIDs", CollectionUtils.toSimpleCommaSeparatedList(process.getSomeRealPids()));
		else
			addText(textRightTable, "PID", process.getOneRealPidString());
		Set<Integer> ports = process.getPortsWithoutIPs();
		// Ports are sorted through a TreeSet before joining; an empty set is passed as null.
		addText(textRightTable, "Ports", ports.isEmpty() ? null : CollectionUtils.toSimpleCommaSeparatedList(new TreeSet<Integer>(ports)));
		String state;
		// Pools report their live count; otherwise a faded process shows "Exited" even if it is
		// also new, then "New", else "Active".
		if (process.isProcessPool())
			state = String.format("Pool of %d Live Processes", process.getNumLiveProcesses());
		else
			state = process.indicatesAsFaded() ? "Exited" : (process.indicatesAsNew() ? "New" : "Active");
		addText(textRightTable, "Status", state);

		return table;
	}
}
