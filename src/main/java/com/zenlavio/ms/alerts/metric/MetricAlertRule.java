/*
 * Holds an alert rule that compares a measured metric value against an integer threshold with a
 * comparison operator, and leaves the measuring to subclasses through checkSamples and
 * getValueDescription. Checking runs from checkConditions with a model graph, through the finder
 * that picks the MetricField objects, to checkSamples for each usable field. A subclass that has a
 * value calls checkValueForTrafficLight, which tests crossesThreshold and hands the rule, source
 * and value to the AlertActionHandler. buildAlertEventNode turns a firing into an event node that
 * carries the rule's settings, the source's names and identifying bytes, and the rule serialized
 * as XML. All instances share one static counter of checked fields, and the enabled flag and the
 * action set can change after construction.
 */
package com.zenlavio.ms.alerts.metric;

import com.zenlavio.data.EventNode;
import com.zenlavio.data.IEventNode;
import com.zenlavio.factfinder.model.ContextName;
import com.zenlavio.factfinder.model.ModelGraph;
import com.zenlavio.factfinder.model.TypeName;
import com.zenlavio.factfinder.model.metric.ARequestMetricFieldsFinder;
import com.zenlavio.factfinder.model.metric.IMetric;
import com.zenlavio.factfinder.model.metric.MetricDisplayInformation;
import com.zenlavio.factfinder.model.metric.MetricDisplayInformation.MetricType;
import com.zenlavio.factfinder.model.metric.MetricField;
import com.zenlavio.factfinder.model.metric.MetricFieldsFinder;
import com.zenlavio.factfinder.model.policy.ApplicationPolicy;
import com.zenlavio.ms.alerts.AlertActionHandler;
import com.zenlavio.ms.alerts.action.ActionNames;
import com.zenlavio.ms.server.Globals;
import com.zenlavio.util.BlueCollections;
import com.zenlavio.util.BlueStringUtils;
import com.zenlavio.util.IOUtils;
import com.zenlavio.util.NumberUtils;
import com.zenlavio.util.SneakyThrow;
import com.zenlavio.util.io.XstreamSerializable;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.text.NumberFormat;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.lang3.ObjectUtils;

