/*
 * Server request metrics kept per ip/port of a process pool for one protocol; the owning process
 * is found by going from the ip/port back to its pool.
 */
package com.zenlavio.factfinder.model.requestmetric;

import com.zenlavio.factfinder.model.ProcessPoolIpPort;
import com.zenlavio.factfinder.model.util.Protocol;

public class ProcessIpPortRequestMetricManager extends ServerRequestMetricManager {
    public static final long serialVersionUID = -1981778233970593845L;

    public ProcessIpPortRequestMetricManager(ProcessPoolIpPort owner, final Protocol protocol) {
        super(owner, protocol);
    }

// Abstract methods
    @Override
    public ProcessPoolIpPort getOwner() {
        return (ProcessPoolIpPort) owner;
    }

    @Override
    public RequestOwnerType getOwnerType() {return RequestOwnerType.ServerIpPort;}

    @Override
    public com.zenlavio.factfinder.model.Process getOwningProcess() {
        // Metrics from every ip/port of one pool therefore report the same owning process.
        return getOwner().getProcessPool();
    }
}
