/*
 * Left-aligned push button painted by CylinderButtonUI, with a gradient face, a two-tone line
 * border and an optional vertical divider after a fixed-width icon area. The fields hold the
 * settings the UI reads on each paint. The UI is installed by a hierarchy listener whenever the
 * button's parent changes.
 */
package com.zenlavio.factfinder.ui.components;

import com.zenlavio.factfinder.ui.plaf.BlueFonts;
import com.zenlavio.factfinder.ui.plaf.ZenlaVioColors;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.KeyStroke;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;

public class CylinderButton extends JButton
{
    private static final Color BUTTON_LABEL_COLOR = ZenlaVioColors.DARK_GRAY_30;
    private int iconAreaWidth = 16;
    private int cornerRadius = 6;
    private boolean iconDividerVisible = true;
    /**
     * Border and padding are shared by all instances. The one-pixel line plus five pixels of
     * padding give left and right insets of 6 and top and bottom insets of 1, which
     * CylinderButtonUI uses to place the divider and the icon.
     */
    private static final Border NORMAL_BORDER = new
        CompoundBorder(new CylinderButtonBorder(1),
                       BorderFactory.createEmptyBorder(0, 5, 0, 5));
    private static final Border FOCUS_BORDER = new
        CompoundBorder(new CylinderButtonBorder(2),
                       BorderFactory.createEmptyBorder(0, 5, 0, 5));

    public CylinderButton()
    {
        this(null, null);
    }

    public CylinderButton(String text, Icon icon)
    {
        super(text, icon);
        setHorizontalAlignment(JButton.LEFT);
        setVerticalTextPosition(JButton.CENTER);
        setBorder(NORMAL_BORDER);
        setFocusable(true);
        setIconDividerVisible(true);

        setFont(BlueFonts.HEADING_FONT);
        setForeground(BUTTON_LABEL_COLOR);

        // Binds the space key to the "pressed" and "released" actions, so it presses and releases
        // the button while the button has focus.
        getInputMap().put(KeyStroke.getKeyStroke("SPACE"), "pressed");
        getInputMap().put(KeyStroke.getKeyStroke("released SPACE"), "released");

        // Until the first parent change, the look-and-feel's own button UI paints the button.
        addHierarchyListener(new HierarchyListener()
        {
            public void hierarchyChanged(HierarchyEvent e)
            {
                if((e.getChangeFlags() & HierarchyEvent.PARENT_CHANGED) != 0)
                {
                    setUI(new CylinderButtonUI());
                }
            }
        });
    }

    @Override
    protected void paintBorder(Graphics g)
    {
        super.paintBorder(g);
    }

    public void setIconAreaWidth(int width)
    {
        this.iconAreaWidth = width;
    }

    public int getIconAreaWidth()
    {
        return iconAreaWidth;
    }

    public void setIconDividerVisible(boolean visible)
    {
        this.iconDividerVisible = visible;
    }

    public boolean isIconDividerVisible()
    {
        return iconDividerVisible;
    }

    public void setCornerRadius(int radius)
    {
        this.cornerRadius = radius;
    }

    public int getCornerRadius()
    {
        return cornerRadius;
    }
}
