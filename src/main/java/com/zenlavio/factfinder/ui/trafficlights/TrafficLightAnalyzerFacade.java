/*
 * Static entry points that build the right analyzer for each view and run it once. analyzeApps can
 * run two passes: first the application analyzer over every application in the model, then the
 * transaction analyzer over the given apps with the fixed
 * AppTrafficLightAnalyzer.TrafficLightAnalysisDuration. Each of these two passes is skipped when
 * its collection is null or empty, while the transaction-dashboard and SLA entry points run
 * unconditionally.
 */
package com.zenlavio.factfinder.ui.trafficlights;

import com.zenlavio.factfinder.model.ModelGraph;
import com.zenlavio.factfinder.model.application.Application;
import com.zenlavio.factfinder.model.metric.ATxMetricFieldsFinder;
import com.zenlavio.factfinder.ui.map.timenavigation.Duration;
import com.zenlavio.ms.alerts.AlertConfiguration;

import java.util.Collection;

public class TrafficLightAnalyzerFacade {
    public static void analyzeApps(ModelGraph modelGraph, AlertConfiguration alertConfig, Collection<Application> allAppsFromModel, Collection<Application> apps) {
        if( allAppsFromModel != null && !allAppsFromModel.isEmpty()) {
            new AppTrafficLightAnalyzer(modelGraph, alertConfig, allAppsFromModel).markStates();
        }
        if( apps != null && !apps.isEmpty()) {
            // Every app passed here must carry a TxGroupApplicationPolicy, because
            // markStatesForAppList casts each app's policy to that type.
            new TransactionTrafficLightAnalyzer(modelGraph, alertConfig, AppTrafficLightAnalyzer.TrafficLightAnalysisDuration).markStatesForAppList(apps);
        }
    }

    public static void analyzeTransactions(ModelGraph modelGraph, AlertConfiguration alertConfig, Collection<? extends ATxMetricFieldsFinder> transactions, Duration duration) {
        new TransactionTrafficLightAnalyzer(modelGraph, alertConfig, duration).markStatesForTxDashboard(transactions);
    }

    public static void analyzeSlaApps(ModelGraph modelGraph, AlertConfiguration alertConfig, Collection<Application> apps) {
        new SlaTrafficLightAnalyzer(modelGraph, alertConfig, apps).markStates();
    }
}
