// Stub replacing JIDE's commercial com.jidesoft.grid.CellStyle: colours, font style, alignment and border for a table
// cell; unset attributes leave the renderer as it is.
package com.jidesoft.grid;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.border.Border;

public class CellStyle {
    private static final String ORIGINAL_ALIGNMENT = "CellStyle.originalAlignment";
    private Color _background;
    private Color _foreground;
    private int _fontStyle = -1;
    private int _horizontalAlignment = -1;
    private Border _border;

    public Color getBackground() {
        return _background;
    }

    public void setBackground(Color background) {
        _background = background;
    }

    public Color getForeground() {
        return _foreground;
    }

    public void setForeground(Color foreground) {
        _foreground = foreground;
    }

    public int getFontStyle() {
        return _fontStyle;
    }

    public void setFontStyle(int fontStyle) {
        _fontStyle = fontStyle;
    }

    public int getHorizontalAlignment() {
        return _horizontalAlignment;
    }

    public void setHorizontalAlignment(int horizontalAlignment) {
        _horizontalAlignment = horizontalAlignment;
    }

    public Border getBorder() {
        return _border;
    }

    public void setBorder(Border border) {
        _border = border;
    }

    /** A style with the attributes of this one, overridden by those set in other. */
    CellStyle merge(CellStyle other) {
        if (other == null) {
            return this;
        }
        CellStyle s = new CellStyle();
        s._background = other._background != null ? other._background : _background;
        s._foreground = other._foreground != null ? other._foreground : _foreground;
        s._fontStyle = other._fontStyle != -1 ? other._fontStyle : _fontStyle;
        s._horizontalAlignment = other._horizontalAlignment != -1 ? other._horizontalAlignment : _horizontalAlignment;
        s._border = other._border != null ? other._border : _border;
        return s;
    }

    /** Puts the style on a renderer component; colours are left alone on selected cells. */
    static void apply(CellStyle style, Component c, boolean selected) {
        if (c instanceof JLabel) {
            JLabel label = (JLabel) c;
            Object original = label.getClientProperty(ORIGINAL_ALIGNMENT);
            if (original == null) {
                original = label.getHorizontalAlignment();
                label.putClientProperty(ORIGINAL_ALIGNMENT, original);
            }
            label.setHorizontalAlignment(style != null && style._horizontalAlignment != -1 ? style._horizontalAlignment : (Integer) original);
        }
        if (style == null) {
            return;
        }
        if (!selected && style._background != null) {
            c.setBackground(style._background);
        }
        if (!selected && style._foreground != null) {
            c.setForeground(style._foreground);
        }
        if (style._fontStyle != -1 && c.getFont() != null) {
            c.setFont(c.getFont().deriveFont(style._fontStyle == Font.PLAIN ? Font.PLAIN : style._fontStyle));
        }
        if (style._border != null && c instanceof JComponent) {
            ((JComponent) c).setBorder(style._border);
        }
    }
}
