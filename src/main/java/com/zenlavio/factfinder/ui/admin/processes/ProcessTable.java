package com.zenlavio.factfinder.ui.admin.processes;

import com.zenlavio.factfinder.ui.admin.AdminProperties;
import com.zenlavio.factfinder.ui.components.CheckBoxTable;
import com.zenlavio.factfinder.ui.components.model.CheckBoxTableModel;
import com.zenlavio.factfinder.ui.components.model.ColumnComparable;
import com.zenlavio.factfinder.ui.mvc.ValueObjectListModel;
import com.zenlavio.factfinder.ui.mvc.ValueObjectRenderer;
import com.zenlavio.factfinder.ui.util.BlueSearchable;
import com.zenlavio.factfinder.ui.util.BlueTableUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.UUID;

import javax.swing.JLabel;

/**
 * Check box table of management server processes. Model column 0 is the check box. Columns 1 to 3
 * each hold the whole ProcessValueObject, and each column's renderer picks the field to show. The
 * column constants are shared by the model's names, the quick filter, and the search and sort
 * methods, so changing one index means changing all of them.
 */
public class ProcessTable extends CheckBoxTable implements AdminProperties {

	/** The columns. */
	public static final int PROCESS_TYPE_COL = 1;
	public static final int STARTED_COL = 2;
	public static final int CMDLINE_COL = 3;
	
	/**
	 * Initial table setup.
	 */
	@Override
	public void init() {
		super.init();

		// Columns are found by header text, so these strings must match
		// ProcessTableModel.getColumnName. JTable.getColumn throws IllegalArgumentException for a
		// name that is not present.
		BlueTableUtils.setColumnWidths(this, "Process", 100, 140, 300);
		BlueTableUtils.setColumnWidths(this, "Started", 120, 150, 300);
		BlueTableUtils.setColumnWidths(this, "Command Line", 200, 400);
		getColumn("Process").setCellRenderer(new ProcessTypeRenderer());
		getColumn("Started").setCellRenderer(new StartedRenderer());
		getColumn("Command Line").setCellRenderer(new CommandLineRenderer());
	}

	/**
	 * The value object for a single row.
	 */
	public static class ProcessValueObject implements BlueSearchable, ColumnComparable {
		/**
		 * equals and hashCode use only the id. Two objects for the same id count as the same row
		 * even if their other fields differ. The id must not be null, or equals and hashCode
		 * throw.
		 */
		public final UUID id;
		public String process, user, ipAddr, started, cmdLine, info, cpu, jvmHeap;
		public int progress;
		public ProcessValueObject(UUID id) {
			this.id = id;
		}

		/**
		 * Gets a collection of strings to be used during a quick filter search.
		 *  
		 * @param column The column index (-1 - All columns).
		 * @return The collection of strings to search.
		 */
		@Override
		public Collection<String> getSearchStrings(int column) {
			// Column -1 searches every field except info, with progress as decimal text (42
			// becomes "42"). Any other column gives an empty list. Null fields are added as they
			// are.
			List<String> list = new ArrayList<String>();

			switch (column) {
			case -1:
				list.add(process);
				list.add(user);
				list.add(ipAddr);
				list.add(started);
				list.add(cmdLine);
				list.add(cpu);
				list.add(jvmHeap);
				list.add(String.valueOf(progress));
				break;
			case PROCESS_TYPE_COL:
				list.add(process);
				break;
			case STARTED_COL:
				list.add(started);
				break;
			case CMDLINE_COL:
				list.add(cmdLine);
				break;
			}

			return list;
		}

		/**
		 * Sort based on column index.
		 * 
		 * @param obj The object to compare to.
		 * @param column The column to compare from.
		 * @return 0 if equals; -1 if less than; 1 if greater than (as per Comparable.compareTo()).
		 */
		@Override
		public int compareTo(Object obj, int column) {
			assert obj instanceof ProcessValueObject;
			ProcessValueObject that = (ProcessValueObject)obj;
			
			// The field for the sorted column must be non-null on both objects, or
			// compareToIgnoreCase throws.
			switch (column) {
			case PROCESS_TYPE_COL:
				return process.compareToIgnoreCase(that.process);
			case STARTED_COL:
				// started is compared as text, ignoring case, so rows sort by the string and not
				// by time.
				return started.compareToIgnoreCase(that.started);
			case CMDLINE_COL:
				return cmdLine.compareToIgnoreCase(that.cmdLine);
			}
			// Any other column, including the check box column 0, treats all rows as equal.
			return 0;
		}
		
		@Override
		public boolean equals(Object obj) {
			if (! (obj instanceof ProcessValueObject)) {
				return false;
			}
			ProcessValueObject that = (ProcessValueObject)obj;
			return this.id.equals(that.id);
		}
		
		@Override
		public int hashCode() {
			return this.id.hashCode();
		}
	}
	
	/**
	 * The table model used for the process table.
	 */
	public static class ProcessTableModel extends CheckBoxTableModel<ProcessValueObject> {

		public ProcessTableModel(CheckBoxTable table, ValueObjectListModel model) {
			super(table, model);
		}
		
		/**
		 * @param column Column index of the table model (0-n). May not match UI column order.
		 * @return column header text.
		 */
		@Override
		public String getColumnName(int column) {
			switch (column) {
			case PROCESS_TYPE_COL:
				return "Process";
			case STARTED_COL:
				return "Started";
			case CMDLINE_COL:
				return "Command Line";
			}
			// Column 0 and any other index take the base class name.
			return super.getColumnName(column);
		}
		
		
		/**
		 * @return 4 columns for check box + item.
		 */
		@Override
		public int getColumnCount() {
			// One check box column plus the three value columns. Adding a column also needs a
			// name, a renderer, and search and sort cases.
			return 4;
		}
	}

	/**
	 * Process type renderer.
	 */
	private static class ProcessTypeRenderer extends ValueObjectRenderer {
		@Override
		protected void updateLabel(JLabel label, Object obj) {
			// The cast relies on every cell in this column holding a ProcessValueObject.
			ProcessValueObject vo = (ProcessValueObject)obj;
			label.setText(vo.process);
		}
	}

	/**
	 * User renderer.
	 */
	private static class UserRenderer extends ValueObjectRenderer {
		@Override
		protected void updateLabel(JLabel label, Object obj) {
			ProcessValueObject vo = (ProcessValueObject)obj;
			label.setText(vo.user);
		}
	}

	/**
	 * IP addr renderer.
	 */
	private static class IpAddrRenderer extends ValueObjectRenderer {
		@Override
		protected void updateLabel(JLabel label, Object obj) {
			ProcessValueObject vo = (ProcessValueObject)obj;
			label.setText(vo.ipAddr);
		}
	}

	/**
	 * Started date renderer.
	 */
	private static class StartedRenderer extends ValueObjectRenderer {
		@Override
		protected void updateLabel(JLabel label, Object obj) {
			ProcessValueObject vo = (ProcessValueObject)obj;
			label.setText(vo.started);
		}
	}

	/**
	 * Command line renderer.
	 */
	private static class CommandLineRenderer extends ValueObjectRenderer {
		@Override
		protected void updateLabel(JLabel label, Object obj) {
			ProcessValueObject vo = (ProcessValueObject)obj;
			label.setText(vo.cmdLine);
		}
	}
}
