/*
 * Static Swing helpers that other UI code calls without creating an instance, and they share no
 * state. One group controls when work runs on the event dispatch thread: it can assert that
 * thread, run work now or queue it, or run work now or block until it finishes. Other helpers
 * force repaint and layout, walk the parent chain to an internal frame or window, attach a mouse
 * listener down a component tree, widen a paint clip, and show message dialogs that don't block.
 * The rest build a titled border, defer a focus request until a component is attached, and copy an
 * action's properties.
 */
package com.zenlavio.factfinder.ui.util;

import com.zenlavio.ms.server.Globals;
import com.zenlavio.util.SneakyThrow;
import com.jidesoft.swing.JideTitledBorder;
import com.jidesoft.swing.PartialEtchedBorder;
import com.jidesoft.swing.PartialSide;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.MouseListener;
import java.awt.geom.Rectangle2D;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JInternalFrame;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;
import javax.swing.RepaintManager;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;

public class BlueSwingUtilities {

	public static final long DoubleClickTimeoutThresholdMillis = 300;

	/**
	 * Fails fast with an IllegalStateException that names the current thread, so code that touches
	 * components can assert it is on the event dispatch thread.
	 */
	public static void checkSwingThread() {
        if (!SwingUtilities.isEventDispatchThread())
            throw new IllegalStateException(
                    "Expected to be on the Swing thread but was instead on " +
                            Thread.currentThread().getName());
    }

    /**
     * Runs the runnable inline when already on the event dispatch thread, so it runs before the
     * caller continues; from any other thread it is queued and the call returns at once without
     * waiting.
     */
    public static void invokeNowOrLater(Runnable runnable) {
        // When JreUtils reports the app-context condition, an error is logged and the runnable
        // goes to JreUtils for queuing, so this branch skips the inline-run check below.
        if (JreUtils.hasAppContextBug()) {
            Globals.Log.error("BlueSwingUtilities.invokeNowOrLater() null app context!");
            JreUtils.invokeLaterOnAwtEventDispatchThreadContext(runnable);
        } else if (SwingUtilities.isEventDispatchThread())
            runnable.run();
        else
            SwingUtilities.invokeLater(runnable);
    }

    /**
     * Blocking counterpart of invokeNowOrLater: the caller does not continue until the runnable
     * has finished on the event dispatch thread.
     */
    public static void invokeNowOrWait(Runnable runnable) {
        if (JreUtils.hasAppContextBug()) {
            Globals.Log.error("BlueSwingUtilities.invokeNowOrWait() null app context!");
            // Unlike invokeNowOrLater, this branch only repairs the thread's context and then
            // falls through to the normal dispatch below.
            JreUtils.fixThreadAppContext(null);
        }

        // This check must come first, because invokeAndWait throws an Error when called on the
        // event dispatch thread itself.
        if (SwingUtilities.isEventDispatchThread())
            runnable.run();
        else
        {
            try
            {
                SwingUtilities.invokeAndWait(runnable);
            } catch (Exception x) {
                // If the runnable throws, invokeAndWait wraps it in an InvocationTargetException,
                // so the exception passed on here is that wrapper, not the original.
                SneakyThrow.sneakyThrow(x);
            }
        }
    }

	/**
	 * Worker threads may call this; the status text is applied on the event dispatch thread, and
	 * the bar shows it only if string painting is enabled.
	 */
	public static void setProgress(final JProgressBar progress, final String status)
	{
		invokeNowOrLater(new Runnable()
		{
			@Override public void run()
			{
				progress.setString(status);
			}
		});
	}

	public static Color changeAlpha(Color c, int alpha)
	{
		// Keeps the RGB channels and replaces only alpha, which must be 0 to 255 or Color throws
		// IllegalArgumentException; for example, alpha 128 on pure red gives half-transparent red.
		Color result = new Color(c.getRed(), c.getGreen(), c.getBlue(), alpha);
		return result;
	}

