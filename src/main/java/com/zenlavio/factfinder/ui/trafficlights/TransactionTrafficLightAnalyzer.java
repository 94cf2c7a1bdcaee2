/*
 * Colours transactions and transaction groups red, yellow or green, or leaves them EMPTY, from the
 * alerts that fire over a chosen duration, and builds an HTML tooltip for each. Both public entry
 * points first collect the enabled transaction rules, the finders covered by average-response-time
 * (ART) rules, and the fired alerts sorted into per-finder maps by metric kind; markState then
 * reads these shared collections for each finder. markStatesForAppList stores each result on an
 * application, while markStatesForTxDashboard stores it on each given finder and, for groups, on
 * every nested finder. Red comes from a finder's own ART or error alert, yellow from its own load
 * or max-response-time alert or from a fired alert the finder or a member would find, and green
 * only where an ART rule covers it and nothing else applied.
 */
package com.zenlavio.factfinder.ui.trafficlights;

import com.zenlavio.factfinder.model.ModelGraph;
import com.zenlavio.factfinder.model.application.Application;
import com.zenlavio.factfinder.model.metric.ARequestMetricFieldsFinder;
import com.zenlavio.factfinder.model.metric.ATxMetricFieldsFinder;
import com.zenlavio.factfinder.model.metric.MetricDisplayInformation;
import com.zenlavio.factfinder.model.metric.MetricFieldsFinder;
import com.zenlavio.factfinder.model.metric.TxGroupMetricFieldsFinder;
import com.zenlavio.factfinder.model.metric.derived.RequestRollupMetric;
import com.zenlavio.factfinder.model.metric.raw.RequestMetricSource;
import com.zenlavio.factfinder.model.policy.TxGroupApplicationPolicy;
import com.zenlavio.factfinder.ui.appcenter.TrafficLightState;
import com.zenlavio.factfinder.ui.map.timenavigation.Duration;
import com.zenlavio.ms.alerts.AlertConfiguration;
import com.zenlavio.ms.alerts.metric.MetricAlertRule;
import com.zenlavio.ms.alerts.metric.TxTrafficLightRule;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

/**
 * Pulls the status for each monitored application's underlying Transactions and Transaction Groups in order to determine the unified traffic light state
 */
public class TransactionTrafficLightAnalyzer extends ATrafficLightAnalyzer {
    /**
     * Analysis window: its tick count goes into every TxTrafficLightRule, and its string form ends
     * each green tooltip line ("over the past ...").
     */
    private final Duration duration;

    public TransactionTrafficLightAnalyzer(ModelGraph modelGraph, AlertConfiguration alertConfig, Duration duration) {
        super(modelGraph, alertConfig);
        this.duration = duration;
    }

    /**
     * Rules, ART coverage and fired alerts are gathered once per call and shared by every
     * application in the loop.
     */
    public void markStatesForAppList(Collection<Application> apps) {
        Set<TxTrafficLightRule> enabledTxRules = getEnabledTxAlertRules();
        Set<ATxMetricFieldsFinder> artTransactions = getTransactionsWithArtRules(enabledTxRules);

        Set<TrafficLightAlert> firedAlerts = new HashSet<TrafficLightAlert>();
        Map<ATxMetricFieldsFinder, TrafficLightAlert> artRedAlertsByFinder = new HashMap<ATxMetricFieldsFinder, TrafficLightAlert>();
        Map<ATxMetricFieldsFinder, TrafficLightAlert> maxResponseTimeYellowAlertByFinder = new HashMap<ATxMetricFieldsFinder, TrafficLightAlert>();
        Map<ATxMetricFieldsFinder, TrafficLightAlert> loadYellowAlertsByFinder = new HashMap<ATxMetricFieldsFinder, TrafficLightAlert>();
        Map<ATxMetricFieldsFinder, TrafficLightAlert> errorsRedAlertsByFinder = new HashMap<ATxMetricFieldsFinder, TrafficLightAlert>();
        gatherFiredAlerts(enabledTxRules, firedAlerts, artRedAlertsByFinder, maxResponseTimeYellowAlertByFinder, loadYellowAlertsByFinder, errorsRedAlertsByFinder);

        for (Application app : apps) {
            // The cast throws ClassCastException for any app whose policy is not a
            // TxGroupApplicationPolicy; the app takes the colour computed for its group finder.
            ATxMetricFieldsFinder appFinder = ((TxGroupApplicationPolicy) app.getAppPolicy()).getFinder();
            app.setTrafficLightState(markState(appFinder, firedAlerts, artTransactions, artRedAlertsByFinder, errorsRedAlertsByFinder, maxResponseTimeYellowAlertByFinder, loadYellowAlertsByFinder));
        }
    }

