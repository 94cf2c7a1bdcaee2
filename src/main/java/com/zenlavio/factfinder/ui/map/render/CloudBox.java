/*
 * Label that paints a cloud image at 40 percent opacity, then a short text roughly centred over
 * it, at a fixed 44 by 25 size. setText only stores the string for paint to draw itself. paint
 * restores the original composite before drawing the text, so the text is not faded. Every size
 * getter returns the fixed dimensions whatever the layout asks.
 */
package com.zenlavio.factfinder.ui.map.render;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;

import javax.swing.ImageIcon;
import javax.swing.JLabel;

public class CloudBox extends JLabel
{
   private static final int CLOUD_WIDTH = 44;

   private static final int CLOUD_HEIGHT = 25;

   private static final String BackEndStubCloudIcon = "/com/zenlavio/factfinder/ui/resource/backend_cloud.png";

   private static final ImageIcon cloudImageIcon = new ImageIcon(CloudBox.class.getResource(BackEndStubCloudIcon));

   private static final AlphaComposite alpha = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, .4f);

   private static final BufferedImage bufferedCloudImage;

   private String text;

   private Color textColor = Color.BLACK;

   static
   {
      // Copies the icon once into an ARGB image, drawn with the 40 percent alpha composite.
      Image image = cloudImageIcon.getImage();
      // Create a buffered image with transparency
      bufferedCloudImage = new BufferedImage(image.getWidth(null), image.getHeight(null), BufferedImage.TYPE_INT_ARGB);

      // Draw the image on to the buffered image
      Graphics2D bGr = (Graphics2D) bufferedCloudImage.getGraphics();
      bGr.setComposite(alpha);
      bGr.drawImage(image, 0, 0, null);
      bGr.dispose();
   }

   public CloudBox()
   {
      super(cloudImageIcon);
   }

   @Override
   public void setText(String text)
   {
      this.text = text;
   }

   public void setTextColor(Color c)
   {
      textColor = c;
   }

   @Override
   public void paint(Graphics g)
   {
      Graphics2D g2d = (Graphics2D) g;

      Composite origComposite = g2d.getComposite();
      g2d.setComposite(alpha);

      g2d.drawImage(cloudImageIcon.getImage(), 0, 0, this);

      g2d.setColor(textColor);
      g2d.setComposite(origComposite);
      // Centres the text around x 22, half the cloud width, assuming about 8 pixels per character,
      // with the baseline at y 17. For example, "5" starts at x 18, "12" at 14 and "123" at 10.
      g2d.drawString(text, 22 - 4 * text.length(), 17);
   }

   @Override
   public Dimension getPreferredSize()
   {
      return new Dimension(CLOUD_WIDTH, CLOUD_HEIGHT);
   }

   @Override
   public Dimension getMinimumSize()
   {
      return getPreferredSize();
   }

   @Override
   public Dimension getMaximumSize()
   {
      return getPreferredSize();
   }

   @Override
   public int getHeight()
   {
      return CLOUD_HEIGHT;
   }

   @Override
   public int getWidth()
   {
      return CLOUD_WIDTH;
   }
}
