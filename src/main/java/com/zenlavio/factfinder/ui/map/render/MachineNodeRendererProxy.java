/*
 * Routes machine-node renderer requests back to the view: both overrides delegate to ABlue2DView,
 * one for the selection-aware component of a node and one for its machine node renderer.
 */
package com.zenlavio.factfinder.ui.map.render;

import A.I.$A;

import com.zenlavio.factfinder.ui.map.ABlue2DView;

import javax.swing.JComponent;

public class MachineNodeRendererProxy extends ABlueNodeCellRendererProxy {

	@Override
	public JComponent getNodeCellRendererComponent(final ABlue2DView baseNodeRenderer,
			final $A node, final boolean selected) {

		return baseNodeRenderer.getMachineComponent(node, selected);
	}

	@Override
	public ABlueNodeRenderer getNodeRenderer(final ABlue2DView baseNodeRenderer) {

		return baseNodeRenderer.getMachineNodeRenderer();
	}
}