public abstract class MetricAlertRule implements XstreamSerializable {
   public static final long serialVersionUID = 2307850217180187112L;
   /**
    * Public groupings of MetricType values by the kind of alert target; nothing in this class
    * reads them.
    */
   public static final MetricType[] TypesForHostSystems = new MetricType[]{MetricType.Cpu, MetricType.NetworkIo, MetricType.Memory};
   public static final MetricType[] TypesForApps = new MetricType[]{MetricType.AverageResponseTime, MetricType.MaxResponseTime, MetricType.Load};
   public static final MetricType[] TypesForMachines = new MetricType[]{MetricType.AverageResponseTime, MetricType.AverageResponseTimeBackEnd, MetricType.MaxResponseTime, MetricType.MaxResponseTimeBackEnd, MetricType.Load, MetricType.LoadBackEnd, MetricType.ResponseTime, MetricType.ResponseTimeBackEnd, MetricType.FailedConnectionsBackEnd, MetricType.PendingReadsBackEnd, MetricType.StallsBackEnd, MetricType.Cpu, MetricType.Memory, MetricType.NetworkIo, MetricType.DiskQueue};
   public static final MetricType[] TypesForVirtualMachines = new MetricType[]{MetricType.AverageResponseTime, MetricType.AverageResponseTimeBackEnd, MetricType.MaxResponseTime, MetricType.MaxResponseTimeBackEnd, MetricType.Load, MetricType.LoadBackEnd, MetricType.ResponseTime, MetricType.ResponseTimeBackEnd, MetricType.FailedConnectionsBackEnd, MetricType.PendingReadsBackEnd, MetricType.StallsBackEnd, MetricType.Cpu, MetricType.Memory, MetricType.NetworkIo, MetricType.DiskQueue, MetricType.CpuReady, MetricType.BalloonMemory};
   public static final MetricType[] TypesForProcesses = new MetricType[]{MetricType.AverageResponseTime, MetricType.AverageResponseTimeBackEnd, MetricType.MaxResponseTime, MetricType.MaxResponseTimeBackEnd, MetricType.Load, MetricType.LoadBackEnd, MetricType.ResponseTime, MetricType.ResponseTimeBackEnd, MetricType.FailedConnectionsBackEnd, MetricType.PendingReadsBackEnd, MetricType.StallsBackEnd, MetricType.Cpu, MetricType.Memory, MetricType.NetworkIo};
   public static final MetricType[] NonTransactionalFilterTypes = new MetricType[]{MetricType.AverageResponseTime, MetricType.MaxResponseTime, MetricType.Load, MetricType.ResponseTime};
   public static final MetricType[] TypesForTransactions = new MetricType[]{MetricType.AverageResponseTime, MetricType.MaxResponseTime, MetricType.Load, MetricType.ResponseTime, MetricType.Errors};
   public static final MetricType[] TypesForLinks = new MetricType[]{MetricType.AverageResponseTime, MetricType.MaxResponseTime, MetricType.Load, MetricType.ResponseTime, MetricType.FailedConnections, MetricType.PendingReads, MetricType.Stalls};
   public static final MetricType[] TypesForUdpLinks = new MetricType[]{MetricType.AverageResponseTime, MetricType.MaxResponseTime, MetricType.Load, MetricType.ResponseTime};
   public static final MetricType[] TypesForPorts = new MetricType[]{MetricType.AverageResponseTime, MetricType.MaxResponseTime, MetricType.Load, MetricType.ResponseTime};
   public static final MetricType[] TypesForUdpPorts = new MetricType[]{MetricType.AverageResponseTime, MetricType.MaxResponseTime, MetricType.Load, MetricType.ResponseTime};
   /**
    * Static, so it totals the fields passed to checkConditions across every rule instance until
    * getAndClearCheckConditionsCount resets it.
    */
   private static final AtomicInteger checkConditionsCount = new AtomicInteger();
   private boolean isEnabled;
   private final Set<String> actions;
   private final MetricFieldsFinder finder;
   private final MetricDisplayInformation metricDisplayInformation;
   private final boolean includeNonTxTraffic;
   private final ThresholdOperatorNames.ThresholdOperator operator;
   private final int threshold;
   protected final int span;
   protected final Map<String, String> customActionParams;
   @Deprecated
   public final MetricType metricType = null;
   @Deprecated
   public final Set<ActionNames.ActionType> enabledActions = null;
   /**
    * Cache for getAlertRuleAsXml; being transient keeps it out of the serialized form that filling
    * it produces.
    */
   private transient String alertRuleAsXml;

   /**
    * Copies every setting of another rule except the cached XML; display information goes through
    * the getter, so its fallback applies, and custom parameters arrive as a fresh copy.
    */
   public MetricAlertRule(MetricAlertRule copyFrom) {
      this(copyFrom.isEnabled, copyFrom.actions, copyFrom.finder, copyFrom.getMetricDisplayInformation(), copyFrom.operator, copyFrom.includeNonTxTraffic, copyFrom.threshold, copyFrom.span, copyFrom.getCustomActionParams());
   }

   public MetricAlertRule(boolean isEnabled, Set<String> enabledActions, MetricFieldsFinder finder, MetricDisplayInformation mdi, ThresholdOperatorNames.ThresholdOperator operator, boolean includeNonTxTraffic, int threshold, int span, Map<String, String> customActionParams) {
      this.isEnabled = isEnabled;
      // A null set becomes an empty one and a given set is copied, so changes the caller makes
      // later do not reach this rule.
      this.actions = (Set<String>)(enabledActions == null ? new HashSet() : new HashSet(enabledActions));
      this.finder = finder;
      this.metricDisplayInformation = mdi;
      this.includeNonTxTraffic = includeNonTxTraffic;
      this.operator = operator;
      this.threshold = threshold;
      this.span = span;
      // Parameters follow the same rule: null gives an empty map, and anything else gives a
      // private copy.
      this.customActionParams = new HashMap(customActionParams == null ? Collections.EMPTY_MAP : customActionParams);
   }

   public abstract String getValueDescription(String value);

   /**
    * Called once for each field that passed the null checks in checkConditions, with dataTime
    * passed through unchanged.
    */
   public abstract void checkSamples(MetricField metricField, AlertActionHandler alertActionHandler, long dataTime);

   public boolean isEnabled() {
      return this.isEnabled;
   }

