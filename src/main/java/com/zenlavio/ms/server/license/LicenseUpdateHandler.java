/*
 * Callbacks through which license changes are saved, now or later, and agent sessions get licensed
 * or unlicensed.
 */
package com.zenlavio.ms.server.license;

import java.util.UUID;

public interface LicenseUpdateHandler {
    public void saveChangesNow();
    public void saveChangesLater();
    public void sendAgentLicensedEvent(UUID agentSessionId, AutoTraceConfig autoTraceConfig);
    public void sendAgentUnlicensedEvent(UUID agentSessionId);
}
