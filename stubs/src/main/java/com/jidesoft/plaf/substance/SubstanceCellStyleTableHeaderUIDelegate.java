// Stub replacing JIDE's commercial com.jidesoft.plaf.substance.SubstanceCellStyleTableHeaderUIDelegate (the first
// commit has only the v4 one): header painting plus grid lines in the table's grid colour.
package com.jidesoft.plaf.substance;

import com.jidesoft.plaf.basic.BasicCellStyleTableHeaderUIDelegate;
import java.awt.Graphics;
import java.awt.Rectangle;
import javax.swing.CellRendererPane;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableColumn;

public class SubstanceCellStyleTableHeaderUIDelegate extends BasicCellStyleTableHeaderUIDelegate {
    public SubstanceCellStyleTableHeaderUIDelegate(JTableHeader header, CellRendererPane rendererPane) {
        super(header, rendererPane);
    }

    @Override
    protected void customizePaint(Graphics g, TableColumn column, Rectangle rect) {
        super.customizePaint(g, column, rect);
        paintGrid(_header, g, column, rect);
    }

    /** Draws the bottom and right lines of a header cell. */
    static void paintGrid(JTableHeader header, Graphics g, TableColumn column, Rectangle rect) {
        Graphics g2 = g.create();
        g2.setColor(header.getTable() != null ? header.getTable().getGridColor() : header.getForeground());
        g2.drawLine(rect.x, rect.y + rect.height - 1, rect.x + rect.width - 1, rect.y + rect.height - 1);
        g2.drawLine(rect.x + rect.width - 1, rect.y, rect.x + rect.width - 1, rect.y + rect.height - 1);
        g2.dispose();
    }
}
