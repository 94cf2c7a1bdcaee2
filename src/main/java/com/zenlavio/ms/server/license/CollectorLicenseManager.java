/*
 * Keeps the per-collector license configuration and turns changes to it into licensing commands
 * for connected agents. Every read or write of the shared configuration runs inside
 * BlueSwingUtilities.invokeNowOrWait, and getCollectorLicenseConfiguration insists its caller is
 * already on the Swing thread. Volume and auto-trace changes all pass through updateFullVolume,
 * which sets the entry's flag and, when a live agent session can be found, sends a licensed or
 * unlicensed event through the LicenseUpdateHandler; the change is then saved at once. When an
 * agent connects, handleNewMachineConfiguration finds or creates its entry, asks for a deferred
 * save and brings the agent's actual full-volume state in line with the entry.
 */
package com.zenlavio.ms.server.license;

import com.zenlavio.data.IEventNode;
import com.zenlavio.factfinder.model.Machine;
import com.zenlavio.factfinder.model.handlers.IpInfoHandler;
import com.zenlavio.factfinder.model.policy.MachineIdentityPolicy;
import com.zenlavio.factfinder.ui.util.BlueSwingUtilities;
import com.zenlavio.license.License;
import com.zenlavio.license.LicenseUtils;
import com.zenlavio.ms.server.AgentUtils;
import com.zenlavio.ms.server.Globals;
import com.zenlavio.ms.server.MsMain;
import com.zenlavio.ms.server.Server;
import com.zenlavio.util.IPv4;
import com.zenlavio.util.ObjectHolder;

import java.net.InetAddress;
import java.util.Set;
import java.util.UUID;

public class CollectorLicenseManager implements FullVolumeEventBuilder {
    public static final String CollectorActiveText      = "Active Collector";
    public static final String CollectorInactiveText    = "Inactive Collector";
    public static final String CollectorNotDetectedText = "ZenlaVio Collector is not detected";

    private final CollectorLicenseConfiguration configuration;
    private final LicenseUpdateHandler          updateHandler;

    /**
     * Delegates with a configuration made by its no-argument constructor.
     */
    public CollectorLicenseManager(LicenseUpdateHandler updateHandler) {
        this(new CollectorLicenseConfiguration(), updateHandler);
    }

    public CollectorLicenseManager(CollectorLicenseConfiguration configuration, LicenseUpdateHandler updateHandler) {
        this.configuration = configuration;
        this.updateHandler = updateHandler;
    }

    /**
     * Hands out the live shared object, not a copy, so checkSwingThread requires the caller to be
     * on the Swing thread, where every mutation in this class also runs.
     */
    public CollectorLicenseConfiguration getCollectorLicenseConfiguration() {
        BlueSwingUtilities.checkSwingThread();
        return configuration;
    }

    /**
     * ObjectHolder carries the result out of the anonymous Runnable, which cannot assign a local
     * variable; taking the copy inside invokeNowOrWait puts it on the same thread as all
     * mutations, so no change can interleave with it.
     */
    public CollectorLicenseConfiguration getCollectorLicenseConfigurationCopy() {
        final ObjectHolder<CollectorLicenseConfiguration> answer = new ObjectHolder<CollectorLicenseConfiguration>();
        BlueSwingUtilities.invokeNowOrWait(new Runnable() {
            @Override
            public void run() {
                answer.set(new CollectorLicenseConfiguration(configuration));
            }
        });
        return answer.get();
    }

