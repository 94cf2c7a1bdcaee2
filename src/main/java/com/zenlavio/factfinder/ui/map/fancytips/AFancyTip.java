package com.zenlavio.factfinder.ui.map.fancytips;

import com.zenlavio.factfinder.ui.map.render.RoundedPanel;
import com.zenlavio.factfinder.ui.plaf.ZenlaVioColors;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;

import javax.swing.JComponent;
import javax.swing.JToolTip;

/**
 * 
 * Abstract class for fancy tooltips, wraps an area of a config panel in nice rounded borders
 * 
 *
 */
public abstract class AFancyTip extends JToolTip {

	protected JComponent tipPanel = new RoundedPanel();
	
	/** The border width; must be smaller than the rounded rect arc width and height
	 * or else the rectangle will appear solid and won't show a border.
	 */
	private static final int BORDER_WIDTH = 2;
	
	// 	font size of displayed text
	protected static final float FONT_SIZE = 9f;
	
	/*
	 * tooltip border color, for now it will be Machine Type only
	 */
	private final Color BORDER_COLOR = ZenlaVioColors.COLOR_MACHINE_BORDER;
	
	// the component that the tooltip is referencing
	protected AFancyTip (JComponent c) {
		
		setLayout(new BorderLayout());
		
		setComponent(c);
		
		add(tipPanel, BorderLayout.CENTER);
			
		// must be false to get the odd border shape
		setOpaque(false);
	}
	
	@Override
	public Dimension getPreferredSize() {
		Dimension tipPanelPreferredSize = tipPanel.getPreferredSize();
		// Adds the border on every side, so a 100x40 panel gives a 104x44 tooltip.
		return new Dimension((int)tipPanelPreferredSize.getWidth() + BORDER_WIDTH * 2, (int)tipPanelPreferredSize.getHeight() + BORDER_WIDTH * 2);
	}
	
	/**
	 * Left empty because the content comes from tipPanel, so any tip text set on this tooltip is
	 * ignored.
	 */
	@Override
	public void setTipText(String tipText) { }
	
	@Override
	public void paintComponent(Graphics g) {
        // parent must not be opaque so the rounded corners show through
		final Container parent = getParent();
		if (parent != null && parent instanceof JComponent) {
			final JComponent parentComponent = (JComponent) parent;
			// Changes the parent's opacity only when it is opaque, and leaves it non-opaque from
			// then on.
			if (parentComponent.isOpaque()) {
				parentComponent.setOpaque(false);
			}
		}
		
		final int arcWidth = 10;
		final int arcHeight = arcWidth;
		
		// draw the border color
		g.setColor(BORDER_COLOR);
		// The border is drawn to the preferred size, not the actual bounds, so both must stay in
		// step with getPreferredSize.
		final int width = getPreferredSize().width;
		final int height = getPreferredSize().height;
		g.fillRoundRect(0, 0, width, height, arcWidth, arcHeight);
		
		// fill the middle of the border color with ttip bg color to make the outlined appearance
		g.setColor(tipPanel.getBackground());
        // Insetting by BORDER_WIDTH on every side leaves a 2 pixel ring of BORDER_COLOR showing.
        g.fillRoundRect(BORDER_WIDTH,BORDER_WIDTH, width-(BORDER_WIDTH*2), height-(BORDER_WIDTH*2), arcWidth, arcHeight); 
	}
}
