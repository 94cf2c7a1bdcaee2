package com.zenlavio.factfinder.ui.components.model;

import com.zenlavio.factfinder.ui.components.CheckBoxTable;
import com.zenlavio.factfinder.ui.components.CheckBoxTableConstants;
import com.zenlavio.factfinder.ui.mvc.ValueObjectListModel;
import com.zenlavio.factfinder.ui.mvc.ValueObjectTableModel;
import com.jidesoft.converter.ConverterContext;
import com.jidesoft.grid.CellStyle;
import com.jidesoft.grid.ContextSensitiveTableModel;
import com.jidesoft.grid.EditorContext;
import com.jidesoft.grid.HeaderStyleModel;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.SwingConstants;
import javax.swing.event.TableModelEvent;

/**
 * Custom TableModel used to create tables with a checkbox first column.
 * <p>
 * A checkbox table consists of a single table column which displays a checkbox
 * (by default the column returns <tt>Boolean</tt> as its column class). The
 * checkbox column value stored in the table model is not used, instead the
 * model keeps an internal map of which objects are selected (see
 * {@link #selectionMap}, and manages calls to
 * {@link TableModel#getValueAt(int, int)} and
 * {@link TableModel#setValueAt(Object, int, int)}.
 * <p>
 * Tables which use this model should install a selection listener that listens
 * to checkbox events and calls register callback functions on this class to
 * change the checkbox display or fire other model events.
 */
