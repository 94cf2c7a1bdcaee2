/*
 * Implements every callback as a no-op, so a CollectorLicenseManager built with it changes only
 * its in-memory configuration: nothing is saved and no agent receives licensing events.
 */
package com.zenlavio.ms.server.license;

import java.util.UUID;

public final class NullLicenseUpdateHandler implements LicenseUpdateHandler {
    @Override
    public void saveChangesNow()                                                           {}
    @Override
    public void saveChangesLater()                                                         {}
    @Override
    public void sendAgentLicensedEvent(UUID agentSessionId, AutoTraceConfig autoTraceConfig) {}
    @Override
    public void sendAgentUnlicensedEvent(UUID agentSessionId)                               {}
}
