/*
 * Provides a Swing panel that paints itself as a rounded rectangle, optionally filled with a
 * texture and outlined with a custom border. It never reports itself opaque, so whatever lies
 * beneath shows through the cut corners. Metal textures are loaded lazily into static images
 * shared by every instance. Painting uses the preferred size rather than the actual bounds, so
 * callers keep both in step with setAllSizes.
 */
package com.zenlavio.factfinder.ui.map.render;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.LayoutManager;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.TexturePaint;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;

import javax.swing.ImageIcon;
import javax.swing.JPanel;
import javax.swing.border.Border;

/**
 * This class will allow you to have a JPanel with rounded corners. The arc
 * property allows you to change the rounded corners of the panel.
 */
public class RoundedPanel extends JPanel {
	private static final float DEFAULT_TEXTURE_ALPHA = 1f;
	private int borderWidth = 0;
	private Color borderColor = Color.WHITE;
	private boolean hasBorder = false;
	private int arc;
	/**
	 * Per-instance default corner arc of 10 px, applied by both constructors.
	 */
	private int DEFAULT_ARC = 10;
	private float textureAlpha = DEFAULT_TEXTURE_ALPHA;
	/**
	 * Null selects a plain background fill instead of a texture.
	 */
	private BufferedImage textureImage = null;

	final static String MetalTexturePath = "/com/zenlavio/factfinder/ui/resource/metal.png";
	final static String MetalTexturePath2 = "/com/zenlavio/factfinder/ui/resource/metal2.png";
	final static String MetalTexturePath3 = "/com/zenlavio/factfinder/ui/resource/metal3.png";

	/**
	 * Each texture is converted once on first request and then shared by all panels.
	 */
	private static BufferedImage metal = null;
	private static BufferedImage metal2 = null;
	private static BufferedImage metal3 = null;

	public static BufferedImage getMetal() {
		if (metal == null) {
			Image image = new ImageIcon(RoundedPanel.class.getResource(MetalTexturePath)).getImage();
			// ImageIcon waits for the image to load, so its width and height are known here; the
			// copy into an ARGB image gives TexturePaint a BufferedImage.
			metal = new BufferedImage(image.getWidth(null), image.getHeight(null), BufferedImage.TYPE_INT_ARGB);
			Graphics g = metal.getGraphics();
			g.drawImage(image, 0, 0, null);
			g.dispose();
		}

		return metal;
	}

	public static BufferedImage getMetal2() {
		if (metal2 == null) {
			Image image = new ImageIcon(RoundedPanel.class.getResource(MetalTexturePath2)).getImage();
			metal2 = new BufferedImage(image.getWidth(null), image.getHeight(null), BufferedImage.TYPE_INT_ARGB);
			Graphics g = metal2.getGraphics();
			g.drawImage(image, 0, 0, null);
			g.dispose();
		}

		return metal2;
	}

	public static BufferedImage getMetal3() {
		if (metal3 == null) {
			Image image = new ImageIcon(RoundedPanel.class.getResource(MetalTexturePath3)).getImage();
			metal3 = new BufferedImage(image.getWidth(null), image.getHeight(null), BufferedImage.TYPE_INT_ARGB);
			Graphics g = metal3.getGraphics();
			g.drawImage(image, 0, 0, null);
			g.dispose();
		}

		return metal3;
	}

	/**
	 * Constructor for the RoundedPanel object
	 */
	public RoundedPanel() {
		super();
		this.setOpaque(false);
		arc = DEFAULT_ARC;
	}

	/**
	 * Constructor for the RoundedPanel object
	 */
	public RoundedPanel(LayoutManager layout) {
		super(layout);
		this.setOpaque(false);
		arc = DEFAULT_ARC;
	}

	public void setArc(int arc) {
		this.arc = arc;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see javax.swing.JComponent#isOpaque()
	 */
	public boolean isOpaque() {
		// Always false, so Swing paints the parent beneath and the corners stay transparent.
		return false;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see javax.swing.JComponent#paintComponent(java.awt.Graphics)
	 */
	protected void paintComponent(java.awt.Graphics g) {
		// A copy of the graphics context keeps the hints and composite set here from leaking to
		// the caller; it is disposed at the end.
		java.awt.Graphics2D g2 = (java.awt.Graphics2D) g.create();
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		// Preferred size, not the current bounds, determines the painted shape.
		int width = getPreferredSize().width;
		int height = getPreferredSize().height;

		if (textureImage != null) {
			final TexturePaint texture = new TexturePaint(textureImage, new Rectangle(0, 0, textureImage.getWidth(null),
				textureImage.getHeight(null)));
			// The background is filled first so a texture with alpha below 1 blends over the
			// background colour.
			g2.setPaint(getBackground());
			g2.fillRoundRect(0, 0, width, height, arc, arc);
			g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, textureAlpha));
			g2.setPaint(texture);
		}
		else {
			g2.setColor(getBackground());
		}
		// Fills with whichever paint was chosen above: the texture or the plain background colour.
		g2.fillRoundRect(0, 0, width, height, arc, arc);

		if (hasBorder) {
			g2.setStroke(new BasicStroke(borderWidth));
			g2.setColor(borderColor);
			// The outline is inset by half the stroke so it stays inside the bounds; for a width
			// of 2 it starts at (1,1) and is 2 px smaller in each dimension.
			g2.draw(new RoundRectangle2D.Float(borderWidth / 2f, borderWidth / 2f, width - borderWidth, height - borderWidth, arc, arc));
		}

		g2.dispose();
	}

	/**
	 * Standard borders are ignored; setCustomBorder draws the outline instead.
	 */
	public void setBorder(Border border) {
		// don't allow a border to be set
	}

	/**
	 * Once called, the border stays on; nothing resets hasBorder.
	 */
	public void setCustomBorder(int width, Color color) {
		borderWidth = width;
		borderColor = color;
		hasBorder = true;
	}

	public void setAllSizes(Dimension dim) {
		// Setting preferred, minimum and maximum sizes together stops layout managers from
		// resizing the panel.
		setPreferredSize(dim);
		setMinimumSize(dim);
		setMaximumSize(dim);
	}

	public void setTexture(BufferedImage image) {
		setTexture(image, DEFAULT_TEXTURE_ALPHA);
	}

	public void setTexture(BufferedImage image, float alpha) {
		// An alpha of 1 draws the texture fully over the background.
		textureImage = image;
		textureAlpha = alpha;
	}
}
