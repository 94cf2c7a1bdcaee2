/*
 * Lays out a parsed Java command line as a read-only white panel. The heap sizes come first if
 * either was found, then every non -D token one per line in a text area, then the -D system
 * properties in a sortable two-column table that is shown only when there is at least one.
 */
package com.zenlavio.factfinder.ui.fulldetails.process;

import com.zenlavio.factfinder.ui.components.JLabel9;
import com.zenlavio.factfinder.ui.components.JLabelBold;
import com.jidesoft.grid.SortableTable;

import java.awt.Color;
import java.util.Vector;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.table.DefaultTableModel;

import net.miginfocom.swing.MigLayout;

public class JavaConfigPanel extends JPanel
{
	public JavaConfigPanel(final JavaCommandLineParser.JavaParserResult r)
	{
		setLayout(new MigLayout("fill, flowy"));
		JPanel criticalPanel = new JPanel(new MigLayout("wrap 2, ins 0"));
		addIfAvailable(criticalPanel, r.getMaxHeapSize(), "Max Heap Size (-Xmx)");
		addIfAvailable(criticalPanel, r.getStartingHeapSize(), "Starting Heap Size (-Xms)");
		// The heading appears only if addIfAvailable added at least one row, that is, when -Xmx or
		// -Xms was present.
		if (criticalPanel.getComponentCount() > 0)
		{
			add(new JLabelBold("Critical Performance Parameters"));
			add(criticalPanel);
		}

		add(new JLabelBold("Command Line (Not Including System Properties)"), "gap top 10");
		StringBuilder regularTokens = new StringBuilder();
		for (String token : r.getRegularTokens())
		{
			regularTokens.append(token);
			regularTokens.append("\n");
		}

		JTextArea regularTextArea = new JTextArea(regularTokens.toString());
		regularTextArea.setEditable(false);
		regularTextArea.setLineWrap(false);
		regularTextArea.setBorder(null);
		// The size group sg abc gives this scroll pane and the property table's scroll pane the
		// same size.
		add(new JScrollPane(regularTextArea), "grow, sg abc");

		Vector<String> columns = new Vector<>();
		columns.add("Property");
		columns.add("Value");
		Vector<Vector<String>> data = new Vector<>();
		for (int i = 0; i < r.getNumProperties(); i++)
		{
			Vector<String> row = new Vector<>();
			row.add(r.getKey(i));
			row.add(r.getValue(i));
			data.add(row);
		}
		// Every column is reported as String and no cell is editable, so the table only displays
		// values.
		DefaultTableModel tableModel = new DefaultTableModel(data, columns)
		{
			@Override
			public Class<?> getColumnClass(int index)
			{
				return String.class;
			}

			@Override
			public boolean isCellEditable(int arg0, int arg1)
			{
				return false;
			}
		};
		SortableTable propertyTable = new SortableTable(tableModel);
		if (propertyTable.getRowCount() > 0)
		{
			add(new JLabelBold("System Properties Defined with \"-D\""), "gap top 10");
			add(new JScrollPane(propertyTable), "grow, sg abc");
		}

	}

	private void addIfAvailable(final JPanel criticalPanel, final String value, final String description)
	{
		if (value != null)
		{
			criticalPanel.add(new JLabel9(description + ":"));
			criticalPanel.add(new JLabelBold(value));
		}
	}

	/**
	 * The background is fixed to white and opaque, whatever setBackground or the look and feel
	 * supplies.
	 */
	@Override
	public Color getBackground()
	{
		return Color.WHITE;
	}

	@Override
	public boolean isOpaque()
	{
		return true;
	}
}
