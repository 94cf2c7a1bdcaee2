/*
 * Holds one map node's name, labels, collector and shared-IP flags, position and size, all set
 * once by the constructor, plus a 40-entry sparkline series filled with random values.
 */
package com.zenlavio.factfinder.ui.map.render;

/**
 * Value object to hold data for a node.
 */
public class NodeVo {
	private String name = "";
	private String displayLabel = "";
	private String vmLabel = "";
	private boolean hasCollector = false;
	private boolean isSharedIp = false;

	private int x = 0;
	private int y = 0;
	
	private int width = 120;
	private int height = 80;

	private int[] sparklineData = new int[40];

	public NodeVo(String name, boolean hasCollector, boolean isSharedIp, String displayLabel, String vmLabel, 
			int x, int y, int width, int height) {
		this.name = name;
		this.displayLabel = displayLabel;
		this.vmLabel = vmLabel;
		this.hasCollector = hasCollector;
		this.isSharedIp = isSharedIp;
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;

		for (int i = 0; i < sparklineData.length; i++) {
			// Math.random() lies in [0, 1), so the truncating cast gives 0 to 199; for example,
			// 0.9995 times 200 is 199.9, which becomes 199.
			sparklineData[i] = (int) (Math.random() * 200.0);
		}
	}
}