    /**
     * Same gathering as markStatesForAppList, but states are written onto the finders themselves
     * instead of onto applications.
     */
    public void markStatesForTxDashboard(Collection<? extends ATxMetricFieldsFinder> transactions) {
        Set<TxTrafficLightRule> enabledTxRules = getEnabledTxAlertRules();
        Set<ATxMetricFieldsFinder> artTransactions = getTransactionsWithArtRules(enabledTxRules);

        Set<TrafficLightAlert> firedAlerts = new HashSet<TrafficLightAlert>();
        Map<ATxMetricFieldsFinder, TrafficLightAlert> artRedAlertsByFinder = new HashMap<ATxMetricFieldsFinder, TrafficLightAlert>();
        Map<ATxMetricFieldsFinder, TrafficLightAlert> maxResponseTimeYellowAlertByFinder = new HashMap<ATxMetricFieldsFinder, TrafficLightAlert>();
        Map<ATxMetricFieldsFinder, TrafficLightAlert> loadYellowAlertsByFinder = new HashMap<ATxMetricFieldsFinder, TrafficLightAlert>();
        Map<ATxMetricFieldsFinder, TrafficLightAlert> errorsRedAlertsByFinder = new HashMap<ATxMetricFieldsFinder, TrafficLightAlert>();
        gatherFiredAlerts(enabledTxRules, firedAlerts, artRedAlertsByFinder, maxResponseTimeYellowAlertByFinder, loadYellowAlertsByFinder, errorsRedAlertsByFinder);

        // For TxDashboard, use individual transactions in addition to groups
        for (ATxMetricFieldsFinder finder : transactions) {
            // Mark the state of the transaction or group itself
            finder.setTrafficLightState(markState(finder, firedAlerts, artTransactions, artRedAlertsByFinder, errorsRedAlertsByFinder, maxResponseTimeYellowAlertByFinder, loadYellowAlertsByFinder));

            // Nested transactions get their own state, so a group shows its combined colour while
            // each member can show its own red or yellow.
            if( finder instanceof TxGroupMetricFieldsFinder) {
                // Apply individual yellows for each transaction in the group
                for (ARequestMetricFieldsFinder nestedFinder : finder.getFinders()) {
                    nestedFinder.setTrafficLightState(markState(nestedFinder, firedAlerts, artTransactions, artRedAlertsByFinder, errorsRedAlertsByFinder, maxResponseTimeYellowAlertByFinder, loadYellowAlertsByFinder));
                }
            }
        }
    }

