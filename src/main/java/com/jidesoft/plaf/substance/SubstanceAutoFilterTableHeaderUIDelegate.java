/*
 * Auto-filter header delegate for Substance that keeps the basic auto-filter painting of each
 * header cell and then draws the Substance grid over it.
 */
package com.jidesoft.plaf.substance;

import com.jidesoft.plaf.basic.BasicAutoFilterTableHeaderUIDelegate;

import java.awt.Graphics;
import java.awt.Rectangle;

import javax.swing.CellRendererPane;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableColumn;

public class SubstanceAutoFilterTableHeaderUIDelegate extends BasicAutoFilterTableHeaderUIDelegate {
    public SubstanceAutoFilterTableHeaderUIDelegate(JTableHeader header, CellRendererPane rendererPane) {
        super(header, rendererPane);
    }

    @Override
    protected void customizePaint(Graphics g, TableColumn column, Rectangle cellRect) {
        // The base painting must run first so that the grid from paintGrid is drawn last and stays
        // visible on top of the cell.
        super.customizePaint(g, column, cellRect);
        SubstanceCellStyleTableHeaderUIDelegate.paintGrid(_header, g, column, cellRect);
    }
}
