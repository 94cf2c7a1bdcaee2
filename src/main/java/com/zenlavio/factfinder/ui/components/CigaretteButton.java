/*
 * Left-aligned push button whose look comes from CigaretteButtonUI: the fields here only hold the
 * border thickness and color, the icon area width and the corner radius that the UI reads on each
 * paint. The UI is installed by a hierarchy listener when the button's parent changes, not through
 * the look-and-feel's createUI lookup.
 */
package com.zenlavio.factfinder.ui.components;

import com.zenlavio.factfinder.ui.plaf.ZenlaVioColors;

import java.awt.Color;
import java.awt.Font;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;

import javax.swing.JButton;
import javax.swing.border.EmptyBorder;

public class CigaretteButton extends JButton
{
    private int borderThickness = 2;
    private Color borderColor = Color.BLACK;
    private int iconAreaWidth = 40;
    private int cornerRadius = 6;

    public CigaretteButton()
    {
        borderColor = ZenlaVioColors.GRAY_BLUE;

        setHorizontalAlignment(LEFT);
        setBorder(new EmptyBorder(0, 10, 0, 5));
        setIconTextGap(18);

        setForeground(Color.BLACK);
        setFont(getFont().deriveFont(Font.PLAIN, 16.0f));

        // Each parent change installs a fresh CigaretteButtonUI, so until the button is first
        // added to a container it paints with the look-and-feel's default button UI.
        addHierarchyListener(new HierarchyListener()
        {
            public void hierarchyChanged(HierarchyEvent e)
            {
                if((e.getChangeFlags() & HierarchyEvent.PARENT_CHANGED) != 0)
                {
                    setUI(new CigaretteButtonUI());
                }
            }
        });
    }

    /**
     * Setters only store the value; no repaint is requested, so a change shows at the next paint.
     */
    public void setBorderWidth(int width)
    {
        this.borderThickness = width;
    }

    public int getBorderWidth()
    {
        return borderThickness;
    }

    public void setBorderColor(Color color)
    {
        this.borderColor = color;
    }

    public Color getBorderColor()
    {
        return borderColor;
    }

    public void setIconAreaWidth(int width)
    {
        this.iconAreaWidth = width;
    }

    public int getIconAreaWidth()
    {
        return iconAreaWidth;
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
