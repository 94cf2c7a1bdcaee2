/*
 * Holds one collector row for the collector table: a mutable record whose public display fields
 * are filled in by the code that builds the rows. It answers the table's search, sort and
 * exploration hooks by switching on the CollectorTable column constants. equals and hashCode rest
 * only on the immutable id, so a row whose display fields change still counts as the same row in
 * sets and selections.
 */
package com.zenlavio.factfinder.ui.admin.collectors;

import com.zenlavio.factfinder.ui.actions.MachineValueObject;
import com.zenlavio.factfinder.ui.components.model.ColumnComparable;
import com.zenlavio.factfinder.ui.util.BlueSearchable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;

public class CollectorValueObject implements MachineValueObject, BlueSearchable, ColumnComparable
{
    private final String id;
    public final UUID agentSessionId;
    /**
     * Held as Object; the activate and deactivate actions cast it to MachineIdentityPolicy to get
     * the id they send to the server.
     */
    public Object machineMatchingPolicy;
    public boolean fullVolume;
    public boolean connected;
    public String collectorVersion;
    public String operatingSystem;
    public String ipAddresses;
    public String primaryDnsName;
    public String txPlugins;
    public String notes;

    public CollectorValueObject(String id, UUID agentSessionId)
    {
        this.id = id;
        this.agentSessionId = agentSessionId;
    }

    @Override
    public Object getMachineMatchingPolicy()
    {
        return machineMatchingPolicy;
    }

    @Override
    public boolean isExplorable()
    {
        // A collector can be explored only while it is both connected and at full volume.
        return connected && fullVolume;
    }

    @Override
    public Collection<String> getSearchStrings(int column)
    {
        ArrayList<String> strings = new ArrayList<String>();

        switch (column)
        {
            case -1:
                strings.add(ipAddresses);
                strings.add(primaryDnsName);
                strings.add(operatingSystem);
                strings.add(collectorVersion);
                strings.add(notes);
                strings.add(txPlugins);
                break;

            case CollectorTable.IP_ADDRESS_COLUMN:
                strings.add(ipAddresses);
                break;
            case CollectorTable.DNS_NAME_COLUMN:
                strings.add(primaryDnsName);
                break;
            case CollectorTable.OS_VERSION_COLUMN:
                strings.add(operatingSystem);
                break;
            case CollectorTable.COLLECTOR_VERSION_COLUMN:
                strings.add(collectorVersion);
                break;
            case CollectorTable.STATUS_COLUMN:
                strings.add(notes);
                break;
            case CollectorTable.TX_PLUGIN_COLUMN:
                strings.add(txPlugins);
                break;

            default:
        }
        return strings;
    }

    @Override
    public int compareTo(Object o, int modelIndex)
    {
        assert o instanceof CollectorValueObject;
        final CollectorValueObject collectorValueObject = (CollectorValueObject) o;
        switch (modelIndex)
        {
            case CollectorTable.IP_ADDRESS_COLUMN:
                return StringUtils.compareIgnoreCase(ipAddresses, collectorValueObject.ipAddresses);

            case CollectorTable.DNS_NAME_COLUMN:
                return StringUtils.compareIgnoreCase(primaryDnsName, collectorValueObject.primaryDnsName);

            case CollectorTable.OS_VERSION_COLUMN:
                return StringUtils.compareIgnoreCase(operatingSystem, collectorValueObject.operatingSystem);

            case CollectorTable.COLLECTOR_VERSION_COLUMN:
                return StringUtils.compareIgnoreCase(collectorVersion, collectorValueObject.collectorVersion);

            case CollectorTable.STATUS_COLUMN:
                return StringUtils.compareIgnoreCase(notes, collectorValueObject.notes);

            case CollectorTable.TX_PLUGIN_COLUMN:
                return StringUtils.compareIgnoreCase(txPlugins, collectorValueObject.txPlugins);

            default:
                return 0;
        }
    }

    public boolean equals(Object o)
    {
        if (!(o instanceof CollectorValueObject))
            return false;
        CollectorValueObject collectorValueObject = (CollectorValueObject) o;
        // The id must be non-null, since both equals and hashCode call methods on it.
        return this.id.equals(collectorValueObject.id);
    }

    public int hashCode()
    {
        return id.hashCode();
    }
}