   /**
    * The popup is just one more entry in the action set, matched by its exact name.
    */
   public boolean isPopup() {
      return this.actions.contains("ConsolePopup");
   }

   public void setIsEnabled(boolean isEnabled) {
      this.isEnabled = isEnabled;
   }

   public Set<String> getAlertActions() {
      return this.actions == null ? BlueCollections.EMPTY_SET : BlueCollections.unmodifiableSet(this.actions);
   }

   public boolean hasAlertAction(String action) {
      return this.actions != null && this.actions.contains(action);
   }

   /**
    * Fires only when crossesThreshold accepts the measurement, and reports that same measurement
    * as the triggered value.
    */
   protected void checkValueForTrafficLight(AlertActionHandler<MetricAlertRule> alertActionHandler, long dataTime, IMetric metric, double measurement) {
      if (this.crossesThreshold(measurement)) {
         this.fireAlertForTrafficLight(alertActionHandler, dataTime, metric, measurement);
      }

   }

   /**
    * The integer threshold is widened to double before comparing: with threshold 80, a value of
    * 80.0 fails Greater but passes GreaterThanOrEqual, and 79.9 passes Less. Any other operator
    * constant throws IllegalStateException.
    */
   protected boolean crossesThreshold(double value) {
      switch (this.getOperator()) {
         case Greater:
            return value > (double)this.getThreshold();
         case GreaterThanOrEqual:
            return value >= (double)this.getThreshold();
         case Less:
            return value < (double)this.getThreshold();
         case LessThanOrEqual:
            return value <= (double)this.getThreshold();
         default:
            throw new IllegalStateException("Unknown operator: " + this.getOperator());
      }
   }

   /**
    * Any exception from the handler is logged and swallowed, so one failing action does not abort
    * checkConditions' loop over the remaining fields.
    */
   private void fireAlertForTrafficLight(AlertActionHandler<MetricAlertRule> alertActionHandler, long dataTime, IMetric metric, double measurement) {
      try {
         alertActionHandler.handleTriggerActions(this, dataTime, metric.getSource(), measurement, true);
      } catch (Exception e) {
         Globals.Log.error("Exception while firing alert: " + e, e);
      }

   }

   /**
    * Atomically returns the count gathered since the previous call and resets it to zero, so no
    * increment that falls between the read and the reset is lost.
    */
   public static int getAndClearCheckConditionsCount() {
      return checkConditionsCount.getAndSet(0);
   }

   public Collection<MetricField> findMetricFields(ModelGraph model) {
      return this.finder.findMetricFields(model, this.getMetricDisplayInformation(), this.includeNonTxTraffic);
   }

   /**
    * Resolves the fields from the model through the finder, then runs the collection overload.
    */
   public void checkConditions(ModelGraph model, AlertActionHandler alertActionHandler, long dataTime) {
      this.checkConditions(this.findMetricFields(model), alertActionHandler, dataTime);
   }

   /**
    * The count grows by the collection's size before any filtering, so null entries and fields
    * without a metric are counted too. An empty collection adds zero and returns at once.
    */
   public void checkConditions(Collection<MetricField> metricFields, AlertActionHandler alertActionHandler, long dataTime) {
      checkConditionsCount.addAndGet(metricFields.size());
      Iterator iterator = metricFields.iterator();

      // The nested loops only skip null entries and log fields whose metric is null; every other
      // field goes to checkSamples in iteration order, and the method returns when the iterator
      // runs out.
      while(true) {
         while(true) {
            MetricField metricField;
            do {
               if (!iterator.hasNext()) {
                  return;
               }

               metricField = (MetricField)iterator.next();
               if (metricField == null) {
                  Globals.Log.error("checkConditions - metricField is null: " + this.toString());
               }
            } while(metricField == null);

            if (metricField.metric == null) {
               Globals.Log.error("checkConditions - metricField.metric is null: " + this.toString());
            } else {
               this.checkSamples(metricField, alertActionHandler, dataTime);
            }
         }
      }
   }