	/** Call this to invalidate the given component and start a cycle of changes which will end in
	 * that component being completely redrawn. The repaint() call is made sometime after that (by
	 * another thread, possibly). See the Java Swing doc for much, much, more on all this. */
	public static void reallyReallyInvalidate(JComponent c)
	{
		RepaintManager mgr = RepaintManager.currentManager(null); // use global manager
		mgr.markCompletelyDirty(c);
	}


	/**
	 * Pairs a full repaint of the component with a layout pass requested through revalidate.
	 */
	public static void reallyReallyRevalidate(JComponent c)
	{
		reallyReallyInvalidate(c);
		c.revalidate(); // validate immediately
	}

	/**
	 * All three sizes get the same Dimension object, so layout managers that honor them hold the
	 * component at exactly that size.
	 */
	public static void setAllSizes(JComponent comp, Dimension d)
	{
		comp.setMinimumSize(d);
		comp.setMaximumSize(d);
		comp.setPreferredSize(d);			
	}

	/**
	 * Depth-first over the children present at call time. Children added later don't get the
	 * listener, and a second call adds it twice.
	 */
	public static void recursivelyAddMouseListener(Component comp, MouseListener ml)
	{
		comp.addMouseListener(ml);
		if (comp instanceof Container)
		{
			for (Component child : ((Container)comp).getComponents())
			recursivelyAddMouseListener(child, ml);
		}
	}

	/**
	 * Always moves the origin left by clipLeftOut and up by clipTopUp. Each size grows only when
	 * the clip's far edge reaches past the component's size plus 0.05. With leftOut 3, extraRight
	 * 5 and width 100, a clip at x 10, width 50, ends at 60 and keeps width 50 with x 7. A clip at
	 * x 60, width 50, ends at 110, so its width becomes 58.
	 */
	public static Rectangle2D.Double createExpandedClip(Rectangle2D origClip, JComponent comp, int clipTopUp,
			int clipLeftOut, int clipExtraBottom, int clipExtraRight)
	{
		double clippedLambdaX = origClip.getX() - clipLeftOut;
		double clippedLambdaY = origClip.getY() - clipTopUp;
		double nearMaxX = origClip.getWidth() + origClip.getX();
		double clippedLambdaWidth = (nearMaxX < (comp.getWidth() + 0.05)) ? origClip.getWidth()
				: origClip.getWidth() + clipLeftOut + clipExtraRight;
		double nearMaxY = origClip.getHeight() + origClip.getY();
		double clippedLambdaHeight = (nearMaxY < (comp.getHeight() + 0.05)) ? origClip.getHeight()
				: origClip.getHeight() + clipTopUp + clipExtraBottom;
		Rectangle2D.Double clippedLambda = new Rectangle2D.Double(clippedLambdaX, clippedLambdaY,
				clippedLambdaWidth, clippedLambdaHeight);
		return clippedLambda;
	}

	/**
	 * Checks comp itself first, then each parent in turn; returns null when comp is null or no
	 * ancestor is a JInternalFrame.
	 */
	public static JInternalFrame getInternalFrameAncestor(Component comp)
	{
		while (comp != null)
		{
			if (comp instanceof JInternalFrame)
				return (JInternalFrame) comp;
			comp = comp.getParent();
		}
		return null;
	}

	/**
	 * Same walk as getInternalFrameAncestor, but stops at the first Window, and the given
	 * container counts if it is one.
	 */
	public static Window getWindowAncestor(Container containter)
	{
		while (containter != null)
		{
			if (containter instanceof Window)
				return (Window) containter;
			containter = containter.getParent();
		}
		return null;
	}

	public static void packWindowAncestor(Container containter)
	{
		Window w = getWindowAncestor(containter);
		// No-op when the container is not inside any window.
		if (w != null)
			w.pack();
	}

