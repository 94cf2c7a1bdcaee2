/*
 * Table cell renderer for tables laid out as name/value column pairs: even columns show a
 * property's key right-aligned in bold and odd columns its value left-aligned, each with its own
 * colors and border. A separator element is drawn by a shared LinePanel. A custom label UI checks
 * each text layout for cut-short text and records the full text per cell. Later calls return that
 * text as the tooltip when the property supplies none, and the row and column fields link the two
 * steps.
 */
package com.zenlavio.factfinder.ui.components;

import com.zenlavio.factfinder.ui.components.model.DetailsProperty;
import com.zenlavio.factfinder.ui.plaf.ZenlaVioColors;
import com.zenlavio.factfinder.ui.trace.LinePanel;
import com.zenlavio.ms.server.Globals;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Rectangle;
import java.util.HashMap;
import java.util.Map;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.plaf.basic.BasicLabelUI;
import javax.swing.table.DefaultTableCellRenderer;

public class DetailsPropertyRenderer extends DefaultTableCellRenderer
{
    private static final Border NO_FOCUS_BORDER = new EmptyBorder(1, 1, 1, 1);

    public static final Border PROPERTY_NAME_BORDER = new EmptyBorder(1, 1, 1, 3);
    public static final Border VALUE_BORDER = new EmptyBorder(1, 5, 1, 1);
    
    /**
     * Shared by every renderer instance and created when the first separator is rendered.
     */
    public static JPanel lineRenderer = null;
    
    /** color of unselected foreground, or null if not initialized */
    private Color unselectedForeground;

    /** color of unselected background, or null if not initialized */
    private Color unselectedBackground;

    private final TruncationTestLabelUI truncationTestLabelUI;

    public DetailsPropertyRenderer()
    {
        truncationTestLabelUI = new TruncationTestLabelUI();
        // Installing this label UI routes the renderer's text layout through layoutCL, where
        // truncation is detected.
        setUI(truncationTestLabelUI);
    }

    // Full text of cells whose displayed text was truncated during layout, keyed by "row:col".
    // The text is recorded once and then used as the cell's tooltip.
    private Map<String, String> tooltipMap = new HashMap<String, String>();
    /**
     * The cell last configured by getTableCellRendererComponent; layoutCL runs while that
     * component is painted and files truncated text under this position.
     */
    private int tooltipRow;
    private int tooltipCol;

    protected class TruncationTestLabelUI extends BasicLabelUI
    {
        int before;
        int after;

        protected String layoutCL(JLabel label,
                                  FontMetrics fontMetrics,
                                  String text,
                                  Icon icon,
                                  Rectangle viewR,
                                  Rectangle iconR,
                                  Rectangle textR)
        {
            // Compares the text's length before and after layout. Truncation is assumed when the
            // result is shorter, e.g. "Hello world" (11) laid out as "Hello..." (8), or when it
            // ends in "..." at the same length, e.g. "abcdef" shown as "abc..." (6 and 6).
            before = text.length();
            String result = super.layoutCL(label, fontMetrics, text, icon, viewR, iconR, textR);
            try
            {
                after = result.length();
                boolean longerThanTruncated = after >= 3 && "...".equals(result.substring(after - 3));
                boolean wasTruncated = after < before || (longerThanTruncated && after == before);
                if(wasTruncated)
                {
                    String key = makeKey(tooltipRow, tooltipCol);
                    // Only the first recording for a cell is kept, and it stays until
                    // clearTooltipMap even if the cell later fits.
                    if(tooltipMap.get(key) == null)
                    {
                        tooltipMap.put(key, text);
                    }
                }
            }
            catch(Exception e)
            {
                // Ignored; the laid-out text is returned regardless
            }
            return result;
        }
    }

