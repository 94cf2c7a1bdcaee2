/*
 * Wraps a root process policy and defines the contract that view-specific subclasses fill in: each
 * view flag, label and namer method throws unless overridden. Equality and hashing rest solely on
 * the root policy. The primary label comes from handing that root to the subclass's namer. On
 * deserialization, readResolve turns a plain instance into an AppListApplicationPolicy wrapping
 * the same root. Static helpers build app-list policies that match no process or every process
 * under a given name.
 */
package com.zenlavio.factfinder.model.policy;

import com.zenlavio.factfinder.model.ModelGraph;
import com.zenlavio.factfinder.model.application.AppNamer;
import com.zenlavio.ms.server.Globals;
import com.zenlavio.util.io.XstreamSerializable;

/**
 * A policy describing an application, the main application to go in a logical view.
 * Wraps an ApplicationRootPolicy.
 */
public class ApplicationPolicy implements XstreamSerializable
{
    public static final long serialVersionUID = 6142989209841259811L;

    private final ApplicationRootPolicy rootPolicy;

    protected ApplicationPolicy(ApplicationRootPolicy policy)
    {
        rootPolicy = policy;
    }

    /**
     * Like the other flag, label and namer methods below, this throws, so every concrete subclass
     * must override it before a view asks for it.
     */
    public boolean isOneHopView()
    {
        throw new javax.help.UnsupportedOperationException("Called ApplicationPolicy semi-abstract method");
    }

    public boolean isMachineViewPolicy()
    {
        throw new javax.help.UnsupportedOperationException("Called ApplicationPolicy semi-abstract method");
    }
    public boolean hasAppEntryPointIcons() {
        throw new javax.help.UnsupportedOperationException("Called ApplicationPolicy semi-abstract method");
    }

    public boolean canShowNonTransactionalComponents() {
        throw new javax.help.UnsupportedOperationException("Called ApplicationPolicy semi-abstract method");
    }

    public boolean showNonTransactionalComponentsByDefault() {
        throw new javax.help.UnsupportedOperationException("Called ApplicationPolicy semi-abstract method");
    }

    public String getLabelForView()
    {
        throw new javax.help.UnsupportedOperationException("Called ApplicationPolicy semi-abstract method");
    }

    public AppNamer getAppNamer() {
        throw new javax.help.UnsupportedOperationException("Called ApplicationPolicy semi-abstract method");
    }

    /**
     * The root policy that captures an app name.
     * @return the root policy
     */
    public ApplicationRootPolicy getRootProcessPolicy()
    {
        return rootPolicy;
    }

    /**
     * Term used for creating names/labels for the application.
     * @return notion of a label for this application
     */
    public String getPrimaryLabel() {
        // Depends on the subclass's getAppNamer; on a plain base instance this throws rather than
        // returning a label.
        return getAppNamer().getPrimaryLabel(rootPolicy);
    }

    @Override
    public String toString()
    {
        // The identity hash tells apart instances that share a root policy and therefore compare
        // equal.
        return "Application policy " + System.identityHashCode(this)
            + " root policy " + rootPolicy.getNameForAppList();
    }

    /**
     * Equality is determined by root policy
     */

    @Override
    public boolean equals(Object obj)
    {
        // Any subclass passes this check, so from this side policies of different view kinds
        // compare equal when their roots match. Subclasses narrow this with their own instanceof
        // checks.
        if (!(obj instanceof ApplicationPolicy))
        {
            return false;
        }
        ApplicationPolicy that = (ApplicationPolicy)obj;
        return this.rootPolicy.equals(that.rootPolicy);
    }

    @Override
    public int hashCode() {
        return rootPolicy.hashCode();
    }

    protected Object readResolve()
    {
        Globals.Log.info("Converting ApplicationPolicy: " + rootPolicy.getNameForAppList());
        // An instance restored as the base class is replaced by an app-list policy over the same
        // root, so its view methods no longer throw. Subclasses override this to keep their own
        // type.
        return new AppListApplicationPolicy(rootPolicy);
    }

// ---------------------------------------------------------------------
// utility methods

    /**
     * Returns an application policy that matches nothing
     */
    @Deprecated
    public static ApplicationPolicy makeMatchNothingPolicy(final String name)
    {
        // The anonymous root rejects every process and every request pattern. Both name methods
        // return the given name.
        return ApplicationPolicyBuilder.makeAppListAppPolicy(new ApplicationRootPolicy() {
            public static final long serialVersionUID = -3717352188822591815L;

            @Override
            public boolean matches(com.zenlavio.factfinder.model.Process process)
            {
                return false;
            }

            @Override
            public String getNameForPropertyDisplay()
            {
                return name;
            }

            @Override
            public String getNameForAppList()
            {
                return name;
            }

            @Override
            public String getUniqueText() { return "MatchNothingPolicy"; }

            @Override
            public boolean requestPatternMatches(ModelGraph mg, long requestId) { return false; }
        });
    }

    /**
     * Returns an application policy that matches everything
     */
    public static ApplicationPolicy makeMatchEverythingPolicy(final String name) {
        // Accepts every process, yet requestPatternMatches still returns false, so request-pattern
        // lookups find nothing even under this policy.
        return ApplicationPolicyBuilder.makeAppListAppPolicy(new ApplicationRootPolicy() {

            public static final long serialVersionUID = -982650950353266763L;

            @Override
            public boolean matches(com.zenlavio.factfinder.model.Process process)
            {
                return true;
            }

            @Override
            public String getNameForPropertyDisplay()
            {
                return name;
            }

            @Override
            public String getNameForAppList()
            {
                return name;
            }

            @Override
            public String getUniqueText() { return "MatchEverythingPolicy"; }

            @Override
            public boolean requestPatternMatches(ModelGraph mg, long requestId) { return false; }

        });
    }
}
