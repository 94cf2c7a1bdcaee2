/*
 * Base for analyzers that evaluate metric alert rules against the model graph at the right edge of
 * its current time selection. Each rule trigger is collected as a TrafficLightAlert. Subclasses
 * pass their rules to compareNowAgainstAlertThresholds and render the results with
 * getDetailMessage or TrafficLightAlert.getDetails.
 */
package com.zenlavio.factfinder.ui.trafficlights;

import com.zenlavio.data.EventNode;
import com.zenlavio.factfinder.model.ContextName;
import com.zenlavio.factfinder.model.ModelGraph;
import com.zenlavio.ms.alerts.AlertActionHandler;
import com.zenlavio.ms.alerts.AlertConfiguration;
import com.zenlavio.ms.alerts.AlertFormat;
import com.zenlavio.ms.alerts.metric.MetricAlertRule;
import com.zenlavio.ms.alerts.metric.MetricSource;
import com.zenlavio.util.BlueStringUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.Set;

abstract public class ATrafficLightAnalyzer {


    protected final ModelGraph modelGraph;
    protected final AlertConfiguration alertConfig;


    public ATrafficLightAnalyzer(ModelGraph graph, AlertConfiguration config) {

        modelGraph = graph;
        alertConfig = config;
    }


    protected Collection<TrafficLightAlert> compareNowAgainstAlertThresholds(Set<? extends MetricAlertRule> rules) {

        final ArrayList<TrafficLightAlert> answer = new ArrayList<TrafficLightAlert>();

        // The handler does nothing but record: each trigger the rule reports becomes one alert
        // holding the rule, time, value and source it was given.
        AlertActionHandler<MetricAlertRule> handler = new AlertActionHandler<MetricAlertRule>() {

            public void handleTriggerActions(MetricAlertRule rule, long now, MetricSource ms, double val, boolean repeatCheck) throws Exception {

                answer.add(new TrafficLightAlert(rule, now, val, ms));
            }
        };

        for (MetricAlertRule rule : rules) {

            // Every rule is checked against the same instant, the right edge of the graph's time
            // selection.
            rule.checkConditions(modelGraph, handler, modelGraph.getTimeSelection().getRightTime());
        }

        return answer;
    }


    protected static String getDetailMessage(TrafficLightAlert alert) {

        String valStr = MetricAlertRule.getFormattedValue(alert.value);

        String message = AlertFormat.formatTypeAndConditionPlain(alert.rule, valStr, true);

        // The plain condition text is HTML-escaped and then wrapped in bold, so it can be embedded
        // in HTML tooltips and detail lists.
        return "<b>" + BlueStringUtils.escapeHtml(message) + "</b>";
    }


    protected static class TrafficLightAlert {

        public final MetricAlertRule rule;
        public final long time;
        public final double value;
        public final MetricSource source;

        /**
         * Built on first use by getDetails and cached afterwards.
         */
        private String details;


        public TrafficLightAlert(MetricAlertRule rule, long time, double value, MetricSource source) {

            this.rule = rule;
            this.time = time;
            this.value = value;
            this.source = source;
        }


        public String getDetails() {

            if (details == null) {
                // The source's name tuples are copied into an EventNode, keyed by each context's
                // alert source name, so AlertFormat can render them as HTML context after the bold
                // condition message.
                EventNode node = new EventNode();
                for (Map.Entry<ContextName, String> entry : source.getNameTuples().entrySet())
                    node.addStringData(entry.getKey().getAlertSourceName(), entry.getValue());
                details = ATrafficLightAnalyzer.getDetailMessage(this) + " - " + AlertFormat.formatContextHtml(node, false);
            }

            return details;
        }
    }
}
