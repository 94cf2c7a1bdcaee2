package com.zenlavio.factfinder.ui.map.render;

import com.zenlavio.factfinder.ui.components.BlueLabel;
import com.zenlavio.factfinder.ui.plaf.ZenlaVioColors;
import com.zenlavio.factfinder.ui.util.Annotation;
import com.zenlavio.ms.server.Globals;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.util.ArrayList;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;

/**
 * A common base class for our node renderers.
 */
public abstract class ABlueNodeRenderer extends RoundedPanel {

	/**
	 * The outer thickness of the node border.
	 */
	public static final int BORDER_THICKNESS = 1;
	/**
	 * The outer thickness of the node border when it is focused.
	 */
	public static final int BORDER_THICKNESS_FOCUSED = 3;
	/**
	 * The outer thickness of the node border when it is selected.
	 */
	public static final int BORDER_THICKNESS_SELECTED = 4;

	/**
	 * The vertical buffer below items in the node.
	 */
	@SuppressWarnings({"WeakerAccess"})
	public static final int ITEM_VBUFFER = 2;
	/**
	 * The horizontal buffer around items in the node.
	 */
	public static final int ITEM_HBUFFER = 3;

	/**
	 * A vertical gap to add between items in a node.
	 */
	protected static final Dimension itemVGap = new Dimension(0, ITEM_VBUFFER);
	/**
	 * A horizontal gap to add between items in a node.
	 */
	protected static final Dimension itemHGap = new Dimension(ITEM_HBUFFER, 0);

	/**
	 * The point size of the fonts used in the nodes.
	 */
	public static final float FONT_SIZE = 11;

	/**
	 * The node's name
	 */
	protected String nodeName;

	/**
	 * The node we are displaying
	 */
	protected ABlueNodeRealizer aBlueNodeRealizer;

	/**
	 * Types of edge anchors used when drawing nodes.
	 */
	public static enum AnchorType {
		/**
		 * Regular anchors draw a 12 px edge glyph; AppEntry and TxAppEntry draw a 16 px root glyph
		 * on the left side in place of it.
		 */
		Regular,
		AppEntry,
		TxAppEntry
	}

	/**
	 * A list of Y values for all of the edge anchor glyphs that need to be drawn on the node.
	 * The coordinates are coordinates in the panel that are listed in the EdgeAnchorLocation
	 * object.
	 */
	protected final ArrayList<EdgeAnchorLocation> yValuesForAnchors = new ArrayList<EdgeAnchorLocation>();

	/**
	 * Class to store all of the relevant information we need to draw an edge anchor.
	 */
	protected static class EdgeAnchorLocation {
		/**
		 * The Y location of the base of the anchor.
		 */
		public final int anchorYValue;
		/**
		 * Whether there is information about edges to draw on the left side.
		 */
		public final boolean left;
		/**
		 * Whether there is information about edges to draw on the right side.
		 */
		public final boolean right;
		/**
		 * If this edge anchor is hidden under grouped boxes or links off grouped boxes, then the
		 * number of the additional back-ends being abstracted by this anchor.
		 */
		public final int hiddenBackEndsCount;

		/**
		 * Serves as the type of anchor to draw, based on the object.
		 */
		private final AnchorType anchorType;

		/**
		 * Taken from a process or group box. Anchors built this way never carry a hidden back-end
		 * count.
		 */
		public EdgeAnchorLocation(ProcessOrGroupBox p) {
			anchorYValue = p.getAnchorYValue();
			left = p.hasLeftAnchor();
			right = p.hasRightAnchor();
			anchorType = p.getAnchorType();
			hiddenBackEndsCount = 0;
		}

		/**
		 * Same as the full constructor with zero hidden back-ends, so the right side gets a plain
		 * glyph rather than a "+N" badge.
		 */
		public EdgeAnchorLocation(int anchorYValue, boolean left, boolean right, AnchorType anchorType) {
			this(anchorYValue, left, right, anchorType, 0);
		}

