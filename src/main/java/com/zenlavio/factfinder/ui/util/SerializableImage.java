/*
 * Keeps an AWT image as width, height and an RGB pixel array so it can be serialized, and rebuilds
 * an Image or ImageIcon from those pixels on demand. Construction blocks on one MediaTracker
 * shared by all instances until the source image is loaded, then copies its pixels with a
 * PixelGrabber. writeObject and readObject handle width, height and pixels in the same order,
 * after the default fields.
 */
package com.zenlavio.factfinder.ui.util;

import com.zenlavio.util.io.BlueSerializable;

import java.awt.Component;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Toolkit;
import java.awt.image.ColorModel;
import java.awt.image.ImageObserver;
import java.awt.image.MemoryImageSource;
import java.awt.image.PixelGrabber;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import javax.swing.ImageIcon;

/**
 * Allows images to be written to serialized files.
 * TODO maybe an image pool, based on dimensions, color, and pixels?
 */
public class SerializableImage implements BlueSerializable, ImageObserver {

    public static final long serialVersionUID = -2129708646836234942L;

    private int                                width;
    private int                                height;
    private int[]                              pixels;
    /**
     * Transient, so it is null after deserialization and getImageIcon rebuilds it from the pixels.
     */
    private transient ImageIcon                cachedImageIcon      = null;

    /**
     * Created lazily by getTracker; also the lock that makes image loads run one at a time.
     */
    static transient MediaTracker              tracker             = null;
    static transient int                       mediaTrackerID      = 0;

    public SerializableImage( ImageIcon imageIcon ) {
        setImage( imageIcon.getImage() );
        // Set after setImage, which clears the cache, so the caller's icon is reused instead of
        // being rebuilt.
        this.cachedImageIcon = imageIcon;
    }

    public SerializableImage( Image image ) {
        setImage( image );
    }

    private void readObject( ObjectInputStream in ) throws ClassNotFoundException, IOException {
        in.defaultReadObject();
        width = in.readInt();
        height = in.readInt();
        pixels = (int[]) in.readObject();
    }

    private void writeObject( ObjectOutputStream out ) throws IOException {
        out.defaultWriteObject();
        out.writeInt( width );
        out.writeInt( height );
        out.writeObject( pixels );
    }

    public int getImageWidth() {
        return width;
    }

    public int getImageHeight() {
        return height;
    }

    public Image getImage() {
        Image image = null;

        if ( pixels != null ) {
            Toolkit tk = Toolkit.getDefaultToolkit();
            ColorModel cm = ColorModel.getRGBdefault();
            MemoryImageSource mis = new MemoryImageSource( width, height, cm, pixels, 0, width );
            image = tk.createImage( mis );
        }

        return image;
    }

    /** Cached so that repeated calls are efficient */
    public ImageIcon getImageIcon() {
        if ( cachedImageIcon == null ) {
            cachedImageIcon = new ImageIcon( getImage() );
        }
        return cachedImageIcon;
    }

    private void setImage( Image image ) {
        cachedImageIcon = null; // forces re-creation in getImageIcon()
        loadImage( image );

        // Loading first makes these sizes known. For a 4x3 image, the array holds 12 ints.
        width = image.getWidth( this );
        height = image.getHeight( this );
        pixels = new int[width * height];

        try {
            PixelGrabber pg = new PixelGrabber( image, 0, 0, width, height, pixels, 0, width );
            pg.grabPixels();
            // ABORT in the status means the pixels may be incomplete, so construction fails.
            if ( (pg.getStatus() & ImageObserver.ABORT) != 0 ) {
                throw new RuntimeException( "SerializableImage failed to load image contents for " + image );
            }
        }
        catch ( InterruptedException e ) {
            throw new RuntimeException( "SerializableImage load interrupted for " + image );
        }
    }

    // Blocks until the image is fully loaded
    private void loadImage( Image image ) {
        MediaTracker tracker = getTracker();
        // The tracker lock is held across add, wait and remove, so concurrent loads cannot
        // interleave; getNextID takes the same reentrant lock.
        synchronized ( tracker ) {
            int id = getNextID();
            tracker.addImage( image, id );
            try {
                tracker.waitForID( id, 0 );
            }
            catch ( InterruptedException e ) {
                throw new RuntimeException( "SerializableImage loading interrupted", e );
            }
            // Removing the image afterwards keeps the shared tracker from holding on to every
            // image it has loaded.
            tracker.removeImage( image, id );
        }
    }

    private int getNextID() {
        synchronized ( getTracker() ) {
            return ++mediaTrackerID;
        }
    }

    private MediaTracker getTracker() {
        synchronized ( SerializableImage.class ) {
            if ( tracker == null ) {
                Component c = new Component() {
                };
                tracker = new MediaTracker( c );
            }
        }
        return tracker;
    }

    /**
     * Returning true tells the image producer this observer still wants updates; no other work is
     * done.
     */
    @Override
    public boolean imageUpdate( Image img, int infoflags, int x, int y, int width, int height ) {
        //nyi
        return true;
    }
}
