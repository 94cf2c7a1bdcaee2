/*
 * Table-cell label that shows a number with its units and sorts by numeric value; clicking it
 * selects the table row under the pointer.
 */
package com.zenlavio.factfinder.ui.transactions;

import com.zenlavio.util.NumberUtils;

import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

public class DoublePanel extends JLabel implements Comparable<DoublePanel> {
	private JTable				table;
	/**
	 * A null value passed in is stored as 0, so compareTo and toString never see null and a
	 * missing value sorts as zero.
	 */
	private Number			    value;
	private String				units;
	
	
	public DoublePanel(JTable table, Number value, String units) {
		this.table = table;
		this.value = value;
		this.units = units;
		
		setHorizontalAlignment(SwingConstants.RIGHT);
		setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 5));
		if (value != null) {
			// Only a non-null value gets text; the number is drawn at a fixed size with the units
			// in grey after it.
			setText("<html><span style='font-size:12'>" + NumberUtils.getFullDetailsFormat(this.value) + "</span> <span style='color:#787878'>" + units + "</span>");
		}
		else {
			this.value = 0;
		}
		addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				Point location = e.getPoint();
				// The click point is in the label's own coordinates, so it is converted into the
				// table's coordinates before looking up the row.
				int row = DoublePanel.this.table.rowAtPoint(SwingUtilities.convertPoint(DoublePanel.this, location, DoublePanel.this.table));
				DoublePanel.this.table.setRowSelectionInterval(row, row);
			}
		});
	}

	@Override
	public int compareTo(DoublePanel o) {
		return Double.compare(this.value.doubleValue(), o.value.doubleValue());
	}

	@Override
	public String toString() {
		return NumberUtils.getFullDetailsFormat(value) + units;
	}
}
