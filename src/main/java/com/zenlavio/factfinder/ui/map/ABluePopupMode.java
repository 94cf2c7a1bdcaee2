/*
 * Builds right-click popups for the map: a hit on a node clears all selection, calls the graph's A
 * with that node and true, and returns the node popup, while a click elsewhere clears selection
 * and returns the paper popup.
 */
package com.zenlavio.factfinder.ui.map;

import A.A.Y;
import A.I.j;

import com.zenlavio.factfinder.ui.map.render.ABlueNodeRealizer;
import com.zenlavio.factfinder.ui.model.YFilesModelMapper;

import javax.swing.JPopupMenu;

@SuppressWarnings("serial")
public abstract class ABluePopupMode extends j {

	protected final YFilesModelMapper yFilesModelMapper;
	protected final ABlueAppMap appMap;

	public ABluePopupMode(final ABlueAppMap vmMap) {
		appMap = vmMap;
		yFilesModelMapper = vmMap.getYFilesModelMapper();
	}

	protected Y getNodeAtLocation(final double x, final double y) {
		// The first node whose realizer contains the point wins; null when none does.
		for (final Y n : yFilesModelMapper.getYFilesGraph().ê()) {
			final ABlueNodeRealizer nr = yFilesModelMapper.getModelNodeRealizer(n);
			if (nr.contains(x, y)) {
				return n;
			}
		}
		return null;
	}

	protected void clearSelection() {
		yFilesModelMapper.clearAllFormsOfSelectionForEverythingEveryWhere();
	}

	@Override
	public JPopupMenu getSelectionPopup(final double x, final double y) {
		final Y n = getNodeAtLocation(x, y);
		if (n != null) {
			clearSelection();
			yFilesModelMapper.getYFilesGraph().A(n, true);
			return getNodePopup(n);
		}
		clearSelection();
		return getPaperPopup(x, y);
	}

	public abstract JPopupMenu getMachinePopup(Y node);

	public abstract JPopupMenu getSharedIpPopup(Y node);
}
