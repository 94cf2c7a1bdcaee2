/*
 * Computes traffic-light states for a collection of applications. The constructor wraps each
 * enabled rule as an AppTrafficLightRule and records which app policies have an
 * average-response-time rule. It then evaluates all rules once and sorts the fired alerts into
 * per-policy maps for average RT, load and max RT; every other alert is kept by metric source as a
 * dependency alert. markStates then builds each application's own state from those maps, merges in
 * a dependency state from the source alerts linked to it, and adds green status and tooltip before
 * storing the result on the application. All evaluation happens at construction, so later changes
 * to the time selection require a new analyzer.
 */
package com.zenlavio.factfinder.ui.trafficlights;

import com.zenlavio.factfinder.model.ModelGraph;
import com.zenlavio.factfinder.model.application.Application;
import com.zenlavio.factfinder.model.metric.ApplicationMetricFieldsFinder;
import com.zenlavio.factfinder.model.metric.MetricDisplayInformation;
import com.zenlavio.factfinder.model.metric.MetricDisplayInformation.MetricType;
import com.zenlavio.factfinder.model.metric.MetricFieldsFinder;
import com.zenlavio.factfinder.model.policy.ApplicationPolicy;
import com.zenlavio.factfinder.ui.appcenter.TrafficLightState;
import com.zenlavio.factfinder.ui.appcenter.TrafficLightState.TrafficLightColor;
import com.zenlavio.factfinder.ui.appcenter.TrafficLightState.TrafficLightStatus;
import com.zenlavio.factfinder.ui.map.timenavigation.Duration;
import com.zenlavio.ms.alerts.AlertConfiguration;
import com.zenlavio.ms.alerts.metric.AppTrafficLightRule;
import com.zenlavio.ms.alerts.metric.MetricAlertRule;
import com.zenlavio.ms.alerts.metric.MetricSource;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import static com.zenlavio.factfinder.model.metric.MetricDisplayInformation.MetricType.AverageResponseTime;
import static com.zenlavio.factfinder.model.metric.MetricDisplayInformation.MetricType.AverageResponseTimeFrontEnd;
import static com.zenlavio.factfinder.model.metric.MetricDisplayInformation.MetricType.Load;
import static com.zenlavio.factfinder.model.metric.MetricDisplayInformation.MetricType.LoadFrontEnd;
import static com.zenlavio.factfinder.model.metric.MetricDisplayInformation.MetricType.MaxResponseTime;
import static com.zenlavio.factfinder.model.metric.MetricDisplayInformation.MetricType.MaxResponseTimeFrontEnd;
import static com.zenlavio.factfinder.ui.appcenter.TrafficLightState.getReverseOperatorName;

public class AppTrafficLightAnalyzer extends ATrafficLightAnalyzer {

    /**
     * Only the string form is used here, inside the green detail messages ("over the past ...").
     */
    public static final Duration TrafficLightAnalysisDuration = Duration.FIFTEEN_SECONDS;
    public static final int TrafficLightAnalysisSpan = TrafficLightAnalysisDuration.getTicks();
    public static final String TrafficLightAnalysisTime = TrafficLightAnalysisDuration.toString();


    private final Collection<Application> apps;
    private final HashSet<ApplicationPolicy> appsWithARTRules;

    /**
     * Keyed by source, and each map below is keyed by policy, so within a category a later alert
     * for the same key replaces an earlier one.
     */
    protected final HashMap<MetricSource, TrafficLightAlert> metricSourcesExceedingThreshold = new HashMap<MetricSource, TrafficLightAlert>();
    protected final Map<ApplicationPolicy, TrafficLightAlert> appsExceedingARTThreshold = new HashMap<ApplicationPolicy, TrafficLightAlert>();
    protected final Map<ApplicationPolicy, TrafficLightAlert> appsExceedingMaxRTThreshold = new HashMap<ApplicationPolicy, TrafficLightAlert>();
    protected final Map<ApplicationPolicy, TrafficLightAlert> appsExceedingLoadThreshold = new HashMap<ApplicationPolicy, TrafficLightAlert>();


