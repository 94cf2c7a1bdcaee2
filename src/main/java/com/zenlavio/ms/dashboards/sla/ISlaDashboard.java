package com.zenlavio.ms.dashboards.sla;

import com.zenlavio.factfinder.model.policy.ApplicationPolicy;

import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;

@ParametersAreNonnullByDefault
interface ISlaDashboard {
    public UUID getId();

    public String getName();

    public List<SlaDashboardEntry> getAllEntries();

    /**
     * Underlying {@link List} not defensively copied; do not modify and do not
     * hand off to a method that might modify!
     */
    @Nullable
    public List<ApplicationPolicy> getTiers(ApplicationPolicy policy);

    /**
     * Null when no entry holds a policy equal to the given one.
     */
    public @Nullable
    SlaDashboardEntry getEntry(ApplicationPolicy policy);

    /**
     * Returned copy must share no mutable entry or tier list with this dashboard.
     */
    public ISlaDashboard getDeepCopy();
}