   /**
    * Builds a new formatter on each call in the default locale, since NumberFormat instances are
    * not thread-safe. It keeps at most one fractional digit and no grouping, so in an English
    * locale 1234.56 formats as 1234.6 and 5.0 as 5.
    */
   public static NumberFormat getValueNumberFormat() {
      NumberFormat valueNumberFormat = NumberFormat.getNumberInstance();
      valueNumberFormat.setMaximumFractionDigits(1);
      valueNumberFormat.setGroupingUsed(false);
      return valueNumberFormat;
   }

   public static String getFormattedValue(double value) {
      return getValueNumberFormat().format(value);
   }

   public IEventNode buildAlertEventNode(MetricSource source, double triggeredValue, long dataTime) {
      EventNode node = new EventNode();
      node.addStringData("Type", "AlertThresholdExceeded");
      node.addDateData("FiredTime", dataTime);
      // A fresh random GUID on each call makes every node a distinct event, even for the same
      // source and time.
      node.setGuid(UUID.randomUUID());
      node.addStringData("RuleType", this.finder.getRuleType());
      node.addStringData("RuleName", this.finder.getRuleName());
      // Only request-based finders carry an application policy, and its primary label is added
      // only when the policy is present.
      if (this.finder instanceof ARequestMetricFieldsFinder) {
         ApplicationPolicy applicationPolicy = ((ARequestMetricFieldsFinder)this.finder).getApplicationPolicy();
         if (applicationPolicy != null) {
            node.addStringData("RuleAppName", applicationPolicy.getPrimaryLabel());
         }
      }

      Iterator iterator = source.getNameTuples().entrySet().iterator();

      while(iterator.hasNext()) {
         // Each context key supplies its own data name, so which keys the node holds depends on
         // the contexts the source reports.
         Map.Entry<ContextName, String> nameAndTypeNameEntry = (Map.Entry)iterator.next();
         node.addStringData(nameAndTypeNameEntry.getKey().getAlertSourceName(), nameAndTypeNameEntry.getValue());
      }

      // formatContextPlain reads the node being built, so this must come after the loop that adds
      // the name tuples.
      node.addStringData("SourceName", TypeName.formatContextPlain(node));
      node.addStringData("Metric", this.getMetricDisplayInformation().getFieldName());
      node.addStringData("MetricFriendlyName", buildMetricFriendlyName(this.getMetricDisplayInformation()));
      node.addStringData("Operator", this.operator.getShortName());
      node.addIntData("Threshold", this.threshold);
      // Goes through the one-decimal formatter, so a triggered value of 93.27 is stored as 93.3,
      // while Threshold stays an integer.
      node.addStringData("Value", getFormattedValue(triggeredValue));
      node.addStringData("Unit", BlueStringUtils.nonNull(this.getMetricDisplayInformation().getShortUnitsName()));
      node.addIntData("Span", this.span);
      // The serialized rule is built on the first alert and reused by later ones.
      node.addStringData("MetricAlertRule", this.getAlertRuleAsXml());

      // A failure to encode the source's identifying bytes only drops that blob with a warning;
      // the node is still returned.
      try {
         ByteArrayOutputStream bos = new ByteArrayOutputStream();
         source.encodeIdentifyingInformation(new DataOutputStream(bos));
         node.addBlobData("TargetIdentifyingInformation", bos.toByteArray());
      } catch (IOException e) {
         Globals.Log.warn("Error capturing alert info for source=" + source + " rule=" + this + ": " + e, e);
      }

      return node;
   }

   /**
    * Serializes once and keeps the result in the transient field; a failure is rethrown unchecked
    * through SneakyThrow rather than leaving the field null.
    */
   private String getAlertRuleAsXml() {
      if (this.alertRuleAsXml == null) {
         try {
            this.alertRuleAsXml = IOUtils.serializeToString(this);
         } catch (Exception e) {
            SneakyThrow.sneakyThrow(e);
         }
      }

      return this.alertRuleAsXml;
   }

   /**
    * For short name Load and units ms this gives Load (ms); without units it is the short name
    * alone.
    */
   public static String buildMetricFriendlyName(MetricDisplayInformation mdi) {
      return mdi.getShortName() + (mdi.getShortUnitsName() == null ? "" : " (" + mdi.getShortUnitsName() + ")");
   }

   /**
    * Uses the long name, unlike the friendly name: with long name Response Time, an operator whose
    * short name is >, threshold 500 and units ms, the result is Response Time > 500 ms.
    */
   public String getConditionString() {
      String units = this.metricDisplayInformation.getShortUnitsName();
      return this.metricDisplayInformation.getLongName() + " " + this.operator.getShortName() + " " + this.threshold + (units == null ? "" : " " + units);
   }

