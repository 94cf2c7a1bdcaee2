/*
 * Paints a CigaretteButton as a rounded frame in the button's border color holding two panels, an
 * icon area on the left and a text area on the right. Each panel is shaded with a two-band
 * vertical gradient, or filled with flat grays while the button is pressed. update builds the
 * shapes from the button's size and settings and fills them in the order outer, text, icon, icon
 * inset. It then calls paint so BasicButtonUI draws the icon and label on top, after the previous
 * antialiasing hint has been restored.
 */
package com.zenlavio.factfinder.ui.components;

import com.zenlavio.factfinder.ui.plaf.ZenlaVioColors;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Shape;

import javax.swing.ButtonModel;
import javax.swing.JComponent;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicButtonUI;

import sun.awt.AppContext;

public class CigaretteButtonUI extends BasicButtonUI
{
    private static final Object CIG_BUTTON_UI_KEY = new Object(); 

    /**
     * Returns one instance per AppContext, cached under a private key; the class keeps no
     * per-button fields, so one instance can serve many buttons. CigaretteButton itself installs
     * new instances instead.
     */
    public static ComponentUI createUI(JComponent c)
    {
        AppContext appContext = AppContext.getAppContext();
        CigaretteButtonUI instance = (CigaretteButtonUI) appContext.get(CIG_BUTTON_UI_KEY);
        if(instance == null)
        {
            instance = new CigaretteButtonUI();
            appContext.put(CIG_BUTTON_UI_KEY, instance);
        }
        return instance;
    }

    @Override
    public void update(Graphics g, JComponent c)
    {
        CigaretteButton button = (CigaretteButton) c;
        ButtonModel bm = button.getModel();

        int cornerRadius = button.getCornerRadius();
        int borderWidth = button.getBorderWidth();
        Shape outerRect =
            ShapeMaker.createRoundedRect(0,
                                         0,
                                         c.getWidth() - 1,
                                         c.getHeight() - 1,
                                         cornerRadius,
                                         ShapeMaker.CornerStyle.ROUNDED,
                                         ShapeMaker.CornerStyle.ROUNDED,
                                         ShapeMaker.CornerStyle.ROUNDED,
                                         ShapeMaker.CornerStyle.ROUNDED);
        // Clamped so the icon area fits inside the border: a button 30 wide with border 2 gives
        // min(40, 30 - 4 - 1) = 25.
        int iconAreaWidth = Math.min(button.getIconAreaWidth(), button.getWidth() - 2 * borderWidth - 1);
        // Right-hand panel, given a radius two smaller than the outer frame's. For a 200x40 button
        // with border 2 and icon area 40, the arguments are x 42, y 2, width 155 and height 35.
        Shape textArea =
            ShapeMaker.createRoundedRect(borderWidth + iconAreaWidth,
                                         borderWidth,
                                         c.getWidth() - 2 * borderWidth - 1 - iconAreaWidth,
                                         c.getHeight() - 2 * borderWidth - 1,
                                         cornerRadius - 2, 
                                         ShapeMaker.CornerStyle.SQUARE,
                                         ShapeMaker.CornerStyle.SQUARE,
                                         ShapeMaker.CornerStyle.ROUNDED,
                                         ShapeMaker.CornerStyle.ROUNDED);
        Shape iconArea =
            ShapeMaker.createRoundedRect(borderWidth,
                                         borderWidth,
                                         iconAreaWidth,
                                         c.getHeight() - 2 * borderWidth - 1,
                                         cornerRadius - 2,
                                         ShapeMaker.CornerStyle.ROUNDED,
                                         ShapeMaker.CornerStyle.ROUNDED,
                                         ShapeMaker.CornerStyle.SQUARE,
                                         ShapeMaker.CornerStyle.SQUARE);
        // Same as iconArea but one pixel narrower; filled after it, it leaves a one-pixel column
        // of iconArea's color beside the text area, at x 41 in the example above, which serves as
        // a divider.
        Shape iconAreaInset =
            ShapeMaker.createRoundedRect(borderWidth,
                                         borderWidth,
                                         iconAreaWidth - 1,
                                         c.getHeight() - 2 * borderWidth - 1,
                                         cornerRadius - 2,
                                         ShapeMaker.CornerStyle.ROUNDED,
                                         ShapeMaker.CornerStyle.ROUNDED,
                                         ShapeMaker.CornerStyle.SQUARE,
                                         ShapeMaker.CornerStyle.SQUARE);
        Graphics2D g2d = (Graphics2D) g;

        Object oldAntialiasingValue = g2d.getRenderingHint(RenderingHints.KEY_ANTIALIASING);
        g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

        // Fill out with border color
        g2d.setColor(button.getBorderColor());
        // Filling the whole outline first means the ring the inner panels leave uncovered stays in
        // the border color.
        g2d.fill(outerRect);

        // Fill interior
        if(bm.isPressed())
        {
            // Pressed state
            g2d.setColor(ZenlaVioColors.LIGHT_GRAY_F0);
            g2d.fill(textArea);
            g2d.setColor(ZenlaVioColors.LIGHT_GRAY_D0);
            g2d.fill(iconArea);
            g2d.setColor(ZenlaVioColors.LIGHT_GRAY_E8);
            g2d.fill(iconAreaInset);
        }
        else
        {
            // Unpressed state
            fillGradient((Graphics2D) g,
                         textArea,
                         0.6f,
                         Color.WHITE,
                         Color.WHITE,
                         ZenlaVioColors.LIGHT_GRAY_E0);
            fillGradient((Graphics2D) g,
                         iconArea,
                         0.6f,
                         ZenlaVioColors.LIGHT_GRAY_E0,
                         ZenlaVioColors.LIGHT_GRAY_E0,
                         ZenlaVioColors.LIGHT_GRAY_C0);
            fillGradient((Graphics2D) g,
                         iconAreaInset,
                         0.6f,
                         ZenlaVioColors.LIGHT_GRAY_F8,
                         ZenlaVioColors.LIGHT_GRAY_F8,
                         ZenlaVioColors.LIGHT_GRAY_D8);
        }
        // Restore antialiasing
        g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, oldAntialiasingValue);

