package com.zenlavio.factfinder.ui.mvc;

import javax.swing.event.TableModelEvent;
import javax.swing.table.AbstractTableModel;

/**
 * A TableModel that stores the data in a ListModel, which is the actual thing listened to.
 */
public abstract class ValueObjectTableModel<T> extends AbstractTableModel implements ListListener {
  /**
   * Each row is one list item; the column count and how cells are drawn are left to subclasses.
   */
  private ValueObjectListModel<T> viewModel;

  // Prevent circular references.
  private boolean inListChanged = false;

  public ValueObjectTableModel(ValueObjectListModel<T> viewModel) {
    this.viewModel = viewModel;
  }

  public void dispose() {
    // This also disposes the list model, which other holders of it may still be using.
    viewModel.dispose();
  }

    /*
    * -----------------------------------------------------------------------------------------------------------------
    *                                      Utilities to send proper events
    * -----------------------------------------------------------------------------------------------------------------
    */

  /**
   * The viewModel has changed, informing tables, etc. to handle it.
   */
  public void listChanged() {
    // fireTableDataChanged arrives in fireTableChanged as an all-columns update, so it is first
    // routed back through the list model.
    fireTableDataChanged();
  }

  /**
   * Pass data changes to our list data model.
   *
   * @param e the data changes.
   */
  public void fireTableChanged(TableModelEvent e) {
    // Apart from a column-0 update, an event outside a list notification goes to the list model
    // first, so every ListListener hears of it. It reaches table listeners when the list model
    // calls listChanged back, or on resume if notifications are suspended.
    if (!inListChanged &&
        (e.getColumn() != 0
            || e.getType() != TableModelEvent.UPDATE)) {
      // Protect from circular calls between list model and
      // the table model.
      try {
        inListChanged = true;
        // Through listChanged, this call re-enters fireTableChanged. The flag then sends that
        // nested event to the table listeners instead of looping.
        viewModel.fireListChanged();
      } finally {
        inListChanged = false;
      }
    } else {
      super.fireTableChanged(e);
    }
  }

  public void suspendNotifications() {
    viewModel.suspendNotifications();
  }

  public void resumeNotifications() {
    viewModel.resumeNotifications();
  }

    /*
    * -----------------------------------------------------------------------------------------------------------------
    *                                      Implement most of the TableModel methods.
    * -----------------------------------------------------------------------------------------------------------------
    */

  /**
   * Utility function for accessing the frequent table model asset objects.
   */
  public ValueObjectListModel<T> getViewModel() {
    return viewModel;
  }

  /**
   * An extra method for adding rows.
   */
  public void addRow(T newRow) {
    viewModel.add(newRow);
  }

  /**
   * Convenience for removing all rows at once.
   */
  public void removeAll() {
    viewModel.removeAll();
  }

  /**
   * @return the number of rows that would be shown in a table.
   */
  public int getRowCount() {
    return viewModel.getCount();
  }

  /**
   * @param rowIndex    the index of the row for the value to be returned
   * @param columnIndex the index of the column for the value to be returned
   * @return Gets the user object from the viewModel directly.
   */
  public Object getValueAt(int rowIndex, int columnIndex) {
    // The column is ignored, so every cell receives the whole row object and the renderer picks
    // what to show.
    return viewModel.get(rowIndex);
  }


  public void setValueAt(Object value, int row, int col) {
    // Editing is not supported.
  }
}
