/*
 * Adds Substance grid lines to grouped table header cells. Each column is painted by the inherited
 * group delegate first, then the shared Substance header grid is drawn over its rectangle.
 */
package com.jidesoft.plaf.substance.v4;

import com.jidesoft.plaf.basic.BasicGroupTableHeaderUIDelegate;

import java.awt.Graphics;
import java.awt.Rectangle;

import javax.swing.CellRendererPane;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableColumn;

/**
 * The Substance UI Delegate for GroupTableHeader.
 */
public class SubstanceGroupTableHeaderUIDelegate extends BasicGroupTableHeaderUIDelegate {

    public SubstanceGroupTableHeaderUIDelegate(JTableHeader header, CellRendererPane rendererPane) {
        super(header, rendererPane);
    }

    @Override
    protected void customizePaint(Graphics g, TableColumn column, Rectangle rect) {
        super.customizePaint(g, column, rect);
        // Drawn last so the grid lines are not covered by the column's own painting.
        SubstanceCellStyleTableHeaderUIDelegate.paintGrid(_header, g, column, rect);
    }
}
