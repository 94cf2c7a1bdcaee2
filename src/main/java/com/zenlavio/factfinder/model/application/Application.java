/*
 * Represents one application in a model graph, defined by an ApplicationPolicy and made concrete
 * by an AppFilter registered on the graph's filter hook. The constructor builds that filter from
 * the policy and the current app-list configuration, optionally wraps it in a per-app matching
 * policy, registers it and sends every machine through it; unhookAppFromModel removes it again. As
 * a MetricSource it supplies names, response-time metrics and alert fields derived from the
 * filter's roots. It can be encoded as its serialized policy and found again from that. Equality
 * is by reference, and an app whose filter has no roots counts as removed.
 */
package com.zenlavio.factfinder.model.application;

import com.zenlavio.factfinder.model.ContextName;
import com.zenlavio.factfinder.model.IdentifyingInformationVersionException;
import com.zenlavio.factfinder.model.Machine;
import com.zenlavio.factfinder.model.ModelElement;
import com.zenlavio.factfinder.model.ModelGraph;
import com.zenlavio.factfinder.model.Process;
import com.zenlavio.factfinder.model.TypeName;
import com.zenlavio.factfinder.model.filter.AppFilter;
import com.zenlavio.factfinder.model.filter.CompositeModelFilter;
import com.zenlavio.factfinder.model.filter.ModelFilterHook;
import com.zenlavio.factfinder.model.metric.ApplicationMetricFieldsFinder;
import com.zenlavio.factfinder.model.metric.IMetric;
import com.zenlavio.factfinder.model.metric.MetricDisplayInformation;
import com.zenlavio.factfinder.model.metric.MetricField;
import com.zenlavio.factfinder.model.metric.MetricFieldsFinder;
import com.zenlavio.factfinder.model.metric.derived.ArtMetric;
import com.zenlavio.factfinder.model.metric.derived.ArtToClientsMetric;
import com.zenlavio.factfinder.model.metric.derived.AverageResponseTimeMetric;
import com.zenlavio.factfinder.model.metric.derived.BidirectionalRequestRollupMetric;
import com.zenlavio.factfinder.model.metric.raw.NullMetric;
import com.zenlavio.factfinder.model.policy.ApplicationPolicy;
import com.zenlavio.factfinder.model.policy.ApplicationRootPolicy;
import com.zenlavio.factfinder.model.policy.ModelElementMatchingPolicy;
import com.zenlavio.factfinder.model.policy.TransactionApplicationPolicy;
import com.zenlavio.factfinder.model.policy.TxGroupApplicationPolicy;
import com.zenlavio.factfinder.ui.appcenter.TrafficLightState;
import com.zenlavio.factfinder.ui.console.ClientAppListConfiguration;
import com.zenlavio.factfinder.ui.model.AppFilteredMetricBuilder;
import com.zenlavio.factfinder.ui.model.YFilesModelMapper;
import com.zenlavio.factfinder.ui.trafficlights.SeparatedTrafficLightState;
import com.zenlavio.factfinder.ui.util.BlueSwingUtilities;
import com.zenlavio.ms.alerts.metric.MetricAlertRule;
import com.zenlavio.ms.alerts.metric.MetricSource;
import com.zenlavio.ms.rmi.MsAppListConfiguration;
import com.zenlavio.util.IOUtils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class Application implements MetricSource {
  /**
   * Goes through the graph's AppModel instead of calling a constructor, so lookup of an existing
   * application for the policy is left to that model.
   */
  public static Application findOrCreateApplication(ApplicationPolicy rootPolicy,
      ModelGraph modelGraph) {
    AppModel appModel = modelGraph.getAppModel();
    return appModel.findOrCreateApplication(rootPolicy);
  }

  /**
   * The server-side configuration copy wins over the client copy; if neither exists a new default
   * AppListConfiguration is returned, so the result is never null.
   */
  public static AppListConfiguration getAppListConfiguration() {
    AppListConfiguration config = MsAppListConfiguration.getCurrentCopy();
    if (config != null)
      return config;
    config = ClientAppListConfiguration.getCurrentCopy();
    if (config != null)
      return config;
    return new AppListConfiguration();
  }

  /**
   * Same precedence as getAppListConfiguration, but unlike it this returns null when neither
   * source has a custom name.
   */
  public static String getCustomAppName(ApplicationRootPolicy appRootPolicy) {
    String custom = MsAppListConfiguration.getCustomAppName(appRootPolicy);
    if (custom != null)
      return custom;
    custom = ClientAppListConfiguration.getCustomAppName(appRootPolicy);
    return custom;
  }

  private final ApplicationPolicy applicationPolicy;
  private final ModelGraph modelGraph;
  /**
   * Starts empty; the app filter is built on top of it and it is what getModelFilterHook hands
   * out.
   */
  private final CompositeModelFilter downstreamFilters;
  private final AppFilter appFilter;
  /**
   * Both light states start empty and are only ever replaced whole, through their setters.
   */
  private TrafficLightState trafficLightState = new TrafficLightState();
  private SeparatedTrafficLightState slaState = SeparatedTrafficLightState.emptyState();

  public Application(ApplicationPolicy rootPolicy, ModelGraph modelGraph) {
    this(rootPolicy, modelGraph, null);
  }

  public Application(final ApplicationPolicy rootPolicy, final ModelGraph modelGraph,
      ModelElementMatchingPolicy<Process> thisAppPolicy) {
    applicationPolicy = rootPolicy;
    this.modelGraph = modelGraph;
    downstreamFilters = new CompositeModelFilter();
    AppFilter filterToProbe;

    // The app-list configuration is read at construction time and passed into the filter factory.
    filterToProbe = AppFilter.createAppFilter(
        downstreamFilters, applicationPolicy, getAppListConfiguration());

    // With a per-app matching policy, the built filter is wrapped in another AppFilter carrying
    // that policy, and the wrapper becomes appFilter.
    if (thisAppPolicy != null) {
      AppFilter wrappedFilter = new AppFilter(filterToProbe, thisAppPolicy);
      filterToProbe = wrappedFilter;
    }
    appFilter = filterToProbe;
    {
      // The filter is registered on the graph's own hook, not on downstreamFilters, and every
      // machine already in the graph is then sent through it so the app's contents are filled in
      // at once.
      ModelFilterHook filterHook = modelGraph.getModelFilterHook();
      filterHook.addModelFilter(appFilter);
      modelGraph.sendAllMachinesThroughFilter(appFilter);
    }
  }

  @Override
  protected void finalize() throws Throwable {
    // The filter is removed through BlueSwingUtilities.invokeNowOrLater instead of directly on the
    // finalizer thread.
    BlueSwingUtilities.invokeNowOrLater(new Runnable() {
      @Override
      public void run() {
        unhookAppFromModel();
      }
    });
  }

  /**
   * Active means the filter currently has at least one root; isRemoved and getPossibleAlertFields
   * both depend on this.
   */
  public boolean hasActiveRoots() {
    return !appFilter.getRoots().isEmpty();
  }

  public AppContents getAppContents() {
    return appFilter;
  }

  public ModelFilterHook getModelFilterHook() {
    return downstreamFilters;
  }

  public String getPrimaryLabel() {
    return applicationPolicy.getPrimaryLabel();
  }

  public String getSecondaryLabel() {
    // Unlike the primary label, which the policy supplies alone, the secondary label is computed
    // from this app's current contents by the policy's namer.
    return applicationPolicy.getAppNamer().getSecondaryLabel(this);
  }

  public ApplicationPolicy getAppPolicy() {
    return applicationPolicy;
  }

  @Override
  public ModelGraph getModelGraph() {
    return modelGraph;
  }

  public void setTrafficLightState(TrafficLightState trafficLightState) {
    this.trafficLightState = trafficLightState;
  }

  public TrafficLightState getTrafficLightState() {
    return trafficLightState;
  }

  public boolean isTxGroup() {
    return getAppPolicy() instanceof TxGroupApplicationPolicy;
  }

  public boolean shouldShowAppProperties() {
    // Properties are shown for transaction groups and, for any other policy, only when it is not a
    // machine-view policy.
    return isTxGroup() || !getAppPolicy().isMachineViewPolicy();
  }

  public boolean hasAnyAppShaping() {
    ApplicationPolicy appPolicy = getAppPolicy();
    AppListConfiguration curConfig = Application.getAppListConfiguration();
    // True when the current configuration lists at least one inclusion or at least one exclusion
    // for this app's root process policy.
    return !curConfig.getInclusions(appPolicy.getRootProcessPolicy()).isEmpty()
        || !curConfig.getExclusions(appPolicy.getRootProcessPolicy()).isEmpty();
  }

  @Override
  public Machine getMachine() {
    // An application spans machines, so it reports no single machine.
    return null;
  }

  @Override
  public Collection<? extends ModelElement> getAssociatedMachinesOrLink(YFilesModelMapper mapper) {
    // A set, so a machine hosting several roots appears once.
    Set<ModelElement> associated = new HashSet<ModelElement>();
    for (Process proc : appFilter.getRoots()) {
      associated.add(proc.getMachine());
    }
    return associated;
  }

  public AverageResponseTimeMetric getArtMetric() {
    // Transaction apps always use a request rollup over this app. Other apps try the roots' server
    // metric and then their read wait, taking the first that has data; when neither has data a
    // null response-time metric is returned.
    if (applicationPolicy instanceof TransactionApplicationPolicy) {
      return new ArtMetric(new BidirectionalRequestRollupMetric(this));
    } else {
      AppFilteredMetricBuilder appFilteredMetricBuilder = new AppFilteredMetricBuilder(this);
      Collection<Process> roots = appFilter.getRoots();
      {
        IMetric clientMetric = appFilteredMetricBuilder.getServerMetric(roots, this);
        if (clientMetric.hasData()) {
          return new ArtToClientsMetric(clientMetric, NullMetric.emptyMetric());
        }
      }
      {
        IMetric metric = appFilteredMetricBuilder.getReadWait(roots, this);
        if (metric.hasData()) {
          return new ArtMetric(metric);
        }
      }
      return AverageResponseTimeMetric.nullMetric();
    }
  }

  @Override
  public String getName() {
    return getPrimaryLabel();
  }

  @Override
  public Map<ContextName, String> getNameTuples() {
    // A new map on every call, identifying the app by type, primary label and the root policy's
    // unique text.
    Map<ContextName, String> map = new HashMap<ContextName, String>();
    map.put(ContextName.Type, TypeName.App.getName());
    map.put(ContextName.AppName, getPrimaryLabel());
    map.put(ContextName.AppPolicy, applicationPolicy.getRootProcessPolicy().getUniqueText());
    return map;
  }

  @Override
  public MetricFieldsFinder getMetricsFinder() {
    return new ApplicationMetricFieldsFinder(applicationPolicy);
  }

  @Override
  public MetricDisplayInformation[] getPossibleAlertFields() {
    // Without active roots, null is returned rather than an empty array.
    return hasActiveRoots() ? MetricAlertRule.TypesForApps : null;
  }

  @Override
  public boolean isAssociatedWithApp(Application app) {
    return app == this;
  }

  @Override
  public boolean isAssociatedWithAppRightward(Application app) {
    return isAssociatedWithApp(app);
  }

  @Override
  public boolean isAssociatedForMap(ModelElement element) {
    return appFilter.getRoots().contains(element);
  }

  @Override
  public boolean isAssociatedForTable(ModelElement element) {
    return false;
  }

  @Override
  public String toString() {
    return "Application " + getName() + " " + System.identityHashCode(this) + " on model graph "
        + System.identityHashCode(modelGraph) + " with filter "
        + System.identityHashCode(appFilter) + ", policy " + applicationPolicy;
  }

  @Override
  public boolean isRemoved() {
    return !hasActiveRoots();
  }

  /**
   * Application only ever uses reference equality.
   */
  @Override
  public final boolean equals(Object obj) {
    return super.equals(obj);
  }

  @Override
  public final int hashCode() {
    // Identity hash to match the reference equality above; both methods are final so no subclass
    // can switch to value equality.
    return super.hashCode();
  }

  /**
   * Written ahead of the policy text and checked on read; any other value makes
   * findByIdentifyingInformation throw.
   */
  public static final int IdentifyingInformationVersion = 1;

  @Override
  public void encodeIdentifyingInformation(DataOutputStream out) throws IOException {
    // Layout is an int version followed by the serialized policy written with writeUTF, which
    // throws if its modified UTF-8 form exceeds 65535 bytes.
    out.writeInt(IdentifyingInformationVersion);
    out.writeUTF(IOUtils.serializeToString(applicationPolicy));
  }

  @Override
  public Application findByIdentifyingInformation(DataInputStream in) throws IOException {
    // Reads the layout written by encodeIdentifyingInformation and resolves the policy through
    // this app's graph, so the result may be another Application on that graph rather than this
    // one.
    int version = in.readInt();
    if (version != IdentifyingInformationVersion) {
      throw new IdentifyingInformationVersionException(
          "Unexpected IdentifyingInformationVersion for Application: " + version);
    }
    String policyText = in.readUTF();
    ApplicationPolicy policy = (ApplicationPolicy) IOUtils.deserializeFromString(policyText);
    return modelGraph.getAppModel().findOrCreateApplication(policy);
  }

  @Override
  @SuppressWarnings("unchecked")
  public MetricField<? extends AverageResponseTimeMetric> getMetricField(
      MetricDisplayInformation metric) {
    // Response-time, max-response-time and load types, front-end variants included, all come from
    // getArtMetric; the request types build a new rollup on each call. Any other type, or a value
    // that is not a MetricType, ends in IllegalArgumentException.
    if (metric instanceof MetricDisplayInformation.MetricType) {
      MetricDisplayInformation.MetricType type = (MetricDisplayInformation.MetricType) metric;
      switch (type) {
        case AverageResponseTime:
        case AverageResponseTimeFrontEnd:
        case MaxResponseTime:
        case MaxResponseTimeFrontEnd:
        case Load:
        case LoadFrontEnd:
          return MetricField.create(getArtMetric(), metric);
        // Request metrics all come from one combined request rollup.
        case AverageResponseTimeRequest:
        case MaxResponseTimeRequest:
        case LoadRequest:
        case ErrorsRequest:
          BidirectionalRequestRollupMetric requestRollup = new BidirectionalRequestRollupMetric(
              this);
          return MetricField.create(new ArtMetric(requestRollup), metric);
      }
    }
    throw new IllegalArgumentException("MetricType=" + metric.toString());
  }

  public boolean isDiscovered() {
    AppModel appModel = getModelGraph().getAppModel();
    // Discovery is tracked by the graph's AppModel, keyed by this app's policy.
    return appModel.isDiscovered(getAppPolicy());
  }

  public void unhookAppFromModel() {
    // Undoes the registration made in the constructor, on the same graph hook.
    modelGraph.getModelFilterHook().removeModelFilter(appFilter);
  }

  public void setSeparatedTrafficLightState(SeparatedTrafficLightState slaState) {
    this.slaState = slaState;
  }

  public SeparatedTrafficLightState getSlaTrafficlightLightState() {
    return slaState;
  }
}