	/** Version of JList.locationToIndex where the point must intersect the cell bounds to return an
	 * index- if it does not- returns -1 instead of closest element. Returns -1 in invalid location. */
	public static int getJlistLocationToIndex(JList list, Point p)
	{
		// JList.locationToIndex returns the nearest cell even for points below the last item, and
		// -1 only for an empty list. The bounds check below turns misses into -1.
		int i = list.locationToIndex(p);
		if (i == -1)
			return -1;
		Rectangle cellBounds = list.getCellBounds(i, i);
		if (cellBounds.contains(p))
			return i;
		return -1;
	}

    public static JDialog showModelessMessageDialog(Component parentComponent, Object message)
    {
        // Uses a fixed default title and the information message type.
        return showModelessMessageDialog(parentComponent, message, "FactFinder Console", JOptionPane.INFORMATION_MESSAGE);
    }

    public static void threadSafeShowModelessMessageDialog(final Component parentComponent, final Object message) {
        threadSafeShowModelessMessageDialog(parentComponent, message, JOptionPane.INFORMATION_MESSAGE);
    }

    /**
     * Because the dialog may be built later on the event dispatch thread, this variant cannot
     * return it.
     */
    public static void threadSafeShowModelessMessageDialog(final Component parentComponent, final Object message, final int messageType) {
        invokeNowOrLater(new Runnable() {
            @Override public void run() {
                showModelessMessageDialog(parentComponent, message, "FactFinder Console", messageType);
            }
        });
    }

    public static JDialog showModelessMessageDialog(Component parentComponent, Object message, String title, int messageType)
    {
        // DEFAULT_OPTION gives a single OK button; the null icon, options and initial value leave
        // the look-and-feel defaults in place.
        JOptionPane pane = new JOptionPane(message, messageType, JOptionPane.DEFAULT_OPTION, null, null, null);

        // The root frame is used only to read the orientation; createDialog still gets the
        // original parent, which may be null.
        Component parent = parentComponent == null? JOptionPane.getRootFrame(): parentComponent;
        pane.setComponentOrientation(parent.getComponentOrientation());
        JDialog dialog = pane.createDialog(parentComponent, title);
        // Clearing modality before setVisible makes setVisible return at once, so the caller gets
        // the live dialog back.
        dialog.setModal(false);
        dialog.setVisible(true);

        return dialog;
    }

    /**
     * requestFocusInWindow fails while the component is not yet displayable, so the request waits
     * until the component gains an ancestor. The listener is never removed, so each later
     * re-attach requests focus again.
     */
    public static void requestDialogComponentFocusInWindow(final JComponent componentToFocus)
    {
        componentToFocus.addAncestorListener(new AncestorListener()
        {
            @Override public void ancestorRemoved(AncestorEvent event) {}
            @Override public void ancestorMoved(AncestorEvent event) {}

            @Override public void ancestorAdded(AncestorEvent event)
            {
                componentToFocus.requestFocusInWindow();
            }
        });

    }

    public static Border createTitledBorder(String text)
    {
		// An etched, lowered line on the north side only, with the text as its title.
		JideTitledBorder titledBorder =
			new JideTitledBorder(new PartialEtchedBorder(PartialEtchedBorder.LOWERED, PartialSide.NORTH), text);
		return titledBorder;
    }

	/** Copies the properties of the given action */
	public static AbstractAction copyAbstractAction(final AbstractAction orig)
	{
		// The instance initializer copies values only once, at creation, so later changes to orig
		// are not seen. getKeys returns null when no values were ever set, which is why it is
		// checked.
		AbstractAction result = new AbstractAction()
		{
			{
				Object[] keys = orig.getKeys();
				if (keys != null)
				for (Object key : keys)
				{
					if (key instanceof String)
					{
						String skey = (String) key;
						putValue(skey, orig.getValue(skey));
					}
				}
			}

			@Override public void actionPerformed(ActionEvent e)
			{
				// Only the properties are copied; the behavior stays the original's, because each
				// event is handed to it.
				orig.actionPerformed(e);
			}
		};
		return result;
	}

}
