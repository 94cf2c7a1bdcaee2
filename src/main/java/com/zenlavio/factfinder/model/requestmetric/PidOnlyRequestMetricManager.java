/*
 * Server request metrics kept per process pool for one protocol, with no split by ip or port; the
 * pool is both the owner and the owning process.
 */
package com.zenlavio.factfinder.model.requestmetric;

import com.zenlavio.factfinder.model.ProcessPool;
import com.zenlavio.factfinder.model.util.Protocol;

public class PidOnlyRequestMetricManager extends ServerRequestMetricManager {
    public static final long serialVersionUID = -5672839708442514357L;

    public PidOnlyRequestMetricManager(ProcessPool owner, final Protocol protocol) {
        super(owner, protocol);
    }

// Abstract methods
    @Override
    public ProcessPool getOwner() {
        // The cast holds because the only constructor takes a ProcessPool as owner.
        return (ProcessPool) owner;
    }

    @Override
    public RequestOwnerType getOwnerType() {return RequestOwnerType.ServerProcess;}

    @Override
    public com.zenlavio.factfinder.model.Process getOwningProcess() {
        return getOwner();
    }
}