        // update does not call super.update, so no opaque background fill happens; paint draws the
        // icon and label over the shaded panels.
        paint(g, c);
    }
    
    // 'boundary' is a fraction of the shape's height (0.0 - 1.0) at which shading switches
    // from the 'top'-'middle' gradient to the 'middle'-'bottom' gradient.
    protected void fillGradient(Graphics2D g2, Shape shape, float boundary, Color top, Color middle, Color bottom)
    {
        int height = shape.getBounds().height;
        int width = shape.getBounds().width;
        // With boundary 0.6 and a shape 35 tall, boundaryY is (int) 21.0 = 21. Both gradients are
        // anchored at y 0 of the graphics, not at the shape's top.
        int boundaryY = (int) (boundary * height);

        // Shade top section with 'top' and 'middle'
        g2.setPaint(new GradientPaint(0, 0, top, 0, boundaryY, middle));
        // This fill covers the whole shape; the second, clipped fill overwrites only the rows from
        // boundaryY down.
        g2.fill(shape);

        // Shade bottom section with 'middle' and 'bottom'
        g2.setPaint(new GradientPaint(0, boundaryY, middle, 0, height, bottom));
        Shape oldClip = g2.getClip();
        // The clip height is the distance from boundaryY to the shape's bottom edge: a shape at y
        // 2, height 35, with boundaryY 21 gives 2 + 35 - 21 = 16 rows. clipRect intersects the
        // current clip, so the saved clip is put back afterwards.
        g2.clipRect(shape.getBounds().x, boundaryY, width, shape.getBounds().y + height - boundaryY);
        g2.fill(shape);
        g2.setClip(oldClip);
    }

    public void paint(Graphics g, JComponent c)
    {
        super.paint(g, c);
    }
}
