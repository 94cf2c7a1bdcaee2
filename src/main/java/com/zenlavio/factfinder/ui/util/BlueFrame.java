/*
 * Base frame that sets the logo icon, tracks open frames and manages two glass-pane overlays.
 * addNotify and removeNotify keep every displayable frame in a static set and count the frames
 * whose countThisFrame returns true; when that count falls to zero, the process exits. The light
 * box is a translucent progress overlay, with an optional cancel button, that blocks input. The
 * dark box is a remembered DarkBoxGlassPane. The light box takes precedence: while it is the glass
 * pane, the dark-box methods return early. hideLightBox restores the glass pane that was there
 * before and shows the dark box again if one is remembered.
 */
package com.zenlavio.factfinder.ui.util;

import com.zenlavio.factfinder.ui.help.DarkBoxGlassPane;
import com.zenlavio.ms.server.Globals;

import java.awt.AlphaComposite;
import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Composite;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseMotionAdapter;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.HashSet;
import java.util.Set;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.OverlayLayout;

/**
 * Base frame for ZenlaVio windows: sets the ZenlaVio icon, keeps track of open frames and
 * offers a light box (progress overlay) and a dark box as glass panes.
 */
public class BlueFrame extends JFrame {
    public static final String ZenlaVioLogoIconPath = "/com/zenlavio/factfinder/ui/resource/zenlavio_logo_32x32.png";
    public static final String ZenlaVioLogoSecondaryIconPath = "/com/zenlavio/factfinder/ui/resource/zenlavio_logo_secondary_32x32.png";

    public static final String ZenlaVioLogoSnapshotIconPath = "/com/zenlavio/factfinder/ui/resource/zenlavio_logo_snapshot_32x32.png";
    public static final String ZenlaVioLogoSnapshotSecondaryIconPath = "/com/zenlavio/factfinder/ui/resource/zenlavio_logo_snapshot_secondary_32x32.png";
    
    /**
     * Changed only in addNotify and removeNotify, and only for frames whose countThisFrame returns
     * true; the base class returns false, so only overriding subclasses count. Reaching zero calls
     * System.exit.
     */
    private static int numImportantBlueFrames = 0;
    /**
     * Holds each frame from addNotify until removeNotify; getAllBlueFrames returns a copy, so
     * callers can iterate it while frames close.
     */
    private static final HashSet<BlueFrame> allBlueFrames = new HashSet<BlueFrame>();
    
    /**
     * The glass pane that was current before a light box was shown; hideLightBox puts it back and
     * clears it.
     */
    private Component origGlassPane;
    private CustomGlassPane customGlassPane;
    private DarkBoxGlassPane darkBoxGlassPane;
    
    public BlueFrame() {
    	this.setIconImage(new ImageIcon(BlueFrame.class.getResource(BlueFrame.ZenlaVioLogoSecondaryIconPath)).getImage());
        // With DISPOSE_ON_CLOSE, closing the window disposes it, which runs removeNotify and
        // updates the count.
        this.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
    }
    
    public BlueFrame(String title) {
    	this();
    	this.setTitle(title);
    }

    public static int getNumImportantBlueFrames() {
    	return BlueFrame.numImportantBlueFrames;
    }
    
    public static int getNumAllBlueFrames() {
    	return BlueFrame.allBlueFrames.size();
    }
    
    public static Set<BlueFrame> getAllBlueFrames() {
    	return new HashSet<BlueFrame>(BlueFrame.allBlueFrames);
    }

    @Override
    public void addNotify() {
        // Counting happens when the frame becomes displayable, not at construction, so a frame
        // that is created but never shown or packed is neither counted nor registered.
        super.addNotify();
        if (this.countThisFrame())
        	BlueFrame.numImportantBlueFrames++;
        BlueFrame.allBlueFrames.add(this);
    }
    
    @Override
    public void removeNotify() {
    	super.removeNotify();
    	if (this.countThisFrame()) {
    		// Example: with two counted frames open, closing one leaves 1; closing the second
    		// gives 0, and System.exit(0) ends the process before the set removal below runs.
    		BlueFrame.numImportantBlueFrames--;
    		if (BlueFrame.numImportantBlueFrames == 0) {
    			Globals.Log.info("Last window closed.  Exiting FactFinder Console...");
    			System.exit(0);
    		}
    	}
    	BlueFrame.allBlueFrames.remove(this);
    }
    
    /**
     * Hook for subclasses which keep track of other frames; does nothing here.
     *
     * @param otherFrame The BlueFrame (or presumably subclass) to contain;
     */
    public void addFrame(BlueFrame otherFrame) {
    	;
    }
    