    /**
     * Fills the passed-in collections: every fired alert lands in firedAlerts, and an alert whose
     * source is a RequestRollupMetric is also filed under that metric's finder by its rule's
     * metric kind. A later alert for the same finder and kind replaces the earlier one in its map.
     */
    private void gatherFiredAlerts(Set<TxTrafficLightRule> enabledTxRules, Set<TrafficLightAlert> firedAlerts, Map<ATxMetricFieldsFinder, TrafficLightAlert> artRedAlertsByFinder,
                                   Map<ATxMetricFieldsFinder, TrafficLightAlert> maxResponseTimeYellowAlertByFinder, Map<ATxMetricFieldsFinder, TrafficLightAlert> loadYellowAlertsByFinder,
                                   Map<ATxMetricFieldsFinder, TrafficLightAlert> errorRedAlertsByFinder) {
        for (TrafficLightAlert alert : compareNowAgainstAlertThresholds(enabledTxRules)) {
            boolean isArt = false;
            boolean isErrors = false;

            // Compare against fields finder, separating stats by the weight of the alert
            ATxMetricFieldsFinder responseTimeFinder = findAlertRuleForMetricTypes(alert, MetricDisplayInformation.MetricType.AverageResponseTime, MetricDisplayInformation.MetricType.AverageResponseTimeFrontEnd);
            if (responseTimeFinder != null) {
                isArt = true;
                artRedAlertsByFinder.put(responseTimeFinder, alert);
            }
            ATxMetricFieldsFinder errorFinder = findAlertRuleForMetricTypes(alert, MetricDisplayInformation.MetricType.Errors, MetricDisplayInformation.MetricType.ErrorsFrontEnd);
            if (errorFinder != null) {
                isErrors = true;
                errorRedAlertsByFinder.put(errorFinder, alert);
            }
            // Load and max response time are checked only when the alert is neither ART nor
            // errors, and load is tried first, so an alert enters at most one yellow map. Example:
            // a LoadFrontEnd rule on finder F files the alert under F in loadYellowAlertsByFinder
            // and the max check is skipped.
            if( !isArt && !isErrors) {
                ATxMetricFieldsFinder loadFinder = findAlertRuleForMetricTypes(alert, MetricDisplayInformation.MetricType.Load, MetricDisplayInformation.MetricType.LoadFrontEnd);
                if( loadFinder != null) {
                    loadYellowAlertsByFinder.put(loadFinder, alert);
                } else {
                    ATxMetricFieldsFinder maxFinder = findAlertRuleForMetricTypes(alert, MetricDisplayInformation.MetricType.MaxResponseTime, MetricDisplayInformation.MetricType.MaxResponseTimeFrontEnd);
                    if( maxFinder != null) {
                        maxResponseTimeYellowAlertByFinder.put(maxFinder, alert);
                    }
                }
            }
            // Added whatever its kind, including alerts whose source is not a RequestRollupMetric;
            // those are matched only by the dependency step in markState.
            firedAlerts.add(alert);
        }
    }

