package com.zenlavio.factfinder.model.policy;

import com.zenlavio.factfinder.model.metric.TxGroupMetricFieldsFinder;
import com.zenlavio.ms.txgroups.TxGroup;

/** 
 * A policy that describes a set of transactions, but not what their containing
 * process instances map into (in particular whether we should perform per-process/zone/app folding or not).
 * This is the special policy for the TxGroup Explorer Mode.
 */
public class TxGroupApplicationPolicy extends TransactionApplicationPolicy {
    public static final long serialVersionUID = -8917040926786944884L;

// Construction 
    public TxGroupApplicationPolicy(TxGroupMetricFieldsFinder finder) {
        // Only a TxGroupMetricFieldsFinder can be passed in, and it is wrapped in a root policy.
        super(new TransactionApplicationRootPolicy(finder));
    }

// Accessors
    @Override
    public String getLabelForView() {
        return "Tx Group Explorer";
    }

    @Override
    public TxGroupMetricFieldsFinder getFinder() {
        // The cast relies on this returning the finder that was given to the constructor.
        return (TxGroupMetricFieldsFinder) super.getFinder();
    }
    
    public TxGroup getTxGroup() {return getFinder().getTxGroup();}
}
