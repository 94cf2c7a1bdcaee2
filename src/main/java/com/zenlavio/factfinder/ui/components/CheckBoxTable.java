/*
 * A sortable JIDE table whose model column 0 holds a Boolean check state per row, kept in step
 * with the row selection in both directions, plus a tri-state check box in that column's header.
 * init, which subclasses must call, installs the renderers, editor and transfer handler, and a
 * selection listener that maps changed view rows to model rows and pushes them into the
 * CheckBoxTableModel. tableChanged does the reverse when column 0 is updated, and the two flags
 * stop each direction from echoing back into the other. After each such change the header state is
 * recomputed, and a header click selects or clears every row. getSelection and setSelection map
 * rows to the items in model column 1.
 */
package com.zenlavio.factfinder.ui.components;

import com.zenlavio.factfinder.ui.components.model.CheckBoxTableModel;
import com.zenlavio.factfinder.ui.components.model.ColumnComparableSortableTableModel;
import com.zenlavio.factfinder.ui.mvc.SelectionProvider;
import com.zenlavio.factfinder.ui.plaf.ZenlaVioColors;
import com.zenlavio.factfinder.ui.util.BlueTableUtils;
import com.zenlavio.util.BlueCollections;
import com.jidesoft.grid.CellStyle;
import com.jidesoft.grid.ISortableTableModel;
import com.jidesoft.grid.SortableTable;
import com.jidesoft.grid.TableColumnChooserPopupMenuCustomizer;
import com.jidesoft.grid.TableHeaderPopupMenuInstaller;
import com.jidesoft.grid.TableModelWrapperUtils;
import com.jidesoft.grid.TableStyleProvider;
import com.jidesoft.swing.JideSwingUtilities;

import de.javasoft.swing.JYCheckBox;
import de.javasoft.swing.JYCheckBox.State;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.HashSet;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

import org.apache.commons.lang3.ArrayUtils;

import sun.swing.table.DefaultTableCellHeaderRenderer;

/**
 * Sortable table whose first column holds check boxes that are kept in sync
 * with the row selection.
 */
@SuppressWarnings("serial")
public class CheckBoxTable<T> extends SortableTable implements SelectionProvider<T>, CheckBoxTableConstants {

	/**
	 * A 1-pixel line plus 0/3 padding gives insets of 1 vertically and 4 horizontally, the same as
	 * NON_FOCUS_BORDER's 1,4,1,4, so the check box doesn't shift when focus moves.
	 */
	public static final Border FOCUS_BORDER = new CompoundBorder(new LineBorder(ZenlaVioColors.FOCUS_BLUE),
			new EmptyBorder(0, 3, 0, 3));

	public static final Border NON_FOCUS_BORDER = new EmptyBorder(1, 4, 1, 4);

	/**
	 * Set only by setModel when the model unwraps to a CheckBoxTableModel. While it is null, check
	 * box syncing, header updates and the column-0 click guard are all skipped.
	 */
	private CheckBoxTableModel<T> checkboxTableModel = null; // null => no model installed yet
	/**
	 * The header renderer that was installed before init; HeaderRenderer delegates to it and only
	 * changes the padding.
	 */
	private TableCellRenderer oldTableHeaderCellRenderer;

	/**
	 * True while updateCheckboxes writes into the model, so the resulting tableChanged doesn't
	 * copy the check states back into the row selection.
	 */
	private boolean dontUpdateSelection = false;
	/**
	 * While it is set, the selection listener returns early, so selection changes made by
	 * tableChanged aren't written back into the check boxes.
	 */
	private boolean tableChanging = false; // table is being updated because of a model change

	/**
	 * Default constructor
	 */
	public CheckBoxTable() {
		super();

		// Rows are 24 pixels high.
		setRowHeight(24);
		setSelectionBackground(ZenlaVioColors.BLUE_BG_SELECTION);
	}

