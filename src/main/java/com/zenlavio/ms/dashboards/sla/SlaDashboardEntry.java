/*
 * Pairs a fixed, non-null application policy with an ordered list of tier policies; the entry owns
 * its tiers list and getTiers hands it out live.
 */
package com.zenlavio.ms.dashboards.sla;

import com.zenlavio.factfinder.model.policy.ApplicationPolicy;
import com.zenlavio.util.io.XstreamSerializable;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.List;

import javax.annotation.Nullable;

public class SlaDashboardEntry implements XstreamSerializable {
    public static final long serialVersionUID = -6456313012924753128L;

    private final ApplicationPolicy policy;
    private final List<ApplicationPolicy> tiers;

    public SlaDashboardEntry(ApplicationPolicy policy) {
        this(policy, null);
    }

    /**
     * Tiers are copied into a new LinkedList, so later changes to the argument do not reach this
     * entry; null tiers give an empty list, and a null policy fails with NullPointerException.
     */
    public SlaDashboardEntry(ApplicationPolicy policy,
                             @Nullable Collection<? extends ApplicationPolicy> tiers) {
        Preconditions.checkNotNull(policy);
        this.policy = policy;
        if (tiers == null) {
            this.tiers = Lists.newLinkedList();
        } else {
            this.tiers = Lists.newLinkedList(tiers);
        }
    }

    /**
     * Creates a (shallow) copy of an existing entry.
     */
    /* package-private */
    SlaDashboardEntry(SlaDashboardEntry entry) {
        // The copy gets its own tiers list through the main constructor but shares the policy and
        // the tier objects.
        this(entry.policy, entry.tiers);
    }

    public ApplicationPolicy getPolicy() {
        return policy;
    }

    public List<ApplicationPolicy> getTiers() {
        return tiers;
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(policy, tiers);
    }

    @Override
    public boolean equals(@Nullable Object other) {
        if (other instanceof SlaDashboardEntry) {
            SlaDashboardEntry that = (SlaDashboardEntry) other;
            // Two entries are equal only with equal policies and equal tier lists in the same
            // order.
            return Objects.equal(this.policy, that.policy)
                    && Objects.equal(this.tiers, that.tiers);
        }
        return false;
    }
}
