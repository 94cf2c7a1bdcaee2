package com.zenlavio.factfinder.ui.transactions;

import com.zenlavio.factfinder.ui.components.BlueLabel;
import com.zenlavio.factfinder.ui.components.BlueTreeTable;
import com.zenlavio.factfinder.ui.plaf.BlueFonts;
import com.jidesoft.grid.ISortableTableModel;
import com.jidesoft.grid.SortEvent;
import com.jidesoft.grid.SortableTreeTableModel;
import com.jidesoft.grid.TreeTableCellRenderer;

import java.awt.Component;
import java.util.List;

import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

/**
 * Tree-table variant that shows groups with their member transactions. Its text size can be
 * switched per tab.
 */
public class TransactionDashboardTreeTable extends BlueTreeTable implements TransactionTableConstants
{
	private final ATransactionDashboardTab tab;

	// Keep track of which font we have (small vs. large)
	private Boolean largeText = null;

	
	public TransactionDashboardTreeTable(final ATransactionDashboardTab tab)
	{
		// Store tab for the sort and text size settings.
		this.tab = tab;
		
		// By default, set the font to the large font size (style 2)
		this.setFont(BlueFonts.LARGE_HEADING_FONT2);

		// Set the default String renderer
		this.setDefaultRenderer(String.class, new TableCellRenderer()
		{
			@Override
			public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
			{
				BlueLabel label = new BlueLabel((String)value);
				// The flag is checked on every paint, so a change shows up on the next repaint.
				if (isLargeText())
					label.setFont(BlueFonts.LARGE_HEADING_FONT2);
				else
					label.fontSize(12);
				return label;
			}
		});

		// The renderers for NumberUnitsFormatter and the transaction name column are registered
		// after this call.
		TransactionTableSupport.init(this, tab);

		// Set the default renderer for NumberUnits.
		this.setDefaultRenderer(NumberUnitsFormatter.class, new NumberUnitsRenderer());

		// Set the renderer for the transaction name column.
		TransactionInfoRenderer renderer = new TransactionInfoRenderer();
		this.setDefaultRenderer(MetricToTxNameConverter.class, renderer);

		// Finally, create the mouse listener
		this.addMouseListener(new TransactionDashboardTreeTableMouseAdapter(tab));
	}

	@Override
	protected TableCellRenderer createCellRenderer()
	{
		return new TreeTableCellRenderer()
		{
			@Override
			public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
					int row, int column)
			{
				// Always disable focus
				return super.getTableCellRendererComponent(table, value, isSelected, false, row, column);
			}
		};
	}
	
	@Override
	public void sortChanged(SortEvent e)
	{
		super.sortChanged(e);
		// Sort persistence works the same way as in the flat table: the first sort column per tab
		// index, or -1 when cleared.
		SortableTreeTableModel model = (SortableTreeTableModel)getModel();
		List<?> list = model.getSortingColumns();
		if ( list.size() > 0 )
		{
			ISortableTableModel.SortItem item = (ISortableTableModel.SortItem)list.get(0);
			// 1. Update sort info
			tab.getUIConfiguration().setTxDashboardSortingColumnIndex(item.getColumn(), tab.getTabIndex());
			tab.getUIConfiguration().setTxDashboardSortingDirection(item.isAscending(), tab.getTabIndex());
		}
		else
		{
			// 2. Remove sort info
			tab.getUIConfiguration().setTxDashboardSortingColumnIndex(-1, tab.getTabIndex());
		}
	}
	
	
	public void setLargeText(boolean b)
	{
		// Changes only the in-memory value. It neither saves the preference nor repaints.
		largeText = b;
	}
	
	public boolean isLargeText()
	{
		// The value is read lazily from the UI configuration for this tab index, then cached.
		if (largeText == null)
		{
			// Load the text size preference on first use.
			boolean b=tab.getUIConfiguration().isTxDashboardLargeText(tab.getTabIndex());
			largeText = b;
		}
		return largeText;
	}
	
	@Override
	public int getRowHeight()
	{
		// Large text needs 46 px rows. Normal text uses 32 px.
		return isLargeText()?46:32;
	}
}