	/**
	 * Init method will need to be called by subclass.
	 */
	public void init() {
		// header check box click listener, inserted ahead of the other mouse listeners
		JideSwingUtilities.insertMouseListener(getTableHeader(), new HeaderCheckBoxListener(), 0);

		// show or hide column menu when right clicking on header
		TableHeaderPopupMenuInstaller tableHeaderPopupMenuInstaller = new TableHeaderPopupMenuInstaller(
				CheckBoxTable.this);
		// Adds the column chooser entries to the header's right-click menu.
		tableHeaderPopupMenuInstaller.addTableHeaderPopupMenuCustomizer(new TableColumnChooserPopupMenuCustomizer());

		// wrap the default header renderer to adjust its padding
		oldTableHeaderCellRenderer = getTableHeader().getDefaultRenderer();
		// The wrapper is installed for all columns; the check box column gets its own header
		// renderer below.
		getTableHeader().setDefaultRenderer(new HeaderRenderer());

		// check box renderer and editor for the selection column
		((DefaultTableColumnModel) getColumnModel()).getColumn(SELECTED_COLUMN);
		// Looked up by identifier, so the column must be identified as "Selected", or JTable
		// throws IllegalArgumentException.
		TableColumn selectedColumn = getColumn(SELECTED_COL_LABEL);

		selectedColumn.setCellRenderer(new CheckBoxRenderer());
		CheckBoxCellEditor checkBoxCellEditor = new CheckBoxCellEditor();
		selectedColumn.setCellEditor(checkBoxCellEditor);

		// A separate, non-opaque renderer instance is used for the header so the header background
		// shows through.
		CheckBoxRenderer checkBoxRenderer = new CheckBoxRenderer();
		checkBoxRenderer.setOpaque(false);
		selectedColumn.setHeaderRenderer(checkBoxRenderer);
		// The header starts half-selected until the first updateCheckBoxHeader call sets its real
		// state.
		selectedColumn.setHeaderValue(JYCheckBox.State.HALF_SELECTED);

		BlueTableUtils.setColumnWidths(this, SELECTED_COL_LABEL, 30, 30, 30);

		// Copying goes through CheckboxTableTransferHandler, which leaves out the check box
		// column.
		setTransferHandler(new CheckboxTableTransferHandler(this));

		// automatically update check boxes
		getSelectionModel().addListSelectionListener(new ListSelectionListener() {
			@Override
			public void valueChanged(ListSelectionEvent e) {
				if (tableChanging) {
					return;
				}

				boolean valueIsAdjusting = e.getFirstIndex() == 0 && e.getLastIndex() == 0;

				Set<Integer> rowsSelected = new HashSet<Integer>();
				Set<Integer> rowsUnselected = new HashSet<Integer>();
				// The event only gives a changed range, so every index in it is re-read. Clicking
				// row 5 while only row 2 is selected gives 2..5: row 5 becomes selected, and rows
				// 2, 3 and 4 become unselected.
				for (int i = e.getFirstIndex(); i <= e.getLastIndex(); i++) {
					if (getSelectionModel().isSelectedIndex(i)) {
						rowsSelected.add(i);
					} else {
						rowsUnselected.add(i);
					}
				}

				updateCheckboxes(rowsSelected, rowsUnselected);
			}
		});
	}

	@SuppressWarnings("unchecked")
	public CheckBoxTableModel<T> getCheckBoxTableModel() {
		return (CheckBoxTableModel<T>) TableModelWrapperUtils.getActualTableModel(getModel(),
				CheckBoxTableModel.class);
	}

	@Override
	public boolean processKeyBinding(KeyStroke ks, KeyEvent e, int condition, boolean pressed) {
		getActionForKeyStroke(KeyStroke.getKeyStroke(KeyEvent.VK_A, InputEvent.CTRL_MASK, false));

		return super.processKeyBinding(ks, e, condition, pressed);
	}

	@Override
	public void selectAll() {
		super.selectAll();
	}

	@Override
	public void setRowSelectionInterval(int index0, int index1) {
		super.setRowSelectionInterval(index0, index1);
	}

