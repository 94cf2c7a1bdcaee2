/*
 * Keeps an icon's description, observer and an optional pixel image, and builds a Swing ImageIcon
 * from them the first time one is asked for. The image and icon are transient: deserializing
 * restores the image from a width, height and packed-pixel array that follow the default fields.
 * Serializing an instance always fails.
 */
package app.icons.alternate;

import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.ColorModel;
import java.awt.image.ImageObserver;
import java.awt.image.MemoryImageSource;

import javax.swing.ImageIcon;

public class LazyImageIcon implements java.io.Serializable
{
  private transient Image image;
  private transient ImageIcon icon;
  private int width = -1;
  private int height = -1;
  private String description;
  private ImageObserver observer;

  /**
   * Synchronized so that concurrent first calls create and cache one icon; every later call
   * returns that same instance.
   */
  public synchronized ImageIcon getIcon()
  {
    if ( icon == null )
      icon = createIcon();

    return icon;
  }

  private ImageIcon createIcon()
  {
    ImageIcon icon = new ImageIcon();
    icon.setDescription( description );
    if ( this.image != null )
      icon.setImage( this.image );
    icon.setImageObserver( observer );
    return icon;
  }

  private void readObject( java.io.ObjectInputStream in )
    throws ClassNotFoundException, java.io.IOException
  {
    in.defaultReadObject();
    int w = in.readInt();
    int h = in.readInt();
    int[] pix = (int[])in.readObject();
    // A null pixel array ends reading with the image still null, so createIcon then builds an icon
    // with no image.
    if ( pix == null )
      return;

    Toolkit toolkit = Toolkit.getDefaultToolkit();
    ColorModel cm = ColorModel.getRGBdefault();
    MemoryImageSource mis = new MemoryImageSource( w, h, cm, pix, 0, w );

    image = toolkit.createImage( mis );
  }

  private void writeObject( java.io.ObjectOutputStream o )
    throws java.io.IOException
  {
    throw new java.io.IOException( "writeObject not supported" );
  }

  public static final long serialVersionUID = 532615968316031794L;

  public static boolean flag;
}
