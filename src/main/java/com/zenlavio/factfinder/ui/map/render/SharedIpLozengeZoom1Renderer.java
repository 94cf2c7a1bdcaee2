package com.zenlavio.factfinder.ui.map.render;

import A.I.aB;

import com.zenlavio.factfinder.ui.util.Annotation;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.JComponent;
import javax.swing.JLabel;

import net.miginfocom.swing.MigLayout;

/**
 * Draws a shared-IP node as a fixed-size pill: a 49×71 lozenge holding a sparkline and, when the
 * node is faded or new, a status icon, inside a 59×76 node. Each render rebuilds the node label
 * and the lozenge contents from scratch. The edge anchor is painted 45 px above the bottom, which
 * is 35 from getAnchorFromBottom plus 10.
 */
public class SharedIpLozengeZoom1Renderer extends ASharedIpLozengeRenderer {
	private static final int LOZENGE_WIDTH = 49;
	private static final int LOZENGE_HEIGHT = 71;
	
	/**
	 * The node adds 10 px of width and 5 px of height around the lozenge.
	 */
	private static final int NODE_WIDTH = LOZENGE_WIDTH+ 10;
	private static final int NODE_HEIGHT = LOZENGE_HEIGHT + 5;

	public static final int SPARKLINE_WIDTH = 34;
	public static final int SPARKLINE_HEIGHT = 28;

	public SharedIpLozengeZoom1Renderer() {
		super();

		setLayout(new MigLayout("flowy, ins 0", "5.0[fill, center]", "4[]"));

		lozenge.setLayout(new MigLayout("flowy", "7[]", "19[fill, center]2[center]"));
		lozenge.setAllSizes(new Dimension(LOZENGE_WIDTH, LOZENGE_HEIGHT));
		// An arc equal to the width turns the short ends into semicircles.
		lozenge.setArc(LOZENGE_WIDTH);
	}

	@Override
	protected JComponent doGetSharedIpComponent(ABlueNodeRealizer nodeRealizer, boolean selected) {
		SharedIpNodeRealizer realizer = (SharedIpNodeRealizer) nodeRealizer;

		aB nodeLabel = nodeRealizer.createNodeLabel();
		nodeLabel.B(nodeRealizer.getText());
		nodeLabel.A((byte) 3);
		nodeLabel.E((byte) 109);
		nodeRealizer.setLabel(nodeLabel);

		// Bold 11-point, derived from the default label font.
		nodeLabel.A((new JLabel()).getFont().deriveFont(Font.BOLD).deriveFont(11f));

		// This renderer is reused for every node, so old children are removed before rebuilding.
		removeAll();
		createSharedIPChart(realizer);
		lozenge.removeAll();
		lozenge.add(sparkline);

		// A faded node takes precedence, so at most one status icon is shown.
		if (realizer.getModelNode().isFaded()) {
			lozenge.add(new JLabel(shutdownIcon));
		}
		else if (realizer.getModelNode().isNew()) {
			lozenge.add(new JLabel(newIcon));
		}

		add(lozenge, "center");

		return this;
	}

	@Override
	protected double getAnchorFromBottom() {
		return 35.0;
	}

	@Override
	public double getAnchorFromBottom(ABlueNodeRealizer realizer) {
		return getAnchorFromBottom();
	}

	@Override
	protected int getSharedIpSparklineHeight() {
		return SPARKLINE_HEIGHT;
	}

	@Override
	protected int getSharedIpSparklineWidth() {
		return SPARKLINE_WIDTH;
	}

	@Override
	public double getNodeHeight(ABlueNodeRealizer realizer) {
		return NODE_HEIGHT;
	}

	@Override
	public double getNodeWidth() {
		return NODE_WIDTH;
	}

	@Override
	protected void paintEdgeAnchors(Graphics graphics) {
		// Clips a 12×12 area at x 0, y = height − 45; for a 76 px node that is y 31.
		final Graphics2D g2 = (Graphics2D) graphics.create(0, (int) (getHeight() - 10 - getAnchorFromBottom()),
			12, 12);
		Annotation.drawEdgeAnchor(g2);
		g2.dispose();
	}

	@Override
	protected int getHighlightBoxArc() {
		// Matching the arc to the node width rounds the highlight's ends like the lozenge.
		return NODE_WIDTH;
	}
}
