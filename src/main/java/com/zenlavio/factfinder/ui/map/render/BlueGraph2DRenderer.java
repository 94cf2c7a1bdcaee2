package com.zenlavio.factfinder.ui.map.render;

import A.I.QA;
import A.I.X;

import java.awt.Graphics2D;

/**
 * Graph renderer that clears the exported map data before painting and
 * marks the map as changed afterwards.
 */
public class BlueGraph2DRenderer extends X {

	public BlueGraph2DRenderer() {
		super();
	}

	@Override
	public void paint(Graphics2D g2d, QA graphView) {
		// Cleared before each pass so the export holds only this paint's entries. mapChanged is
		// set only after painting finishes.
		if (MapData.exportJson) {
			MapData.mapData.removeAll();
		}
		super.paint(g2d, graphView);
		MapData.mapChanged = true;
	}
}
