/*
 * Adds the "Machine Inventory Changes" section to a comparison PDF, listing for each machine pair
 * only the configuration values that differ between before and after. Each pair gets a nested
 * four-column table with four groups: OS settings, per-storage-resource settings, VM settings and
 * host settings. ITable collects the differing values for one labelled group and writes them into
 * that table. A pair with no differences produces no table, and if no pair has any, a single "No
 * changes detected." line is shown instead.
 */
package com.zenlavio.factfinder.ui.report.comparison.benchmark;

import com.zenlavio.factfinder.model.StorageResource;
import com.zenlavio.factfinder.ui.report.ReportBuilder;
import com.zenlavio.factfinder.ui.report.comparison.ComparisonReport;
import com.zenlavio.factfinder.ui.report.comparison.MachinePair;
import com.lowagie.text.DocumentException;
import com.lowagie.text.pdf.PdfPTable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public class MachineInvCompBuilder extends ReportBuilder {
	/**
	 * Column widths are relative. The first column is twice as wide as each of the last two.
	 */
	private static final float[] RELATIVE_WIDTHS = new float[] {1.0f, 0.75f, 0.5f, 0.5f};

	/**
	 * Holds the changed fields of one configuration group, built from two label-to-value maps.
	 */
	public static class ITable {
		private final String sectionName;
		private final ArrayList<IRow> rows = new ArrayList<IRow>();

		public ITable(String sectionName, Map<String,Object> beforeMap, Map<String,Object> afterMap, String[] labels) {
			this.sectionName = sectionName;

			for(String label : labels) {
				Object before = beforeMap.get(label);
				Object after = afterMap.get(label);

				// A field becomes a row only when both sides have a value and the values differ. A
				// field added or removed on one side is not shown.
				if (before == null || after == null || before.equals(after)) {
					continue;
				}
				rows.add(new IRow(label, before, after));
			}
		}

		/**
		 * Writes the section name and then four cells per changed field: name, before value, after
		 * value and a blank cell. Returns false, writing nothing, when no field changed.
		 */
		public boolean addToTable(PdfPTable table) {
			if (rows.size() > 0) {
				addSimpleText(table, sectionName);

				for (IRow row : rows) {
					addSimpleText(table, row.fieldName);
					addSimpleTextOrSet(table, row.beforeValue);
					addSimpleTextOrSet(table, row.afterValue);
					addSimpleText(table, "");
				}
				// completeRow pads any partly filled last row so the following empty row starts
				// cleanly.
				table.completeRow();

				addEmptyRow(table);
				return true;
			}

			return false;
		}
	}

	public static class IRow {
		public final String fieldName;
		public final Object beforeValue;
		public final Object afterValue;

		public IRow(String fieldName, Object beforeValue, Object afterValue) {
			this.fieldName = fieldName;
			this.beforeValue = beforeValue;
			this.afterValue = afterValue;
		}
	}

	public static void addPages(ComparisonReport cRep, Collection<MachinePair> machinePairs) throws DocumentException {
		cRep.getDoc().newPage();

		PdfPTable fullWidthTable = createFullWidthTableWithSectionHeader("Machine Inventory Changes");

		PdfPTable table = createRelativeWidthsTable(RELATIVE_WIDTHS);

		addLabelHeaderText(table, "", false);
		addLabelHeaderText(table, "", false);

		addLabelHeaderText(table, "Before", true);
		addLabelHeaderText(table, "After", true);

		fullWidthTable.addCell(table);
		// The first two rows of the outer table repeat at the top of each page it spans.
		fullWidthTable.setHeaderRows(2);

		boolean countedAny = false;
		for(MachinePair pair : machinePairs) {
			PdfPTable nTable = createTableForMachinePair(pair);
			if (nTable != null) {
				countedAny = true;
				fullWidthTable.addCell(nTable);
			}
		}

		if (!countedAny) {
			addSimpleText(fullWidthTable, "No changes detected.");
		}

		cRep.getDoc().add(fullWidthTable);
	}

	private static PdfPTable createTableForMachinePair(MachinePair machinePair) throws DocumentException {
		PdfPTable table = createRelativeWidthsTable(RELATIVE_WIDTHS);

		addValueHeaderText(table, machinePair.getNameWithPossibleChange("    "), Integer.MAX_VALUE);

		// The non-short-circuit | makes all four groups run and write their rows even after an
		// earlier group has returned true.
		boolean anyData =
			addOsConfigInfo(table, machinePair) |
			addStorageConfigInfo(table, machinePair) |
			addVmConfigInfo(table, machinePair) |
			addHostInfo(table, machinePair);

		// Null tells addPages to leave this pair out.
		return anyData ? table : null;
	}

	private static boolean addOsConfigInfo(PdfPTable table, MachinePair machinePair) {
		final String[] labels = new String[] {"DNS Names", "v4 IPs", "CPUs", "CPU Speed", "Physical Memory", "VM Type", "Operating System"};
		ITable iTable = new ITable("OS Configuration", machinePair.getBefore().getOsInfoMap(), machinePair.getAfter().getOsInfoMap(), labels);
		return iTable.addToTable(table);
	}

	private static boolean addStorageConfigInfo(PdfPTable table, MachinePair machinePair) {
		final String[] labels = new String[] {"Resource", "Mount Point", "File System", "Size", "Physical Disk Name", "Physical Disk Model"};

		Map<String,StorageResource> beforeMap = machinePair.getBefore().getStorageResourceMap();
		Map<String,StorageResource> afterMap = machinePair.getAfter().getStorageResourceMap();
		// The TreeSet merges resource names from both machines and sorts them. A resource present
		// on only one machine is skipped below.
		Set<String> resourceNames = new TreeSet<String>();
		resourceNames.addAll(beforeMap.keySet());
		resourceNames.addAll(afterMap.keySet());

		boolean countedAny = false;
		for(String label : resourceNames) {
			StorageResource beforeResource = beforeMap.get(label);
			StorageResource afterResource = afterMap.get(label);
			if (beforeResource == null || afterResource == null) {
				continue;
			}

			String title = "Storage: " + label;
			ITable iTable = new ITable(title, beforeResource.getStorageInfoMap(), afterResource.getStorageInfoMap(), labels);
			// |= keeps countedAny true once any resource has written rows, while every remaining
			// resource still gets its turn.
			countedAny |= iTable.addToTable(table);
		}

		return countedAny;
	}

	private static boolean addVmConfigInfo(PdfPTable table, MachinePair machinePair) {
		final String[] labels = new String[] {"VM Name", "DNS Name", "IP Address", "Resource Pool", "Networks", "Datastores", "CPU Affinities", "Virtual CPUs", "CPU Limit", "CPU Reservation", "Mem Limit", "Mem Reservation", "Mem Size"};
		ITable iTable = new ITable("VM Configuration", machinePair.getBefore().getVmInfoMap(), machinePair.getAfter().getVmInfoMap(), labels);
		return iTable.addToTable(table);
	}

	private static boolean addHostInfo(PdfPTable table, MachinePair machinePair) {
		final String[] labels = new String[] {"Host Name", "Datacenter", "CPU Cores", "CPU MHz", "Mem Size"};
		ITable iTable = new ITable("Host System Configuration", machinePair.getBefore().getHostInfoMap(), machinePair.getAfter().getHostInfoMap(), labels);
		return iTable.addToTable(table);
	}
}