   public String getAlertsTabContext() {
      return this.finder.getAlertsTabContext();
   }

   public MetricFieldsFinder getMetricFinder() {
      return this.finder;
   }

   // Falls back to the deprecated metricType field when no display information is set.
   public MetricDisplayInformation getMetricDisplayInformation() {
      return this.metricDisplayInformation == null ? this.metricType : this.metricDisplayInformation;
   }

   public boolean shouldIncludeNonTxTraffic() {
      return this.includeNonTxTraffic;
   }

   public ThresholdOperatorNames.ThresholdOperator getOperator() {
      return this.operator;
   }

   public int getThreshold() {
      return this.threshold;
   }

   public String getValueAndUnits(String value) {
      String units = this.getMetricDisplayInformation().getShortUnitsName();
      return units == null ? value : value + " " + units;
   }

   /**
    * The enabled flag and the cached XML are left out, so a disabled copy equals the enabled
    * original; finder, operator and display information must be non-null on both sides.
    */
   public boolean equals(Object in) {
      if (!(in instanceof MetricAlertRule)) {
         return false;
      } else {
         MetricAlertRule other = (MetricAlertRule)in;
         return ObjectUtils.equals(other.actions, this.actions) && other.finder.equals(this.finder) && other.getMetricDisplayInformation().equals(this.getMetricDisplayInformation()) && other.includeNonTxTraffic == this.includeNonTxTraffic && other.operator.equals(this.operator) && other.threshold == this.threshold && other.span == this.span && ObjectUtils.equals(other.getCustomActionParams(), this.getCustomActionParams());
      }
   }

   /**
    * Combines the same fields as equals, multiplying by 31 at each step, so rules that are equal
    * hash alike.
    */
   public int hashCode() {
      int result = 17;
      result = 31 * result + ObjectUtils.hashCode(this.actions);
      result = 31 * result + this.finder.hashCode();
      result = 31 * result + this.getMetricDisplayInformation().hashCode();
      result = 31 * result + NumberUtils.booleanHashCode(this.includeNonTxTraffic);
      result = 31 * result + this.operator.hashCode();
      result = 31 * result + this.threshold;
      result = 31 * result + this.span;
      result = 31 * result + ObjectUtils.hashCode(this.customActionParams);
      return result;
   }

   /**
    * identityHashCode tells apart rules that are equal by equals when they show up in logs.
    */
   public String toString() {
      return ObjectUtils.toString(this.actions) + " " + (this.isEnabled ? "enabled" : "disabled") + "(" + System.identityHashCode(this) + ") " + this.finder.getRuleType() + " - " + this.finder.getRuleName() + ": " + this.getMetricDisplayInformation().getLongName() + this.operator.getShortName() + this.threshold;
   }

   public int getSpan() {
      return this.span;
   }

   /**
    * The new action is added only when the old one was present, and if newAction is already in the
    * set, the swap just shrinks it by one.
    */
   public void replaceAlertAction(String oldAction, String newAction) {
      if (this.actions.remove(oldAction)) {
         this.actions.add(newAction);
      }

   }

   public void removeAlertAction(String action) {
      this.actions.remove(action);
   }

   public String getRuleType() {
      return this.finder.getRuleType();
   }

   public String getOperatorShortName() {
      return this.operator.getShortName();
   }

   /**
    * Returns a new copy each time, so callers may change it without touching the rule.
    */
   public Map<String, String> getCustomActionParams() {
      return new HashMap(this.customActionParams == null ? Collections.EMPTY_MAP : this.customActionParams);
   }

   /**
    * Each key gains a Custom. prefix, so {level=2} becomes {Custom.level=2}, always in a new map.
    */
   public Map<String, String> getCustomActionParamsPrependedWithCustomDot() {
      HashMap<String, String> result = new HashMap();
      if (this.customActionParams != null) {
         Iterator iterator = this.customActionParams.keySet().iterator();

         while(iterator.hasNext()) {
            String param = (String)iterator.next();
            result.put("Custom." + param, this.customActionParams.get(param));
         }
      }

      return result;
   }
}
