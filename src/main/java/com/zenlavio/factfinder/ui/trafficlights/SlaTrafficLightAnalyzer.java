/*
 * Specializes the application traffic-light analysis for service-level views. Alert rules are
 * wrapped as SlaTrafficLightRule. An application policy present in the inherited
 * appsExceedingARTThreshold map gets SERVICE_LEVEL_VIOLATION with that alert's detail message.
 * After the inherited applyGreenStatesAndTooltips has run on each of the two per-application
 * states, both are stored together on the application as one SeparatedTrafficLightState.
 */
package com.zenlavio.factfinder.ui.trafficlights;

import com.zenlavio.factfinder.model.ModelGraph;
import com.zenlavio.factfinder.model.application.Application;
import com.zenlavio.factfinder.model.policy.ApplicationPolicy;
import com.zenlavio.factfinder.ui.appcenter.TrafficLightState;
import com.zenlavio.ms.alerts.AlertConfiguration;
import com.zenlavio.ms.alerts.metric.MetricAlertRule;
import com.zenlavio.ms.alerts.metric.SlaTrafficLightRule;

import java.util.Collection;

public class SlaTrafficLightAnalyzer extends AppTrafficLightAnalyzer {
    public SlaTrafficLightAnalyzer(ModelGraph modelGraph, AlertConfiguration alertConfig, Collection<Application> apps) {
        super(modelGraph, alertConfig, apps);
    }

    @Override
    protected SlaTrafficLightRule newTrafficLightRule(MetricAlertRule alertRule) {
        return new SlaTrafficLightRule(alertRule);
    }

    @Override
    protected void storeAppTrafficState(Application app, TrafficLightState appStatePart1, TrafficLightState appStatePart2) {
        applyGreenStatesAndTooltips(app, appStatePart1);
        applyGreenStatesAndTooltips(app, appStatePart2);

        app.setSeparatedTrafficLightState(new SeparatedTrafficLightState(appStatePart1, appStatePart2));
    }

    @Override
    protected TrafficLightState determineAppTrafficLightStatus(ApplicationPolicy appPolicy) {
        TrafficLightState appState = new TrafficLightState();

        // An application with no entry in the inherited appsExceedingARTThreshold map gets back
        // the newly created state with no status applied.
        if(appsExceedingARTThreshold.containsKey(appPolicy)) {
            TrafficLightAlert responseTimeAlert = appsExceedingARTThreshold.get(appPolicy);
            final String detailMsg = getDetailMessage(responseTimeAlert);
            appState.applyStatusWithDetail(TrafficLightState.TrafficLightStatus.SERVICE_LEVEL_VIOLATION, detailMsg);
        }

        return appState;
    }
}