    public AppTrafficLightAnalyzer(ModelGraph graph, AlertConfiguration config, Collection<Application> apps) {

        super(graph, config);

        this.apps = apps;

        Set<AppTrafficLightRule> rules = Sets.newHashSet();

        for (MetricAlertRule enabledRule : alertConfig.getEnabledRules()) {
            // An overridable hook called from the constructor, so an override runs before any
            // subclass fields are initialized.
            AppTrafficLightRule trafficLightRule = newTrafficLightRule(enabledRule);
            rules.add(trafficLightRule);
        }

        // which apps have any defined ART alert?
        appsWithARTRules = findAppsWithDefinedArtThreshold(rules);

        // now categorize exceeded alerts
        Collection<TrafficLightAlert> markedBadnesses = compareNowAgainstAlertThresholds(rules);
        // This must run after the rules are evaluated and before markStates, since every map that
        // markStates reads is filled here.
        categorizeFiredAlerts(markedBadnesses);
    }


    public void markStates() {

        for (Application app : apps) {

            TrafficLightState rawState = determineAppTrafficLightStatus(app.getAppPolicy());
            TrafficLightState depState = computeDependenciesState(app);
            storeAppTrafficState(app, rawState, depState);
        }
    }


    private void categorizeFiredAlerts(Collection<TrafficLightAlert> markedBadnesses) {

        // The first match wins, in the order average RT, load, max RT. An alert that matches none
        // of these, including an app rule on any other metric type, is treated as a dependency
        // alert keyed by its source.
        for (TrafficLightAlert badness : markedBadnesses) {

            ApplicationPolicy appPolicy = findAppPolicyForMetricTypes(badness.rule, AverageResponseTime, AverageResponseTimeFrontEnd);
            if (appPolicy != null) {
                appsExceedingARTThreshold.put(appPolicy, badness);
            }
            else {
                appPolicy = findAppPolicyForMetricTypes(badness.rule, Load, LoadFrontEnd);
                if (appPolicy != null) {
                    appsExceedingLoadThreshold.put(appPolicy, badness);
                }
                else {
                    appPolicy = findAppPolicyForMetricTypes(badness.rule, MaxResponseTime, MaxResponseTimeFrontEnd);
                    if (appPolicy != null) {
                        appsExceedingMaxRTThreshold.put(appPolicy, badness);
                    }
                    else {
                        metricSourcesExceedingThreshold.put(badness.source, badness);
                    }
                }
            }
        }
    }


    protected AppTrafficLightRule newTrafficLightRule(MetricAlertRule enabledRule) {
        return new AppTrafficLightRule(enabledRule);
    }


    private static HashSet<ApplicationPolicy> findAppsWithDefinedArtThreshold(Set<AppTrafficLightRule> rules) {

        HashSet<ApplicationPolicy> answer = new HashSet<ApplicationPolicy>();
        // Only average-response-time rules (back-end or front-end) count, so an app with just load
        // or max-RT rules is never shown green.
        for (MetricAlertRule rule : rules) {

            ApplicationPolicy app = findAppPolicyForMetricTypes(rule, AverageResponseTime, AverageResponseTimeFrontEnd);

            if (app != null) {

                answer.add(app);
            }
        }

        return answer;
    }


    /**
     * Each exceeded category adds its own status and bold detail message, so one app can carry
     * average-RT, load and max-RT statuses together.
     */
    protected TrafficLightState determineAppTrafficLightStatus(ApplicationPolicy appPolicy) {

        TrafficLightState rawState = new TrafficLightState();

        if (appsExceedingARTThreshold.containsKey(appPolicy)) {
            String msg = getDetailMessage(appsExceedingARTThreshold.get(appPolicy));
            rawState.applyStatusWithDetail(TrafficLightStatus.SERVICE_LEVEL_VIOLATION, msg);
        }

        if (appsExceedingLoadThreshold.containsKey(appPolicy)) {
            String msg = getDetailMessage(appsExceedingLoadThreshold.get(appPolicy));
            rawState.applyStatusWithDetail(TrafficLightStatus.LOAD, msg);
        }

        if (appsExceedingMaxRTThreshold.containsKey(appPolicy)) {
            String msg = getDetailMessage(appsExceedingMaxRTThreshold.get(appPolicy));
            rawState.applyStatusWithDetail(TrafficLightStatus.MAX_RT, msg);
        }

        return rawState;
    }