    /**
     * Builds one finder's state in a fixed order: own red alerts, own yellow alerts, yellows from
     * fired alerts the finder or a member would find, then green, then the tooltip. Yellow steps
     * act only when the colour is not RED and green only when it is still EMPTY, so a later step
     * never downgrades an earlier colour.
     */
    private TrafficLightState markState(ATxMetricFieldsFinder finder, Set<TrafficLightAlert> firedAlerts, Set<ATxMetricFieldsFinder> artTransactions, Map<ATxMetricFieldsFinder, TrafficLightAlert> artRedAlertsByFinder, Map<ATxMetricFieldsFinder, TrafficLightAlert> errorRedAlertsByFinder, Map<ATxMetricFieldsFinder, TrafficLightAlert> maxResponseTimeYellowAlertByFinder, Map<ATxMetricFieldsFinder, TrafficLightAlert> loadYellowAlertsByFinder) {
        final TrafficLightState finderState = new TrafficLightState();

        // Own red ART alert for the finder
        TrafficLightAlert artAlert = artRedAlertsByFinder.get(finder);
        if( artAlert != null) {
            finderState.setColor(TrafficLightState.TrafficLightColor.RED);
            finderState.addDetailMessage(getDetailMessageWithPrefix(finder, artAlert));
        }
        // Own red Error alert for the finder
        TrafficLightAlert errorAlert = errorRedAlertsByFinder.get(finder);
        // ART and error reds each append their own message, so a finder with both alerts lists
        // both.
        if( errorAlert != null) {
            finderState.setColor(TrafficLightState.TrafficLightColor.RED);
            finderState.addDetailMessage(getDetailMessageWithPrefix(finder, errorAlert));
        }

        // Own yellow load alert for the finder
        TrafficLightAlert loadAlert = loadYellowAlertsByFinder.get(finder);
        if( loadAlert != null) {
            // A yellow alert on a finder that is already red adds neither colour nor message, so
            // red tooltips list only the red causes.
            if( finderState.getColor() != TrafficLightState.TrafficLightColor.RED) {
                finderState.setColor(TrafficLightState.TrafficLightColor.YELLOW);
                finderState.addDetailMessage(getDetailMessageWithPrefix(finder, loadAlert));
            }
        }

        // Own yellow max response time alert for the finder
        TrafficLightAlert maxResponseTimeAlert = maxResponseTimeYellowAlertByFinder.get(finder);
        if( maxResponseTimeAlert != null) {
            if( finderState.getColor() != TrafficLightState.TrafficLightColor.RED) {
                finderState.setColor(TrafficLightState.TrafficLightColor.YELLOW);
                finderState.addDetailMessage(getDetailMessageWithPrefix(finder, maxResponseTimeAlert));
            }
        }

        // Dependency for the finder
        if( finder instanceof TxGroupMetricFieldsFinder) {
            // Walk through all nested transactions, and look for any fired alerts
            for (ARequestMetricFieldsFinder nestedFinder : finder.getFinders()) {
                // Every fired alert is tested against every member, so an alert matched by several
                // nested finders sets yellow and adds its message once per match.
                for (TrafficLightAlert firedAlert : firedAlerts) {
                    if( nestedFinder.wouldFind( firedAlert.source )) {
                        setYellowForDependency(finderState, firedAlert);
                    }
                }
            }
        } else {
            for (TrafficLightAlert firedAlert : firedAlerts) {
                // Only alerts whose source is a RequestMetricSource count here, so rollup-metric
                // alerts affect a plain transaction only through the four per-finder maps above.
                if (firedAlert.source instanceof RequestMetricSource && finder.wouldFind(firedAlert.source)) {
                    setYellowForDependency(finderState, firedAlert);
                }
            }
        }

        // Shared by the green messages and the right-click hint at the end of the tooltip.
        String txTxGroupDisplayName = (finder instanceof TxGroupMetricFieldsFinder) ? "Tx Group" : "Transaction";
        // Add green tooltip only if transaction metric is actually being monitored, instead of just "No ART alert has been set"
        RequestRollupMetric rollupMetrics = new RequestRollupMetric(modelGraph, finder);
		// Rules configured on the finder's rollup metric; they supply the green messages and
		// decide whether the hint says "add" or "edit".
		Collection<MetricAlertRule> existingRules = alertConfig.getRulesForMetricSource(rollupMetrics);
        // Green needs both an enabled ART rule covering the finder and no colour from the steps
        // above; a finder whose only rules are load or error rules that did not fire stays EMPTY.
        if( artTransactions.contains(finder) && finderState.getColor() == TrafficLightState.TrafficLightColor.EMPTY) {
            finderState.setColor(TrafficLightState.TrafficLightColor.GREEN);

			for (MetricAlertRule existingRule : existingRules) {
				final MetricDisplayInformation displayInformation = existingRule.getMetricDisplayInformation();
				// One line per rule of any kind, not only ART; %d requires getThreshold to return
				// an integral type, or String.format throws IllegalFormatConversionException.
				finderState.addDetailMessage(String.format("%s %s %s was %s %d %s over the past %s",
						getAggregatePrefix(finder), txTxGroupDisplayName,
						displayInformation.getLongName(),
						TrafficLightState.getReverseOperatorName(existingRule),
						existingRule.getThreshold(),
						displayInformation.getShortUnitsName(),
						duration));
			}
        }

        String finalToolTipText = "<html>";
        // EMPTY here means the finder is outside artTransactions and nothing fired for it, even if
        // other rules exist on it.
        if( finderState.getColor() == TrafficLightState.TrafficLightColor.EMPTY) {
            finalToolTipText += "No Average Response Time alert has been set";
        } else {
            // Only show the first 3 detail messages
            for (int i = 0; i < 3; i++) {
                // Caps the tooltip at three messages: with five detail messages, only the first
                // three appear, each followed by <br/>.
                if (i < finderState.getDetailMessages().size()) {
                    finalToolTipText += finderState.getDetailMessages().get(i) + "<br/>";
                }
            }
        }
        // The hint says "edit" whenever any rule exists on the rollup metric, even when the text
        // above says no Average Response Time alert is set.
        finalToolTipText += "<br/>Right click to " + ((existingRules.isEmpty()) ? "add" : "edit") + " " + txTxGroupDisplayName  + " alerts";
        finderState.setToolTipText(finalToolTipText);

        return finderState;
    }

