/*
 * Holds the extra behavior for one BlueTable, which the table reaches through this object. init
 * installs a renderer that lets cell values supply their own component. It also adds click and
 * hover handlers for chart cells, and the hover handler records the cell that createToolTip later
 * reads. setModel finds the name and checkbox columns from row 0, keeps the row-count label
 * current and sets click-to-sort behavior. Those column indexes drive editor context, identifier
 * lookup and trace detection. The created checkboxes and filter field refilter or filter the
 * wrapped model, and the expandable-row mode changes rendering and collapsing.
 */
package com.zenlavio.factfinder.ui.util;

import com.zenlavio.factfinder.ui.charts.BlueChartPanel;
import com.zenlavio.factfinder.ui.charts.ChartDetailsPanel;
import com.zenlavio.factfinder.ui.charts.LazyLoadChart;
import com.zenlavio.factfinder.ui.charts.LineChartBuilder;
import com.zenlavio.factfinder.ui.components.BlueQuickTableFilterField;
import com.zenlavio.factfinder.ui.components.BlueTable;
import com.zenlavio.factfinder.ui.components.JLabel9;
import com.zenlavio.factfinder.ui.components.model.RefilterableTableModel;
import com.zenlavio.factfinder.ui.transactions.TransactionInfoRenderer;
import com.jidesoft.grid.BooleanCheckBoxCellEditor;
import com.jidesoft.grid.EditorContext;
import com.jidesoft.grid.HierarchicalTableComponentFactory;
import com.jidesoft.grid.ISortableTableModel;
import com.jidesoft.grid.SortableTableModel;
import com.jidesoft.grid.TableModelWrapperUtils;
import com.jidesoft.grid.TreeExpandablePanel;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.JToolTip;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableModel;

public class BlueTableSupport {
	private BlueTable table;
	
	/**
	 * Pixel height that getRowHeight always returns.
	 */
	public static final int ChartRowHeight = 75;
    private boolean showOnlySelected;
	private boolean showFactFinder;
	private BlueQuickTableFilterField qtff;
	private JCheckBox showOnlySelectedCheckBox;
	private JCheckBox showFactFinderCheckBox;
	/**
	 * Created up front so getRowCountLabel has a label to place before any model is set.
	 */
	private JLabel rowCountLabel = new JLabel9();
	private JEditorPane selectAllPanel;
	private int[] interactiveColumns;
	/**
	 * Model index of the first BlueJideNameCell column in row 0, or -1 when there is none.
	 */
	private int nameColumn;
	/**
	 * Model index of the first Boolean column in row 0, or -1 when there is none.
	 */
	private int checkboxColumn;
	private boolean expandableRows = false;
	private FullDetailsTableViewState viewState = new FullDetailsTableViewState(); 
	
	public BlueTableSupport(BlueTable t) {
		this.table = t;
	}

	/**
	 * Each call adds another renderer and more listeners, so call it once per table.
	 */
	public void init() {
        // Center the header text
        DefaultTableCellRenderer hrend = (DefaultTableCellRenderer) table.getTableHeader().getDefaultRenderer();
        hrend.setHorizontalAlignment(SwingConstants.CENTER);

        table.setDefaultCellRenderer(new DefaultTableCellRenderer() {
            @Override
            public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
                                                           boolean hasFocus, int row, int column) {
            	// In expandable mode, painting a row expands it, so every row that gets painted
            	// shows its expanded content.
            	if (expandableRows && !((BlueTable)table).isExpanded(row)) {
            		((BlueTable)table).expandRow(row);
            	}
                
                if (value == null) {
                    return super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
                } else if (value instanceof LazyLoadChart) {
                    LazyLoadChart chartPackage = (LazyLoadChart) value;
					// A chart is built anew each time the cell is painted.
					return chartPackage.createChart();
				} else if ( value instanceof BlueJideNameCell){
					// Our special common container
					BlueJideNameCell jideNameCell = (BlueJideNameCell) value;
					return jideNameCell.renderCell();
                } else if (value instanceof Component) {
                    return (Component) value;
                } else {
                    // getDefaultRenderer falls back through superclasses, so any value type finds
                    // some renderer.
                    return table.getDefaultRenderer(value.getClass()).getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
                }
            }
        });

