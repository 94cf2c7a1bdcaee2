/*
 * Panel for use inside a scroll pane that scrolls in fixed steps and stretches along one axis. In
 * vertical mode it tracks the viewport width, so only vertical scrolling remains; in horizontal
 * mode it tracks the viewport height instead. Unit steps are 18 pixels vertically and 24
 * horizontally, and block steps are four times those, 72 and 96.
 */
package com.zenlavio.factfinder.ui.components;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.LayoutManager;
import java.awt.Rectangle;

import javax.swing.Scrollable;
import javax.swing.SwingConstants;

public class ScrollablePanel extends ColoredPanel implements Scrollable
{
	private int verticalScrollIncrement = 18;
	private int horizontalScrollIncrement = 24;
	private boolean isVertical = true;

	public ScrollablePanel()
	{
		this(true);
	}

	public ScrollablePanel(LayoutManager layout)
	{
			// Runs the default constructor first, so the panel is vertical with a white background
			// before the layout is set.
			this();
			setLayout(layout);
	}

	public ScrollablePanel(Color c)
	{
		this(true, c);
	}

	public ScrollablePanel(boolean isVertical)
	{
		// The background defaults to white when no color is given.
		this(isVertical, Color.WHITE);
	}

	public ScrollablePanel(boolean isVertical, Color c)
	{
		super(c);
		this.isVertical = isVertical;
	}

	@Override
	public Dimension getPreferredScrollableViewportSize()
	{
		// The viewport asks for the panel's own preferred size.
		return getPreferredSize();
	}

	@Override
	public int getScrollableUnitIncrement(Rectangle visible, int orientation, int direction)
	{
		if(orientation == SwingConstants.VERTICAL)
			return verticalScrollIncrement;
		else
			return horizontalScrollIncrement;
	}

	@Override
	public int getScrollableBlockIncrement(Rectangle visible, int orientation, int direction)
	{
		if(orientation == SwingConstants.VERTICAL)
			return verticalScrollIncrement * 4;
		else
			return horizontalScrollIncrement * 4;
	}

	@Override
	public boolean getScrollableTracksViewportWidth()
	{
		// True in vertical mode, so the panel is sized to the viewport width and never scrolls
		// sideways.
		return isVertical;
	}

	@Override
	public boolean getScrollableTracksViewportHeight()
	{
		return !isVertical;
	}
}
