/*
 * A JIDE tree table that hands most of its behaviour to one BlueTableSupport bound to it: view
 * state, the quick filter field, the show-only-selected and show-fact-finder check boxes, row
 * counts, tooltips, editor contexts, row height and identifier lookup. The support is created on
 * first use by getImpl, and the constructor calls its init right after the superclass constructor.
 * Expansion state is read from the TxRow objects the rows hold, and expand or collapse requests go
 * to the tree table's own expandRow(int, boolean). After a sort change the view scrolls back to
 * the top.
 */
package com.zenlavio.factfinder.ui.components;

import com.zenlavio.factfinder.ui.transactions.TxRow;
import com.zenlavio.factfinder.ui.util.BlueTableSupport;
import com.zenlavio.factfinder.ui.util.FullDetailsTableViewState;
import com.jidesoft.grid.EditorContext;
import com.jidesoft.grid.HierarchicalTableComponentFactory;
import com.jidesoft.grid.ISortableTableModel;
import com.jidesoft.grid.SortEvent;
import com.jidesoft.grid.TreeTable;

import java.awt.event.MouseEvent;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JToolTip;
import javax.swing.table.TableModel;

/**
 * Tree table whose rows are {@link TxRow}s. Most of the table behaviour is
 * delegated to a {@link BlueTableSupport}.
 */
public class BlueTreeTable extends TreeTable implements BlueTable {

	/**
	 * Created lazily by getImpl, and every delegating method reads it through getImpl. Because the
	 * field has no initializer, an instance created while the superclass constructor runs is kept.
	 */
	private BlueTableSupport blueTableImpl;
	/**
	 * Replaced by a new panel on each getSelectAllPanel call, so only the most recently created
	 * panel is referenced.
	 */
	private TableMultiselectPanel selectAllPanel;

	/**
	 * Default ctor
	 */
	public BlueTreeTable() {
		super();
		getImpl().init();
	}

	/**
	 * Creates the support on the first call and returns the same instance afterwards, so overrides
	 * reached before the constructor body runs still get a support.
	 */
	protected BlueTableSupport getImpl() {
		if (blueTableImpl == null) {
			blueTableImpl = new BlueTableSupport(this);
		}
		return blueTableImpl;
	}

	@Override
	public boolean isExpanded(int actualRow) {
		// Rows must be TxRow objects: any other row type makes this cast throw ClassCastException.
		Object row = getRowAt(actualRow);
		return ((TxRow) row).isExpanded();
	}

	@Override
	public void expandRow(int actualRow) {
		getRowAt(actualRow);
		// Expands through TreeTable's two-argument expandRow with true; collapseRow below passes
		// false.
		expandRow(actualRow, true);
	}

	@Override
	public void collapseRow(int actualRow) {
		getRowAt(actualRow);
		expandRow(actualRow, false);
	}

	@Override
	public void toggleRow(int actualRow) {
		assert false : "not implemented yet";
	}

	@Override
	public boolean isActualRowExpanded(int actualRow) {
		assert false : "not implemented yet";
		return false;
	}

	@Override
	public void refreshRow(int actualRow) {
		assert false : "not implemented yet";
	}

	@Override
	public void collapseAllRows() {
		assert false : "not implemented yet";
	}

	@Override
	public void expandAllRows() {
		assert false : "not implemented yet";
	}

	@Override
	public void setActualRowHeight(int actualRow, int height) {
		assert false : "not implemented yet";
	}

	@Override
	public int getHierarchicalColumnViewIndex() {
		assert false : "not implemented yet";
		return 0;
	}

	@Override
	public void setHierarchicalColumn(int column) {
		assert false : "not implemented yet";
	}

	@Override
	public int getHierarchicalColumn() {
		assert false : "not implemented yet";
		return 0;
	}

	@Override
	public void setComponentFactory(HierarchicalTableComponentFactory factory) {
		assert false : "not implemented yet";
	}

	@Override
	public boolean hasExpandableRows() {
		return getImpl().hasExpandableRows();
	}

	@Override
	public void sortChanged(SortEvent e) {
		super.sortChanged(e);
		// After the superclass has re-sorted, the first row is scrolled into view so the top of
		// the new order is shown.
		scrollRowToVisible(0);
	}

	public void updateViewState() {
		getImpl().updateViewState();
	}

	@Override
	public FullDetailsTableViewState getViewState() {
		return getImpl().getViewState();
	}

