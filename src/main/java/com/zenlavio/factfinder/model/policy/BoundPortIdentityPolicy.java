package com.zenlavio.factfinder.model.policy;

import com.zenlavio.factfinder.model.BoundPort;
import com.zenlavio.factfinder.model.Machine;
import com.zenlavio.factfinder.model.ModelGraph;
import com.zenlavio.factfinder.model.ProcessPool;
import com.zenlavio.util.IpPort;

import org.apache.commons.lang3.ObjectUtils;

/**
 * This policy describes a single bound port (IPPort on a given machine)
 */
public class BoundPortIdentityPolicy implements ApplicationRootPolicy {
    public static final long serialVersionUID = 3896726083088518009L;

    private final ModelElementMatchingPolicy<Machine> machinePolicy;
    private final IpPort ipPort;
    private final boolean isPlaceholder;
    private final ProcessPersistentKeyPolicy bindingProcessPersistentPolicy;

    /**
     * present for backward compatibility
     */
    @Deprecated
    private transient ProcessIdentityPolicy bindingProcessPolicy;

    public BoundPortIdentityPolicy(BoundPort bp)
    {
        this.isPlaceholder = bp.isPlaceholder();
        this.ipPort = bp.getIpPort();
        this.machinePolicy = bp.getMachine().createMachineMatchingPolicy();
        this.bindingProcessPersistentPolicy = (bp.getBindingProcess() instanceof ProcessPool) ? new ProcessPersistentKeyPolicy((ProcessPool)bp.getBindingProcess()) : null;
    }

    /**
     * Machine, address and port, and placeholder flag must all equal the values captured at
     * construction, as well as the binding process check below.
     */
    public boolean matches(BoundPort bp) {
        // very careful with null/non-null bindingProcessPersistentPolicy here.
        // Policies deserialized from older projects may have it set to null.  Otherwise it is null for a single
        // (non-pool) process, and a ProcessPersistentKeyPolicy if the process is a process pool.
        return machinePolicy.matches(bp.getMachine())
            && ipPort.equals(bp.getIpPort())
            && isPlaceholder == bp.isPlaceholder()
            && (bindingProcessPersistentPolicy != null ?
                    bindingProcessPersistentPolicy.matches(bp.getBindingProcess())
                    : (bindingProcessPolicy != null ? bindingProcessPolicy.matches(bp.getBindingProcess())
                       : !(bp.getBindingProcess() instanceof ProcessPool))
               )
        ;
    }


    @Override
    public boolean equals(Object obj)
    {
        if (!(obj instanceof BoundPortIdentityPolicy))
        {
            return false;
        }
        BoundPortIdentityPolicy pbpp = (BoundPortIdentityPolicy)obj;
        // Both binding process fields may be null, so they are compared with the null-tolerant
        // ObjectUtils.equals.
        return this.ipPort.equals(pbpp.ipPort)
            && this.machinePolicy.equals(pbpp.machinePolicy)
            && this.isPlaceholder == pbpp.isPlaceholder
            && ObjectUtils.equals(this.bindingProcessPersistentPolicy, pbpp.bindingProcessPersistentPolicy)
            && ObjectUtils.equals(this.bindingProcessPolicy, pbpp.bindingProcessPolicy);
    }

    @Override
    public int hashCode()
    {
        // not strictly correct - per contract equivalent objects should have equivalent hashcodes,
        // but nothing in the nature of the contract breaks if you have higher than expected collisions.
        return ipPort.hashCode() ^ machinePolicy.hashCode();
    }

    @Override
    public String toString()
    {
        return getNameForAppList();
    }

    @Override
    public String getNameForAppList()
    {
        return "BoundPort " + ipPort + " on " + machinePolicy;
    }

    @Override
    public String getNameForPropertyDisplay()
    {
        return getNameForAppList();
    }

// ---------------------------------------------------------------------
// implemented interface methods

    @Override
    public boolean matches(com.zenlavio.factfinder.model.Process p) {
        if (machinePolicy.matches(p.getMachine())) {
            for(BoundPort bp : p.getAcceptingBoundPorts()) {
                if (matches(bp)) {
                    return true;
                }
            }
        }
        return false;
    }

// ---------------------------------------------------------------------
// implemented Persistable interface methods

    @Override
    public String getUniqueText()
    {
        return "BoundPortPolicy=" + ipPort + " on " + machinePolicy.getUniqueText();
    }

    @Override
    public boolean requestPatternMatches(ModelGraph mg, long requestPatternId)
    {
       return false;
    }

}
