package com.zenlavio.factfinder.ui.components;

import java.awt.Dimension;

import javax.swing.JTable;
import javax.swing.event.TableModelEvent;

/**
 * Read-only name/value table for a DetailsTableModel: names and values are drawn by a
 * DetailsPropertyRenderer, without grid lines.
 */
public class DetailsTable extends JTable {

	private final DetailsPropertyRenderer propertyRenderer = new DetailsPropertyRenderer();

	public DetailsTable() {
		super();
		setDefaultRenderer(String.class, propertyRenderer);
		setShowGrid(false);
		setIntercellSpacing(new Dimension(0, 0));
		setFillsViewportHeight(false);
	}

	/**
	 * Truncation tooltips are kept by cell position, so they are dropped when the contents change.
	 */
	@Override
	public void tableChanged(TableModelEvent e) {
		super.tableChanged(e);
		// null while the JTable constructor installs the first model
		if (propertyRenderer != null) {
			propertyRenderer.clearTooltipMap();
		}
	}
}
