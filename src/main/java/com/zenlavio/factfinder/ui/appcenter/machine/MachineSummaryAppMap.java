/*
 * Shows the map of one machine's machine-list application inside the app center, with its own
 * background colors, edit mode and popup mode. The constructor and setMachine both fetch that
 * application from the machine. setMachine also passes the application and the focused machine to
 * the model mapper, then queues a relayout instead of redrawing at once.
 */
package com.zenlavio.factfinder.ui.appcenter.machine;

import com.zenlavio.factfinder.model.Machine;
import com.zenlavio.factfinder.model.application.Application;
import com.zenlavio.factfinder.ui.appcenter.AppCenter;
import com.zenlavio.factfinder.ui.appcenter.AppCenterAppMap;
import com.zenlavio.factfinder.ui.map.ABlueEditMode;
import com.zenlavio.factfinder.ui.map.ABluePopupMode;
import com.zenlavio.factfinder.ui.map.render.AnnotatedEdgeRealizer;
import com.zenlavio.factfinder.ui.model.YFilesModelMapper;
import com.zenlavio.factfinder.ui.plaf.ZenlaVioColors;

import java.awt.Color;

public class MachineSummaryAppMap extends AppCenterAppMap
{
  private Application machineApp;

  public MachineSummaryAppMap(AppCenter appCenter, Machine machine)
  {
    super(appCenter);
    machineApp = machine.faultInMachineListApplication();
    // This runs after super(appCenter) and asks for the model mapper, so the mapper must already
    // be available once the superclass constructor returns.
    getYFilesModelMapper().setEdgeRealizer(new AnnotatedEdgeRealizer (getYFilesModelMapper(), getYFilesModelMapper().getYFilesGraph().Ĝ()));
    setMapStatusTitle("Machine Summary Map");
  }

  protected YFilesModelMapper buildYFilesModelMapper(Object mode)
  {
    // The mode argument is ignored; the mapper is always the machine-summary variant, built from
    // this map's holder.
    return YFilesModelMapper.buildForMachineSummary(getHolder());
  }

  public void setMachine(Machine machine)
  {
    machineApp = machine.faultInMachineListApplication();
    getYFilesModelMapper().setApplication(machineApp);
    getYFilesModelMapper().setFocusedMachine(machine);
    // The mapper is marked only after both the application and the focused machine are set, so the
    // relayout queued next sees the new values together.
    getYFilesModelMapper().markFilthy();
    relayoutGraphLater();
  }

  public Application getMachineApp()
  {
    return machineApp;
  }

  @Override
  protected Color getMapBackground()
  {
    return ZenlaVioColors.APPCENTER_MACHINE_SUMMARY_MAP_COLOR;
  }

  @Override
  protected Color getStatusPanelBackground()
  {
    return ZenlaVioColors.APPCENTER_MACHINE_SUMMARY_HEADER_COLOR;
  }

  @Override
  public ABlueEditMode buildEditMode()
  {
    return new MachineSummaryEditMode(this);
  }

  @Override
  public ABluePopupMode buildPopupMode()
  {
    return new MachineSummaryPopupMode(this);
  }
}
