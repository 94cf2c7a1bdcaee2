/*
 * Describes a target that metric alerts are raised against. It names itself through name tuples
 * keyed by context, gives access to its metric fields and model graph, and answers association
 * queries. encodeIdentifyingInformation and findByIdentifyingInformation work as a pair, since the
 * bytes one writes are what the other reads to find the source again.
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

import javax.annotation.Nullable;

public interface MetricSource {
   MetricFieldsFinder getMetricsFinder();

   void encodeIdentifyingInformation(DataOutputStream out) throws IOException;

   MetricSource findByIdentifyingInformation(DataInputStream in) throws IOException;

   MetricField getMetricField(MetricDisplayInformation metricFieldInfo);

   /**
    * May be null; ProxyMetricSource returns null.
    */
   @Nullable
   MetricDisplayInformation[] getPossibleAlertFields();

   String getName();

   Map<ContextName, String> getNameTuples();

   ModelGraph getModelGraph();

   Collection<? extends ModelElement> getAssociatedMachinesOrLink(YFilesModelMapper mapper);

   boolean isAssociatedWithApp(Application application);

   boolean isAssociatedWithAppRightward(Application highestApp);

   boolean isAssociatedForMap(ModelElement element);

   boolean isAssociatedForTable(ModelElement element);

   boolean isRemoved();

   Machine getMachine();
}
