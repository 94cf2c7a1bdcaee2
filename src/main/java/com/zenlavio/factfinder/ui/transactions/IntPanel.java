/*
 * Centred table-cell label for whole numbers that sorts by value and selects its row when clicked,
 * like DoublePanel but without units.
 */
package com.zenlavio.factfinder.ui.transactions;

import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

public class IntPanel extends JLabel implements Comparable<IntPanel> {
	private JTable			 table;
	private Number			 value;
	
	
	public IntPanel(JTable table, Number value) {
		this.table = table;
		this.value = value;
		
		setHorizontalAlignment(SwingConstants.CENTER);
		if (value != null) {
			// intValue truncates, so 3.9 shows as 3; a null value shows no text and is stored as
			// 0.
			setText("<html><span style='font-size:12'>" + this.value.intValue() + "</span>");
		}
		else {
			this.value = 0;
		}
		addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				Point location = e.getPoint();
				JTable masterTable = IntPanel.this.table;
				int row = masterTable.rowAtPoint(SwingUtilities.convertPoint(IntPanel.this, location, masterTable));
				masterTable.setRowSelectionInterval(row, row);
			}
		});
	}

	@Override
	public int compareTo(IntPanel o) {
		// Both sides are truncated to int first, so 3.2 and 3.9 compare as equal.
		return Double.compare(this.value.intValue(), o.value.intValue());
	}

	@Override
	public String toString() {
		return Integer.toString(value.intValue());
	}
}
