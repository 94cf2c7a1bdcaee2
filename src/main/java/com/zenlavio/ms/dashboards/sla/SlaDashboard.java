/*
 * A named dashboard with an id, a publish flag and a list of entries, each entry pairing an
 * application policy with its tiers. Lookups scan the live entry list for the first entry whose
 * policy equals the argument. getDeepCopy rebuilds the dashboard with the same id, name and flag
 * over copied entries, so the copy can be edited without touching the source.
 */
package com.zenlavio.ms.dashboards.sla;

import com.zenlavio.factfinder.model.policy.ApplicationPolicy;
import com.zenlavio.util.io.XstreamSerializable;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import org.apache.commons.lang3.ObjectUtils;

public class SlaDashboard implements XstreamSerializable, ISlaDashboard {
    public static final long serialVersionUID = -8824499152793409181L;

    private final UUID id;
    private String name = "(Untitled Dashboard)";
    private boolean publishToScom = false;
    private final List<SlaDashboardEntry> entries;

    /**
     * New dashboards get a random id, no entries and the publish flag off.
     */
    public SlaDashboard(String name) {
        this(UUID.randomUUID(), name, null, false);
    }

    /**
     * Entries are always copied into a fresh LinkedList, so the dashboard never holds the caller's
     * collection; a null collection means an empty dashboard.
     */
    private SlaDashboard(UUID id, String name, @Nullable Collection<SlaDashboardEntry> entries, boolean publishToScom) {
        assert id != null;
        this.id = id;
        // Going through setName makes a null name fail with IllegalArgumentException here too.
        this.setName(name);
        if (entries == null) {
            this.entries = Lists.newLinkedList();
        } else {
            this.entries = Lists.newLinkedList(entries);
        }
        this.publishToScom = publishToScom;
    }

    @Override
    public UUID getId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        Preconditions.checkArgument(name != null);
        this.name = name;
    }

    @Override
    public List<SlaDashboardEntry> getAllEntries() {
        // Returns the live list, so adding or removing entries here changes this dashboard and
        // with it its equals and hashCode.
        return entries;
    }

    @Override
    public @Nullable
    SlaDashboardEntry getEntry(ApplicationPolicy policy) {
        assert policy != null;

        // Linear scan: if two entries share a policy only the first is found, and no match gives
        // null.
        for (SlaDashboardEntry entry : entries) {
            if (entry.getPolicy().equals(policy)) {
                return entry;
            }
        }
        return null;
    }

    @Override
    public @Nullable
    List<ApplicationPolicy> getTiers(ApplicationPolicy policy) {
        assert policy != null;

        for (SlaDashboardEntry entry : entries) {
            if (entry.getPolicy().equals(policy)) {
                return entry.getTiers();
            }
        }
        return null;
    }

    @Override
    public SlaDashboard getDeepCopy() {
        // Each entry is rebuilt with its own tiers list, while the policy objects themselves are
        // shared with the source.
        List<SlaDashboardEntry> entryCopy = Lists.newArrayList();
        for (SlaDashboardEntry entry : entries) {
            entryCopy.add(new SlaDashboardEntry(entry));
        }
        return new SlaDashboard(id, name, entryCopy, publishToScom);
    }

    public boolean isPublishToScom() {
        return publishToScom;
    }

    public void setPublishToScom(boolean publishToScom) {
        this.publishToScom = publishToScom;
    }

    @Override
    public int hashCode() {
        // The hash covers name, entries and flag as well as id, so two dashboards with one id but
        // different names hash and compare as different.
        return Objects.hashCode(id, name, entries, publishToScom);
    }

    @Override
    public boolean equals(@Nullable Object other) {
        if (other instanceof SlaDashboard) {
            SlaDashboard that = (SlaDashboard) other;
            return ObjectUtils.equals(this.id, that.id)
                    && ObjectUtils.equals(this.name, that.name)
                    && ObjectUtils.equals(this.entries, that.entries)
                    && ObjectUtils.equals(this.publishToScom, that.publishToScom);
        }
        return false;
    }
}
