// Stub replacing JIDE's commercial com.jidesoft.grid.CellSpanTable: a table whose SpanTableModel (possibly under
// wrappers) joins cells; a spanned block is painted once, from its master cell.
package com.jidesoft.grid;

import java.awt.Graphics;
import java.awt.Rectangle;
import java.util.Vector;
import javax.swing.table.TableModel;

public class CellSpanTable extends CellStyleTable {
    public CellSpanTable() {
        super();
    }

    public CellSpanTable(TableModel model) {
        super(model);
    }

    public CellSpanTable(Vector rowData, Vector columnNames) {
        super(rowData, columnNames);
    }

    /** The span covering a view cell, in view coordinates, or null. */
    public CellSpan getCellSpanAt(int row, int column) {
        TableModel actual = TableModelWrapperUtils.getActualTableModel(getModel(), SpanTableModel.class);
        if (!(actual instanceof SpanTableModel) || !((SpanTableModel) actual).isCellSpanOn() || row < 0 || column < 0) {
            return null;
        }
        int actualRow = TableModelWrapperUtils.getActualRowAt(getModel(), row, actual);
        if (actualRow < 0) {
            return null;
        }
        CellSpan span = ((SpanTableModel) actual).getCellSpanAt(actualRow, convertColumnIndexToModel(column));
        if (span == null) {
            return null;
        }
        int viewRow = row - (actualRow - span.getRow());
        return new CellSpan(viewRow, convertColumnIndexToView(span.getColumn()), span.getRowSpan(), span.getColumnSpan());
    }

    /** The rectangle of a whole span, or the cell itself when it is not spanned. */
    public Rectangle getSpanRect(int row, int column) {
        CellSpan span = getCellSpanAt(row, column);
        if (span == null || span.getColumn() < 0) {
            return getCellRect(row, column, true);
        }
        Rectangle r = getCellRect(span.getRow(), span.getColumn(), true);
        return r.union(getCellRect(span.getRow() + span.getRowSpan() - 1, span.getColumn() + span.getColumnSpan() - 1, true));
    }

    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        // paint each visible span again over the cells it covers
        Rectangle clip = g.getClipBounds();
        if (clip == null || getRowCount() == 0 || getColumnCount() == 0) {
            return;
        }
        int r0 = Math.max(0, rowAtPoint(clip.getLocation()));
        int r1 = rowAtPoint(new java.awt.Point(clip.x, clip.y + clip.height - 1));
        r1 = r1 < 0 ? getRowCount() - 1 : r1;
        for (int r = r0; r <= r1; r++) {
            for (int c = 0; c < getColumnCount(); c++) {
                CellSpan span = getCellSpanAt(r, c);
                if (span != null && span.getRow() == r && span.getColumn() == c) {
                    Rectangle rect = getSpanRect(r, c);
                    java.awt.Component comp = prepareRenderer(getCellRenderer(r, c), r, c);
                    comp.setBackground(isCellSelected(r, c) ? getSelectionBackground() : getBackground());
                    javax.swing.SwingUtilities.paintComponent(g, comp, this, rect.x, rect.y, rect.width - 1, rect.height - 1);
                }
            }
        }
    }
}
