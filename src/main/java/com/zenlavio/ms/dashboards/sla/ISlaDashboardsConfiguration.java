package com.zenlavio.ms.dashboards.sla;

import java.util.Collection;
import java.util.UUID;

import javax.annotation.ParametersAreNonnullByDefault;

@ParametersAreNonnullByDefault
interface ISlaDashboardsConfiguration {
    /**
     * Underlying {@link Collection} not defensively copied; do not modify and
     * do not hand off to a method that might modify!
     */
    Collection<SlaDashboard> getDashboards();

    /**
     * Matches by UUID and may return null when no dashboard has that id.
     */
    public SlaDashboard getDashboard(UUID id);

    /**
     * Names are compared ignoring case.
     */
    public boolean containsDashboardWithName(String name);

    public ISlaDashboardsConfiguration getDeepCopy();
}
