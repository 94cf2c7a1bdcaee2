/*
 * Static lookups that find a machine in the live model graph by its ID and copy its fields into a
 * MachineValueObject for the REST layer.
 */
package com.zenlavio.web.api.rest.browser;

import com.zenlavio.factfinder.model.Machine;
import com.zenlavio.ms.server.MsMain;

import java.util.Collection;
import java.util.HashSet;

public class ModelSupport {

    public static Machine getMachine(String machineId) {

        Machine machine = null;

        // Copies the live model's machines into a new set before iterating, so the loop walks its
        // own collection rather than the model's.
        Collection<Machine> machines = new HashSet(MsMain.getServer().getLiveModel().getModelGraph().getAllMachines());

        for (Machine m : machines) {
            String thisId = m.getMachineID();

            // A null argument or a machine without an ID never matches, and in that case the
            // method returns null.
            if (machineId != null && thisId != null && thisId.equals(machineId)) {
                machine = m;
                break;
            }
        }
        return machine;
    }

    public static MachineValueObject getMachineVo(Machine machine) {

        if (machine == null)
            return null;

        String machineId = machine.getMachineID();

        MachineValueObject machineVo = new MachineValueObject();

        machineVo.id = machineId;
        machineVo.name = machine.getName();
        machineVo.ipv4Tuple = machine.getIPv4NameTuple();
        // A null OS version becomes an empty string; name and IPv4 tuple are copied as returned.
        machineVo.os = (machine.getFullOperatingSystemVersion() == null) ? "" : machine.getFullOperatingSystemVersion();

        return machineVo;
    }

    public static MachineValueObject getMachineVo(String machineId) {

        Machine machine = getMachine(machineId);

        // Returns null when no machine has the given ID.
        return (machine == null) ? null : getMachineVo(machine);
    }
}
