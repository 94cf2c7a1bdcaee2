/*
 * Adds Substance grid lines to editable table header cells. It runs the inherited per-column
 * painting first, then draws the shared Substance header grid over that column's rectangle.
 */
package com.jidesoft.plaf.substance.v4;

import com.jidesoft.plaf.basic.BasicEditableTableHeaderUIDelegate;

import java.awt.Graphics;
import java.awt.Rectangle;

import javax.swing.CellRendererPane;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableColumn;

/**
 * The Substance UI Delegate for EditableTableHeaderUI.
 */
public class SubstanceEditableTableHeaderUIDelegate extends BasicEditableTableHeaderUIDelegate {

    public SubstanceEditableTableHeaderUIDelegate(JTableHeader header, CellRendererPane rendererPane) {
        super(header, rendererPane);
    }

    protected void customizePaint(Graphics g, TableColumn column, Rectangle rect) {
        super.customizePaint(g, column, rect);
        // The grid is drawn last so the lines sit above whatever the base delegate painted for the
        // column.
        SubstanceCellStyleTableHeaderUIDelegate.paintGrid(_header, g, column, rect);
    }
}