    /**
     * Keeps only enabled rules whose finder is a transaction or group finder, passing the
     * duration's tick count into each TxTrafficLightRule.
     */
    private Set<TxTrafficLightRule> getEnabledTxAlertRules() {
        Set<TxTrafficLightRule> trafficLightRules = new HashSet<TxTrafficLightRule>();
        for (MetricAlertRule alertRule : alertConfig.getEnabledRules()) {
            if (alertRule.getMetricFinder() instanceof ATxMetricFieldsFinder) {
                trafficLightRules.add(new TxTrafficLightRule(alertRule, duration.getTicks()));
            }
        }
        return trafficLightRules;
    }

    /**
     * Expands each enabled ART rule's finder through findFinders on the model graph into the
     * concrete finders it covers; membership in this set is what lets a finder turn green.
     */
    private Set<ATxMetricFieldsFinder> getTransactionsWithArtRules(Set<TxTrafficLightRule> trafficLightRules) {
        // Find transactions that have art rules
        Set<ATxMetricFieldsFinder> artTransactions = new HashSet<ATxMetricFieldsFinder>();
        for (TxTrafficLightRule trafficLightRule : trafficLightRules) {
            if (trafficLightRule.getMetricDisplayInformation() == MetricDisplayInformation.MetricType.AverageResponseTime ||
                    trafficLightRule.getMetricDisplayInformation() == MetricDisplayInformation.MetricType.AverageResponseTimeFrontEnd) {
                artTransactions.addAll(trafficLightRule.getMetricFinder().findFinders(modelGraph));
            }
        }
        return artTransactions;
    }

    /**
     * The message uses the prefix of the alert rule's own finder, not of the finder being
     * coloured, so it names the aggregation that actually fired.
     */
    private static void setYellowForDependency(TrafficLightState finderState, TrafficLightAlert firedAlert) {
        if( finderState.getColor() != TrafficLightState.TrafficLightColor.RED) {
            finderState.setColor(TrafficLightState.TrafficLightColor.YELLOW);
            finderState.addDetailMessage(getAggregatePrefix(firedAlert.rule.getMetricFinder()) + " " + firedAlert.getDetails());
        }
    }

    private static String getDetailMessageWithPrefix(MetricFieldsFinder finder, TrafficLightAlert alert) {
        return getAggregatePrefix(finder) + " " + getDetailMessage(alert);
    }

    /**
     * Non-request finders get an empty prefix, so their messages begin with the separating space.
     */
    private static String getAggregatePrefix(MetricFieldsFinder finder) {
        if( finder instanceof ARequestMetricFieldsFinder) {
            ARequestMetricFieldsFinder requestMetricFieldsFinder = (ARequestMetricFieldsFinder)finder;
            return "<b>" + requestMetricFieldsFinder.getAggregationTypeText() + "</b>";
        }
        return "";
    }

    /**
     * This can only return values when the alert is a {@link RequestRollupMetric}, and it compares it against the base MetricType
     * @param alertMetricTypes the meta metric types to compare the alert's {@link MetricDisplayInformation} and return the {@link MetricFieldsFinder} if found (the more specific implementation found for the purposes of this class is the {@link ATxMetricFieldsFinder}
     */
    @Nullable
    private ATxMetricFieldsFinder findAlertRuleForMetricTypes(TrafficLightAlert alert, MetricDisplayInformation.MetricType... alertMetricTypes) {
        // Any other source type yields null, which gatherFiredAlerts reads as "not this metric
        // kind".
        if( alert.source instanceof RequestRollupMetric) {
            RequestRollupMetric baseMetricSource = (RequestRollupMetric)alert.source;
            MetricDisplayInformation alertRuleType = alert.rule.getMetricDisplayInformation();
            for (MetricDisplayInformation.MetricType alertMetricType : alertMetricTypes) {
                if( alertRuleType == alertMetricType) {
                    return baseMetricSource.getMetricsFinder();
                }
            }
        }
        return null;
    }

}
