/*
 * Holds the set of SLA dashboards and answers lookups by id and by name. Dashboards sit in a
 * LinkedHashSet, which keeps insertion order and drops any dashboard equal to one already held.
 * getDeepCopy copies every dashboard, while the copy constructor copies only the set.
 */
package com.zenlavio.ms.dashboards.sla;

import com.zenlavio.util.io.XstreamSerializable;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;

import org.apache.commons.lang3.ObjectUtils;

@ParametersAreNonnullByDefault
public class SlaDashboardsConfiguration implements XstreamSerializable, ISlaDashboardsConfiguration {
    public static final long serialVersionUID = 6117385928667088787L;

    private final Set<SlaDashboard> dashboards;

    public SlaDashboardsConfiguration() {
        // The cast picks the private Collection constructor, since a bare null would also match
        // this class's copy constructor.
        this((Collection<SlaDashboard>) null);
    }

    /**
     * The new set holds the same dashboard objects as src, so edits to a dashboard show in both
     * configurations.
     */
    public SlaDashboardsConfiguration(SlaDashboardsConfiguration src) {
        this(src.dashboards);
    }

    private SlaDashboardsConfiguration(@Nullable Collection<? extends SlaDashboard> dashboards) {
        if (dashboards == null) {
            this.dashboards = Sets.newLinkedHashSet();
        } else {
            this.dashboards = Sets.newLinkedHashSet(dashboards);
        }
    }

    @Override
    public Collection<SlaDashboard> getDashboards() {
        return dashboards;
    }

    @Override
    public @Nullable
    SlaDashboard getDashboard(UUID id) {
        assert id != null;
        // Returns the first dashboard with an equal id, or null when none matches.
        for (SlaDashboard dashboard : dashboards) {
            if (dashboard.getId().equals(id)) {
                return dashboard;
            }
        }
        return null;
    }

    @Override
    public boolean containsDashboardWithName(String dashboardName) {
        for (SlaDashboard dashboard : dashboards) {
            // Names match ignoring case, so "Prod" and "prod" count as the same name.
            if (dashboard.getName().equalsIgnoreCase(dashboardName)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public int hashCode() {
        return dashboards.hashCode();
    }

    @Override
    public boolean equals(@Nullable Object other) {
        if (other instanceof SlaDashboardsConfiguration) {
            SlaDashboardsConfiguration that = (SlaDashboardsConfiguration) other;
            // Set equality ignores order and relies on each dashboard's equals.
            return ObjectUtils.equals(this.dashboards, that.dashboards);
        }
        return false;
    }

    @Override
    public SlaDashboardsConfiguration getDeepCopy() {
        Set<SlaDashboard> dashboards = Sets.newLinkedHashSet();
        for (SlaDashboard dashboard : this.dashboards) {
            dashboards.add(dashboard.getDeepCopy());
        }
        return new SlaDashboardsConfiguration(dashboards);
    }
}
