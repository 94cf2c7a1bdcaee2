// Stub replacing JIDE's commercial com.jidesoft.plaf.basic.BasicCellSpanTableUIDelegate: paints a table's grid and
// cells, a spanned block of a CellSpanTable once over its whole area.
package com.jidesoft.plaf.basic;

import com.jidesoft.grid.CellSpan;
import com.jidesoft.grid.CellSpanTable;
import com.jidesoft.plaf.TableUIDelegate;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import javax.swing.CellRendererPane;
import javax.swing.JComponent;
import javax.swing.JTable;

public class BasicCellSpanTableUIDelegate implements TableUIDelegate {
    protected JTable _table;
    protected CellRendererPane _rendererPane;

    public BasicCellSpanTableUIDelegate(JTable table, CellRendererPane rendererPane) {
        _table = table;
        _rendererPane = rendererPane;
    }

    public void paint(Graphics g, JComponent c) {
        Rectangle clip = g.getClipBounds();
        if (_table.getRowCount() <= 0 || _table.getColumnCount() <= 0 || clip == null) {
            return;
        }
        int rMin = Math.max(0, _table.rowAtPoint(clip.getLocation()));
        int rMax = _table.rowAtPoint(new Point(clip.x, clip.y + clip.height - 1));
        rMax = rMax < 0 ? _table.getRowCount() - 1 : rMax;
        int cMin = Math.max(0, _table.columnAtPoint(clip.getLocation()));
        int cMax = _table.columnAtPoint(new Point(clip.x + clip.width - 1, clip.y));
        cMax = cMax < 0 ? _table.getColumnCount() - 1 : cMax;
        paintGrid(g, rMin, rMax, cMin, cMax);
        java.util.Set<Point> painted = new java.util.HashSet<>();
        for (int r = rMin; r <= rMax; r++) {
            for (int col = cMin; col <= cMax; col++) {
                CellSpan span = _table instanceof CellSpanTable ? ((CellSpanTable) _table).getCellSpanAt(r, col) : null;
                if (span == null) {
                    paintCell(g, _table.getCellRect(r, col, false), r, col);
                } else if (painted.add(new Point(span.getRow(), span.getColumn()))) {
                    paintCell(g, ((CellSpanTable) _table).getSpanRect(span.getRow(), span.getColumn()), span.getRow(), span.getColumn());
                }
            }
        }
        _rendererPane.removeAll();
    }

    public void paintGrid(Graphics g, int rMin, int rMax, int cMin, int cMax) {
        g.setColor(_table.getGridColor());
        Rectangle first = _table.getCellRect(rMin, cMin, true);
        Rectangle last = _table.getCellRect(rMax, cMax, true);
        Rectangle all = first.union(last);
        if (_table.getShowHorizontalLines()) {
            for (int r = rMin; r <= rMax; r++) {
                Rectangle rect = _table.getCellRect(r, cMin, true);
                g.drawLine(all.x, rect.y + rect.height - 1, all.x + all.width - 1, rect.y + rect.height - 1);
            }
        }
        if (_table.getShowVerticalLines()) {
            for (int col = cMin; col <= cMax; col++) {
                Rectangle rect = _table.getCellRect(rMin, col, true);
                g.drawLine(rect.x + rect.width - 1, all.y, rect.x + rect.width - 1, all.y + all.height - 1);
            }
        }
    }

    public void paintCell(Graphics g, Rectangle cellRect, int row, int column) {
        if (_table.isEditing() && _table.getEditingRow() == row && _table.getEditingColumn() == column) {
            Component editor = _table.getEditorComponent();
            if (editor != null) {
                editor.setBounds(cellRect);
                editor.validate();
            }
            return;
        }
        Component comp = _table.prepareRenderer(_table.getCellRenderer(row, column), row, column);
        _rendererPane.paintComponent(g, comp, _table, cellRect.x, cellRect.y, cellRect.width, cellRect.height, true);
    }
}