    protected final void applyGreenStatesAndTooltips(Application app, TrafficLightState state) {

        ApplicationPolicy appPolicy = app.getAppPolicy();
        Collection<MetricAlertRule> appRules = alertConfig.getRulesForMetricSource(app);

        // Is no alert exceeded? If so, it is green
        if (app.hasActiveRoots() && appsWithARTRules.contains(appPolicy) && state.getColor() == TrafficLightColor.EMPTY) {

            // If there is any app Avg. RT alert defined add a green state
            state.setColor(TrafficLightColor.GREEN);
            // Adds one message per rule attached to the app, not only for its average-RT rules.
            for (MetricAlertRule appRule : appRules) {
                MetricDisplayInformation meaningFulInfo = appRule.getMetricDisplayInformation();
                String msg = String.format(
                        "App %s was %s %d %s over the past %s",
                        meaningFulInfo.getLongName(),
                        getReverseOperatorName(appRule),
                        appRule.getThreshold(),
                        meaningFulInfo.getShortUnitsName(),
                        TrafficLightAnalysisTime
                );
                state.addDetailMessage(msg);
            }
        }

        String tooltipTxt = "<html>";
        // At most the first three detail messages go into the tooltip; for example, with five
        // messages only three are shown, each followed by a line break.
        if (state.getColor() == TrafficLightColor.EMPTY)
            tooltipTxt += "No Application Average Response Time alert has been set";
        else
            for (int i = 0; i < 3 && i < state.getDetailMessages().size(); i++)
                tooltipTxt += state.getDetailMessages().get(i) + "<br/>";

        // Offers "add" when the app has no rules and "edit" otherwise, even when the light is
        // green.
        tooltipTxt += "<br/>Right click to " + (appRules.isEmpty() ? "add" : "edit") +  " Application alerts";

        state.setToolTipText(tooltipTxt);
    }


    protected void storeAppTrafficState(Application application, TrafficLightState rawState, TrafficLightState depState) {

        // The dependency state is merged first so that the EMPTY check in
        // applyGreenStatesAndTooltips sees the combined state.
        rawState.applyTrafficLightState(depState);
        applyGreenStatesAndTooltips(application, rawState);

        application.setTrafficLightState(rawState);
    }


    protected final TrafficLightState computeDependenciesState(Application app) {

        TrafficLightState depState = new TrafficLightState();

        // Scans every non-app alert for each application, so the cost grows with the number of
        // apps times the number of such alerts.
        for (Map.Entry<MetricSource, TrafficLightAlert> entry : metricSourcesExceedingThreshold.entrySet()) {

            if (entry.getKey().isAssociatedWithAppRightward(app)) {

                // getDetails caches its HTML, so an alert linked to several apps is formatted only
                // once.
                String detail = entry.getValue().getDetails();
                depState.applyStatusWithDetail(TrafficLightStatus.DEPENDENCY, detail);
            }
        }

        return depState;
    }


    @Nullable
    private static ApplicationPolicy findAppPolicyForMetricTypes(MetricAlertRule rule, MetricType... metricTypes) {

        MetricFieldsFinder finder = rule.getMetricFinder();
        if (finder instanceof ApplicationMetricFieldsFinder) {

            ApplicationMetricFieldsFinder appFinder = (ApplicationMetricFieldsFinder) finder;
            MetricDisplayInformation mdi = rule.getMetricDisplayInformation();

            for (MetricType mt : metricTypes) {

                if (mdi == mt)
                    return appFinder.getAppPolicy();
            }
        }

        return null;
    }
}