	@Override
	public void changeSelection(int rowIndex, int columnIndex, boolean toggle, boolean extend) {
		if (checkboxTableModel != null) {
			int actualColumn = convertColumnIndexToModel(columnIndex);
			if (actualColumn == SELECTED_COLUMN) {
				// column clicked on is selected column, do nothing and return
				return;
			}
		}
		super.changeSelection(rowIndex, columnIndex, toggle, extend);
	}

	/**
	 * Update check box table model based on rows viewSelected and rows viewDeselected. This is a
	 * convenient method for subclass to override and you can do more operations.
	 * 
	 * @param viewSelected
	 *            check box selected
	 * @param viewDeselected
	 *            check box unselected.
	 */
	protected void updateCheckboxes(Set<Integer> viewSelected, Set<Integer> viewDeselected) {
		// With no model, or with neither set given, there is nothing to update.
		if (checkboxTableModel == null || (viewSelected == null && viewDeselected == null)) {
			return;
		}

		// convert the view selected rows to model selected rows
		Set<Integer> modelSelected = null;
		if (viewSelected != null) {
			modelSelected = new HashSet<Integer>();
			for (Integer viewRow : viewSelected) {
				assert (viewRow != null);
				// Maps a view row through the sorting wrapper to the underlying model row; rows
				// that map to -1 are dropped.
				int modelRow = TableModelWrapperUtils.getActualRowAt(this.getModel(), viewRow);
				if (modelRow != -1) {
					modelSelected.add(modelRow);
				}
			}
		}

		// convert the view unselected rows to model unselected rows
		Set<Integer> modelDeselected = null;
		if (viewDeselected != null) {
			modelDeselected = new HashSet<Integer>();
			for (Integer viewRow : viewDeselected) {
				assert (viewRow != null);
				int modelRow = TableModelWrapperUtils.getActualRowAt(this.getModel(), viewRow);
				if (modelRow != -1) {
					modelDeselected.add(modelRow);
				}
			}
		}

		// Raised around the model update so the tableChanged it triggers leaves the selection
		// alone.
		dontUpdateSelection = true;
		checkboxTableModel.updateCheckboxes(modelSelected, modelDeselected);

		dontUpdateSelection = false;
	}

	@Override
	public void tableChanged(TableModelEvent e) {
		if (checkboxTableModel == null) {
			super.tableChanged(e);
			return;
		}

		// Set before super.tableChanged so the selection changes made while the table reloads
		// aren't pushed back into the check boxes.
		tableChanging = true;
		super.tableChanged(e);

		// Only updates to column 0, or to all columns, can change check states.
		if (e.getColumn() == 0 || e.getColumn() == TableModelEvent.ALL_COLUMNS) {
			// the check box column has changed.
			if (!dontUpdateSelection) {
				// we need to update the table selection from the check box
				// selection
				if (e.getType() == TableModelEvent.UPDATE) {
					int first = e.getFirstRow();
					int last = e.getLastRow();
					// Integer.MAX_VALUE as the last row means all rows, so the range is capped to
					// the model's row count; in a 10-row model it becomes 0..9.
					if (last == Integer.MAX_VALUE) {
						// all rows changed
						last = checkboxTableModel.getRowCount() - 1;
					}
					for (int i = first; i <= last; i++) {
						Object value = getModel().getValueAt(i, SELECTED_COLUMN);
						if (value instanceof Boolean) {
							if (((Boolean) value).booleanValue()) {
								addRowSelectionInterval(i, i);
							} else {
								removeRowSelectionInterval(i, i);
							}
						}
					}
				}
			}
			// we have to update the header
			updateCheckBoxHeader(convertColumnIndexToView(SELECTED_COLUMN));
		}
		tableChanging = false;
	}

