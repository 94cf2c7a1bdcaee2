package com.zenlavio.factfinder.ui.map.render;

import com.zenlavio.factfinder.model.ModelElement;
import com.zenlavio.factfinder.ui.model.YFilesModelMapper;
import com.zenlavio.factfinder.ui.plaf.ZenlaVioColors;
import com.zenlavio.factfinder.ui.util.BlueSwingUtilities;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.geom.Point2D;

import javax.swing.Box;
import javax.swing.JPanel;

/**
 * A common base class for our Process & Group renderers. This class supports a couple more
 * arbitrary lines on the sides of the process or group.
 *
 */
public abstract class AProcessOrGroupPanel extends RoundedPanel implements IBlueToolTip, IBlueContextMenu, IBlueSelection {

	/**
	 * A JPanel for the first line of text that is under the process's name.
	 */
	protected JPanel nameLine1 = new JPanel();

	/**
	 * A JPanel for scalar metrics.
	 */
	protected JPanel scalarPanel = new JPanel();

	/**
	 * A JPanel for the second line of text that is under the process's name.
	 */
	protected JPanel nameLine2 = new JPanel();

	/**
	 * A JPanel for only the name line.
	 */
	protected JPanel namePanel = new JPanel();

	/**
	 * The name of the object.
	 */
	protected String name;

	/**
	 * Is the included process or group on a transaction trace?
	 */
	protected boolean highlighted = false;

	/**
	 * Set the object to draw.
	 *
	 * @param processGroupRealizer The owning NodeRealizer.
	 * @param box                  The style elements for the content.
	 */
	public void build(MachineNodeRealizer processGroupRealizer, ProcessOrGroupBox box) {
		// The mapper is only set here, so isSparkLineVisible must not be called before build.
		yFilesModelMapper = processGroupRealizer.getYFilesModelMapper();
		processOrGroup = box.getProcessOrGroup();
		setName(processOrGroup.getName());

		// Remove everything from the panel and its lines.
		this.removeAll();
		nameLine1.removeAll();
		scalarPanel.removeAll();
		nameLine2.removeAll();

		// A 15 px strut keeps each line at least 15 px high even when nothing else is added to it.
		nameLine1.add(Box.createRigidArea(new Dimension(0, 15)));

		nameLine2.add(Box.createRigidArea(new Dimension(0, 15)));

	}

	public Insets getInsets() {
		// 5 px on the left and right, none at the top or bottom. A new Insets object is returned
		// on each call.
		return new Insets(0, 5, 0, 5);
	}

	/**
	 * Is this process or group on a transaction trace?
	 *
	 * @param highlighted True if this process or group is on a transaction trace, else false.
	 */
	public void setHighlighted(boolean highlighted) {
		this.highlighted = highlighted;
	}

	/**
	 * Return the first line of a process or group.
	 *
	 * @return Line 1.
	 */
	public JPanel getLine1() {
		return nameLine1;
	}

	/**
	 * Return the scalar metrics for the process.
	 * @return the panel
	 */
	public JPanel getScalarPanel() {
		return scalarPanel;
	}

	/**
	 * Return the second line of a process or group.
	 *
	 * @return Line 2.
	 */
	public JPanel getLine2() {
		return nameLine2;
	}

	/**
	 * Paint the background for the node.
	 *
	 * @param g The Graphics context to drawComponents to.
	 */
	@Override
	public void paintComponent(Graphics g) {
		// The glow is painted on a copy before the normal painting, so the child components appear
		// on top of it.
		Graphics2D g2 = (Graphics2D) g.create();
		paintBackgroundState(g2);
		g2.dispose();
		super.paintComponent(g);
	}

	/**
	 * Paint the background for the node.
	 *
	 * @param g The Graphics context to drawComponents to.
	 */
	protected void paintBackgroundState(Graphics g) {
		if (highlighted) {
			// By default the container node:
			int expand = 4;
			// Need edges off of screen:
			int x = -expand;
			// Both offsets are -expand, shifting the context up and left by the same amount.
			int y = x;
			int w = getWidth() + (expand << 1);
			int h = getHeight() + (expand << 1);

			// Create the expanded graphics context and flood it:
			Graphics2D g2 = (Graphics2D) g.create(x, y, w, h);

			// The clip is widened by expand on each side so the rings drawn outside the
			// component's bounds are not cut off.
			g2.setClip(BlueSwingUtilities.createExpandedClip(g2.getClip().getBounds2D(), this, 4, expand, expand, expand));
			// Rings run from the outermost (i = expand) to the inner edge (i = 0), with alpha =
			// 255 - 230 * (i/expand)^2. With expand 4 that gives 25 at i = 4, 197 at i = 2 and 255
			// at i = 0. Ring i lies i px outside the component.
			for (int i = expand; i >= 0; i--) {
				int alpha = (int) (255 - 230 * Math.pow(((double) i) / expand, 2));
				g2.setColor(new Color(
						ZenlaVioColors.COLOR_PROCESS_HIGHLIGHTED.getRed(),
						ZenlaVioColors.COLOR_PROCESS_HIGHLIGHTED.getGreen(),
						ZenlaVioColors.COLOR_PROCESS_HIGHLIGHTED.getBlue(),
						alpha)
				);
				g2.drawRoundRect(expand - i, expand - i, getWidth() + (i << 1), getHeight() + (i << 1), 10, 10);
			}
			g2.dispose();
		}
	}

	/**
	 * Return the String used for tooltips for this process or group's name.
	 * @return name
	 */
	public String getName() {
		return name;
	}

	/**
	 * Set the String to be used in the tooltips for this nodes name.
	 * @param name The String name of this process or group for tooltips.
	 */
	public void setName(String name) {
		this.name = name;
	}

	YFilesModelMapper yFilesModelMapper;

	public boolean isSparkLineVisible() {
		return yFilesModelMapper.isSparkLineVisible();
	}

	protected abstract int getNameWidth();

	private ModelElement processOrGroup;

	public ModelElement getProcessOrGroup() {
		return processOrGroup;
	}

	/**
	 * Get the tooltip text.
	 *
	 * @param p Ignored local point.
	 * @return The name of the object.
	 */
	public String getToolTipString(Point2D p) {
		return name;
	}
}