    /**
     * Hook for subclasses which keep track of other frames; does nothing here.
     * 
     * @param otherFrame  The BlueFrame (or presumably subclass) to remove;
     */
    public void removeFrame(BlueFrame otherFrame) {
    	;
    }
    
    public void packAndShow(Component relativeTo) {
    	this.pack();
    	this.setLocationRelativeTo(relativeTo);
    	this.setVisible(true);
    }
    
    /**
     * @return  Whether or not to count this frame when deciding when everything is ready to blow
     *          away (i.e., stop keeping the application in memory);
     */
    protected boolean countThisFrame() {
    	// Defaults to false, so plain BlueFrames, such as those made by showInFrame, never keep
    	// the application alive and never trigger the exit.
    	return false;
    }
    
    public void showLightBox(String progressText, JProgressBar progressBar, ActionListener cancelButtonListener) {
    	// The dark box is hidden, not cleared, so darkBoxGlassPane stays remembered and becomes
    	// origGlassPane below; hideLightBox can then bring it back.
    	if (this.isDarkBox())
    		this.hideDarkBox();
    	
    	Component currentGlassPane = this.getGlassPane();
    	// If a light box is already showing, the old overlay is disposed and origGlassPane keeps
    	// its value from the earlier call. The pane restored later is therefore the one from
    	// before any light box, not the old overlay.
    	if (currentGlassPane instanceof CustomGlassPane) {
    		Globals.Log.warn("Handling special case CustomGlassPane dispose in showLightBox");
    		((CustomGlassPane) currentGlassPane).dispose();
    	} else
    		this.origGlassPane = currentGlassPane;
        this.customGlassPane = new CustomGlassPane(progressText, progressBar, cancelButtonListener);
        this.setGlassPane(this.customGlassPane);
        // Making the pane visible fires componentShown, and CustomGlassPane's listener then
        // requests focus so key events go to the overlay.
        this.getGlassPane().setVisible(true);
    }

    public void hideLightBox() {
        this.getGlassPane().setVisible(false);
    	// Example: with a dark box showing, showLightBox saved the dark pane as origGlassPane; it
    	// is set back here, isDarkBox becomes true again, and the step below makes it visible.
    	if (this.origGlassPane != null && this.origGlassPane != getGlassPane())
    		this.setGlassPane(this.origGlassPane);
    	this.origGlassPane = null;
    	if (this.customGlassPane != null) {
    	    this.customGlassPane.dispose();
    	    this.customGlassPane = null;
    	}
        if (this.darkBoxGlassPane != null)
        	this.showDarkBoxIfHidden();
    }

    /**
     * Whether the light box is the current glass pane.
     */
    public boolean isLightBoxPane() {
    	// customGlassPane is non-null only between showLightBox and hideLightBox, and the identity
    	// check confirms that the overlay is still the frame's glass pane.
    	return this.customGlassPane != null && this.getGlassPane() == this.customGlassPane;
    }
    
    public void showDarkBoxIfHidden() {
    	this.showDarkBox(false);
    }
    
    /**
     * @param createBox  Whether, if there is no dark box already shown or remembered, to
     *                   create one.
     */
    public void showDarkBox(boolean createBox) {
        if (this.isLightBoxPane())
        	return;  // The light box takes precedence over the dark box
    	
    	// A remembered dark box is re-shown only if it is still the current glass pane; otherwise
    	// a new one is built, and only when createBox is true.
    	if (this.isDarkBox()) {
        	this.darkBoxGlassPane.setVisible(true);
    		this.setGlassPane(this.darkBoxGlassPane);
        	this.darkBoxGlassPane.setVisible(true);
    	} else if (createBox) {
    		this.clearDarkBox();
    		this.darkBoxGlassPane = new DarkBoxGlassPane(this);
        	this.setGlassPane(this.darkBoxGlassPane);
        	this.darkBoxGlassPane.setVisible(true);
    	}
    	// The cursor is reset to the default whether or not a dark box was shown.
    	this.setCursor(Cursor.getDefaultCursor());
    }

	public void hideDarkBox() {
        if (this.isLightBoxPane())
			return;
		
		// Only hides the pane; it stays remembered for showDarkBoxIfHidden and hideLightBox.
		if (this.isDarkBox())
        	this.darkBoxGlassPane.setVisible(false);
	}

	public void clearDarkBox() {
        if (this.isLightBoxPane())
        	return;
		
        // The dark box is disposed and forgotten only when it is the current glass pane; the
        // disposed component is still left set as the frame's glass pane.
        if (this.isDarkBox()) {
        	if (this.darkBoxGlassPane != null) {
            	this.darkBoxGlassPane.setVisible(false);
            	this.darkBoxGlassPane.dispose();
        		this.darkBoxGlassPane = null;
        	}
    	}
	}
	
