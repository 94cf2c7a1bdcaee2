/*
 * Paints a CylinderButton by calling super.update first, then laying a vertical gradient over the
 * whole face (a flat gray while pressed). It then draws an optional divider after the icon area
 * and finally calls paint again, so BasicButtonUI draws the icon and text on top. paintIcon
 * centres the icon in the span left of the divider, and paintText raises the text by one pixel.
 */
package com.zenlavio.factfinder.ui.components;

import com.zenlavio.factfinder.ui.plaf.ZenlaVioColors;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;

import javax.swing.AbstractButton;
import javax.swing.ButtonModel;
import javax.swing.JComponent;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicButtonUI;

import sun.awt.AppContext;

public class CylinderButtonUI extends BasicButtonUI
{
    private static final Object CYLINDER_BUTTON_UI_KEY = new Object(); 

    /**
     * One shared instance per AppContext, cached under a private key; CylinderButton installs its
     * own instances instead.
     */
    public static ComponentUI createUI(JComponent c)
    {
        AppContext appContext = AppContext.getAppContext();
        CylinderButtonUI instance = (CylinderButtonUI) appContext.get(CYLINDER_BUTTON_UI_KEY);
        if(instance == null)
        {
            instance = new CylinderButtonUI();
            appContext.put(CYLINDER_BUTTON_UI_KEY, instance);
        }
        return instance;
    }

    @Override
    public void update(Graphics g, JComponent c)
    {
        // BasicButtonUI's update fills the background when the button is opaque and paints the
        // label; the gradient below covers that, and the closing paint call draws the label again.
        super.update(g, c);
        CylinderButton button = (CylinderButton) c;
        ButtonModel bm = button.getModel();

        int cornerRadius = button.getCornerRadius();
        Insets i = button.getInsets();

        Shape buttonOutline = new Rectangle(0, 0, c.getWidth() - 1, c.getHeight() - 1);
        Graphics2D g2d = (Graphics2D) g;
        Object oldAntialiasingValue = g2d.getRenderingHint(RenderingHints.KEY_ANTIALIASING);
        g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

        // Clamped to the inner width: a button 20 wide with insets 6 and 6 gives min(16, 20 - 12 -
        // 1) = 7.
        int iconAreaWidth = Math.min(button.getIconAreaWidth(), button.getWidth() - i.left - i.right - 1);

        // Fill interior
        if(bm.isPressed())
        {
            // Pressed state
            g2d.setColor(ZenlaVioColors.LIGHT_GRAY_F0);
            g2d.fill(buttonOutline);
            // The color left set by each branch is the one the divider is drawn with.
            g2d.setColor(ZenlaVioColors.LIGHT_GRAY_D8);
        }
        else
        {
            // Unpressed state
            fillGradient((Graphics2D) g,
                         buttonOutline,
                         0.5f,
                         ZenlaVioColors.createColor(Color.WHITE, 255),
                         ZenlaVioColors.createColor(Color.WHITE, 255),
                         ZenlaVioColors.createColor(ZenlaVioColors.LIGHT_GRAY_F0, 255));
            g2d.setColor(ZenlaVioColors.LIGHT_GRAY_E0);
        }

        // Draw icon area divider
        if(button.isIconDividerVisible())
        {
            g.drawLine(i.left + iconAreaWidth, i.top, i.left + iconAreaWidth, c.getHeight() - i.bottom);
        }

        // Restore antialiasing
        g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, oldAntialiasingValue);

        paint(g, c);
    }

    protected void fillGradient(Graphics2D g2, Shape shape, float boundary, Color top, Color middle, Color bottom)
    {
        int height = shape.getBounds().height;
        int width = shape.getBounds().width;
        int boundaryY = (int) (boundary * height);

        // Shade top section with 'top' and 'middle'
        g2.setPaint(new GradientPaint(0, 0, top, 0, boundaryY, middle));
        g2.fill(shape);

        // Shade bottom section with 'middle' and 'bottom'
        g2.setPaint(new GradientPaint(0, boundaryY, middle, 0, height, bottom));
        // Neither fill is clipped, so this one covers the first across the whole shape; above
        // boundaryY a non-cyclic GradientPaint paints the 'middle' color.
        g2.fill(shape);
    }

    @Override
    public void paint(Graphics g, JComponent c)
    {
        super.paint(g, c);
    }

    @Override
    protected void paintIcon(Graphics g, JComponent c, Rectangle iconRect)
    {
        CylinderButton button = (CylinderButton) c;
        Insets i = button.getInsets();

        // Centres the icon between the component's left edge and the divider at i.left +
        // iconAreaWidth. With the default inset 6, icon area 16 and an icon 10 wide, x = (16 + 6 -
        // 10) / 2 = 6, so the icon spans 6 to 16 around 11, the midpoint of 0 to 22.
        iconRect.x = (button.getIconAreaWidth() + i.left - iconRect.width) / 2;
        super.paintIcon(g, c, iconRect);
    }

    @Override
    protected void paintText(Graphics g, AbstractButton b, Rectangle textRect, String text)
    {
        // Draws the text one pixel above the position BasicButtonUI laid out.
        textRect.y--;
        super.paintText(g, (JComponent) b, textRect, text);
    }

    @Override
    protected void paintFocus(Graphics g, AbstractButton b, Rectangle viewRect, Rectangle textRect, Rectangle iconRect)
    {
        super.paintFocus(g, b, viewRect, textRect, iconRect);
    }

}
