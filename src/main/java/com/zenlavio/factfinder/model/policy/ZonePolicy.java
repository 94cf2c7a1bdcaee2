/*
 * Matches processes by zone, requiring both the machine's zone type and the process's zone name,
 * as given by getProcessZoneNamePossiblyGlobal, to agree with the stored values.
 */
package com.zenlavio.factfinder.model.policy;

import com.zenlavio.factfinder.model.Zone;

public class ZonePolicy implements ProcessMatchingPolicy {
    public static final long serialVersionUID = -8661147273042981243L;

// Fields    
    private final Zone.ZoneType zoneType;
    private final String zoneName;
    
// Construction 
    public ZonePolicy(Zone.ZoneType zoneType, String zoneName) {
        this.zoneType = zoneType;
        this.zoneName = zoneName;
    }
    
// ProcessMatchingPolicy methods 
    @Override
    public boolean matches(com.zenlavio.factfinder.model.Process p) {
        // The zone type is compared by identity and the name by calling equals on the stored name,
        // so zoneName must be non-null.
        return p.getMachine().getZoneType() == zoneType
        && zoneName.equals(p.getProcessZoneNamePossiblyGlobal());
    }
    
    @Override
    public String toString() {
        return this.zoneType.getShortName() + " " + this.zoneName;
    }

    @Override
    public boolean equals(Object obj) {
        if (! (obj instanceof ZonePolicy)) {
            return false;
        }
        ZonePolicy other = (ZonePolicy) obj;
        return this.zoneType == other.zoneType && this.zoneName.equals(other.zoneName);
    }
    
    @Override
    public int hashCode() {
        // XOR of the two hashes stays consistent with equals, which compares the same two fields.
        return zoneType.hashCode() ^ zoneName.hashCode();
    }

    @Override
    public String getUniqueText() {
        return "ZonePolicy=" + zoneType.getShortName() + " " + zoneName;
    }
}