	public boolean isDarkBox() {
		return this.darkBoxGlassPane != null && this.getGlassPane() == this.darkBoxGlassPane;
	}
	
	public DarkBoxGlassPane getDarkBox() {
		return this.darkBoxGlassPane;
	}

    private static class CustomGlassPane extends JComponent {
    	private JButton cancelButton;
    	private ActionListener cancelButtonListener;
    	private JProgressBar progressBar;
    	private PropertyChangeListener progressListener;
        
        /**
         * The label goes at the top, the progress bar in the middle, and a Cancel button at the
         * bottom only when a listener is given.
         */
        public CustomGlassPane(String label, JProgressBar progressBar, ActionListener cancelButtonListener) {
        	this.cancelButtonListener = cancelButtonListener;
            
        	JPanel panel = new JPanel();
            panel.setLayout(new BorderLayout());
            panel.setOpaque(false);
            panel.add(progressBar, BorderLayout.CENTER);
            
            final JLabel loading = new JLabel(label);
            loading.setFont(loading.getFont().deriveFont(Font.BOLD));
            loading.setOpaque(false);
            panel.add(loading, BorderLayout.NORTH);
            if (cancelButtonListener != null) {
            	this.cancelButton = new JButton("Cancel");
            	this.cancelButton.addActionListener(this.cancelButtonListener);
            	panel.add(this.cancelButton, BorderLayout.SOUTH);
            }
            this.progressBar = progressBar;
            this.progressListener = new PropertyChangeListener() {
                @Override
                public void propertyChange(PropertyChangeEvent event) {
                	// The label mirrors the progress bar's string property. dispose removes this
                	// listener, so a progress bar that outlives the overlay does not keep a
                	// reference to it.
                	loading.setText(progressBar.getString());
                }
            };
            progressBar.addPropertyChangeListener("string", this.progressListener);
            this.setLayout(new OverlayLayout(this));
            // OverlayLayout centres the panel in the glass pane at no more than 150 pixels wide,
            // and 50 pixels high, or 75 when a Cancel button is present.
            panel.setMaximumSize(new Dimension(150, cancelButtonListener == null ? 50 : 75));
            this.add(panel);
            this.blockInput();
        }
        
        /**
         * Detaches the listeners that were added to the caller's button and progress bar; the
         * fields are nulled, so a second call does nothing further.
         */
        public void dispose() {
        	if (this.cancelButton != null)
        		this.cancelButton.removeActionListener(this.cancelButtonListener);
        	this.cancelButton = null;
        	this.cancelButtonListener = null;
        	if (this.progressBar != null)
        		this.progressBar.removePropertyChangeListener("string", this.progressListener);
        	this.progressBar = null;
        	this.progressListener = null;
        }

        private void blockInput() {
            // Registering even empty mouse, motion and key listeners makes the glass pane take
            // those events, so they do not reach the components beneath. Disabling focus traversal
            // keys keeps Tab inside the overlay.
            this.addMouseListener(new MouseAdapter() { 
            });
            this.addMouseMotionListener(new MouseMotionAdapter() {
            });
            this.addKeyListener(new KeyAdapter() {
            });
            this.setFocusTraversalKeysEnabled(false);
            this.addComponentListener(new ComponentAdapter() {
                @Override
                public void componentShown(ComponentEvent ce) {
                    CustomGlassPane.this.requestFocusInWindow();
                }
            });
        }

        @Override
        protected void paintComponent(Graphics g) {
            Graphics2D g2d = (Graphics2D) g;
            Rectangle clip = g.getClipBounds();
            Composite oldComposite = g2d.getComposite();
            // Fills only the clip area with the background colour at 65% opacity, then restores
            // the composite so later painting is unaffected.
            g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.65f));
            g2d.setColor(this.getBackground());
            g2d.fillRect(clip.x, clip.y, clip.width, clip.height);
            g2d.setComposite(oldComposite);
            super.paintComponent(g);
        }
    }

	// Hook for subclasses with tabs; does nothing here
    public void closeTab(int tabIndex) {
    }

    public void closeBlueFrame() {
    			this.setVisible(false);
    			// dispose runs removeNotify, which may exit the process if this was the last
    			// counted frame.
    			this.dispose();
    		}

	/**
	 * With a null dimension the frame is packed to its preferred size and centred on the screen;
	 * otherwise it takes the given size at the default location.
	 */
	public static void showInFrame(JComponent component, Dimension dimension) {
		BlueFrame bFrame = new BlueFrame();
		bFrame.setContentPane(component);
		if(dimension == null) bFrame.packAndShow(null);
		else {
			bFrame.setSize(dimension);
			bFrame.setVisible(true);
		}
	}
}
