package com.zenlavio.factfinder.model.policy;

import com.zenlavio.factfinder.model.application.AppNamer;
import com.zenlavio.factfinder.model.application.LiteralAppNamer;
import com.zenlavio.ms.server.Globals;

/**
 * An application policy constructed during ad-hoc searches or lists.
 * Associates a label with a process policy.
 */
public class AdHocApplicationPolicy extends ApplicationPolicy {
    public static final long serialVersionUID = -1212136969084571598L;

    private final String label;

    AdHocApplicationPolicy(final ProcessOnMachinePolicy pompp, String label)
    {
        super(pompp);
        this.label = label;
    }

    @Override
    public String getLabelForView()
    {
        return "Search Explorer";
    }

    /** Name for app as shown in title bar: search label plus the pompp root */
    @Override
    public AppNamer getAppNamer()
    {
        // getNameForAppList() here is joining a process policy and a machine policy.
        // Collectively "policyA on policyB"
        String policyName = getRootProcessPolicy().getNameForAppList();
        return new LiteralAppNamer(label + ": " + policyName);
    }

    @Override
    public boolean isOneHopView()
    {
        return true;
    }

    @Override
    public boolean isMachineViewPolicy()
    {
        return true;
    }

    @Override
    public boolean hasAppEntryPointIcons() {
        return false;
    }

    @Override
    public boolean canShowNonTransactionalComponents() {
        return true;
    }

    @Override
    public boolean showNonTransactionalComponentsByDefault() {
        return true;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (!(obj instanceof AdHocApplicationPolicy))
        {
            return false;
        }
        AdHocApplicationPolicy that = (AdHocApplicationPolicy)obj;
        return super.equals(that)
            && this.label.equals(that.label);
    }

    @Override
    public int hashCode()
    {
        return super.hashCode() ^ label.hashCode();
    }

    @Override
    protected Object readResolve()
    {
        Globals.Log.info("AdHocApplicationPolicy readResolve: " + getRootProcessPolicy().getNameForAppList());
        return this;
    }
}