	protected void updateCheckBoxHeader(int viewColumn) {
		// -1: the user has hidden the check box column, so there is no header to update.
		if (viewColumn < 0) {
			return;
		}
		boolean hasSelected = false;
		boolean hasUnSelected = false;
		// Scans the rows and stops as soon as both states are seen. Null counts as unchecked, and
		// other non-Boolean values are ignored. For example, true,false gives HALF_SELECTED, all
		// true gives SELECTED, and an empty table gives DESELECTED.
		for (int i = 0; i < getRowCount(); i++) {
			Object selected = getValueAt(i, viewColumn);
			if (selected == null) {
				hasUnSelected = true;
			} else if (selected instanceof Boolean) {
				if (((Boolean) selected).booleanValue()) {
					hasSelected = true;
				} else {
					hasUnSelected = true;
				}
			}

			if (hasSelected && hasUnSelected) {
				break;
			}
		}

		State state;
		if (hasSelected && hasUnSelected) {
			state = State.HALF_SELECTED;
		} else if (hasSelected) {
			state = State.SELECTED;
		} else {
			state = State.DESELECTED;
		}

		JTableHeader header = getTableHeader();
		TableColumnModel columnModel = header.getColumnModel();
		TableColumn column = columnModel.getColumn(viewColumn);
		column.setHeaderValue(state);

		header.repaint();
	}

	@SuppressWarnings("unchecked")
	@Override
	public void setModel(TableModel model) {
		// A model that doesn't unwrap to a CheckBoxTableModel leaves the cached field as it was.
		super.setModel(model);
		TableModel actualModel = TableModelWrapperUtils.getActualTableModel(model, CheckBoxTableModel.class);
		if (actualModel instanceof CheckBoxTableModel<?>) {
			assert (((CheckBoxTableModel<?>) actualModel).getTable() == this);
			checkboxTableModel = (CheckBoxTableModel<T>) actualModel;
		}
	}

	@Override
	protected ISortableTableModel createSortableTableModel(TableModel model) {
		// Sorting is done by a ColumnComparableSortableTableModel wrapped around the given model.
		return new ColumnComparableSortableTableModel(model);
	}

	@SuppressWarnings("unchecked")
	@Override
	public Set<T> getSelection() {
		if (checkboxTableModel != null) {
			Set<T> selection = new HashSet<T>();
			int[] selectedRows = getSelectedRows();
			for (int row : selectedRows) {
				// Model column 1 must hold the row's item of type T, wherever the user has moved or
				// hidden it; the set drops duplicates by equals.
				selection.add((T) getModel().getValueAt(row, 1));
			}
			return selection;
		}
		// Without a check box model the shared empty set is returned, not a new set.
		return BlueCollections.EMPTY_SET;
	}

	public void setSelection(Set<T> selection) {
		// super.clearSelection is used so the model's check boxes aren't cleared directly: the
		// selection listener unchecks the deselected rows, and each row added below gets checked
		// the same way.
		super.clearSelection();
		if (selection != null) {
			for (int i = 0; i < getRowCount(); i++) {
				// Rows are matched by equals against the values in model column 1.
				if (selection.contains(getModel().getValueAt(i, 1))) {
					addRowSelectionInterval(i, i);
				}
			}
		}
	}

	@Override
	public void clearSelection() {
		// Clears both the row selection and the model's own check state, unwrapping the model
		// fresh rather than using the cached field.
		super.clearSelection();
		CheckBoxTableModel<T> model = getCheckBoxTableModel();
		if (model != null) {
			model.clearSelection();
		}
	}

	private class HeaderRenderer extends DefaultTableCellHeaderRenderer {
		public HeaderRenderer() {
		}

