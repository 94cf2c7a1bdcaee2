package com.zenlavio.factfinder.ui.map.render;

/**
 * Value object to hold one line segment of an edge, from (x1, y1) to (x2, y2). Gson serializes
 * the fields by name.
 */
public class SegmentVo {
	private int x1 = 0;
	private int y1 = 0;
	private int x2 = 0;
	private int y2 = 0;

	public SegmentVo(int x1, int y1, int x2, int y2) {
		this.x1 = x1;
		this.y1 = y1;
		this.x2 = x2;
		this.y2 = y2;
	}
}
