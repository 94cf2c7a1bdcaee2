package com.zenlavio.factfinder.ui.util;

import com.zenlavio.factfinder.ui.components.BlueTable;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/**
 * Forwards mouse movements to the table to handle show the interactive component in the correct cell.
 * Without this, the interactive component is added/removed on mouse enter/exit instead of mouse over.
 */
public class InteractiveTableMouseAdapter extends MouseAdapter
{
  BlueTable table;
  
  public InteractiveTableMouseAdapter( BlueTable table )
  {
    this.table = table;
  }
  
  /**
   * All four mouse events make the same call. The table decides from the event position which cell
   * should hold the interactive component.
   */
  @Override
  public void mouseMoved( MouseEvent evt )
  {
    table.possiblySwitchCellEditors( evt );
  }
  
  @Override
  public void mouseClicked( MouseEvent evt )
  {
    table.possiblySwitchCellEditors( evt );
  }
  
  @Override
  public void mouseEntered( MouseEvent evt )
  {
    table.possiblySwitchCellEditors( evt );
  }
  
  @Override
  public void mouseExited( MouseEvent evt )
  {
    table.possiblySwitchCellEditors( evt );
  }
}