    public Component getTableCellRendererComponent(JTable table,
                                                   Object value,
                                                   boolean isSelected,
                                                   boolean hasFocus,
                                                   int row,
                                                   int col)
    {
        // Without a table there is nothing to style from, so the renderer is returned as it is.
        if(table == null)
        {
            return this;
        }
        tooltipRow = row;
        tooltipCol = col;
        
        if(value instanceof DetailsPropertySeparator)
        {
            if(lineRenderer == null)
            {
                lineRenderer = new LinePanel(ZenlaVioColors.SEPARATOR_COLOR);
            }
            return lineRenderer;
        }
        
        try
        {
            if(value instanceof DetailsProperty)
            {
                DetailsProperty property = (DetailsProperty) value;

                // Columns alternate name and value: column 0 is a name, 1 its value, 2 the next
                // name, and so on.
                boolean isName = (col % 2 == 0);

                setHorizontalAlignment(isName ? SwingConstants.RIGHT : SwingConstants.LEFT);

                // The super calls skip this class's setBackground and setForeground overrides, so
                // its unselected color fields keep what was last set through those overrides.
                if(isSelected)
                {
                    super.setBackground(table.getSelectionBackground());
                }
                else
                {
                    super.setBackground(isName ? ZenlaVioColors.PROPERTY_NAME_BG_COLOR
                                                : ZenlaVioColors.VALUE_BG_COLOR);
                }
                super.setForeground(isName ? ZenlaVioColors.PROPERTY_NAME_COLOR
                                            : ZenlaVioColors.VALUE_COLOR);
                // Selection changes only the background; foreground, font and border depend only
                // on whether the column holds names.
                setFont(table.getFont().deriveFont(isName ? Font.BOLD : Font.PLAIN));
                setBorder(isName ? PROPERTY_NAME_BORDER : VALUE_BORDER);
                setValue(isName ? property.getKey() : property.getValue());
                
                // Fall back to the text recorded in the tooltip map when the cell was truncated.
                String tooltip = property.getTooltipText();
                if(tooltip == null)
                {
                    tooltipRow = row;
                    tooltipCol = col;
                    tooltip = tooltipMap.get(makeKey(row, col));
                }
                // The tooltip is set on every call, so a cell without recorded text clears the
                // previous cell's tooltip; an entry exists only after the cell has been painted
                // truncated at least once.
                setToolTipText(tooltip);
            }
            else
            {
                // Other values fall back to DefaultTableCellRenderer, with the tooltip cleared
                // first.
                setToolTipText(null);
                return super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, col);
            }
            return this;
        }
        catch(Exception e)
        {
            // On failure the message goes to Globals.Log.warn and the renderer is returned in
            // whatever state it reached.
            Globals.Log.warn("Exception in details property renderer: " + e.getMessage());
            return this;
        }
    }

    /**
     * Keys are view positions, so an entry describes whatever cell sat at that position when it
     * was first painted truncated; clearing lets later paints record again.
     */
    public void clearTooltipMap()
    {
        tooltipMap.clear();
    }

    /**
     * Row 3 and column 1 give the key "3:1".
     */
    protected String makeKey(int row, int col)
    {
        return "" + row + ":" + col;
    }

    /**
     * Sets the <code>JLabel</code>'s foreground color.
     * In addition to invoking super.setForeground, 
     * the "unselectedForeground" instance variable is set to color.
     * 
     * @param color the desired foreground color
     * @see java.awt.Component#setForeground
     * @see java.awt.Color
     * @see #unselectedForeground
     */
    public void setForeground(Color color)
    {
        super.setForeground(color);
        unselectedForeground = color;
    }

    /**
     * Sets the <code>JLabel</code>'s background color.
     * In addition to invoking super.setBackground, the "unselectedBackground"
     * instance variable is set to color.
     * 
     * @param color the desired background color
     * @see #unselectedBackground
     * @see java.awt.Component#setBackground
     * @see java.awt.Color
     */
    public void setBackground(Color color)
    {
        super.setBackground(color);
        unselectedBackground = color;
    }
}
