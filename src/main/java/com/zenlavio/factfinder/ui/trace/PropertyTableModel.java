package com.zenlavio.factfinder.ui.trace;

import com.zenlavio.factfinder.ui.components.AbstractPropertyTableElement;
import com.jidesoft.grid.CellSpan;
import com.jidesoft.grid.MultiValuedMap;
import com.jidesoft.grid.SpanModelEvent;
import com.jidesoft.grid.SpanModelListener;
import com.jidesoft.grid.SpanTableModel;

import java.util.HashMap;

import javax.swing.table.AbstractTableModel;

/**
 * Read-only three-column model with JIDE cell spans. getValueAt returns the whole row element
 * whatever the column.
 */
public class PropertyTableModel extends AbstractTableModel implements SpanTableModel {
    private boolean _cellSpanOn = true;	

    /**
     * Master spans are keyed by their top-left cell. The slave map keys every other covered cell
     * to its span. Overlapping spans are not prevented, so a cell may map to several, and lookups
     * take the first.
     */
    private HashMap _masterCellSpans = new HashMap();
    private MultiValuedMap _slaveCellSpans = new MultiValuedMap();

    private AbstractPropertyTableElement[] values;
    private boolean hasClientData;
    private boolean hasServerData;

    public PropertyTableModel(AbstractPropertyTableElement[] values, boolean hasClientData, boolean hasServerData) {
        this.values = values;
        this.hasClientData = hasClientData;
        this.hasServerData = hasServerData;
    }
    
    public boolean isClientAndServer() {
        return hasServerData && hasClientData;
    }
    
    public boolean isClientOnly() {
        return hasClientData && !hasServerData;
    }
    
    public boolean isServerOnly() {
        return hasServerData && !hasClientData;
    }
    
    public boolean hasClientData() {
        return hasClientData;
    }
    
    public boolean hasServerData() {
        return hasServerData;
    }    
    
    @Override
    public int getColumnCount() {
        return 3;
    }

    @Override
    public Class<?> getColumnClass(int columnIndex) {
        return String.class;
    }

    @Override
    public String getColumnName(int column) {
        // Column 0 is "Property", and columns 1 and 2 are both "Value".
        if (column < 1) {
            return "Property";
        } else {
            return "Value";
        }
    }