		public EdgeAnchorLocation(int anchorYValue, boolean left, boolean right, AnchorType anchorType, int hiddenBackEndsCount) {
			this.anchorYValue = anchorYValue;
			this.left = left;
			this.right = right;
			this.anchorType = anchorType;
			this.hiddenBackEndsCount = hiddenBackEndsCount;
		}
	}

	/**
	 * How many pixels of wider highlight there are on each side of the selected item.
	 */
	public static final int HIGHLIGHT_WIDTH = 4;
	/**
	 * How much space we allow between the highlight and the border of the text
	 */
	public static final int HIGHLIGHT_GAP = 1;
	/**
	 * How wide the highlight box is in total, including the gap between the regular border
	 * and the highlight.
	 */
	public static final int HIGHLIGHT_WIDTH_TOTAL = ABlueNodeRenderer.HIGHLIGHT_WIDTH + ABlueNodeRenderer.HIGHLIGHT_GAP;

	/**
	 * The path to our 'NEW' icon.
	 */
	private static final String NewIconPath = "/com/zenlavio/factfinder/ui/resource/icon_new_word_21x5.png";
	/**
	 * The icon that says 'NEW'.
	 */
	public static final ImageIcon newIcon = new ImageIcon(ABlueNodeRenderer.class.getResource(NewIconPath));

	/**
	 * The path to the icon for process shutdowns.
	 */
	private static final String ShutdownIconPath = "/com/zenlavio/factfinder/ui/resource/icon_process_shutdown_12x12.gif";
	/**
	 * The icon for shutdown processes.
	 */
	public static final ImageIcon shutdownIcon = new ImageIcon(ABlueNodeRenderer.class.getResource(ShutdownIconPath));

	/**
	 * The path to the icon for an active collector.
	 */
	private static final String ActiveCollectorIconPath = "/com/zenlavio/factfinder/ui/resource/collectorIcon_active_12x12.png";
	/**
	 * The icon for an active collector.
	 */
	public static final ImageIcon activeCollectorIcon = new ImageIcon(ABlueNodeRenderer.class.getResource(ActiveCollectorIconPath));


	/**
	 * The path to the icon for an inactive collector.
	 */
	private static final String InactiveCollectorIconPath = "/com/zenlavio/factfinder/ui/resource/collectorIcon_inactive_12x12.png";
	/**
	 * The icon for an inactive collector.
	 */
	public static final ImageIcon inactiveCollectorIcon = new ImageIcon(ABlueNodeRenderer.class.getResource(InactiveCollectorIconPath));


	/**
	 * The path to the icon for a process pool.
	 */
	private static final String ProcessPoolIconPath = "/com/zenlavio/factfinder/ui/resource/icon_process_pool_12x12.gif";
	/**
	 * The process pool icon.
	 */
	public static final ImageIcon processPoolIcon = new ImageIcon(ABlueNodeRenderer.class.getResource(ProcessPoolIconPath));

	/**
	 * The path to the icon for a sort arrow pointing up.
	 */
	private static final String SortArrowUpIconPath = "/com/zenlavio/factfinder/ui/resource/sort_arrow_up_10x10.gif";
	/**
	 * The sort arrow pointing up.
	 */
	public static final ImageIcon sortArrowUpIcon = new ImageIcon(ABlueNodeRenderer.class.getResource(SortArrowUpIconPath));

	/**
	 * The path to the icon for a sort arrow pointing down.
	 */
	private static final String SortArrowDownIconPath = "/com/zenlavio/factfinder/ui/resource/sort_arrow_down_10x10.gif";
	/**
	 * The sort arrow pointing down.
	 */
	public static final ImageIcon sortArrowDownIcon = new ImageIcon(ABlueNodeRenderer.class.getResource(SortArrowDownIconPath));

