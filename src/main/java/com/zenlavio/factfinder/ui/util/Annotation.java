package com.zenlavio.factfinder.ui.util;

import com.zenlavio.factfinder.ui.plaf.ZenlaVioColors;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Ellipse2D;
import java.awt.geom.GeneralPath;

import javax.swing.ImageIcon;
import javax.swing.JLabel;

/**
 * Class to centralize stuff about annotation icons and drawing methods used across plugins, so that everything
 * can look consistent.
 */
public class Annotation {
    /**
     * The clock and anchor icons are drawn inside a square of side 2 * radius, so a 5.0 radius
     * gives a 10 x 10 icon.
     */
    public static final double CLOCK_RADIUS = 5.0;
    public static final double CLOCK_DIAMETER = 2.0 * Annotation.CLOCK_RADIUS;
    
    public static final double ANCHOR_RADIUS = 5.0;
    public static final double ANCHOR_DIAMETER = 2.0 * Annotation.ANCHOR_RADIUS;
    
    /**
     * The application-root icons are drawn in this square; drawTxAppRootAnchor scales the bitmap
     * to 14 x 14 to match.
     */
    public static final double APP_ANCHOR_DIAMETER = 14.0;
    
    public static final double BACKEND_ANCHOR_DIAMETER = 14.0;
    
    private static final String txAppRootIconPath = "/com/zenlavio/factfinder/ui/resource/TX_EntryPt4_14x14.png";
    /**
     * Loaded once, when the class is initialized.
     */
    public static final ImageIcon txAppRootIcon = new ImageIcon(Annotation.class.getResource(Annotation.txAppRootIconPath));
    
    private Annotation() {
    }
    
    /**
     * Draws a single clock annotation.  The icon is drawn with its own origin at the origin of the
     * Graphics2D object, so the caller translates it to the annotated object using Graphics2D.translate().
     * The width and height are defined by CLOCK_DIAMETER defined above.  The opacity of the border and
     * hands is taken from the color currently set in the Graphics2D object that's passed in.
     * 
     * @param g  Graphics2D object which is wrapping the Graphics object being used to render the annotated edge.
     */
    public static void drawSingleClock(Graphics2D g) {
        // Read the alpha before any setColor call, because setColor replaces it.
        int alpha = g.getColor().getAlpha();  // This will tell us how opaque to make the other colors that after we set g's color
        
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        
        // The white fill stays fully opaque; only the border and the hands take the caller's
        // alpha.
        g.setColor(Color.white);
        g.fill(new Ellipse2D.Double(0.0, 0.0, CLOCK_DIAMETER, CLOCK_DIAMETER));
        g.setColor(new Color(ZenlaVioColors.EDGE_FAILED_COLOR.getRed(),
        		ZenlaVioColors.EDGE_FAILED_COLOR.getGreen(),
        		ZenlaVioColors.EDGE_FAILED_COLOR.getBlue(),
        		alpha));
        g.draw(new Ellipse2D.Double(0.0, 0.0, CLOCK_DIAMETER, CLOCK_DIAMETER));
        g.setStroke(new BasicStroke(1.0f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_MITER));
        GeneralPath path = new GeneralPath();
        // The hands run from (5, 2) down to the centre (5, 5), then diagonally to (7, 7).
        path.moveTo(CLOCK_RADIUS, 2.0f);
        path.lineTo(CLOCK_RADIUS, CLOCK_RADIUS);
        path.lineTo(CLOCK_RADIUS + 2.0f, CLOCK_RADIUS + 2.0f);
        g.draw(path);
    }
    
    /**
     * Draws an edge anchor.  The icon is drawn with its own origin at the origin of the Graphics2D
     * object, so the caller translates it to the annotated object using Graphics2D.translate().
     * The width and height are defined by ANCHOR_DIAMETER defined above.  The opacity of the border
     * is taken from the color currently set in the Graphics2D object that's passed in.
     * 
     * @param g  Graphics2D object which is wrapping the Graphics object being used to render the annotated edge.
     */
    public static void drawEdgeAnchor(Graphics2D g) {
        int alpha = g.getColor().getAlpha();  // This will tell us how opaque to make the other colors that after we set g's color
        
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        
        g.setColor(ZenlaVioColors.COLOR_ANCHOR_BACKGROUND);
        g.fill(new Ellipse2D.Double(0.0, 0.0, Annotation.ANCHOR_DIAMETER, Annotation.ANCHOR_DIAMETER));
        
        g.setColor(new Color(ZenlaVioColors.COLOR_ANCHOR_BORDER.getRed(),
        		ZenlaVioColors.COLOR_ANCHOR_BORDER.getGreen(),
        		ZenlaVioColors.COLOR_ANCHOR_BORDER.getBlue(),
        		alpha));
        g.draw(new Ellipse2D.Double(0.0, 0.0, ANCHOR_DIAMETER, ANCHOR_DIAMETER));
    }
	  