    /**
     * Edits are ignored, matching isCellEditable returning false.
     */
    @Override
    public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
    }

    public int getCategory(int rowIndex) {
        return values[rowIndex].getCategory();
    }

    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {
        return values[rowIndex];
    }

    public Class<?> getCellClassAt(int row, int column) {
        return String.class;
    }

    @Override
    public boolean isCellEditable(int rowIndex, int columnIndex) {
        return false;
    }

    @Override
    public int getRowCount() {
        return values.length;
    }

    /**
     * The master lookup runs before the slave lookup. A clone is returned rather than the stored
     * span.
     */
    public CellSpan getCellSpanAt(int row, int column) {
        CellSpan cellSpan = (CellSpan) _masterCellSpans.get(new RowColumnKey(row, column));
        if (cellSpan == null) {
            cellSpan = (CellSpan) _slaveCellSpans.get(new RowColumnKey(row, column), 0);
        }
        return (cellSpan == null) ? null : (CellSpan) cellSpan.clone();
    }

    /**
     * Adds a span to a cell. Note that the default implementation does not prevent overlapped cells from being spanned.
     * 
     * @param span
     *            the CellSpan object.
     */
    public void addCellSpan(CellSpan span) {
        // ignore spans covering a single cell.
        if (span.getRowSpan() <= 1 && span.getColumnSpan() <= 1) {
            return;
        }

        RowColumnKey key = new RowColumnKey(span.getRow(), span.getColumn());
        // An existing span at the same top-left is removed first so its slave entries do not
        // linger.
        if (_masterCellSpans.get(key) != null) {
            removeCellSpan(span.getRow(), span.getColumn());
        }
        _masterCellSpans.put(key, span);
        // Registers every covered cell except the top-left. Example: a span at (2,0) covering 2
        // rows and 3 columns adds slaves (2,1), (2,2), (3,0), (3,1) and (3,2).
        for (int row = 0; row < span.getRowSpan(); row++) {
            int i = row + span.getRow();
            for (int col = 0; col < span.getColumnSpan(); col++) {
                int j = col + span.getColumn();
                if (row != 0 || col != 0) {
                    RowColumnKey slaveKey = new RowColumnKey(i, j);
                    _slaveCellSpans.add(slaveKey, span);
                }
            }
        }
        fireTableSpanAdded(span);
    }

    /**
     * Removes a span from a cell. If the cell is not a master cell, nothing will happen.
     * 
     * @param row
     *            row
     * @param column
     *            column
     * 
     */
    public void removeCellSpan(int row, int column) {
        // Only a master position removes anything. Its slave entries are removed for that span
        // alone.
        RowColumnKey key = new RowColumnKey(row, column);
        CellSpan span = (CellSpan) _masterCellSpans.get(key);
        if (span == null) {
            return;
        }
        _masterCellSpans.remove(key);
        for (int i = 0; i < span.getRowSpan(); i++) {
            int theRow = i + span.getRow();
            for (int j = 0; j < span.getColumnSpan(); j++) {
                int theColumn = j + span.getColumn();
                if (i != 0 || j != 0) {
                    RowColumnKey slaveKey = new RowColumnKey(theRow, theColumn);
                    _slaveCellSpans.remove(slaveKey, span);
                }
            }
        }
        fireTableSpanRemoved(span);
    }

    /**
     * Removes all cell spans.
     */
    public void removeAllCellSpans() {
        _masterCellSpans.clear();
        _slaveCellSpans.clear();
        fireTableSpanChanged();
    }

    /**
     * Gets the value of the cellSpanOn.
     * 
     * @return the cellSpanOn
     */
    @Override
    public boolean isCellSpanOn() {
        return _cellSpanOn;
    }

    /**
     * Sets the value of the cellSpanOn.
     * 
     * @param cellSpanOn
     *            the cellSpanOn to set
     */
    public void setCellSpanOn(boolean cellSpanOn) {
        // Fires only on an actual change.
        if (_cellSpanOn != cellSpanOn) {
            _cellSpanOn = cellSpanOn;
            fireTableDataChanged();
        }
    }

    /**
     * Adds a listener to the list that's notified each time a change to the span model occurs.
     * 
     * @param listener
     *            the SpanModelListener
     */
    public void addSpanModelListener(SpanModelListener listener) {
        listenerList.add(SpanModelListener.class, listener);
    }

    /**
     * Removes a listener from the list that's notified each time a change to the span model occurs.
     * 
     * @param listener
     *            the SpanModelListener
     */
    public void removeSpanModelListener(SpanModelListener listener) {
        listenerList.remove(SpanModelListener.class, listener);
    }

    /**
     * Returns an array of all the span mode listeners registered on this model.
     * 
     * @return all of the <code>SpanModelListeners</code> added or an empty array if no listeners have been added
     * 
     * @see #addSpanModelListener
     */
    public SpanModelListener[] getSpanModelListeners() {
        return (SpanModelListener[]) listenerList.getListeners(SpanModelListener.class);
    }

    /**
     * The data-changed event follows so the table repaints every cell after a bulk span change.
     */
    public void fireTableSpanChanged() {
        fireTableSpanChanged(new SpanModelEvent(this));
        fireTableDataChanged();
    }

    /**
     * Every covered cell, the top-left included, is reported as updated so the whole area
     * repaints.
     */
    public void fireTableSpanAdded(CellSpan span) {
        fireTableSpanChanged(new SpanModelEvent(this, span, 1));
        for (int i = 0; i < span.getRowSpan(); i++) {
            int row = i + span.getRow();
            for (int j = 0; j < span.getColumnSpan(); j++) {
                int col = j + span.getColumn();
                fireTableCellUpdated(row, col);
            }
        }
    }

    public void fireTableSpanRemoved(CellSpan span) {
        fireTableSpanChanged(new SpanModelEvent(this, span, -1));
        for (int i = 0; i < span.getRowSpan(); i++) {
            int row = i + span.getRow();
            for (int j = 0; j < span.getColumnSpan(); j++) {
                int col = j + span.getColumn();
                fireTableCellUpdated(row, col);
            }
        }
    }

    /**
     * Notifies all listeners that a span change has occured.
     * 
     * @param e
     *            the SpanModelEvent
     * 
     * @see EventListenerList
     */
    public void fireTableSpanChanged(SpanModelEvent e) {
        // Guaranteed to return a non-null array
        Object[] listeners = listenerList.getListenerList();
        // Process the listeners last to first, notifying
        // those that are interested in this event
        for (int i = listeners.length - 2; i >= 0; i -= 2) {
            // The listener list holds class and listener pairs, and only SpanModelListener pairs
            // are notified.
            if (listeners[i] == SpanModelListener.class) {
                ((SpanModelListener) listeners[i + 1]).spanChanged(e);
            }
        }
    }    
    
}
