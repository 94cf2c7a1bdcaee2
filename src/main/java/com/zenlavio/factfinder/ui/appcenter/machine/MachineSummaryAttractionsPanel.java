/*
 * Fills the alerts sidebar of the machine summary. A double click opens the app explorer on the
 * selected machine's machine-list policy and selects the clicked alert there. A right click offers
 * a menu that works on the app center's selected machine.
 */
package com.zenlavio.factfinder.ui.appcenter.machine;

import com.zenlavio.factfinder.model.policy.ApplicationPolicy;
import com.zenlavio.factfinder.ui.appcenter.AppCenter;
import com.zenlavio.factfinder.ui.map.ABlueAppMap;
import com.zenlavio.factfinder.ui.map.attraction.Attraction;
import com.zenlavio.factfinder.ui.map.attraction.AttractionsPanel;
import com.zenlavio.factfinder.ui.menu.ABlueAppMapContextMenu;
import com.zenlavio.factfinder.ui.menu.ABlueContextMenu;

import javax.swing.SwingUtilities;

/**
 * This class defines the content of the Machine Summary Alerts Table
 */
public class MachineSummaryAttractionsPanel extends AttractionsPanel {

  public MachineSummaryAttractionsPanel(AppCenter appCenter) {
    super(appCenter);
  }

  /**
   * Alert clicked -
   * Open the app explorer for the selected Machine with its MachineListPolicy, then select the alert in that explorer
   */
@Override protected void handleDoubleClick(final Attraction attraction) {
    // The policy is final so that the deferred task below can use the same policy object that was
    // passed to the explorer.
    final ApplicationPolicy appPolicy = appCenter.getSelectedMachine().makeMachineListPolicy();

    appCenter.getOwningFrame().showAppExplorer(appPolicy, appCenter.getModelGraph());

    // Selecting is queued as a later event on the Swing thread, so it runs after the explorer has
    // been opened by the call above.
    SwingUtilities.invokeLater(new Runnable() {
      public void run() {
        selectAlertInExplorer(appPolicy, attraction);
      }
    });
  }

  protected ABlueContextMenu getContextMenu(Attraction attraction) {
    return new MachineSummaryAlertsContextMenu(appCenter.getAppMap(), attraction);
  }

  private class MachineSummaryAlertsContextMenu extends ABlueAppMapContextMenu {

    public MachineSummaryAlertsContextMenu(ABlueAppMap appMap, Attraction attraction) {
      super(appMap);
      // The explore item uses the app center's selected machine, not anything taken from the
      // attraction; the remaining items and extenders do use the attraction.
      add(exploreMachineInMachineView(appCenter.getSelectedMachine()));
      addEditAlertIfApplicable(attraction);
      addCopyToClipboard(attraction.getFocusText());
      runExtenders(attraction);
    }
  }
}
