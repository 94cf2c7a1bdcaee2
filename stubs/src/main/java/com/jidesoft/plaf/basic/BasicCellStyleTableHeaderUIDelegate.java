// Stub replacing JIDE's commercial com.jidesoft.plaf.basic.BasicCellStyleTableHeaderUIDelegate: paints each column
// header cell with its renderer; customizePaint is the per-cell hook subclasses extend.
package com.jidesoft.plaf.basic;

import com.jidesoft.plaf.TableHeaderUIDelegate;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Rectangle;
import javax.swing.CellRendererPane;
import javax.swing.JComponent;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

public class BasicCellStyleTableHeaderUIDelegate implements TableHeaderUIDelegate {
    protected JTableHeader _header;
    protected CellRendererPane _rendererPane;

    public BasicCellStyleTableHeaderUIDelegate(JTableHeader header, CellRendererPane rendererPane) {
        _header = header;
        _rendererPane = rendererPane;
    }

    public void paint(Graphics g, JComponent c) {
        TableColumnModel cm = _header.getColumnModel();
        Rectangle clip = g.getClipBounds();
        for (int i = 0; i < cm.getColumnCount(); i++) {
            Rectangle rect = _header.getHeaderRect(i);
            if (clip == null || rect.intersects(clip)) {
                customizePaint(g, cm.getColumn(i), rect);
            }
        }
        _rendererPane.removeAll();
    }

    /** Paints one header cell. */
    protected void customizePaint(Graphics g, TableColumn column, Rectangle rect) {
        TableCellRenderer renderer = column.getHeaderRenderer() != null ? column.getHeaderRenderer() : _header.getDefaultRenderer();
        if (renderer == null) {
            return;
        }
        int view = _header.getTable() == null ? -1 : _header.getTable().convertColumnIndexToView(column.getModelIndex());
        Component comp = renderer.getTableCellRendererComponent(_header.getTable(), column.getHeaderValue(), false, false, -1, view);
        _rendererPane.paintComponent(g, comp, _header, rect.x, rect.y, rect.width, rect.height, true);
    }
}
