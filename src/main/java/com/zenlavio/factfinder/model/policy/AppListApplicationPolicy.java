/*
 * Concrete application policy for the app list view. It answers each view flag with a fixed value:
 * not one-hop, not a machine view, entry-point icons shown, and non-transactional components
 * neither offered nor shown. It names the app through the app-list configuration namer.
 */
package com.zenlavio.factfinder.model.policy;

import com.zenlavio.factfinder.model.application.AppNamer;
import com.zenlavio.factfinder.model.application.AppNamerFromAppListConfiguration;

/**
 * An application policy used to show items in the app list
 */
public class AppListApplicationPolicy extends ApplicationPolicy {
    public static final long serialVersionUID = -7349589080982359182L;

    AppListApplicationPolicy(final ApplicationRootPolicy prpp)
    {
        super(prpp);
    }

    @Override
    public String getLabelForView()
    {
        return "App Explorer";
    }

    @Override
    public boolean isOneHopView()
    {
        return false;
    }

    @Override
    public boolean isMachineViewPolicy()
    {
        return false;
    }

    @Override
    public boolean hasAppEntryPointIcons() {
        return true;
    }

    @Override
    public boolean canShowNonTransactionalComponents() {
        return false;
    }

    @Override
    public boolean showNonTransactionalComponentsByDefault() {
        return false;
    }

    @Override
    public AppNamer getAppNamer() {
        return new AppNamerFromAppListConfiguration();
    }


    @Override
    public boolean equals(Object obj)
    {
        if (!(obj instanceof AppListApplicationPolicy))
        {
            return false;
        }
        // EmptyAppPolicy passes the check above as a subclass. Other ApplicationPolicy kinds with
        // the same root policy are not equal from this side. Root comparison is then delegated to
        // the parent.
        return super.equals(obj);
    }


    @Override
    protected Object readResolve()
    {
        // Returning itself stops the parent's readResolve from re-wrapping a deserialized app-list
        // policy in a new instance.
        return this;
    }
}