		@Override
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
				int row, int column) {
			// The old renderer must return a DefaultTableCellRenderer, or this cast throws. Only
			// its border is replaced, with 4 pixels of left and right padding.
			DefaultTableCellRenderer comp = (DefaultTableCellRenderer) oldTableHeaderCellRenderer
					.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
			comp.setBorder(BorderFactory.createEmptyBorder(0, 4, 0, 4));
			return comp;
		}
	}

	/**
	 * One reused panel wrapping a centred JYCheckBox. Null shows unchecked, a Boolean sets the
	 * check, and a State (used by the header) sets the tri-state.
	 */
	private class CheckBoxRenderer extends JPanel implements TableCellRenderer {
		private JYCheckBox checkbox;

		public CheckBoxRenderer() {
			setLayout(new BorderLayout());
			checkbox = new JYCheckBox();
			checkbox.setHorizontalAlignment(SwingConstants.CENTER);
			add(checkbox);
		}

		@Override
		public void setOpaque(boolean isOpaque) {
			super.setOpaque(isOpaque);
			// Guards any call made before the check box has been created.
			if (checkbox != null) {
				checkbox.setOpaque(isOpaque);
			}
		}

		@Override
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
				int row, int column) {
			if (value == null) {
				checkbox.setSelected(false);
			} else if (value instanceof Boolean) {
				checkbox.setSelected(((Boolean) value).booleanValue());
			} else if (value instanceof State) {
				checkbox.setState((State) value);
			}
			if (isSelected) {
				setBackground(table.getSelectionBackground());
				setForeground(table.getSelectionForeground());
			} else {
				setForeground(table.getForeground());
				setBackground(table.getBackground());
			}

			if (hasFocus) {
				setBorder(FOCUS_BORDER);
			} else {
				setBorder(NON_FOCUS_BORDER);
			}

			return this;
		}
	}

	protected class HeaderCheckBoxListener extends MouseAdapter {
		@Override
		public void mouseClicked(MouseEvent e) {
			// Handles clicks on the header cell that maps to model column 0. DESELECTED or
			// HALF_SELECTED becomes SELECTED and selects all rows; SELECTED becomes DESELECTED and
			// clears the selection. The click is then consumed.
			if (e.getSource() instanceof JTableHeader) {
				JTableHeader header = (JTableHeader) e.getSource();
				CheckBoxTable table = (CheckBoxTable) header.getTable();
				TableColumnModel columnModel = header.getColumnModel();
				int vColIndex = columnModel.getColumnIndexAtX(e.getX());
				// The x position may fall outside every column, giving -1, so the index is
				// bounds-checked.
				if (table != null && vColIndex >= 0 && vColIndex < columnModel.getColumnCount()) {
					if (checkboxTableModel != null) {
						int mColIndex = table.convertColumnIndexToModel(vColIndex);
						// Maps through all wrapper layers down to the check box model, so column 0
						// is found even after the user reorders columns.
						mColIndex = TableModelWrapperUtils.getActualColumnAt(table.getModel(), mColIndex,
								checkboxTableModel);
						if (mColIndex == 0) {
							TableColumn column = columnModel.getColumn(vColIndex);
							Object value = column.getHeaderValue();
							if (value instanceof State) {
								State state = (State) value;
								if (state == State.DESELECTED || state == State.HALF_SELECTED) {
									state = State.SELECTED;
								} else {
									state = State.DESELECTED;
								}
								column.setHeaderValue(state);
								if (state == State.SELECTED) {
									CheckBoxTable.this.selectAll();
								} else {
									// Calling the superclass's clearSelection skips this class's
									// override; the selection listener then unchecks the rows.
									CheckBoxTable.super.clearSelection();
								}
								e.consume();
							}
						}
					}
				}
			}
		}
	}

	public static class AlignmentStyleProvider implements TableStyleProvider {
		private CellStyle defaultStyle;
		private CellStyle centerStyle;

		public AlignmentStyleProvider() {
			defaultStyle = new CellStyle();
			defaultStyle.setBorder(BorderFactory.createEmptyBorder(0, 4, 0, 4));
			centerStyle = new CellStyle();
			centerStyle.setHorizontalAlignment(SwingConstants.CENTER);
		}

		@Override
		public CellStyle getCellStyleAt(JTable table, int rowIndex, int columnIndex) {
			// Every cell gets the same style, with 4 pixels of left and right padding.
			return defaultStyle;
		}
	}

	/**
	 * No filter fields by default.
	 */
	public int[] getFilterFields() {
		return ArrayUtils.EMPTY_INT_ARRAY;
	}

}
