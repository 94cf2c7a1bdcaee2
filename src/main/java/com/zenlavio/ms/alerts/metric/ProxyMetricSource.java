/*
 * Wraps another MetricSource and forwards every call to it except getPossibleAlertFields, which
 * returns null, so the wrapper offers no alert fields of its own. Equality and hashing follow the
 * wrapped source.
 */
package com.zenlavio.ms.alerts.metric;

import com.zenlavio.factfinder.model.ContextName;
import com.zenlavio.factfinder.model.Machine;
import com.zenlavio.factfinder.model.ModelElement;
import com.zenlavio.factfinder.model.ModelGraph;
import com.zenlavio.factfinder.model.application.Application;
import com.zenlavio.factfinder.model.metric.MetricDisplayInformation;
import com.zenlavio.factfinder.model.metric.MetricField;
import com.zenlavio.factfinder.model.metric.MetricFieldsFinder;
import com.zenlavio.factfinder.ui.model.YFilesModelMapper;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Collection;
import java.util.Map;

public class ProxyMetricSource implements MetricSource {
   /**
    * Must be non-null, since every forwarding method dereferences it.
    */
   private final MetricSource source;

   public ProxyMetricSource(MetricSource source) {
      this.source = source;
   }

   /**
    * Ignores the wrapped source's fields and reports none, whatever the source itself offers.
    */
   public MetricDisplayInformation[] getPossibleAlertFields() {
      return null;
   }

   public MetricFieldsFinder getMetricsFinder() {
      return this.source.getMetricsFinder();
   }

   public void encodeIdentifyingInformation(DataOutputStream out) throws IOException {
      this.source.encodeIdentifyingInformation(out);
   }

   public MetricSource findByIdentifyingInformation(DataInputStream in) throws IOException {
      return this.source.findByIdentifyingInformation(in);
   }

   public MetricField getMetricField(MetricDisplayInformation metricFieldInfo) {
      return this.source.getMetricField(metricFieldInfo);
   }

   public String getName() {
      return this.source.getName();
   }

   public Map<ContextName, String> getNameTuples() {
      return this.source.getNameTuples();
   }

   public ModelGraph getModelGraph() {
      return this.source.getModelGraph();
   }

   public Collection<? extends ModelElement> getAssociatedMachinesOrLink(YFilesModelMapper mapper) {
      return this.source.getAssociatedMachinesOrLink(mapper);
   }

   public boolean isAssociatedWithApp(Application application) {
      return this.source.isAssociatedWithApp(application);
   }

   public boolean isAssociatedWithAppRightward(Application highestApp) {
      return this.source.isAssociatedWithAppRightward(highestApp);
   }

   public boolean isAssociatedForMap(ModelElement element) {
      return this.source.isAssociatedForMap(element);
   }

   public boolean isAssociatedForTable(ModelElement element) {
      return this.source.isAssociatedForTable(element);
   }

   public boolean isRemoved() {
      return this.source.isRemoved();
   }

   public Machine getMachine() {
      return this.source.getMachine();
   }

   /**
    * Equal only to another proxy whose wrapped source is equal; a proxy is not equal to a bare
    * source that is not itself a proxy, even though both have the same hash code.
    */
   public boolean equals(Object o) {
      if (!(o instanceof ProxyMetricSource)) {
         return false;
      } else {
         ProxyMetricSource that = (ProxyMetricSource)o;
         return this.source.equals(that.source);
      }
   }

   /**
    * Reuses the wrapped source's hash, which matches how equals compares.
    */
   public int hashCode() {
      return this.source.hashCode();
   }
}