		table.addMouseListener(new MouseAdapter() { 
			@Override
			public void mouseClicked(MouseEvent evt) {
				int row = table.rowAtPoint(evt.getPoint());
				int col = table.columnAtPoint(evt.getPoint());
				if (row == -1 || col == -1)
					return;
				Object value = table.getValueAt(row, col);
				// Only a left click on a chart cell with data opens the resizable detail view,
				// titled with the column name.
				if (value instanceof LazyLoadChart)
				{
					if (SwingUtilities.isLeftMouseButton(evt)	)	{
						LazyLoadChart chartPackage = (LazyLoadChart) value;
						if (chartPackage.hasData()) {
							JComponent c = chartPackage.createChart();
							if (c instanceof BlueChartPanel) {
								ChartDetailsPanel.showResizeable((JComponent) table, (BlueChartPanel) c, table.getColumnName(col));
							}
						}
					}
				}
			}
		});
		table.addMouseMotionListener(new MouseAdapter() {
			@Override
			public void mouseMoved(MouseEvent evt) {
				// Stored for createToolTip; -1 when the pointer is outside the rows or columns.
				mouseRow = table.rowAtPoint(evt.getPoint());
				mouseCol = table.columnAtPoint(evt.getPoint());
				Cursor cursor = Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR);
				Object value = (mouseRow == -1 || mouseCol == -1) ? null : table.getValueAt(mouseRow, mouseCol);
				if (value instanceof LazyLoadChart)
				{
					LazyLoadChart upChart = (LazyLoadChart) value;
					if (upChart.hasData()) {
						// The magnifier appears only over chart cells that have data, which marks
						// them as clickable; every other spot resets to the default cursor.
						cursor = LineChartBuilder.getMagnifierCursor();
					}
				}
				table.setCursor(cursor);
			}
		});
	}	

	public boolean hasExpandableRows() {
		return expandableRows;
	}
	
    public void updateViewState() {
        // Copies the table's current state into viewState, so getViewState always returns a fresh
        // snapshot.
        viewState.getTableState(table);
    }
    
    public FullDetailsTableViewState getViewState() {
    	updateViewState();
    	return viewState;
    }

	public void setModel(TableModel model) {
        // Reset first, then scan row 0 only, so an empty model leaves both -1. For example, row 0
        // values [name cell, Boolean, String] give nameColumn 0 and checkboxColumn 1.
        nameColumn = -1;
        checkboxColumn = -1;
        if (model.getRowCount() >= 1) {
            for (int i = 0; i < model.getColumnCount(); i++) {
                if (model.getValueAt(0, i) instanceof BlueJideNameCell) {
                    nameColumn = i;
                    break;
                }
            }
            for (int i = 0; i < model.getColumnCount(); i++) {
                if (model.getValueAt(0, i) instanceof Boolean) {
                    checkboxColumn = i;
                    break;
                }
            }
        }
		table.setMultiColumnSortable(false);
		// A listener is added on every call, and earlier models keep theirs.
		if (model instanceof AbstractTableModel) {
			// keep the row count label up to date
			((AbstractTableModel) model).addTableModelListener(new TableModelListener() {
				@Override
				public void tableChanged(TableModelEvent tmle) {
					updateRowCountText();
				}
			});
		}

		// Deferred until already-queued events have run; if the table still has no sortable model
		// then, no handler is installed.
		SwingUtilities.invokeLater(new Runnable() {

			@Override
			public void run() {
				// Clicking a sorted ascending column reverses it; otherwise sort ascending.
				final SortableTableModel sortableTableModel = (SortableTableModel) table.getSortableTableModel2();
				if (sortableTableModel != null) {
					sortableTableModel.setSortOrderHandler(new SortableTableModel.SortOrderHandler() {

						@Override
						public void toggleSortOrder(int column, boolean multiColumn) {
							// A header click reverses a column that is sorted ascending; an
							// unsorted or descending column gets a fresh single-column ascending
							// sort. The multiColumn flag is ignored.
							if (sortableTableModel.isColumnSorted(column) && sortableTableModel.isColumnAscending(column)) {
								sortableTableModel.reverseColumnSortOrder(column);
							} else {
								table.sortColumn(column, true, true);
							}
						}
					});
				}
			}
		});

	}

	public boolean isShowOnlySelected() {
		return showOnlySelected;
	}

	public void updateRowCountText()
	{
		rowCountLabel.setText(BlueTableUtils.getRowCountText(table.getModel(), getTotalRowCount()));
	}

	/**
	 * Counts rows in the model beneath the sortable wrapper rather than the rows in view, and
	 * returns 0 when either model is missing.
	 */
	public int getTotalRowCount() {
		ISortableTableModel sortableModel = table.getSortableTableModel2();
		if (sortableModel == null) // Can happen
			return 0;
		TableModel model = TableModelWrapperUtils.getActualTableModel(sortableModel);
		return model == null ? 0 : model.getRowCount();
	}

	public JCheckBox createSelectOnlyCheckbox(String checkBoxText) {
		showOnlySelectedCheckBox = new JCheckBox(checkBoxText);
		showOnlySelectedCheckBox.addChangeListener(new ChangeListener() {
			@Override
			public void stateChanged(ChangeEvent e) {
				// JCheckBox change events also fire on rollover and press, so the refilter runs
				// only when the selected state really differs.
				if (showOnlySelectedCheckBox.isSelected() != isShowOnlySelected()) {
					// Assumes the table model is a SortableTableModel wrapping a
					// RefilterableTableModel; any other shape throws ClassCastException.
					setShowOnlySelected(showOnlySelectedCheckBox.isSelected());
					((RefilterableTableModel) ((SortableTableModel) table.getModel()).getActualModel()).refilter();
					if (expandableRows) {
						table.collapseAllRows();
					}
				}
			}
		});
		return showOnlySelectedCheckBox;
	}

	/**
	 * mouseCol and mouseRow start at 0, so before any mouse move createToolTip reads cell (0,0).
	 */
	private int mouseCol;

	private int mouseRow;

	/**
	 * Name cells supply their own tooltip. Otherwise the cell is rendered again, unselected and
	 * unfocused, just to get its component. A tree expandable panel is unwrapped first, and only a
	 * TransactionInfoRenderer yields a tooltip; every other case returns null.
	 */
	public JToolTip createToolTip() {
		if (mouseRow == -1 || mouseCol == -1)
			return null;
		Object value = table.getValueAt(mouseRow, mouseCol);
		if (value instanceof BlueJideNameCell) {
			BlueJideNameCell nameCell = (BlueJideNameCell)value;
			return nameCell.createToolTip((JComponent) table);
		} else {
			TableCellRenderer cellRenderer = table.getCellRenderer(mouseRow, mouseCol);
			if (cellRenderer != null) {
				Component nextComponent = cellRenderer.getTableCellRendererComponent((JTable) table, value, false, false,
						mouseRow, mouseCol);
				if (nextComponent instanceof TreeExpandablePanel) {
					nextComponent = ((TreeExpandablePanel) nextComponent).getActualRenderer();
				}
				if (nextComponent instanceof TransactionInfoRenderer) {
					TransactionInfoRenderer panel = (TransactionInfoRenderer) nextComponent;
					return panel.createToolTip();
				}
			}
		}
		return null;
	}
	
	/**
	 * The indexes are positions in the column model, in view order. The click and motion adapters
	 * are separate instances, and each call adds two more.
	 */
	public void setInteractiveColumns(int[] interactiveColumns) {
		this.interactiveColumns = interactiveColumns;
		for (int i : interactiveColumns) {
			table.getColumnModel().getColumn(i).setCellEditor(new InteractiveCellEditor());
		}
		table.addMouseListener(new InteractiveTableMouseAdapter(table));
		table.addMouseMotionListener(new InteractiveTableMouseAdapter(table));
	}
	
	public EditorContext getEditorContextAt(int rowIdx, int colIdx) {
		// colIdx is a view index, converted before comparing with the model-based checkboxColumn;
		// a null cell gets no checkbox context.
		if (table.convertColumnIndexToModel(colIdx) == checkboxColumn &&
				table.getValueAt(rowIdx, colIdx) != null) {
			return BooleanCheckBoxCellEditor.CONTEXT;
		} 
		
		return null;
	}

    public void setShowOnlySelected(boolean showOnlySelected) {
        this.showOnlySelected = showOnlySelected;
    }

    public int getRowHeight() {
    	return ChartRowHeight;
    }

	/**
	 * The editor follows the pointer. Moving to another cell drops the current editor without
	 * committing it, and editing starts in the new cell if the model beneath the wrappers says
	 * that cell is editable.
	 */
	public void possiblySwitchCellEditors(MouseEvent e) {
		Point p = e.getPoint();
		if (p == null)
			return;
		int rowIndex = table.rowAtPoint(p);
		int colIndex = table.columnAtPoint(p);
		if (rowIndex != table.getEditingRow() || colIndex != table.getEditingColumn()) {
			table.removeEditor();
			if (rowIndex == -1 || colIndex == -1)
				return;
			// Row and column are converted to model indexes because the check goes to the model
			// beneath the sorting and filtering wrappers.
			if (TableModelWrapperUtils.getActualTableModel(table.getModel()).isCellEditable(table.convertRowIndexToModel(rowIndex), table.convertColumnIndexToModel(colIndex))) {
				table.editCellAt(rowIndex, colIndex);
			}
			
		}
	}

	/** 
	 * Enables expandable rows, using the given component factory for the expanded content.
	 */
	public void enableExpandedRows(HierarchicalTableComponentFactory factory) {
		expandableRows = true;
		table.setComponentFactory(factory);
		// Hierarchical column -1 and disabled double click mean rows are expanded only by the
		// renderer path in init, not by user toggles.
		table.setHierarchicalColumn(-1);
		table.setDoubleClickEnabled(false);
	}

	public void expandAllRows() {
		table.expandAllRows();		
	}

	/**
	 * Returns false when nothing is being edited or the editing cell is out of range, for example
	 * after rows are removed. Otherwise it refreshes an interactive cell and returns true; it
	 * never removes the editor itself.
	 */
	public boolean removeEditorImpl() {
		if (!table.isEditing()) {
			return false;
		}
		if (table.getEditingRow() < 0 || table.getEditingRow() >= table.getRowCount() ||
				table.getEditingColumn() < 0 || table.getEditingColumn() >= table.getColumnCount()) {
			return false;
		}
		if (table.getValueAt(table.getEditingRow(), table.getEditingColumn()) instanceof InteractiveCell) {
			((InteractiveCell) table.getValueAt(table.getEditingRow(), table.getEditingColumn())).refreshUI();
		}
		return true;
	}

	/**
	 * Uses the table passed in, not the field. Unlike the select-only box, no state check precedes
	 * the refilter, so each ChangeEvent the box fires triggers one.
	 */
	public JCheckBox createShowFactFinderCheckbox(final BlueTable table, String checkBoxText) {
		showFactFinderCheckBox = new JCheckBox(checkBoxText);
		showFactFinderCheckBox.addChangeListener(new ChangeListener() {
			@Override
			public void stateChanged(ChangeEvent e) {
				setShowFactFinder(showFactFinderCheckBox.isSelected());
				((RefilterableTableModel) ((SortableTableModel) table.getModel()).getActualModel()).refilter();
			}
		});
		return showFactFinderCheckBox;
	}

    public boolean isShowFactFinder() {
		return showFactFinder;
	}

	public void setShowFactFinder(boolean showFactFinder) {
		this.showFactFinder = showFactFinder;
	}

	public int getNameColumn() {
		return nameColumn;
	}

	public int getCheckboxColumn() {
		return checkboxColumn;
	}

	public BlueQuickTableFilterField getQtff() {
		return qtff;
	}

	public JCheckBox getShowFactFinderCheckBox() {
		return showFactFinderCheckBox;
	}

	public JCheckBox getShowOnlySelectedCheckBox() {
		return showOnlySelectedCheckBox;		
	}

	public BlueQuickTableFilterField createFilterField(TableModel model, int[] columnsToIndex) {
		// Kept in qtff so getQtff returns the latest field.
		qtff = new BlueQuickTableFilterField(model, columnsToIndex);
		qtff.setTable(table);
		return qtff;
	}
	
	public JLabel getRowCountLabel() {
		return rowCountLabel;
	}

	/**
	 * Does nothing when the identifier is not found; otherwise scrolls to that row and selects
	 * only it.
	 */
	public void scrollIdentifierToVisible(int id) {
		int rowForIdentifier = getRowForIdentifier(id);
		if (rowForIdentifier != -1) {
			table.scrollRowToVisible(rowForIdentifier);
			table.setRowSelectionInterval(rowForIdentifier, rowForIdentifier);
		}
	}
	
	/**
	 * Linear scan over view rows that returns the first match as a view row index. nameColumn is a
	 * model index, so it is converted to a view column for getValueAt.
	 */
	public int getRowForIdentifier(int id) {
		if (nameColumn == -1)
			return -1;
		for (int row = 0; row < table.getRowCount(); row++) {
			Object cellValue = table.getValueAt(row, table.convertColumnIndexToView(nameColumn));
			if (cellValue instanceof BlueJideNameCell) {
				BlueJideNameCell nameCell = (BlueJideNameCell) cellValue;
				if (nameCell.getIdentifier() == id) {
					return row;
				}
			}
		}
		return -1;
	}
	
	public boolean hasTraces() {
		// Decided by row 0 only; an empty table or no name column gives false.
		return nameColumn != -1 && table.getRowCount() > 0
				&& table.getValueAt(0, table.convertColumnIndexToView(nameColumn)) instanceof CanHaveTraces;
	}
}
