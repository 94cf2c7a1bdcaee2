/*
 * Declares JTable, JComponent and Component methods with their exact signatures, so a JTable
 * subclass that implements it inherits every method and needs no code of its own. Callers can then
 * work with the table without depending on its concrete class.
 */
package com.zenlavio.factfinder.ui.components;

import java.awt.Cursor;
import java.awt.Point;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

import javax.swing.TransferHandler;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

/**
 * The JTable methods that code holding a BlueTable calls; every BlueTable is a JTable.
 */
public interface ITable {

	TableModel getModel();

	int getRowCount();

	int getColumnCount();

	Object getValueAt(int row, int column);

	String getColumnName(int column);

	TableColumnModel getColumnModel();

	JTableHeader getTableHeader();

	TableColumn getColumn(Object identifier);

	void setAutoResizeMode(int mode);

	void setSelectionMode(int selectionMode);

	int getSelectedRow();

	void setTransferHandler(TransferHandler newHandler);

	TableCellRenderer getCellRenderer(int row, int column);

	int rowAtPoint(Point point);

	int columnAtPoint(Point point);

	/**
	 * View and model column indexes differ once the user drags columns into a new order.
	 */
	int convertColumnIndexToModel(int viewColumnIndex);

	int convertColumnIndexToView(int modelColumnIndex);

	/**
	 * A view row differs from its model row once a row sorter reorders or filters the table.
	 */
	int convertRowIndexToModel(int viewRowIndex);

	/**
	 * Returns false when the cell is not editable or its editor could not start.
	 */
	boolean editCellAt(int row, int column);

	boolean isEditing();

	int getEditingRow();

	int getEditingColumn();

	void removeEditor();

	void setRowSelectionInterval(int index0, int index1);

	void addMouseListener(MouseListener listener);

	void addMouseMotionListener(MouseMotionListener listener);

	void setCursor(Cursor cursor);
}