public class CheckBoxTableModel<T>
        extends ValueObjectTableModel<T>
        implements CheckBoxTableConstants, ContextSensitiveTableModel, HeaderStyleModel {


	private CheckBoxTable<T> table;

    /**
     * A Map holding the actual checkbox value for a given object. Subclasses
     * should manage the contents of this map, and call {@link #fireCheckboxesChanged()}
     * as values change.
     */
	private Map<T, Boolean> selectionMap = new HashMap<T, Boolean>();

    /**
     * True while table notifications are firing.
     */
	private boolean updatingCheckboxes = false;

	private CellStyle defaultStyle;
	private CellStyle centerStyle;

    /**
     * Create a new CheckBoxTableModel.
     *
     * @param table A CheckBoxTable using this model.
     * @param model
     */
	public CheckBoxTableModel(CheckBoxTable<T> table,
	                          ValueObjectListModel<T> model) {
		super(model);
		this.table = table;

		defaultStyle = new CellStyle();
		defaultStyle.setBorder(BorderFactory.createEmptyBorder(0, 4, 0, 4));

		centerStyle = new CellStyle();
		centerStyle.setHorizontalAlignment(SwingConstants.CENTER);

		// This model listens to the view model's list events until dispose() removes the listener.
		getViewModel().addListListener(this);
	}




	public void dispose() {
		//TODO: check to be sure selectionMap is getting cleared as it should
		getViewModel().removeListListener(this);
		super.dispose();
	}

    /**
     * Returns the checkbox value for a given row.
     */
	public Object getValueAt(int row,
	                         int column) {
		Object value = super.getValueAt(row, column);
		if (column == 0) {
			// Rows whose object was never stored in selectionMap read as unchecked (false).
			Boolean ret = selectionMap.get(value);
			return ret == null ? false : ret;
		}
		return value;
	}

    /**
     * Sets the checkbox value for a row.
     */
	public void setValueAt(Object value,
	                       int row,
	                       int column) {
		if (column == 0) {
			T o = getViewModel().get(row);
			// The value must be a non-null Boolean; any other type fails the cast below.
			assert(value != null);
			selectionMap.put(o, (Boolean)value);
			// Listeners can check isUpdatingSelection() during this event and skip echoing the
			// change back as a selection event.
			updatingCheckboxes = true;
			fireTableCellUpdated(row, 0);
			updatingCheckboxes = false;
		}
		else {
			super.setValueAt(value, row, column);
		}
	}

	public void addRow(T value) {
		super.addRow(value);
		// New rows start unchecked. The map is keyed by equals/hashCode, so adding an equal value
		// again resets the shared entry to false.
		selectionMap.put(value, Boolean.FALSE);
	}

	public void removeAll() {
		super.removeAll();
		selectionMap.clear();
	}

    /**
     * Returns always 1.
     */
	public int getColumnCount() {
		return 1;
	}

    /**
     * Returns <tt>Boolean.class</tt> for the checkbox column.
     */
	public Class<?> getColumnClass(int columnIndex) {
		if (columnIndex == 0) {
			return Boolean.class;
		}
		return Object.class;
	}

    /**
     * Returns "Selected" for the checkbox column.
     */
	public String getColumnName(int column) {
		if (column == 0) {
			return "Selected";
		}
		return super.getColumnName(column);
	}

    /**
     * Returns true for the checkbox column.
     */
	public boolean isCellEditable(int rowIndex,
	                              int columnIndex) {
		return (columnIndex == 0);
	}

    /**
     * Returns true when the model is updating checkboxes. Used to avoid sending
     * selection events as checkboxes are being updated.
     *
     * @return True if the table itself is updating checkboxes.
     */
	public boolean isUpdatingSelection() {
		return updatingCheckboxes;
	}

    /**
     * Updates the checkboxes for selected and unselected rows by setting values
     * in the {@link #selectionMap}. Selected and unselected indices may be
     * reported by the {@link ListSelectionModel} tied to the rendered table.
     * <p>
     * If the selected set is null, all rows are selected in the
     * {@link #selectionMap}; otherwise, if the unselected set is null, the
     * {@link #selectionMap} is cleared.
     * <p>
     * All indices in a non-null unselected set are then unselected, and all
     * indices in a non-null selected set selected, in the {@link #selectionMap}.
     *
     * @param newSelectedIndices
     * @param newUnselectedIndices
     */
	public void updateCheckboxes(Set<Integer> newSelectedIndices,
	                             Set<Integer> newUnselectedIndices) {
		// Indices are view rows. If both sets are null, nothing changes. This method fires no
		// event; callers use fireCheckboxesChanged() afterwards.
		if ((newSelectedIndices == null) && (newUnselectedIndices == null)) {
			return;
		}

		// A null selected set checks every row currently in the view, and then the unselected set
		// is applied.
		if (newSelectedIndices == null) {
			for (int i=0; i<getRowCount(); i++) {
				T value = getViewModel().get(i);
				selectionMap.put(value, Boolean.TRUE);
			}
		}
		else if (newUnselectedIndices == null) {
			// If only indices are given as selected, all earlier checks are dropped, so exactly
			// those rows end up checked.
			selectionMap.clear();
		}

		// Unselected rows are applied before selected rows, so an index in both sets ends up
		// checked.
		if (newUnselectedIndices != null) {
			for (Integer index : newUnselectedIndices) {
				assert(index != null);
				T value = getViewModel().get(index);
				selectionMap.put(value, Boolean.FALSE);
			}
		}

		// Go in a second pass in case of overlap
		if (newSelectedIndices != null) {
			for (Integer index : newSelectedIndices) {
				assert(index != null);
				T value = getViewModel().get(index);
				selectionMap.put(value, Boolean.TRUE);
			}
		}
	}

    /**
     * Sends FireModelEvent updating all rows in the model. To be used when the
     * internal state changes (entire {@link #selectionMap} cleared).
     */
	protected void fireCheckboxesChanged() {
		// A call made while an update is already firing is dropped, so this does not recurse.
		if (!updatingCheckboxes) {
			updatingCheckboxes = true;
			// The event covers column 0 of rows 0 to getRowCount()-1. With no rows, the last row
			// is -1.
			fireTableChanged(new TableModelEvent(this, 0, getRowCount()-1, 0, TableModelEvent.UPDATE));
			updatingCheckboxes = false;
		}
	}

	public CheckBoxTable getTable() {
		return table;
	}

	// ****************************************************************************
	// Context-Sensitive Table Methods (ConverterContext, EditorContext...)
	// ****************************************************************************

	public ConverterContext getConverterContextAt(int row, int column) {
		return null;
	}

    /**
     * Always returns null.
     */
	public EditorContext getEditorContextAt(int row, int column) {
		return null;
	}

	public Class<?> getCellClassAt(int row, int column) {
		return getColumnClass(column);
	}

	public CellStyle getHeaderStyleAt(int rowIndex, int columnIndex) {
		// The checkbox header gets no style; other headers get 4-pixel left and right padding.
		if (columnIndex > 0) {
			return defaultStyle;
		}
		return null;
	}

	public boolean isHeaderStyleOn() {
		return true;
	}

	public void clearSelection() {
		// This fires no event; the table repaints only after fireCheckboxesChanged() or another
		// model event.
		selectionMap.clear();
	}
}
