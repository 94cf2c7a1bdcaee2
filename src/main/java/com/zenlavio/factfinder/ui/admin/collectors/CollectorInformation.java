/*
 * Pairs a collector's license entry with the live Machine detected for it, if any, and turns the
 * pair into display values and a status note. The constructor sets the duplicate flag once: an
 * entry with no paired machine is flagged when its identity policy matches any machine in the
 * console's live model. The getters read volume, versions and identity from the license entry and
 * connection state from the Machine. getNotes combines both into one of the STATUS_ strings.
 * setFullVolume sends a single-collector change to the server through SwingRmiCall.
 */
package com.zenlavio.factfinder.ui.admin.collectors;

import com.zenlavio.factfinder.model.Machine;
import com.zenlavio.factfinder.ui.console.ConsoleMain;
import com.zenlavio.factfinder.ui.console.SwingRmiCall;
import com.zenlavio.ms.server.license.CollectorLicenseConfiguration;
import com.zenlavio.util.IPv4;

import java.util.Set;

public class CollectorInformation
{
    /*
     * Status messages
     */
    public static final String STATUS_ACTIVE = "Active";
    public static final String STATUS_INACTIVE = "Detected, Inactive";
    public static final String STATUS_NOT_DETECTED = "Not detected";
    public static final String STATUS_DUPLICATE = "Duplicate?";
    public static final String STATUS_RESTART_RECOMMENDED = "(Restart recommended)";
    public static final String STATUS_CHANGING = "Updating...";

    /*
     * Fields
     */
    private final Machine machine;
    private final CollectorLicenseConfiguration.LicenseEntry licenseEntry;
    private final boolean possibleDuplicateEntry;

    /*
     * Methods
     */
    public CollectorInformation(CollectorLicenseConfiguration.LicenseEntry licenseEntry, Machine machine)
    {
        this.licenseEntry = licenseEntry;
        this.machine = machine;

        // The duplicate search runs only when no machine was paired with this entry and a live
        // model exists; otherwise the flag stays false.
        boolean possibleDuplicateFound = false;
        // See if this licensed record is for a machine that is detected under another name.
        if (machine == null && ConsoleMain.getConsoleLiveModel() != null)
        {
            for (Object machineObj : ConsoleMain.getConsoleLiveModel().getAllMachines())
            {
                Machine aMachine = (Machine) machineObj;
                if (licenseEntry.getMachineIdentityPolicy().matches(aMachine))
                {
                    possibleDuplicateFound = true;
                    // One match is enough to flag the entry, so the search stops at the first.
                    break;
                }
            }
        }
        possibleDuplicateEntry = possibleDuplicateFound;
    }

    public boolean isFullVolume()
    {
        return licenseEntry.isFullVolume();
    }

    public boolean isConnected()
    {
        // A null machine means the licensed collector was not detected, so it counts as not
        // connected.
        return machine != null && machine.isAgentDefinitelyConnected();
    }

    public boolean isAppExplorerAvailable()
    {
        return machine != null && machine.hasAgentBeenFullVolumeInRecentMemory();
    }

    public String getCollectorVersion()
    {
        // Version and revision are joined with one space; for example, version "5.2" and revision
        // "1103" give "5.2 1103".
        return licenseEntry.getCollectorVersion() + " " + licenseEntry.getCollectorRevision();
    }

    public String getOSVersion()
    {
        return licenseEntry.getOperatingSystemVersion();
    }

    public void setFullVolume(final boolean fullVolume)
    {
        new SwingRmiCall(fullVolume ? "Activating Collector" : "Deactivating Collector")
        {
            public void call() throws Exception
            {
                // The server is addressed by the license entry's identity policy id rather than by
                // the Machine, so this works even when no machine was detected.
                ConsoleMain.getServerConnection().setOneCollectorFullVolume(
                        licenseEntry.getMachineIdentityPolicy().getId(),
                        fullVolume);
            }
        }.start();
    }

    public Machine getMachine()
    {
        return machine;
    }

    public Set<IPv4> getIPs()
    {
        return licenseEntry.getMachineIdentityPolicy().getIPs();
    }

    public String getPrimaryDNSName()
    {
        return licenseEntry.getMachineIdentityPolicy().getLastKnownName();
    }

    public String getNotes()
    {
        // The checks run in priority order: duplicate, not detected, licensed volume differing
        // from the agent's reported volume, inactive agent, incomplete info, and finally active.
        // For example, an entry licensed at full volume whose agent still reports not full volume
        // shows "Updating..." rather than "Detected, Inactive".
        if (possibleDuplicateEntry)
            return STATUS_DUPLICATE;
        if (!isConnected())
            return STATUS_NOT_DETECTED;
        if (machine != null)
        {
            if (isFullVolume() != machine.isAgentFullVolume())
                return STATUS_CHANGING;
            if (!machine.isAgentFullVolume())
                return STATUS_INACTIVE;
            if (machine.hasIncompleteInfo())
                return STATUS_RESTART_RECOMMENDED;
        }
        return STATUS_ACTIVE;
    }

    public CollectorLicenseConfiguration.LicenseEntry getLicenseEntry()
    {
        return licenseEntry;
    }
}
