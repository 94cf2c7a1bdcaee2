/*
 * Draws a NumberUnitsFormatter cell as right-aligned styled text, coloring the units gray and
 * showing a missing number as a light-gray dash. One label instance serves every cell:
 * getTableCellRendererComponent resets its text, colors and style ranges through setValue on each
 * call, then picks the font from the table's large-text flag before returning itself.
 */
package com.zenlavio.factfinder.ui.transactions;

import com.zenlavio.factfinder.ui.plaf.BlueFonts;
import com.zenlavio.factfinder.ui.plaf.ZenlaVioColors;
import com.zenlavio.util.NumberUtils;
import com.jidesoft.swing.StyleRange;
import com.jidesoft.swing.StyledLabel;

import java.awt.Color;
import java.awt.Component;

import javax.swing.BorderFactory;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.TableCellRenderer;

// ////////////////////////////////////////////////////////////////////////
// numberUnitsRenderer
// ////////////////////////////////////////////////////////////////////////
public class NumberUnitsRenderer extends StyledLabel implements TableCellRenderer
{
    // ////////////////
    // Protected Constants
    // ////////////////
    protected static final Color NO_VALUE_COLOR = ZenlaVioColors.LIGHT_GRAY_D0;
    /**
     * Color given to the units part of the text through a style range.
     */
    protected static final Color UNITS_COLOR = ZenlaVioColors.DARK_GRAY_70;

    // ////////////////////////////////////////////////////////////////////////
    // NumberUnitsRenderer()
    // ////////////////////////////////////////////////////////////////////////
    public NumberUnitsRenderer()
    {
        super();

        // Opaque so the white background is painted behind each cell.
        this.setOpaque(true);
        this.setBackground(Color.WHITE);
        this.setHorizontalAlignment(SwingConstants.RIGHT);
        // Adds 5 pixels of padding on the left and right.
        this.setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 5));
    }

    // ////////////////////////////////////////////////////////////////////////
    // getTableCellRendererComponent()
    // ////////////////////////////////////////////////////////////////////////
    @Override
    public Component getTableCellRendererComponent(JTable table,
                                                   Object value,
                                                   boolean selected,
                                                   boolean focused,
                                                   int row,
                                                   int column)
    {
        // get the formatted value
        NumberUnitsFormatter nuv = (NumberUnitsFormatter) value;

        // show the value and pick the font size
        this.setValue(nuv.getNumber(), nuv.getUnits());
        // Expects a TransactionDashboardTreeTable and a non-null NumberUnitsFormatter value;
        // anything else fails with a ClassCastException or NullPointerException.
        if (((TransactionDashboardTreeTable) table).isLargeText())
            this.setFont(BlueFonts.LARGE_HEADING_FONT2);
        else
            this.setFont(BlueFonts.LABEL_FONT12);

        return this;
    }

    // ////////////////////////////////////////////////////////////////////////
    // setValue()
    // ////////////////////////////////////////////////////////////////////////
    public void setValue(Number n, String u)
    {
        // The label is reused for every cell, so the previous cell's units range must be cleared
        // or it would color the wrong characters of this text.
        this.clearStyleRanges();
        // Resets the color in case the previous cell was a null value painted gray.
        this.setForeground(Color.BLACK);
        if (n == null)
        {
            this.setForeground(NO_VALUE_COLOR);
            this.setText(" — ");
        } else
        {
            // get the text
            String s = NumberUtils.getFullDetailsFormat(n);
            if (u != null)
            {
                // append
                s += " " + u;

                // get the units length
                int ul = u.length();
                // Empty units still add the trailing space but get no style range.
                if (ul > 0)
                {
                    // make the units another color
                    int us = s.length() - ul;
                    this.addStyleRange(new StyleRange(us, ul, UNITS_COLOR));
                }
            }

            // show the value
            this.setText(s);
        }
    }
}
