/*
 * Holds the application policy, model graph and view state as public final fields set once by the
 * constructor, exposed through IAppExplorerParams.
 */
package com.zenlavio.factfinder.ui.appex;

import com.zenlavio.factfinder.model.ModelGraph;
import com.zenlavio.factfinder.model.policy.ApplicationPolicy;

/**
 * Container for app explorer params
 */
public class AppExplorerParams implements IAppExplorerParams {

    public final ApplicationPolicy appPolicy;
    public final ModelGraph modelGraph;
    public final AppExplorerViewState viewState;

    /**
     * Arguments are stored as given, with no null checks.
     */
    public AppExplorerParams(ApplicationPolicy appPolicy, ModelGraph modelGraph, AppExplorerViewState viewState) {
        this.appPolicy = appPolicy;
        this.modelGraph = modelGraph;
        this.viewState = viewState;
    }

}
