/*
 * Copies the OS version, 64-bit flag, computer name, machine id and durable-identity flag from a
 * MachineConfiguration event onto the session's machine. It keeps the event as the machine's last
 * one of this type, then hands the machine to the license manager.
 */
package com.zenlavio.factfinder.model.handlers;

import com.zenlavio.data.IEventNode;
import com.zenlavio.factfinder.model.Machine;
import com.zenlavio.factfinder.model.ModelGraph;
import com.zenlavio.ms.server.license.CollectorLicenseManager;

import java.util.UUID;

public class MachineConfigurationHandler extends AModelEventHandler {
  private final CollectorLicenseManager collectorLicenseManager;

  public MachineConfigurationHandler(ModelGraph g, CollectorLicenseManager collectorLicenseManager) {
    super(g);
    this.collectorLicenseManager = collectorLicenseManager;
  }

  public String getType() {
    return "MachineConfiguration";
  }

  public void eventHappened(UUID sessionId, IEventNode config, long timeCreated) {
    Machine machine = getLocalMachine(sessionId);
    machine.setOperatingSystemVersion(config.getStringData("OperatingSystemVersion"), config.getBooleanData("Is64Bit"));
    machine.setComputerName(config.getStringData("ComputerName"));
    machine.setMachineID(config.getStringData("MachineID"));
    // DurableIdentity is read with the optional reader, unlike Is64Bit.
    machine.setDurableIdentity(config.getOptionalBooleanData("DurableIdentity"));
    machine.setLastEventOfType(getType(), config);
    // The license manager is called last, so it sees every field set above.
    collectorLicenseManager.handleNewMachineConfiguration(sessionId, machine);
  }

}
