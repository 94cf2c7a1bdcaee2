/*
 * Dims a frame with a translucent dark overlay, leaves one target component undimmed and outlined,
 * and places a callout panel whose arrow points at that target. showCallout stores the target and
 * callout and registers listeners so that moving or resizing the target, or resizing the callout's
 * text label, reruns refresh. refresh maps the target's bounds into this pane's coordinates,
 * derives the arrow point from the callout's orientation, keeps the callout inside the frame, then
 * works out where along the callout's edge the arrow sits. paintComponent draws from the bounds
 * that refresh stored. After dispose clears the target and callout, refresh does nothing until
 * showCallout is called again.
 */
package com.zenlavio.factfinder.ui.help;

import com.zenlavio.factfinder.ui.plaf.ZenlaVioColors;

import java.awt.AWTEvent;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.event.AWTEventListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.MouseEvent;
import java.awt.geom.Area;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public class DarkBoxGlassPane extends JPanel implements AWTEventListener {
	private final static Stroke TARGET_BOUNDS_STROKE = new BasicStroke(3f);
	private final JFrame frame;
	private Area darkBoxArea;
	private Rectangle shapeBounds;
	private JComponent target;
	private CalloutPanel calloutPanel;
	private boolean showDarkBox;
	private ComponentListener targetResizeListener;
	
	public DarkBoxGlassPane(JFrame frame) {
		super();
		// A null layout is needed because refresh positions the callout itself with setLocation.
		setLayout(null);
		showDarkBox = true;
		this.frame = frame;
		// paintComponent rebuilds darkBoxArea on every paint, so this value, built while the panel
		// is still zero-sized, is never drawn.
		darkBoxArea = new Area(new Rectangle(0, 0, getWidth(), getHeight()));
		setOpaque(false);
	}
	
	public void showCallout(JComponent target, CalloutPanel calloutPanel, boolean showDarkBox) {
		this.target = target;
		this.calloutPanel = calloutPanel;	
		this.showDarkBox = showDarkBox;
		targetResizeListener = new ComponentAdapter() {
			@Override
			public void componentResized(ComponentEvent e) {
				refresh();
			}

			@Override
			public void componentMoved(ComponentEvent e) {
				refresh();
			}
		};
		this.target.addComponentListener(targetResizeListener);
		((TutorialCalloutContentPanel)calloutPanel.getContentPane()).getTextLabel().addComponentListener(new ComponentAdapter() {
			@Override
			public void componentResized(ComponentEvent e) {
				refresh();
			}
		});
		refresh();
	}
	
	public void refresh() {
		if(target == null || calloutPanel == null) {
			return;
		}
		//determine the new bounds of the target component 
		Rectangle r = target.getBounds();
		// getBounds is relative to the target's parent, so only its size is kept; the origin is
		// mapped through screen coordinates into the content pane.
		Point loc = new Point();
		SwingUtilities.convertPointToScreen(loc, target);
		SwingUtilities.convertPointFromScreen(loc, frame.getContentPane());
		// account for glass pane occuping the same space as title bar
		int titleBarHeight = frame.getRootPane().getHeight() - frame.getContentPane().getHeight();
		loc.y += titleBarHeight;
		// if not maximized, account for drop shadow around side borders and bottom
		if((frame.getExtendedState() & JFrame.MAXIMIZED_BOTH) == 0) {
			loc.y -= 7;
		}
		r.setLocation(loc);
		shapeBounds = r;
		int arrowTargetX = 0, arrowTargetY = 0;
		// first get requested target position: should be relative to actual target, not callout panel
		switch(calloutPanel.getOrientation()) {
		case 2: // arrow at the target's right edge
			arrowTargetX = r.x + r.width;
			arrowTargetY = Math.round(r.y + r.height * calloutPanel.getRequestedTargetPos());
			break;
		case 4: // arrow at the target's left edge
			arrowTargetX = r.x;
			arrowTargetY = Math.round(r.y + r.height * calloutPanel.getRequestedTargetPos());
			break;
		case 1: // arrow at the target's bottom edge
			arrowTargetX = Math.round(r.x + r.width * calloutPanel.getRequestedTargetPos());
			arrowTargetY = r.y + r.height;
			Rectangle frameBounds = frame.getBounds();
			break;
		case 3: // arrow at the target's top edge
			arrowTargetX = Math.round(r.x + r.width * calloutPanel.getRequestedTargetPos());
			arrowTargetY = r.y;
			break;
		}
		// Removing all children first keeps the callout as the pane's only child when refresh runs
		// repeatedly.
		removeAll();
		add(calloutPanel);
		calloutPanel.setArrowPoint(arrowTargetX, arrowTargetY);
		
		//ensure callout panel stays inside the glass pan
		Rectangle calloutRect = calloutPanel.getBounds();
		Rectangle fBounds = frame.getBounds();
		// Clamps the callout into the frame, e.g. frame width 600, callout width 200: x=450
		// becomes 400 and x=-20 becomes 0.
		calloutRect.x = Math.min(fBounds.width - calloutRect.width, Math.max(0, calloutRect.x));
		calloutRect.y = Math.min(fBounds.height - calloutRect.height, Math.max(0, calloutRect.y));
		calloutPanel.setLocation(calloutRect.x, calloutRect.y);
		//calculate the actual arrow percentage
		float actualPercentage = 0.5f; //default
		// actualPercentage is the arrow's fraction along the callout after clamping, found from
		// how the target's span and the callout's span overlap on this axis.
		if(calloutPanel.isHorizontalOrientation()) { //left or right
			int overlapStart = Math.max(r.x, calloutRect.x);
			int overlapEnd = Math.min(r.x + r.width, calloutRect.x + calloutRect.width);
			int overlapWidth = overlapEnd - overlapStart;
			// Only a negative overlap means the spans are disjoint; touching edges give 0 and fall
			// into the later branches.
			if(overlapWidth < 0) { //no overlap
				actualPercentage = r.x > calloutRect.x ? 0f : 1f;
			}
			else if(overlapWidth == r.width) { //target fits within overlap
				//place in center of target
				int requestedLocation = r.x + r.width / 2;
				// The target's centre is offset by the corner radius and the arrow height and
				// floored at 0 before dividing by the callout width.
				actualPercentage = calloutRect.width == 0 ? 0.5f : ((float)Math.max(0, requestedLocation - calloutRect.x - calloutPanel.getCornerRadius() - calloutPanel.getArrowHeight()))/calloutRect.width;
			}
			else { // overlap is not target width
				//place in center of overlap
				int requestedLocation = (overlapStart + overlapEnd)/2;
				// Example: overlap 120 to 200 gives a midpoint of 160; with the callout at x=100
				// and width 200 the result is 60/200 = 0.3.
				actualPercentage = calloutRect.width == 0 ? 0.5f : ((float)Math.max(0, requestedLocation - calloutRect.x))/calloutRect.width;
			}
			calloutPanel.setActualArrowPos(actualPercentage);
		}
		else { //top or bottom
			int overlapStart = Math.max(r.y, calloutRect.y);
			int overlapEnd = Math.min(r.y + r.height, calloutRect.y + calloutRect.height);
			int overlapHeight = overlapEnd - overlapStart;
			if(overlapHeight < 0) { //no overlap
				actualPercentage = r.y > calloutRect.y ? 0f : 1f;
			}
			else if(overlapHeight == r.height) { //target fits within overlap
				//place in center of target
				int requestedLocation = r.y + r.height / 2;
				// Vertical fractions are taken as 1 minus the offset, so they count up from the
				// callout's bottom edge.
				actualPercentage = calloutRect.height == 0 ? 0.5f : 1 - ((float)Math.max(0, requestedLocation - calloutRect.y - calloutPanel.getCornerRadius() - calloutPanel.getArrowHeight()))/calloutRect.height;
			}
			else { // overlap is not target height
				//place in center of overlap
				int requestedLocation = (overlapStart + overlapEnd)/2;
				// Example: callout at y=100 with height 200 and an overlap midpoint of 150 gives 1
				// - 50/200 = 0.75.
				actualPercentage = calloutRect.height == 0 ? 0.5f : 1 - ((float)Math.max(0, requestedLocation - calloutRect.y))/calloutRect.height;
			}
			calloutPanel.setActualArrowPos(actualPercentage);
		}
		// The size is reset from the preferred size after the arrow point and position are set.
		calloutPanel.setSize(calloutPanel.getPreferredSize());
		repaint();
	}

	@Override
	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		if(showDarkBox) {
			
			Rectangle fullRect = new Rectangle(0, 74, getWidth(), getHeight());
			// The area is rebuilt on each paint from the full rectangle minus the target bounds,
			// so the dark fill skips the target.
			darkBoxArea = new Area(fullRect);
			
			if(shapeBounds != null) {
				Area outlineArea = new Area(shapeBounds.getBounds());
				darkBoxArea.subtract(outlineArea);
			}
			
			Graphics2D g2d = (Graphics2D)g;
			RenderingHints hints = new RenderingHints(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			g2d.setRenderingHints(hints);
			// The clip keeps the fill out of the hole; it is cleared again before drawing the
			// outline so the outline can cross the hole's edge.
			g2d.setClip(darkBoxArea);
			// paint translucent dark background
			g2d.setColor(new Color(0, 0, 0, 50));
			g2d.fillRect(fullRect.x, fullRect.y, fullRect.width, fullRect.height);
			g2d.setClip(null);
			
			if(shapeBounds != null) {
				g2d.setColor(ZenlaVioColors.LIGHT_GOLD);
				g2d.setStroke(TARGET_BOUNDS_STROKE);
				// The 3-pixel stroke is drawn one pixel up and left of the stored bounds.
				g2d.drawRect(shapeBounds.x-1, shapeBounds.y-1, shapeBounds.width, shapeBounds.height);
			}
		}
	}
	
	@Override
	public void eventDispatched(AWTEvent event) {
		// Any mouse event from a component inside the frame triggers a repaint of the overlay.
		if(event instanceof MouseEvent) {
			MouseEvent mevent = (MouseEvent)event;
			Component source = mevent.getComponent();
			if(SwingUtilities.isDescendingFrom(source, frame)) {
				if(mevent.getID() != MouseEvent.MOUSE_EXITED || mevent.getComponent() != frame) {
					SwingUtilities.convertMouseEvent(mevent.getComponent(), mevent, frame.getGlassPane());
				}
				repaint();
			}
		}
	}	
	
	@Override
	public boolean contains(int x, int y) {
		return super.contains(x, y);
	}

	/**
	 * Nulling target and calloutPanel makes later refresh calls return early; calling dispose
	 * before showCallout throws on the null target.
	 */
	public void dispose() {
		target.removeComponentListener(targetResizeListener);
		targetResizeListener = null;
		target = null;
		shapeBounds = null;
		calloutPanel = null;
	}
	
	/**
	 * Demo showing the bare pane: without a callout, shapeBounds stays null, so the dark fill is
	 * painted with no hole or outline.
	 */
	public static void main(String[] args) {
		JFrame frame = new JFrame();
		DarkBoxGlassPane pane = new DarkBoxGlassPane(frame);
		frame.setGlassPane(pane);
		pane.setVisible(true);
		frame.setSize(new Dimension(600, 800));
		frame.setLocation(100, 100);
		frame.setVisible(true);
	}
	
}