	/**
	 * The path to the icon for process changes.
	 */
	private static final String GroupChangesIconPath = "/com/zenlavio/factfinder/ui/resource/icon_process_changes_12x12.gif";
	/**
	 * The group changes icon.
	 */
	public static final ImageIcon groupChangesIcon = new ImageIcon(ABlueNodeRenderer.class.getResource(GroupChangesIconPath));

	/**
	 * The path to the ellipsis icon.
	 */
	private static final String EllipsisIconPath = "/com/zenlavio/factfinder/ui/resource/icon_bttn_ellipsis_12x12.gif";
	/**
	 * The ellipsis icon.
	 */
	public static final ImageIcon ellipsisIcon = new ImageIcon(ABlueNodeRenderer.class.getResource(EllipsisIconPath));

	/**
	 * The path to the alert icon.
	 */
	private static final String AlertIconPath = "/com/zenlavio/factfinder/ui/resource/icon_alert_user1_12x12.gif";
	/**
	 * The alert icon.
	 */
	public static final ImageIcon alertIcon = new ImageIcon(ABlueNodeRenderer.class.getResource(AlertIconPath));

	/**
	 * The path to the active trace icon.
	 */
	private static final String activeTraceIconPath = "/com/zenlavio/factfinder/ui/resource/icon_active_trace_12x12.gif";
	/**
	 * The active trace icon.
	 */
	public static final ImageIcon activeTraceIcon = new ImageIcon(ABlueNodeRenderer.class.getResource(activeTraceIconPath));

	/**
	 * Paint edge anchors for this node according to what we were passed in our informed object.
	 *
	 * @param g The Graphics context to use for painting the anchors.
	 */
	protected void paintEdgeAnchors(Graphics g) {
		// The left side is decided by type first: an AppEntry or TxAppEntry anchor draws its root
		// glyph even when left is false. The right side is checked separately for every anchor
		// type.
		for (EdgeAnchorLocation anchor : yValuesForAnchors) {
			if (anchor.anchorType == AnchorType.AppEntry) {
				int iconSide = 16;
				// The root glyph starts 2 px above the anchor Y, while the 12 px regular glyph
				// starts at it. Drawing on a child context and disposing it leaves g unchanged for
				// later anchors.
				Graphics2D g2 = (Graphics2D) g.create(0, anchor.anchorYValue - 2, iconSide, iconSide);
				Annotation.drawAppRootAnchor(g2);
				g2.dispose();
			} else if (anchor.anchorType == AnchorType.TxAppEntry) {
				int iconSide = 16;
				Graphics2D g2 = (Graphics2D) g.create(0, anchor.anchorYValue - 2, iconSide, iconSide);
				Annotation.drawTxAppRootAnchor(g2);
				g2.dispose();
			} else if (anchor.left) {
				// draw top left sector
				int side = 12;
				Graphics2D g2 = (Graphics2D) g.create(0, anchor.anchorYValue, side, side);
				Annotation.drawEdgeAnchor(g2);
				g2.dispose();
			}
			if (anchor.right) {
				// When back-ends are hidden, a "+N" badge replaces the right glyph. The badge is
				// the text width plus 7 px, flush with the right edge. For example, text 10 px
				// wide gives a 17 px badge at x = getWidth() - 17.
				if (anchor.hiddenBackEndsCount > 0) {
					JLabel label = new BlueLabel("+" + anchor.hiddenBackEndsCount).fontSize(8f);
					int width = label.getFontMetrics(label.getFont()).stringWidth(label.getText()) + 7;
					Graphics2D g2 = (Graphics2D) g.create(getWidth() - width, anchor.anchorYValue + 2, width, 16);
					// The badge is drawn with the same 8 pt label font that was used to measure
					// its width, so the text fits the box.
					g2.setFont(label.getFont());
					Annotation.drawHiddenBackEndsAnchor(g2, label, width);
					g2.dispose();
				} else {
					// draw top right sector
					int side = 12;
					// x = width - 10 - BORDER_THICKNESS, so for a 100 px node the 12 px glyph
					// starts at 89 and runs 1 px past the right edge.
					Graphics2D g2 = (Graphics2D) g.create((int) (getWidth() - 10.0 - ABlueNodeRenderer.BORDER_THICKNESS), anchor.anchorYValue, side, side);
					Annotation.drawEdgeAnchor(g2);
					g2.dispose();
				}
			}
		}
	}

