package com.zenlavio.factfinder.ui.util;

import com.zenlavio.factfinder.ui.components.BlueTable;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/**
 * This class is a mouse "adapter" that removes the editor when the mouse has exited the table.
 */
public class EditorExitedListener extends MouseAdapter
{
  private final BlueTable table;
  
  public EditorExitedListener(BlueTable table)
  {
    this.table = table;
  }
  
  /**
   * This overridden method removes the editor if it was visible and the mouse exits the table.
   */
  @Override
  public void mouseExited( MouseEvent e ) 
  {
    // Removes the editor on every exit, whether or not one is showing. A pending edit is not
    // committed first.
    this.table.removeEditor();
  }
}