	public JComponent getSelectAllPanel() {
		// Builds a new panel bound to this table on every call and keeps it in the field.
		selectAllPanel = new TableMultiselectPanel(this);
		return selectAllPanel;
	}

	@Override
	public void setModel(TableModel model) {
		// The table switches to the new model first, and only then is the support told about it.
		super.setModel(model);
		getImpl().setModel(model);
	}

	public boolean isShowOnlySelected() {
		return getImpl().isShowOnlySelected();
	}

	@Override
	public void setColumnSortable(int actualColumn, boolean sortable) {
		// Acts on the table's sortable model wrapper, so the index is an actual (model) column,
		// not a view column.
		getSortableTableModel().setColumnSortable(actualColumn, sortable);
	}

	@Override
	public ISortableTableModel getSortableTableModel2() {
		return getSortableTableModel();
	}

	public void setRowCountText() {
		getImpl().updateRowCountText();
	}

	@Override
	public int getTotalRowCount() {
		return getImpl().getTotalRowCount();
	}

	public JCheckBox createSelectOnlyCheckbox(String text) {
		return getImpl().createSelectOnlyCheckbox(text);
	}

	@Override
	public JToolTip createToolTip() {
		// The support may return null, and then the default Swing tooltip is used.
		JToolTip ttip = getImpl().createToolTip();
		if (ttip != null)
			return ttip;
		return super.createToolTip();
	}

	@Override
	public void setInteractiveColumns(int[] iColumns) {
		getImpl().setInteractiveColumns(iColumns);
	}

	/*
	 * Null values are ignored.
	 */
	@Override
	public void setValueAt(final Object aValue, final int rowIndex, final int columnIndex) {
		// Because null is dropped, a cell can't be cleared to null through this method.
		if (aValue != null) {
			super.setValueAt(aValue, rowIndex, columnIndex);
		}
	}

	/**
	 * Uses the editor context supplied by the table support if there is one,
	 * otherwise the default one.
	 */
	@Override
	public EditorContext getEditorContextAt(int row, int column) {
		EditorContext editorContextAt = getImpl().getEditorContextAt(row, column);
		if (editorContextAt != null)
			return editorContextAt;
		return super.getEditorContextAt(row, column);
	}

	public void setShowOnlySelected(boolean selectOnly) {
		getImpl().setShowOnlySelected(selectOnly);
	}

	@Override
	public int getRowHeight() {
		// The height comes from the support rather than from JTable's stored row height.
		return getImpl().getRowHeight();
	}

	@Override
	public void possiblySwitchCellEditors(MouseEvent e) {
		getImpl().possiblySwitchCellEditors(e);
	}

	public void enableExpandedRows(HierarchicalTableComponentFactory factory) {
		getImpl().enableExpandedRows(factory);
	}

	@Override
	public void removeEditor() {
		// The support decides whether the editor may go. When it returns false, the editor stays
		// in place and super.removeEditor is skipped.
		if (!getImpl().removeEditorImpl())
			return;
		super.removeEditor();
	}

	public JCheckBox createShowFactFinderCheckbox(String text) {
		return getImpl().createShowFactFinderCheckbox(this, text);
	}

	protected boolean isShowZenlaVio() {
		// Reads the same flag that setShowFactFinder writes through the support.
		return getImpl().isShowFactFinder();
	}

	protected void setShowFactFinder(boolean showTrace) {
		getImpl().setShowFactFinder(showTrace);
	}

	@Override
	public int getNameColumn() {
		return getImpl().getNameColumn();
	}

	@Override
	public int getCheckboxColumn() {
		return getImpl().getCheckboxColumn();
	}

	@Override
	public BlueQuickTableFilterField getQtff() {
		return getImpl().getQtff();
	}

	@Override
	public JCheckBox getShowFactFinderCheckBox() {
		return getImpl().getShowFactFinderCheckBox();
	}

	@Override
	public JCheckBox getShowOnlySelectedCheckBox() {
		return getImpl().getShowOnlySelectedCheckBox();
	}

	@Override
	public BlueQuickTableFilterField createFilterField(TableModel model, int[] searchableColumns) {
		return getImpl().createFilterField(model, searchableColumns);
	}

	public JLabel getRowCountLabel() {
		return getImpl().getRowCountLabel();
	}

	public void scrollIdentifierToVisible(int ident) {
		getImpl().scrollIdentifierToVisible(ident);
	}

	public int getRowForIdentifier(int ident) {
		return getImpl().getRowForIdentifier(ident);
	}

	@Override
	public boolean hasTraces() {
		return getImpl().hasTraces();
	}
}