	/**
	 * Paint the selection, if appropriate.
	 *
	 * @param g The Graphics context to drawComponents to.
	 */
	private void paintSelection(Graphics g) {
		// Selection takes precedence over focus, and at most one highlight is drawn.
		if (aBlueNodeRealizer.isSelected()) {
			drawHighlight(g, ZenlaVioColors.COLOR_SELECTED);
		} else if (aBlueNodeRealizer.isFocused()) {
			drawHighlight(g, ZenlaVioColors.COLOR_FOCUS);
		}
	}

	/**
	 * Draw a highlight of the given color around this node.
	 */
	public void drawHighlight(Graphics g, Color color) {
		// Work on a copy so the colour change does not leak into the caller's context.
		Graphics2D g2 = (Graphics2D) g.create();
		g2.setColor(color);

		int radius = getHighlightBoxArc();
		// For a node with x = 10 and width 100, the left edge is (int)(10 - 4 - 1 + 2.5) = 7 and
		// the width is (int)(100 + 8 - 5 + 1) = 104. The height is always getHeight() + 8,
		// starting 4 px above getY().
		g2.fillRoundRect(
				(int) (getX() - HIGHLIGHT_WIDTH - BORDER_THICKNESS + 2.5),
				getY() - HIGHLIGHT_WIDTH,
				(int) (getWidth() + 2 * HIGHLIGHT_WIDTH - 2 * 2.5 + BORDER_THICKNESS),
				getHeight() + 2 * HIGHLIGHT_WIDTH, radius, radius
		);
		g2.dispose();
	}

	/**
	 * Get the arc radius for the corners of the highlight box.
	 *
	 * @return Curviness of the corners.
	 */
	protected int getHighlightBoxArc() {
		// The same value is used for both the arc width and the arc height. Subclasses override it
		// to change how curved the corners are.
		return 14;
	}


	/**
	 * This implementation paints the selection highlight and the edge anchors around the
	 * normal painting. Subclasses that forget to deal with these properly will result in not
	 * having that functionality.
	 *
	 * @param g A Graphics context to drawComponents to.
	 * @see #prePaint(java.awt.Graphics)
	 * @see #postPaint(java.awt.Graphics)
	 */
	@SuppressWarnings({"EmptyMethod"})
	@Override
	public void paint(Graphics g) {
		// Order matters: the highlight goes under the child components and the anchors go over
		// them. Swapping the calls would hide the anchors or cover the contents.
		prePaint(g);
		super.paint(g);
		postPaint(g);
	}

	/**
	 * Paint above the contents of the component.
	 *
	 * @param g The Graphics context to drawComponents to.
	 */
	protected void postPaint(Graphics g) {
		paintEdgeAnchors(g);
	}

	/**
	 * Paint behind the main contents of the component.
	 *
	 * @param g A Graphics context to drawComponents to.
	 */
	protected void prePaint(Graphics g) {
		// If the node is selected then draw a highlighted surrounding box.
		paintSelection(g);
	}

	/**
	 * Get the height that this renderer requires for all of its items. This may differ from the
	 * total height since at least the Process renderer adds some extra height above the items for
	 * the edge anchors.
	 *
	 * @return Height in pixels.
	 */
	public int getItemHeight() {
		// Subclasses with items return their own height. The base returns 0.
		return 0;
	}

