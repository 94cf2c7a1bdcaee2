/*
 * Holds the owning process plus a service name and display name, all fixed at construction;
 * getName picks which of the two names to show.
 */
package com.zenlavio.factfinder.model;

import com.zenlavio.util.io.BlueSerializable;

/**
 * A service served by a process.
 */
public class ProcessService implements BlueSerializable
{
    public static final long serialVersionUID = -2934619873774777190L;
    
    private final String serviceName;
    private final String displayName;
    private final Process owner;  // the process that owns this service
    
    public ProcessService(Process owner,
                          String  serviceName,
                          String  displayName)
    {
        this.serviceName = serviceName;
        this.displayName = displayName;
        this.owner       = owner;
    }

    public String getServiceName()
    {
        return serviceName;
    }
    
    public String getDisplayName()
    {
        return displayName;
    }
    
    public Process getOwner()
    {
        return owner;
    }
    
    /**
     * A null or empty display name falls back to serviceName, e.g. ("svc", "") gives "svc";
     * serviceName itself may still be null.
     */
    public String getName()
    {
        if ( displayName == null || displayName.equals("") )
            return serviceName;
        else
            return displayName;
    }
}
