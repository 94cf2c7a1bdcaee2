package com.zenlavio.factfinder.ui.map.render;

import A.I.$A;

import com.zenlavio.factfinder.ui.map.ABlue2DView;

import javax.swing.JComponent;

/**
 * Delegates both lookups to the view: the view supplies the shared-IP lozenge component for a node
 * and the renderer used to size it.
 */
public class SharedIpLozengeRendererProxy extends ABlueNodeCellRendererProxy {
	@Override
	public JComponent getNodeCellRendererComponent(ABlue2DView view, $A node, boolean selected) {
		return view.getSharedIpLozengeComponent(node, selected);
	}

	@Override
	public ABlueNodeRenderer getNodeRenderer(ABlue2DView view) {
		return view.getSharedIpNodeRenderer();
	}
}
