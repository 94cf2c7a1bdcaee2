package com.zenlavio.factfinder.ui.menu;

import com.zenlavio.factfinder.ui.map.ABlueAppMap;
import com.zenlavio.factfinder.ui.map.attraction.Attraction;

/**
 * Displays a short context menu after a user clicks on an attraction in the alerts list.
 *
 */
public class AlertsListContextMenu extends ABlueAppMapContextMenu {
  /**
   * Extenders run last, so their items follow the edit and copy items.
   */
  public AlertsListContextMenu( ABlueAppMap appMap, Attraction clickedAttraction ) {
    super( appMap );
    addEditAlertIfApplicable( clickedAttraction );
    addCopyToClipboard( clickedAttraction.getFocusText() );
    runExtenders( clickedAttraction );
  }
}
