/*
 * Read-only table model that lays a flat list of properties into side-by-side Property/Value
 * column pairs, filling each pair top to bottom before moving to the next. Values are set by key
 * through a map. Value changes and removeAllKeys fire a data-changed event, but while
 * notifications are suspended they only mark one deferred event for resumeNotifications.
 */
package com.zenlavio.factfinder.ui.components.model;

import java.util.ArrayList;
import java.util.HashMap;

import javax.swing.table.AbstractTableModel;

public class DetailsTableModel extends AbstractTableModel {

    private boolean suspendNotifications = false;
    private boolean modelChanged = false;
    private int propertyColumnCount = 1;
    private ArrayList<DetailsProperty> propertyList = new ArrayList<DetailsProperty>();
    /**
     * Keyed lookup into propertyList; adding an existing key again appends a second list entry,
     * while the map points only at the newest one.
     */
    private HashMap<String,DetailsProperty> map = new HashMap<String,DetailsProperty>();

    public DetailsTableModel() {
        this(1);
    }

    public DetailsTableModel(int propertyColumnCount) {
        this.setPropertyColumnCount(propertyColumnCount);
    }

    public void addKey(String key, int category, int index) {
        DetailsProperty entity = new DetailsProperty(key, category, index);
        propertyList.add(entity);
        map.put(key, entity);
    }

    public void setValue(String key, String value, int category, int index) {
        addKey(key, category, index);
        setValue(key, value);
    }

    public void setValue(String key, int value) {
        setValue(key, String.valueOf(value));
    }

    /**
     * A null value is ignored and fires no event; a key that was never added throws
     * RuntimeException.
     */
    public void setValue(String key, String value) {
        if (value != null) {
            DetailsProperty e = map.get(key);
            if (e == null)
                throw new RuntimeException("missing property for key: " + key);
            e.setValue(value);

            fireModelChanged();
        }
    }

    public void setPropertyColumnCount(int columnCount) {
        if (columnCount != propertyColumnCount) {
            this.propertyColumnCount = columnCount;
            fireTableStructureChanged();
        }
    }

    public int getPropertyColumnCount() {
        return this.propertyColumnCount;
    }

    public int getColumnCount() {
        // Each property column is a name column plus a value column, so two property columns give
        // four table columns.
        return this.propertyColumnCount * 2;
    }

    public Class<?> getColumnClass(int aColumn) {
        return String.class;
    }

    public String getColumnName(int aColumn) {
        String colText;
        // Even columns are names and odd ones values; column 3 gives Value plus 3/2+1, so Value2.
        if ((aColumn & 0x01) == 0) {
            colText = "Property";
        }
        else {
            colText = "Value";
        }
        int propertyColumnIndex = (aColumn / 2);
        return colText + (propertyColumnIndex + 1);
    }

    /**
     * Returns false, this model is read only.
     * @param rowIndex
     * @param columnIndex
     */
    public boolean isCellEditable(int rowIndex,
                                  int columnIndex) {
        return false;
    }

    /**
     * Set value method is not used since the model is read/only
     * @param aValue
     * @param rowIndex
     * @param columnIndex
     */
    public void setValueAt(Object aValue,
                           int rowIndex,
                           int columnIndex) {
    }

    public int getRowCount() {
        return getRowsPerColumn();
    }

    public int getRowsPerColumn() {
        // Ceiling division: 7 properties over 3 column pairs gives 7/3 = 2, plus 1 for the
        // remainder, so 3 rows.
        return (propertyList.size() / getPropertyColumnCount()) + ((propertyList.size() % getPropertyColumnCount()) > 0 ? 1 : 0);
    }

    public Object getValueAt(int rowIndex, int columnIndex) {
        // Pair p starts at list index rows*p: with 3 rows, row 1 of column 2 or 3 maps to entry 4.
        // Both columns of a pair return the same DetailsProperty object, and indices past the end
        // give an empty string.
        int colRepeats = getRowsPerColumn() * (columnIndex / 2);
        int valueRowIndex = colRepeats + rowIndex;
        if (valueRowIndex > propertyList.size() - 1)
            return "";
        return propertyList.get(valueRowIndex);
    }

    public int getCategory(int aRowIndex) {
        return propertyList.get(aRowIndex).getCategory();
    }

    public void removeAllKeys() {
        propertyList.clear();
        map.clear();
        fireModelChanged();
    }

    protected void fireModelChanged() {
        if (isSuspendNotifications()) {
            modelChanged = true;
        }
        else {
            fireTableDataChanged();
        }
    }

    public boolean isSuspendNotifications() {
        return suspendNotifications;
    }

    public void suspendNotifications() {
        suspendNotifications = true;
    }


    /**
     * Fires at most one data-changed event for any number of changes made while suspended; the
     * pending flag is cleared even when notifications were not suspended.
     */
    public void resumeNotifications() {
        if (suspendNotifications) {
            suspendNotifications = false;
            if (modelChanged) {
                fireTableDataChanged();
            }
        }
        modelChanged = false;
    }
}
