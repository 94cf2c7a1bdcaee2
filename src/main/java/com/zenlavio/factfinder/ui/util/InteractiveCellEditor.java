/*
 * Edits a table cell by handing back the cell's value as the editor when that value is itself a
 * Component.
 */
package com.zenlavio.factfinder.ui.util;

import java.awt.Component;
import java.util.EventObject;

import javax.swing.AbstractCellEditor;
import javax.swing.JTable;
import javax.swing.table.TableCellEditor;

/**
 * A table cell editor that can reuse the rendering component
 */
public class InteractiveCellEditor extends AbstractCellEditor implements TableCellEditor
{
  @Override
  public boolean shouldSelectCell( EventObject anEvent )
  {
    // Returning false leaves the table's row selection unchanged when editing starts.
    return false;
  }

  @Override
  public Object getCellEditorValue()
  {
    return null;
  }

  @Override
  public Component getTableCellEditorComponent( JTable table, Object value, boolean isSelected, int row, int column )
  {
    if( value instanceof Component )
    {
      return (Component)value;
    }
    // Values that are not Components yield no editor component.
    return null;
  }
}
