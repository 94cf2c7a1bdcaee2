/*
 * Pairs collector license entries with the machines they identify.
 * findLicenseEntryToMachineMapping first gathers, for each machine, every license entry whose
 * identity policy matches it. It then uses LicenseEntryComparator to pick the best-ranked of those
 * entries for that machine, and countIpMatches supplies the comparator's IP score.
 */
package com.zenlavio.factfinder.ui.admin.collectors;

import com.zenlavio.factfinder.model.Machine;
import com.zenlavio.factfinder.model.policy.MachineIdentityPolicy;
import com.zenlavio.ms.server.license.CollectorLicenseConfiguration.LicenseEntry;
import com.zenlavio.util.IPv4;
import com.zenlavio.util.MapToSet;

import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class ManageCollectorsUtils
{
    /**
     * Ranks license entries for one fixed machine, so that Collections.max returns the best match.
     * An entry whose policy id equals the machine id outranks one that does not, which is checked
     * only when the machine id is non-null. Next, more shared IPv4 addresses rank higher.
     * Remaining ties fall back to identity hash codes, which give an arbitrary but consistent
     * order within a run.
     */
    private static class LicenseEntryComparator implements Comparator<LicenseEntry>
    {
        private final Machine machine;

        private LicenseEntryComparator(Machine machine)
        {
            this.machine = machine;
        }

        public int compare(LicenseEntry o1, LicenseEntry o2)
        {
            MachineIdentityPolicy machineIdentityPolicy1 = o1.getMachineIdentityPolicy();
            MachineIdentityPolicy machineIdentityPolicy2 = o2.getMachineIdentityPolicy();
            String machineID = machine.getMachineID();
            if(machineID != null)
            {
                boolean machineIDEquals1 = machineID.equals(machineIdentityPolicy1.getId());
                boolean machineIDEquals2 = machineID.equals(machineIdentityPolicy2.getId());
                if(!machineIDEquals1 && machineIDEquals2)
                    return -1;
                if(machineIDEquals1 && !machineIDEquals2)
                    return 1;
            }
            int ipCount1 = ManageCollectorsUtils.countIpMatches(machine.getIPv4s(), machineIdentityPolicy1.getIPs());
            int ipCount2 = ManageCollectorsUtils.countIpMatches(machine.getIPv4s(), machineIdentityPolicy2.getIPs());
            if(ipCount1 < ipCount2)
                return -1;
            if(ipCount1 > ipCount2)
                return 1;
            else
                return System.identityHashCode(o1) - System.identityHashCode(o2);
        }
    }

    /**
     * Returns an entry-to-machine map holding one chosen entry per matched machine; a null machine
     * collection gives an empty map. If two machines choose the same entry, the machine iterated
     * later replaces the earlier one, and that order follows the MapToSet iteration.
     */
    public static Map<LicenseEntry, Machine> findLicenseEntryToMachineMapping(Collection<LicenseEntry> licenseEntries, Collection<Machine> machines)
    {
        MapToSet machineToLicenseSet = new MapToSet();
        if(machines != null)
        {
            for(Machine machine : machines)
                for(LicenseEntry licenseEntry : licenseEntries)
                    if(licenseEntry.getMachineIdentityPolicy().matches(machine))
                        machineToLicenseSet.add(machine, licenseEntry);

        }
        Map<LicenseEntry, Machine> licenseEntryToMachine = new HashMap<>();
        for(Iterator<Map.Entry<Machine, Set<LicenseEntry>>> iterator1 = machineToLicenseSet.entrySet().iterator(); iterator1.hasNext();)
        {
            Map.Entry<Machine, Set<LicenseEntry>> machineAndLicenseEntries = (Map.Entry)iterator1.next();
            Set<LicenseEntry> licenseEntrySet = machineAndLicenseEntries.getValue();
            if(licenseEntrySet != null && !licenseEntrySet.isEmpty())
            {
                Machine machine = machineAndLicenseEntries.getKey();
                // For example, if one entry matches by id and another shares two IPs but has a
                // different id, the id match wins despite the lower IP count.
                LicenseEntry licenseEntry = Collections.max(licenseEntrySet, new LicenseEntryComparator(machine));
                licenseEntryToMachine.put(licenseEntry, machine);
            }
        }

        return licenseEntryToMachine;
    }

    private static int countIpMatches(Set<IPv4> ipv4Set1, Set<IPv4> ipv4Set2)
    {
        int count = 0;
        if(ipv4Set1 != null && ipv4Set2 != null)
        {
            for(Iterator iterator = ipv4Set1.iterator(); iterator.hasNext();)
            {
                IPv4 ip = (IPv4)iterator.next();
                if(ipv4Set2.contains(ip))
                    count++;
            }

        }
        return count;
    }

}
