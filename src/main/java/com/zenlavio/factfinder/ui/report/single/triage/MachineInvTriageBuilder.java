/*
 * Lays out a machine's inventory as three side-by-side tables: operating system settings, virtual
 * machine settings and host settings. Each is a two-column label/value table using the shared
 * 1:1.5 widths, and its rows come from key lookups in a map supplied by the Machine. addField
 * writes a row only for keys the map actually holds, so absent data leaves no orphan labels.
 */
package com.zenlavio.factfinder.ui.report.single.triage;

import com.zenlavio.factfinder.model.Machine;
import com.zenlavio.factfinder.ui.report.HostSystemStatus;
import com.lowagie.text.Cell;
import com.lowagie.text.DocumentException;
import com.lowagie.text.pdf.PdfPTable;

import java.util.Map;

public class MachineInvTriageBuilder extends TriageBuilder {
	/**
	 * Label-to-value column ratio shared by all three sub-tables.
	 */
	private static final float[] RelativeWidths = new float[] { 1, 1.5f };

	public static PdfPTable createMachineTableByMachine(Machine machine) throws DocumentException {
		// Three columns, one per sub-table, spanning the full page width with no borders and only
		// bottom padding between cells.
		PdfPTable table = new PdfPTable(3);
		table.getDefaultCell().setBorder(Cell.NO_BORDER);
		table.getDefaultCell().setPadding(0f);
		table.getDefaultCell().setPaddingBottom(DEFAULT_PADDING_BOTTOM);
		table.setWidthPercentage(100f);

		table.addCell(createOsConfigTable(machine));
		table.addCell(createVmConfigTable(machine));
		table.addCell(createHostTable(machine));

		return table;
	}

	private static PdfPTable createOsConfigTable(Machine machine) throws DocumentException {
		PdfPTable table = createRelativeWidthsTable(RelativeWidths);

		// operating system config
		addLabelHeaderText(table, machine.getShortOperatingSystemVersion() + " Configuration", 2);

		Map<String, Object> map = machine.getOsInfoMap();

		addField(table, "DNS Names", map);
		addField(table, "v4 IPs", map);
		addField(table, "CPUs", map);
		addField(table, "CPU Speed", map);
		addField(table, "Physical Memory", map);
		addField(table, "VM Type", map);
		addField(table, "Operating System", map);
		addField(table, "Last Reboot", map);

		return table;
	}

	private static PdfPTable createVmConfigTable(Machine machine) throws DocumentException {
		PdfPTable table = createRelativeWidthsTable(RelativeWidths);

		addLabelHeaderText(table, "Virtual Machine Configuration", 2);

		// VM specific stuff
		if (machine.hasDetailedVmData()) {
			Map<String, Object> map = machine.getVmInfoMap();

			addField(table, "VM Name", map);
			addField(table, "DNS Name", map);
			addField(table, "IP Address", map);

			addEmptyRow(table);

			addField(table, "Resource Pool", map);
			addField(table, "Networks", map);
			addField(table, "Datastores", map);

			addEmptyRow(table);

			addField(table, "CPU Affinities", map);
			addField(table, "Virtual CPUs", map);
			addField(table, "CPU Limit", map);
			addField(table, "CPU Reservation", map);

			addEmptyRow(table);

			addField(table, "Mem Limit", map);
			addField(table, "Mem Reservation", map);
			addField(table, "Mem Size", map);
		} else {
			// Without detailed VM data, two empty cells fill a single label/value row under the
			// header.
			addEmptyText(table);
			addEmptyText(table);
		}

		return table;
	}

	private static PdfPTable createHostTable(Machine machine) throws DocumentException {
		PdfPTable table = createRelativeWidthsTable(RelativeWidths);

		// host stuff
		addLabelHeaderText(table, "Host System Configuration", 2);
		if (machine.hasDetailedVmData()) {
			Map<String, Object> map = machine.getHostInfoMap();

			addField(table, "Host Name", map);
			addField(table, "Datacenter", map);
			addField(table, "CPU Cores", map);
			addField(table, "CPU MHz", map);
			addField(table, "Mem Size", map);
		} else {
			// Without detailed VM data, a status phrase from HostSystemStatus takes the label
			// column and the value cell is left empty.
			addSimplePhrase(table, HostSystemStatus.getPhrase(machine));
			addEmptyText(table);
		}

		return table;
	}

	/**
	 * Missing keys are skipped entirely, writing neither label nor value; any key that is present,
	 * even one mapped to null, produces both cells.
	 */
	private static void addField(PdfPTable table, String key, Map<String, Object> map) {
		if (!map.containsKey(key))
			return;
		addSimpleText(table, key + ":");
		addSimpleTextOrSet(table, map.get(key));
	}
}
