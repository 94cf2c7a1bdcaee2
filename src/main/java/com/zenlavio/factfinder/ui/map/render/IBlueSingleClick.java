package com.zenlavio.factfinder.ui.map.render;

import com.zenlavio.factfinder.model.ModelElement;
import com.zenlavio.factfinder.ui.map.ABlueAppMap;

/**
 * Interface for cell renderers that have a click response to SINGLE-CLICK.
 */
public interface IBlueSingleClick
{
   /**
    * Receives the clicked element, which the implementation may ignore.
    */
   void singleClickAction(ModelElement element, ABlueAppMap blueAppMap);
}