	/**
	 * Get the preferred height of this node, based on the actual size of its components.
	 *
	 * @param nodeRealizer The ABlueNode corresponding to this renderer, provided since
	 *                     this class is stored in a CellRendererPane and will be reused to render
	 *                     multiple nodes of varying sizes.
	 * @return The preferred height of this component, in whole pixels.
	 */
	public abstract double getNodeHeight(ABlueNodeRealizer nodeRealizer);

	/**
	 * Get the preferred width of this node, based on the actual size of its components.
	 *
	 * @return The preferred width of this component, in whole pixels.
	 */
	public abstract double getNodeWidth();

	/**
	 * Get the distance from the anchor point to the bottom of the component.
	 *
	 * @return The distance that this component extends below the anchor point, in pixels.
	 */
	public abstract double getAnchorFromBottom(ABlueNodeRealizer nodeRealizer);


	/**
	 * Get the distance from the anchor point to the bottom of the component, for the use of
	 * code within an instance of a ABlueNodeRenderer subclass.
	 *
	 * @return The distance that this component extends below the anchor point, in pixels.
	 */
	protected abstract double getAnchorFromBottom();

	/**
	 * Main implementation of the cell renderer.
	 *
	 * @param nodeRealizer The realizer for which we are drawing a renderer cell.
	 * @param hasFocus     Whether this renderer has focus.
	 * @return A JComponent to drawComponents to the focused node.
	 */
	protected abstract JComponent doGetNodeCellRendererComponent(ABlueNodeRealizer nodeRealizer, boolean hasFocus);

	/**
	 * Get the JComponent that will be used to drawComponents this node.
	 *
	 * @param nodeRealizer The ABlueNode corresponding to this renderer.
	 * @param hasFocus     Whether this renderer has focus.
	 * @return A JComponent to drawComponents to the focused node.
	 */
	public final JComponent getNodeCellRendererComponent(ABlueNodeRealizer nodeRealizer, boolean hasFocus) {
		// Counts every renderer request, not distinct nodes. The counter is static, so it is
		// shared by all renderer instances and subclasses.
		nodeCellRendererCount++;
		// The renderer is reused for many nodes, so it is bound to the current realizer before
		// delegating. The paint and tooltip code then read whichever node was handed out last.
		this.aBlueNodeRealizer = nodeRealizer;
		return doGetNodeCellRendererComponent(nodeRealizer, hasFocus);
	}

	/**
	 * The y-value at which this node's anchor should attach. This varies by the node renderer
	 * type.
	 *
	 * @param nodeRealizer The ABlueNode corresponding to this renderer.
	 * @return A pixel value for the Y value of the anchor.
	 */
	public double getNodeAnchorY(ABlueNodeRealizer nodeRealizer) {
		// For example, a node 40 px high whose anchor sits 12 px from the bottom anchors at Y =
		// 28.
		return getNodeHeight(nodeRealizer) - getAnchorFromBottom(nodeRealizer);
	}

	private static int nodeCellRendererCount = 0;

	/**
	 * Get the count of nodes drawn since the last time this method was called as well as to clear
	 * the counter.
	 *
	 * @return The number of nodes created since the last time we were called.
	 */
	public static int getAndClearNodeCellRendererCount() {
		// Reading and then zeroing gives the count since the previous call. The first call returns
		// everything counted since class load.
		int count = ABlueNodeRenderer.nodeCellRendererCount;
		ABlueNodeRenderer.nodeCellRendererCount = 0;
		return count;
	}

	static boolean useTextures = false;

	static {
		// Read once when the class loads, so a later config change has no effect. Enabling
		// textures replaces the shared border colour in ZenlaVioColors for every user of it, not
		// just these renderers.
		useTextures = Globals.getConfigBoolean("zenlavio.factfinder.ui.bling.textures", false);
		if (useTextures) {
			ZenlaVioColors.PROCESS_CHART_BORDER_COLOR = ZenlaVioColors.ALT_PROCESS_CHART_BORDER_COLOR;
		}
	}

}
