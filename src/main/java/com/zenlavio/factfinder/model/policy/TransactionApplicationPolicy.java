package com.zenlavio.factfinder.model.policy;

import com.zenlavio.factfinder.model.application.AppNamer;
import com.zenlavio.factfinder.model.application.LiteralAppNamer;
import com.zenlavio.factfinder.model.metric.ATxMetricFieldsFinder;
import com.zenlavio.ms.server.Globals;

/** {@link ApplicationPolicy} for a Transaction Explorer view rooted at a transaction root policy.*/
@SuppressWarnings("ClassNameSameAsAncestorName")
public class TransactionApplicationPolicy extends ApplicationPolicy {
    public static final long serialVersionUID = -4537532257316724465L;

    public TransactionApplicationPolicy(TransactionApplicationRootPolicy rootProcessPolicy) {
        // Only a TransactionApplicationRootPolicy reaches the parent here, which the cast in
        // getRootProcessPolicy relies on.
        super(rootProcessPolicy);
    }

    /**
     * Get the {@link ATxMetricFieldsFinder} system used to identify requests within Metric streams for this Application.
     *
     * @return the {@link ATxMetricFieldsFinder} system used to identify requests within Metric streams for this Application.
     */
    public ATxMetricFieldsFinder getFinder() {
        return getRootProcessPolicy().getFinder();
    } // end getFinder()

    @Override
    public TransactionApplicationRootPolicy getRootProcessPolicy() {
        return (TransactionApplicationRootPolicy)super.getRootProcessPolicy();
    }

    @Override
    public String getLabelForView() {
        return "Transaction Explorer";
    }

    @Override
    public AppNamer getAppNamer() {
        // Builds a new namer on each call, fixed to the root policy's current list name.
        return new LiteralAppNamer(getRootProcessPolicy().getNameForAppList());
    }

    @Override
    public boolean isMachineViewPolicy() {
        // Transaction views count as machine views and have entry-point icons, but they are not
        // one-hop views.
        return true;
    }

    @Override
    public boolean hasAppEntryPointIcons() {
        return true;
    }

    @Override
    public boolean canShowNonTransactionalComponents() {
        // This is so non-transaction-associated components are optionally shown in Transaction Explorer, but not shown by default
        return true;
    }

    @Override
    public boolean showNonTransactionalComponentsByDefault() {
        // don't show non-transactional components by default in a Transaction
        return false;
    } // end showNonTransactionalComponentsByDefault()


    @Override
    public boolean isOneHopView() {
        return false;
    }

    @Override
    public boolean equals(Object o) {
        // Rejects other policy types first, then defers to the parent comparison.
        if (!(o instanceof TransactionApplicationPolicy)) {
            return false;
        }
        return super.equals(o);
    }
    @Override
    protected Object readResolve() {
        // Keeps this instance on deserialization and only logs the root policy's list name.
        Globals.Log.info("TransactionApplicationPolicy readResolve: " + getRootProcessPolicy().getNameForAppList());
        return this;
    }
} // end class TransactionApplicationPolicy
