package com.zenlavio.factfinder.model.policy;

import com.zenlavio.factfinder.model.ModelGraph;

/**
 * ApplicationPolicy takes its equality and hash code from this root, so implementations should
 * define equals and hashCode consistently.
 */
public interface ApplicationRootPolicy extends ProcessMatchingPolicy
{
    /**
     * name suitable for use in App List or as an app name
     * @return name
     */
    String getNameForAppList();

    /**
     * Name suitable for display in tab labels
     * @return name
     */
    String getNameForPropertyDisplay();

    /**
     * does it match the presented request pattern ID
     * @return true if it matches, else false
     */
    boolean requestPatternMatches(ModelGraph modelGraph, long requestPatternId);
}