    /**
     * Draws an icon for the hidden backend anchor: an oval of the given width holding the label's text.
     * 
     * @param g  Graphics2D object being used to render the annotated edge.
     */
    public static void drawHiddenBackEndsAnchor(Graphics2D g, JLabel urlLabel, int bounds) {
        // Read the alpha before any setColor call, because setColor replaces it.
        int alpha = g.getColor().getAlpha();  // This will tell us how opaque to make the other colors that after we set g's color
        
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        
        g.setColor(Color.WHITE);
        // The width comes from the caller and the height is fixed at 14, so a bounds value above
        // 14 draws a horizontal oval.
        g.fill(new Ellipse2D.Double(0.0, 0.0, bounds, Annotation.BACKEND_ANCHOR_DIAMETER));
        
        g.setColor(new Color(ZenlaVioColors.COLOR_ANCHOR_BORDER.getRed(),
        		ZenlaVioColors.COLOR_ANCHOR_BORDER.getGreen(),
        		ZenlaVioColors.COLOR_ANCHOR_BORDER.getBlue(),
        		alpha));
        g.draw(new Ellipse2D.Double(0.0, 0.0, bounds, Annotation.BACKEND_ANCHOR_DIAMETER));
        
        g.setColor(urlLabel.getForeground());
        // This vertically centres the text baseline in the oval. With an ascent of 11: 14 - (14 -
        // 11) / 2.0 - 1 = 11.5, truncated to a y of 11.
        int yPos = (int) (Annotation.BACKEND_ANCHOR_DIAMETER -
        		(Annotation.BACKEND_ANCHOR_DIAMETER - urlLabel.getFontMetrics(urlLabel.getFont()).getAscent()) / 2.0 - 1.0);
        g.drawString(urlLabel.getText(), 3, yPos);
    }
	  
    // Code for drawing "applicationRoot" anchors
    
    /**
     * Draws a "applicationRoot" anchor: a filled circle with a white arrow.  The icon is drawn with
     * its own origin at the origin of the Graphics2D object, so the caller translates it to the
     * annotated object using Graphics2D.translate().  The width and height are defined by
     * Annotation.APP_ANCHOR_DIAMETER defined above.
     *      
     * @param g  Graphics2D object which is wrapping the Graphics object being used to render the annotated edge.
     */
	private static final int[] arrowx = {9, 12, 9};
	/**
	 * The arrowhead is the points (9,5), (12,7), (9,9), inside the 14-pixel icon and meeting the
	 * shaft drawn from x 3 to 12 at y 7.
	 */
	private static final int[] arrowy = {5, 7, 9};
	public static void drawAppRootAnchor(Graphics2D g) {
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

		g.setColor(ZenlaVioColors.GRAY_BLUE);
		g.fill(new Ellipse2D.Double(0.0, 0.0, Annotation.APP_ANCHOR_DIAMETER, Annotation.APP_ANCHOR_DIAMETER));
		g.setColor(ZenlaVioColors.DARKEST_BLUE);
		g.draw(new Ellipse2D.Double(0.0, 0.0, Annotation.APP_ANCHOR_DIAMETER, Annotation.APP_ANCHOR_DIAMETER));
		// The 2-pixel stroke and the white color stay set on g after this method returns.
		g.setStroke(new BasicStroke(2, BasicStroke.CAP_SQUARE, BasicStroke.JOIN_MITER));
		g.setColor(Color.WHITE);
		g.drawLine(3, 7, 12, 7);
		g.drawPolygon(arrowx, arrowy, 3);
   }
	  
	 /**
	  * Draws a "applicationRoot" client anchor: a filled circle with concentric rings.  The icon is
	  * drawn with its own origin at the origin of the Graphics2D object, so the caller translates it
	  * to the annotated object using Graphics2D.translate().  The width and height are defined by
	  * Annotation.APP_ANCHOR_DIAMETER defined above.
	  *      
	  * @param g  Graphics2D object which is wrapping the Graphics object being used to render the annotated edge.
	  */
	 public static void drawAppRootClientAnchor(Graphics2D g) {
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g.setColor(ZenlaVioColors.LIGHT_SATURATED_MAGENTA);
		g.fill(new Ellipse2D.Double(0.0, 0.0, Annotation.APP_ANCHOR_DIAMETER, Annotation.APP_ANCHOR_DIAMETER));
		
		// With a diameter of 14, i takes the values 0, 3 and 6. This gives rings of diameter 14, 8
		// and 2, all sharing the icon's centre.
		for (int i = 0; i < Annotation.APP_ANCHOR_DIAMETER / 2.0; i += 3) {
			g.setColor(ZenlaVioColors.DARK_SATURATED_MAGENTA);
			g.draw(new Ellipse2D.Double(i, i, Annotation.APP_ANCHOR_DIAMETER - 2*i, Annotation.APP_ANCHOR_DIAMETER - 2*i));
		}
	 }
	  
	 public static void drawTxAppRootAnchor(Graphics2D g) {
		// The null observer means no repaint is triggered if the image is still loading.
		g.drawImage(Annotation.txAppRootIcon.getImage(), 0, 0, (int) Annotation.APP_ANCHOR_DIAMETER, (int) Annotation.APP_ANCHOR_DIAMETER, null);
	 }
}
