/*
 * Builds the alerts panel, map and summary pane of the machine summary around one machine, and
 * keeps them on the same machine when it changes. Whether the pane is still valid depends on the
 * app center's current selection, not on the stored machine.
 */
package com.zenlavio.factfinder.ui.appcenter.machine;

import com.zenlavio.factfinder.model.Machine;
import com.zenlavio.factfinder.ui.appcenter.AppCenter;
import com.zenlavio.factfinder.ui.appcenter.AppCenterAppMap;
import com.zenlavio.factfinder.ui.appcenter.AppCenterContentPane;
import com.zenlavio.factfinder.ui.appcenter.AppCenterSummaryPane;
import com.zenlavio.factfinder.ui.map.attraction.AttractionsPanel;
import com.zenlavio.factfinder.ui.report.ReportType;

/**
 * This class defines the content of a machineSummary, which consists of a sidebar
 * for alerts or details and a content pane for the map
 */
public class MachineSummaryContentPane extends AppCenterContentPane {

  private Machine machine;

  public MachineSummaryContentPane(AppCenter appCenter, Machine machine) {
    super(appCenter);
    this.machine = machine;
  }

  /**
   * {@inheritDoc}
   */
  protected AttractionsPanel buildAttractionsPanel(AppCenter appCenter) {

    return new MachineSummaryAttractionsPanel(appCenter);
  }

  protected AppCenterAppMap buildAppMap(AppCenter appCenter) {
    return new MachineSummaryAppMap(appCenter, machine);
  }

  protected AppCenterSummaryPane buildSummaryPane(AppCenter appCenter) {
    return new MachineSummarySummaryPane(appCenter, machine);
  }

  /**
   * The report type is never checked: any type gives true as long as a machine is held, and false
   * when the field is null.
   */
  public boolean hasAppForReports(ReportType reportType) {
    // All reports are supported on the Machine view
    return machine != null;
  }

  public void setMachine(Machine newMachine) {
    // This is an identity check, so passing the machine already held does nothing and triggers no
    // relayout. The casts below assume the map and summary pane were built by buildAppMap and
    // buildSummaryPane in this class.
    if (newMachine != machine) {
      machine = newMachine;
      ((MachineSummaryAppMap) getAppMap()).setMachine(machine);
      ((MachineSummarySummaryPane) getSummaryPane()).setMachine(machine);
    }
  }

  @Override
  public boolean isStillValid() {
    return appCenter.getSelectedMachine() != null;
  }

  public Machine getMachine() {
    return machine;
  }
}
