/*
 * Adds Substance grid lines to auto-filter table header cells. After the inherited painting of
 * each column, it draws the shared Substance header grid over the same cell rectangle.
 */
package com.jidesoft.plaf.substance.v4;

import com.jidesoft.plaf.basic.BasicAutoFilterTableHeaderUIDelegate;

import java.awt.Graphics;
import java.awt.Rectangle;

import javax.swing.CellRendererPane;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableColumn;

/**
 * The Substance UI Delegate for AutoFilterTableHeader.
 */
public class SubstanceAutoFilterTableHeaderUIDelegate extends BasicAutoFilterTableHeaderUIDelegate {

    public SubstanceAutoFilterTableHeaderUIDelegate(JTableHeader header, CellRendererPane rendererPane) {
        super(header, rendererPane);
    }

    protected void customizePaint(Graphics g, TableColumn column, Rectangle rect) {
        super.customizePaint(g, column, rect);
        // This runs after the base painting, so the bottom border and any vertical separators are
        // drawn on top of the header content.
        SubstanceCellStyleTableHeaderUIDelegate.paintGrid(_header, g, column, rect);
    }
}
