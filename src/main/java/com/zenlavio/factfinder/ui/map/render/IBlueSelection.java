package com.zenlavio.factfinder.ui.map.render;

import com.zenlavio.factfinder.ui.map.ABlueAppMap;

/**
 * Interface for cell renderers that have a click response to SELECTION.
 */
public interface IBlueSelection
{
   /**
    * Called when the renderer's element becomes selected on the given map.
    */
   void selectionAction(ABlueAppMap blueAppMap);
}