    /**
     * The flag is set first, so the configuration records the request even when no command can go
     * out. A command is sent only if a server exists, the entry has an identity policy, a matching
     * machine is in the live model and that machine has an agent session; otherwise
     * handleNewMachineConfiguration applies the flag when the agent next connects.
     */
    private void updateFullVolume(CollectorLicenseConfiguration.LicenseEntry entry, boolean fullVolume) {
        entry.setFullVolume(fullVolume);
        Server server = MsMain.getServer();
        if (server != null) {
            MachineIdentityPolicy machineIdentityPolicy = entry.getMachineIdentityPolicy();
            if (machineIdentityPolicy != null) {
                // A null result means the collector is not in the current live model.
                Machine machine = server.getLiveModel().getModelGraph().findMachineByPolicy(machineIdentityPolicy);
                if (machine != null) {
                    UUID agentSessionId = machine.getAgentSessionId();
                    if (agentSessionId != null) {
                        if (fullVolume) {
                            // Goes through the private helper rather than the handler, so the
                            // expired-license check applies and the entry's resolved auto-trace
                            // config is attached.
                            sendAgentLicensedEvent(entry, agentSessionId);
                        } else {
                            updateHandler.sendAgentUnlicensedEvent(agentSessionId);
                        }
                    }
                }
            }
        }
    }

    /**
     * Only clears the entry's connected flag; nothing is saved or sent, and a machine with no
     * entry is ignored.
     */
    public void markMachineDisconnected(final Machine machine) {
        BlueSwingUtilities.invokeNowOrWait(new Runnable() {
            @Override
            public void run() {
                CollectorLicenseConfiguration.LicenseEntry entry = configuration.findEntryForMachine(machine);
                if (entry != null) {
                    entry.setConnected(false);
                }
            }
        });
    }

    /**
     * Each entry is updated and may send an agent command, but the file is written once for the
     * whole batch.
     */
    public void setVolumeForAll(final boolean fullVolume) {
        BlueSwingUtilities.invokeNowOrWait(new Runnable() {
            @Override
            public void run() {
                for (CollectorLicenseConfiguration.LicenseEntry entry : configuration.getLicenseEntries()) {
                    updateFullVolume(entry, fullVolume);
                }
                updateHandler.saveChangesNow();
            }
        });
    }

    /**
     * Each id is looked up on its own; as in setVolumeForAll, one save follows the loop.
     */
    public void setVolumeForSet(final Set<String> machineIds, final boolean fullVolume) {
        BlueSwingUtilities.invokeNowOrWait(new Runnable() {
            @Override
            public void run() {
                for (String machineId : machineIds) {
                    CollectorLicenseConfiguration.LicenseEntry entry = configuration.findEntryForMachineId(machineId);
                    updateFullVolume(entry, fullVolume);
                }
                updateHandler.saveChangesNow();
            }
        });
    }

    public void setVolumeForOne(final String machineId, final boolean fullVolume) {
        BlueSwingUtilities.invokeNowOrWait(new Runnable() {
            @Override
            public void run() {
                CollectorLicenseConfiguration.LicenseEntry entry = configuration.findEntryForMachineId(machineId);
                updateFullVolume(entry, fullVolume);
                updateHandler.saveChangesNow();
            }
        });
    }

    /**
     * Re-sending each entry's current state pushes the new global config to running collectors: a
     * full-volume entry gets a licensed event carrying its resolved config, and any other entry
     * gets a fresh unlicensed event.
     */
    public void setGlobalAutoTraceConfig(final AutoTraceConfig oldObj, final AutoTraceConfig newObj) {
        BlueSwingUtilities.invokeNowOrWait(new Runnable() {
            @Override
            public void run() {
                configuration.setGlobalAutoTraceConfig(oldObj, newObj);
                for (CollectorLicenseConfiguration.LicenseEntry entry : configuration.getLicenseEntries()) {
                    updateFullVolume(entry, entry.isFullVolume()); // Force an update to any running Collectors
                }
                updateHandler.saveChangesNow();
            }
        });
    }

    /**
     * Only this collector's override changes, so only its entry is re-sent.
     */
    public void setCollectorAutoTraceConfig(final String machineId, final AutoTraceConfig oldObj, final AutoTraceConfig newObj) {
        BlueSwingUtilities.invokeNowOrWait(new Runnable() {
            @Override
            public void run() {
                CollectorLicenseConfiguration.LicenseEntry entry = configuration.findEntryForMachineId(machineId);
                entry.setCollectorSpecificAutoTraceConfig(oldObj, newObj);
                updateFullVolume(entry, entry.isFullVolume()); // Force an update to any running Collectors
                updateHandler.saveChangesNow();
            }
        });
    }

