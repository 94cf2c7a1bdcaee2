/*
 * Builds a Swing ImageIcon lazily from a stored description, observer and optional image, and
 * caches it. Only the reading half of serialization works: the image is rebuilt after the default
 * fields from a width, a height and an int array of default-RGB pixels. Any attempt to write an
 * instance throws IOException.
 */
package app.icons.primary;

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
   * The check and the assignment run under the instance lock, so two threads calling this first
   * never build two icons.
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
    // When no pixels were written, reading stops here and the icon gets no image.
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

  public static final long serialVersionUID = -962022720109015502L;

  public static boolean flag;
}
