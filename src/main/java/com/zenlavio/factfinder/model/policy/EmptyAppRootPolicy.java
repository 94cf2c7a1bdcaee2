/*
 * Root policy for an application with nothing in it: no process or request pattern ever matches,
 * and its unique text and app-list name are empty.
 */
package com.zenlavio.factfinder.model.policy;

import com.zenlavio.factfinder.model.ModelGraph;

/**
 * Root policy that is empty, there is no code/topology associated with this app.
 */
public class EmptyAppRootPolicy implements ApplicationRootPolicy {
    public static final long serialVersionUID = 796777271192420823L;

    @Override
    public boolean matches(com.zenlavio.factfinder.model.Process p) {
        return false;
    }

    @Override
    public String getUniqueText() {
        return "";
    }

    @Override
    public String getNameForAppList() {
        return "";
    }

    @Override
    public String getNameForPropertyDisplay() {
        // Unlike the empty app-list name, the property display name is a non-empty fixed label.
        return "EmptyAppRootPolicy";
    }

    @Override
    public boolean requestPatternMatches(ModelGraph mg, long requestPatternId) {
        return false;
    }
}