    /**
     * No event goes to the affected agents here; only the configuration and its saved file change.
     */
    public void deleteLicenseEntries(final Set<String> machineIds) {
        BlueSwingUtilities.invokeNowOrWait(new Runnable() {
            @Override
            public void run() {
                configuration.deleteEntries(machineIds);
                updateHandler.saveChangesNow();
            }
        });
    }

    /**
     * Handles a machine configuration arriving from an agent; the IP check, the edition check and
     * the reconciliation all run as one task on the Swing thread.
     */
    public void handleNewMachineConfiguration(final UUID agentSessionId, final Machine machine) {
        BlueSwingUtilities.invokeNowOrWait(new Runnable() {
            @Override
            public void run() {
                if (!IpInfoHandler.hasIPs(machine)) {
                    // Only do the license registration (etc.) when there is at least one IP address.
                    Globals.Log.info("Deferring licensing for machine with no IPs: " + machine.getName() + ", " + machine.getAgentSessionId());
                    return;
                }
                // With no server, the edition check is skipped and the machine is licensed
                // directly.
                Server server = MsMain.getServer();
                if (server != null) {
                    License license = server.getLicense();
                    if (license.type.isExpressEdition()) {
                        String collectorIpOrHostName = LicenseUtils.getCollectorIpOrHostName(license);
                        try {
                            InetAddress byName = InetAddress.getByName(collectorIpOrHostName);
                            IPv4 ipv4 = IPv4.get(byName.getHostAddress());
                            if (!machine.getIPv4s().contains(ipv4)) {
                                Globals.Log.warn("Not licensing a machine that doesn't match collectorIpOrHostName: " + " " + byName);
                                return;
                            }
                        } catch (Exception e) {
                            // A lookup or parse failure also skips licensing, so the exception
                            // does not escape the task.
                            Globals.Log.warn("Not licensing machine '" + collectorIpOrHostName + "' due to exception: " + e, e);
                            return;
                        }
                    }
                }
                CollectorLicenseConfiguration.LicenseEntry entry = configuration.findOrCreateEntryForMachine(machine);
                // The write is left to the periodic writer rather than done at once.
                updateHandler.saveChangesLater();
                entry.setConnected(true);
                // See if the agent needs to have full volume turned on
                if (entry.isFullVolume() && !machine.isAgentFullVolume()) {
                    // The collector license entry has full volume on, but the agent
                    // isn't sending at full volume... turn it on.
                    sendAgentLicensedEvent(entry, agentSessionId);
                }
                // See if the agent has full volume on which is incorrect.
                if (!entry.isFullVolume() && machine.isAgentFullVolume()) {
                    updateHandler.sendAgentUnlicensedEvent(agentSessionId);
                }
            }
        });
    }

    /**
     * An expired license suppresses only the licensed command; unlicensed commands are never gated
     * this way, and with no server the command is still sent.
     */
    private void sendAgentLicensedEvent(CollectorLicenseConfiguration.LicenseEntry entry, UUID agentSessionId) {
        Server server = MsMain.getServer();
        if (server != null && server.getLicense().isExpired()) {
            Globals.Log.info("Skipping AgentLicensed command for " + agentSessionId);
        } else {
            updateHandler.sendAgentLicensedEvent(agentSessionId, configuration.getAutoTraceConfigForEntry(entry));
        }
    }

    /**
     * Works from a snapshot copy, so it can be called from any thread; the second argument reaches
     * makeFullVolume as its clearBlackBoxes flag.
     */
    @Override
    public IEventNode buildFullVolumeEventFor(String collectorId, boolean clearBlackBoxes) {
        AutoTraceConfig config = getCollectorLicenseConfigurationCopy().getAutoTraceConfigForMachineId(collectorId);
        return AgentUtils.makeFullVolume(config, clearBlackBoxes);
    }
}
