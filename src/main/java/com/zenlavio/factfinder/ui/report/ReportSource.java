/*
 * Pairs the tab a report is built from with the application policy that scopes the report, and
 * exposes the tab's app map, model graph, mapper, time selection and data source name. The policy
 * is fixed at construction through a precedence chain. createReportViewState pairs that policy
 * with the tab's full view state, or with a fresh state built from the current time selection. The
 * accessors all read from the tab, so it must not be null.
 */
package com.zenlavio.factfinder.ui.report;

import com.zenlavio.factfinder.model.Machine;
import com.zenlavio.factfinder.model.ModelGraph;
import com.zenlavio.factfinder.model.policy.ApplicationPolicy;
import com.zenlavio.factfinder.model.time.TimeSelection;
import com.zenlavio.factfinder.ui.TabWithAppMap;
import com.zenlavio.factfinder.ui.appex.ABlueExplorer;
import com.zenlavio.factfinder.ui.appex.AppExplorerAppMapViewState;
import com.zenlavio.factfinder.ui.model.YFilesModelMapper;
import com.zenlavio.factfinder.ui.report.wizard.ModelGraphSource;

/**
 * This class holds the information sources in FactFinder to be gathered to generate a report.
 */
public class ReportSource {
  private final TabWithAppMap tab;
  private final ApplicationPolicy appPolicy;

  public ReportSource(TabWithAppMap tab,
                      ApplicationPolicy appPolicy,
                      Machine machine) {
    this.tab = tab;
    // Precedence: an explicit policy wins; otherwise a machine supplies its machine-list policy;
    // otherwise an ABlueExplorer tab supplies its own policy; otherwise a match-everything policy
    // labelled "App Center" is used.
    if (appPolicy != null) {
      this.appPolicy = appPolicy;
    } else if (machine != null) {
      this.appPolicy = machine.makeMachineListPolicy();
    } else if (tab instanceof ABlueExplorer) {
      this.appPolicy = ((ABlueExplorer) tab).getAppPolicy();
    } else {
      this.appPolicy = ApplicationPolicy.makeMatchEverythingPolicy("App Center");
    }
  }

  public ReportViewState createReportViewState() {
    AppExplorerAppMapViewState respAppMapViewState;
    // An ABlueExplorer tab contributes its app map's full view state; any other tab gets a new
    // state that carries only its current time selection.
    if (tab instanceof ABlueExplorer) {
      respAppMapViewState = ((ABlueExplorer) tab).getAppMap().createViewState();
    } else {
      respAppMapViewState = new AppExplorerAppMapViewState(getOriginalTimeSelection());
    }
    return new ReportViewState(respAppMapViewState, appPolicy);
  }

  public boolean isSameReportable(ABlueExplorer otherTab) {
    // Compares by reference, so the result is true only for the very tab this source wraps.
    return tab == otherTab;
  }

  public String getAppTitle() {
    return appPolicy.getPrimaryLabel();
  }

  public ApplicationPolicy getAppPolicy() {
    return appPolicy;
  }

  public String getOriginalDataSourceName() {
    return ModelGraphSource.AlreadyOpenDataSource.getDataSourceName(tab.getAppMap());
  }

  public TimeSelection getOriginalTimeSelection() {
    return tab.getAppMap().getModelGraph().getTimeSelection();
  }

  public ModelGraph getOriginalModelGraph() {
    return tab.getAppMap().getModelGraph();
  }

  public YFilesModelMapper getOriginalYFilesModelMapper() {
    return tab.getAppMap().getYFilesModelMapper();
  }

  public TabWithAppMap getTab() {
    return tab;
  }

}
