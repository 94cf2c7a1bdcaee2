package com.jidesoft.plaf.substance.v4;

import com.jidesoft.plaf.basic.BasicCellStyleTableHeaderUIDelegate;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Container;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;

import javax.swing.CellRendererPane;
import javax.swing.JScrollPane;
import javax.swing.JViewport;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableColumn;

import org.jvnet.lafwidget.layout.TransitionLayout;
import org.jvnet.substance.theme.SubstanceTheme;
import org.jvnet.substance.utils.ComponentState;
import org.jvnet.substance.utils.SubstanceSizeUtils;
import org.jvnet.substance.utils.SubstanceThemeUtilities;

/**
 * The Substance UI delegate for CellStyleTableHeader.
 * <p/>
 * In theory, you should write classes such as SubstanceCellStyleTableHeaderUIDelegate for all Substance UI delegates.
 * They are usually empty with only a couple of methods to override. However, due to the compatibility issue across
 * different version of Substance, we choose not to do that because end user will have to recompile the code whenever
 * he/she switches to a different version of Substance. Please note it does required if end users choose an different
 * LAF sush as SkinLF.
 */
public class SubstanceCellStyleTableHeaderUIDelegate extends BasicCellStyleTableHeaderUIDelegate {
    public SubstanceCellStyleTableHeaderUIDelegate(JTableHeader header, CellRendererPane rendererPane) {
        super(header, rendererPane);
    }

    protected void customizePaint(Graphics g, TableColumn column, Rectangle rect) {
        super.customizePaint(g, column, rect);
        paintGrid(_header, g, column, rect);
    }

    /**
     * Draws a bottom line on one header cell and, when needed, leading or trailing vertical lines.
     * It works on a copy of the Graphics so that stroke, hints, colour and composite don't leak
     * into later painting.
     */
    static void paintGrid(JTableHeader header, Graphics g, TableColumn column, Rectangle rect) {
        final Graphics2D g2d = (Graphics2D) g.create();
        final int rightX = rect.x + rect.width;
        final int bottomY = rect.y + rect.height;
        final Color gridColor = getGridColor(header);
        // The stroke width follows the header's font size, so the lines match the thickness of
        // Substance borders.
        float borderStrokeWidth = SubstanceSizeUtils.getBorderStrokeWidth(SubstanceSizeUtils.getComponentFontSize(header));

        // paint horizontal line
        g2d.setStroke(new BasicStroke(borderStrokeWidth, BasicStroke.CAP_ROUND, BasicStroke.JOIN_BEVEL));
        g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2d.setColor(gridColor);
        // The lines are drawn at 0.7 alpha through TransitionLayout's composite, so they come out
        // partly transparent.
        g2d.setComposite(TransitionLayout.getAlphaComposite(header, 0.7f, g));
        // Moving up by half the stroke width keeps the line inside the cell. For example, bottomY
        // 20 with width 1.0 draws at y = (int) 19.5 = 19.
        g2d.drawLine(rect.x, (int) (bottomY - borderStrokeWidth / 2), rect.x + rect.width - 1, (int) (bottomY - borderStrokeWidth / 2));

        //paint vertical line
        int column1 = header.getTable().convertColumnIndexToView(column.getModelIndex());
        // The view index is -1 when the column is not in view. The range check then skips both
        // vertical lines.
        if (column1 >= 0 && column1 < header.getColumnModel().getColumnCount()) {
            if (hasLeadingVerticalGridLine(header, rect, column1)) {
                g2d.drawLine(rect.x, rect.y, rect.x, bottomY);
            }
            if (hasTrailingVerticalGridLine(header, rect, column1)) {
                // rightX - 1 is the last pixel column inside the cell.
                g2d.drawLine(rightX - 1, rect.y, rightX - 1, bottomY);
            }
        }
        g2d.dispose();
    }

    /**
     * Every view column except the last gets a trailing line. The last one gets a line only when
     * space follows it: the parent is wider than the cell's right edge (left to right), or the
     * cell starts after x 0 (right to left). A null parent gives no line.
     */
    static boolean hasTrailingVerticalGridLine(JTableHeader tableHeader, Rectangle rect, int column) {
        boolean toDrawLine = column != tableHeader.getColumnModel().getColumnCount() - 1;
        if (!toDrawLine) {
            Container parent = tableHeader.getParent();
            if (tableHeader.getComponentOrientation().isLeftToRight()) {
                // trailing means the right one
                toDrawLine = parent != null && parent.getWidth() >
                        (int) rect.getX() + rect.width;
            } else {
                // trailing means the left one
                toDrawLine = parent != null && rect.getX() > 0;
            }
        }
        return toDrawLine;
    }

    // add leading vertical line if it is any row header
    static boolean hasLeadingVerticalGridLine(JTableHeader tableHeader, Rectangle rect, int column) {
        if (column != 0) { // draw only on the first column
            return false;
        }

        Container parent = tableHeader.getParent();
        // The leading line separates the first column from a row header. It requires header, then
        // JViewport, then JScrollPane with a row header set.
        if (parent instanceof JViewport) {
            Container grand = parent.getParent();
            if (grand instanceof JScrollPane) {
                return ((JScrollPane) grand).getRowHeader() != null;
            }
        }
        return false;
    }

    static Color getGridColor(JTableHeader header) {
        // If either the header or its table is disabled, the disabled state is used, so the grid
        // colour dims with them.
        ComponentState currState = (header.isEnabled() && header.getTable().isEnabled()) ?
                ComponentState.DEFAULT : ComponentState.DISABLED_UNSELECTED;
        SubstanceTheme currTheme = SubstanceThemeUtilities.getHighlightTheme(header, currState);
        return currTheme.getBorderTheme().getColorScheme().getDarkColor();

    }
}
