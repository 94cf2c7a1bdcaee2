/*
 * Loads a historical model graph for one tab in two phases. call fetches an RmiModel from the
 * owning frame and stores its graph in a holder. success then installs the graph on the tab,
 * rebuilds the tab's UI and logs how long the load took. The submodel query is captured at
 * construction, so later changes on the tab do not affect a load already under way.
 */
package com.zenlavio.factfinder.ui;

import com.zenlavio.factfinder.model.ModelGraph;
import com.zenlavio.factfinder.model.time.HistoricalTime;
import com.zenlavio.factfinder.model.util.SubmodelQuery;
import com.zenlavio.factfinder.ui.appex.ABlueExplorer;
import com.zenlavio.factfinder.ui.console.CancellableRmiCall;
import com.zenlavio.factfinder.ui.map.timenavigation.Duration;
import com.zenlavio.ms.rmi.RmiModel;
import com.zenlavio.ms.server.Globals;
import com.zenlavio.util.ObjectHolder;

public class LoadModelGraphTask extends CancellableRmiCall {
    /**
     * Set when the task is constructed, so the logged duration covers any wait before call runs as
     * well as the rebuild in success.
     */
    private final long startTime = System.currentTimeMillis();

    /**
     * Carries the graph from call to success; success clears it after taking the graph.
     */
    protected final ObjectHolder<ModelGraph> modelGraphHolder = new ObjectHolder<ModelGraph>();
    protected final FactFinderTab tab;
    protected final HistoricalTime time;

    private final Runnable onComplete;
    private final boolean allowRewind;
    private final SubmodelQuery submodelQuery;

    public LoadModelGraphTask(final FactFinderTab tab, final HistoricalTime time, final boolean allowRewind, final Runnable onComplete) {
        super("Loading", tab.getOwningFrame());

        this.tab = tab;
        this.time = time;
        this.allowRewind = allowRewind;
        this.onComplete = onComplete;
        submodelQuery = tab.getSubmodelQuery();
    }

    @Override
    public void call() throws Exception {
        final RmiModel rmiModel = tab.getOwningFrame().getHistoricalModel(time, allowRewind, submodelQuery, getProgress());
        modelGraphHolder.set(rmiModel.getModelGraphWithAppModel());
    }

    @Override
    public void success() {
        final ModelGraph modelGraph = modelGraphHolder.get();
        // When no graph was stored, nothing is installed or logged, but onComplete still runs.
        if (modelGraph != null) {
            modelGraphHolder.set(null);
            tab.setModelGraph(modelGraph);
            tab.rebuildUIComponentsAroundModelGraph();

            final String timeDurationPerspective = Duration.calculateDuration(time).getAbbreviation();
            String viewName = tab.getTitle();
            if (tab instanceof ABlueExplorer) {
                final ABlueExplorer explorer = (ABlueExplorer)tab;
                // Explorer views prefix the tab title with their policy's view label in the log
                // message.
                viewName = explorer.getAppPolicy().getLabelForView() + " " + viewName;
            }
            final long durationMS = System.currentTimeMillis() - startTime;
            Globals.Log.info(String.format("Loading historical %s of %s took %d ms", timeDurationPerspective, viewName, durationMS));
        }
        // onComplete runs after a successful call whether or not a graph was installed.
        if (onComplete != null) {
            onComplete.run();
        }
    }
}
