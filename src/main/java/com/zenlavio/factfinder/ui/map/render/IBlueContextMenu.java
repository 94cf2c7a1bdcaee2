package com.zenlavio.factfinder.ui.map.render;

import com.zenlavio.factfinder.ui.map.ABlueAppMap;

import javax.swing.JPopupMenu;

/**
 * Interface for cell renderers that have a context menu.
 */
public interface IBlueContextMenu
{
   /**
    * Returns the contextMenu for this node. The map passed-in is used to access the map-level state (for the app) useful in the
    * context menu.
    */
   JPopupMenu getContextMenu(ABlueAppMap blueAppMap);
}
