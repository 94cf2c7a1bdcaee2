/*
 * Wraps a JIDE hierarchical table and hands nearly all of its behaviour to one BlueTableSupport
 * helper, which is given this table when it is created. The constructor runs the helper's init(),
 * and setModel passes each new model to both JIDE and the helper. Several overrides use the helper
 * first and fall back to JIDE: tooltips and editor contexts go to the superclass only when the
 * helper returns null, and removeEditor runs only when the helper allows it.
 */
package com.zenlavio.factfinder.ui.components;

import com.zenlavio.factfinder.ui.util.BlueTableSupport;
import com.zenlavio.factfinder.ui.util.FullDetailsTableViewState;
import com.jidesoft.grid.EditorContext;
import com.jidesoft.grid.HierarchicalTable;
import com.jidesoft.grid.HierarchicalTableComponentFactory;
import com.jidesoft.grid.ISortableTableModel;
import com.jidesoft.grid.SortEvent;

import java.awt.event.MouseEvent;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JToolTip;
import javax.swing.table.TableModel;

public class BlueJideTable extends HierarchicalTable implements BlueTable {

	private BlueTableSupport blueTableImpl;

	private TableMultiselectPanel selectAllPanel;

	public BlueJideTable() {
		getImpl().init();
	}

	/**
	 * Builds the helper on first use rather than in a field initializer, so overrides such as
	 * getRowHeight or setModel still find a helper if they run during the superclass constructor,
	 * before this class's fields are set.
	 */
	protected BlueTableSupport getImpl() {
		if (blueTableImpl == null) {
			blueTableImpl = new BlueTableSupport(this);
		}
		return blueTableImpl;
	}

	public boolean hasExpandableRows() {
		return getImpl().hasExpandableRows();
	}

	@Override
	public void sortChanged(SortEvent event) {
		// Lets JIDE re-sort first, then scrolls back to the first row, so the view starts at the
		// top of the new order instead of at an old position.
		super.sortChanged(event);
		scrollRowToVisible(0);
	}

	@Override
	protected void childComponentResized() {
		// don't update table cell sizes during batch processing
		if (!isBatchProcessing()) {
			resizeAndRepaint();
		}
	}

	public void updateViewState() {
		getImpl().updateViewState();
	}

	public FullDetailsTableViewState getViewState() {
		return getImpl().getViewState();
	}

	/**
	 * Builds a new TableMultiselectPanel on each call and keeps only the latest one in the field.
	 */
	public JComponent getSelectAllPanel() {
		selectAllPanel = new TableMultiselectPanel(this);
		return selectAllPanel;
	}

	@Override
	public void setModel(TableModel model) {
		// JIDE installs the model first, so the helper works against the table's updated model.
		super.setModel(model);
		getImpl().setModel(model);
	}

	public boolean isShowOnlySelected() {
		return getImpl().isShowOnlySelected();
	}

	/**
	 * Throws ClassCastException if the sortable model is not an ISortableTableModel.
	 */
	public void setColumnSortable(int i, boolean sortable) {
		((ISortableTableModel) getSortableTableModel()).setColumnSortable(i,
				sortable);
	}

	public ISortableTableModel getSortableTableModel2() {
		return (ISortableTableModel) getSortableTableModel();
	}

	public void setRowCountText() {
		getImpl().updateRowCountText();
	}

	public int getTotalRowCount() {
		return getImpl().getTotalRowCount();
	}

	public JCheckBox createSelectOnlyCheckbox(String string) {
		return getImpl().createSelectOnlyCheckbox(string);
	}

	@Override
	public JToolTip createToolTip() {
		// A null tip from the helper means it has no custom tooltip here, so Swing's default is
		// used.
		JToolTip tip = getImpl().createToolTip();
		if (tip != null)
			return tip;
		return super.createToolTip();
	}

	public void setInteractiveColumns(int[] columns) {
		getImpl().setInteractiveColumns(columns);
	}

	@Override
	public void setValueAt(Object value, int row, int column) {
		// Null values are dropped, so a cell never gets cleared to null through this method.
		if (value != null) {
			super.setValueAt(value, row, column);
		}
	}

	@Override
	public EditorContext getEditorContextAt(int row, int column) {
		// The helper's context wins. JIDE's own lookup is used only when the helper returns null
		// for this cell.
		EditorContext editorContextAt = getImpl().getEditorContextAt(row,
				column);
		if (editorContextAt != null) {
			return editorContextAt;
		} else {
			return super.getEditorContextAt(row, column);
		}
	}

	public void setShowOnlySelected(boolean val) {
		getImpl().setShowOnlySelected(val);
	}

	@Override
	public int getRowHeight() {
		// The height comes only from the helper, so JIDE's row height setting is not read here.
		return getImpl().getRowHeight();
	}

	public void possiblySwitchCellEditors(MouseEvent evt) {
		getImpl().possiblySwitchCellEditors(evt);
	}

	public void enableExpandedRows(HierarchicalTableComponentFactory factory) {
		getImpl().enableExpandedRows(factory);
	}

	@Override
	public void removeEditor() {
		// A false result from the helper keeps the current editor in place and skips JIDE's
		// removal.
		if(!getImpl().removeEditorImpl())
			return;
		super.removeEditor();
	}

	public JCheckBox createShowFactFinderCheckbox(String string) {
		return getImpl().createShowFactFinderCheckbox(this, string);
	}

	public boolean isShowZenlaVio() {
		return getImpl().isShowFactFinder();
	}

	public void setShowFactFinder(boolean showZenlaVioNames) {
		getImpl().setShowFactFinder(showZenlaVioNames);
	}

	/* --- Interface implementation --- */

	public int getNameColumn() {
		return getImpl().getNameColumn();
	}

	public int getCheckboxColumn() {
		return getImpl().getCheckboxColumn();
	}

	public BlueQuickTableFilterField getQtff() {
		return getImpl().getQtff();
	}

	public JCheckBox getShowFactFinderCheckBox() {
		return getImpl().getShowFactFinderCheckBox();
	}

	public JCheckBox getShowOnlySelectedCheckBox() {
		return getImpl().getShowOnlySelectedCheckBox();
	}

	public BlueQuickTableFilterField createFilterField(TableModel model,
			int[] column) {
		return getImpl().createFilterField(model, column);
	}

	public JLabel getRowCountLabel() {
		return getImpl().getRowCountLabel();
	}

	/* --- Method redirects --- */

	public void scrollIdentifierToVisible(int identifier) {
		getImpl().scrollIdentifierToVisible(identifier);
	}

	public int getRowForIdentifier(int identifier) {
		return getImpl().getRowForIdentifier(identifier);
	}

	public boolean hasTraces() {
		return getImpl().hasTraces();
	}
}
