package com.zenlavio.factfinder.model.metric.generic;

import com.zenlavio.factfinder.model.ProcessPool;
import com.zenlavio.ms.server.Globals;
import com.zenlavio.util.BlueCollections;
import com.zenlavio.util.io.BlueSerializable;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

/**
 * This class maps Guids to GenericMetrics for the owning ProcessPool.
 */
public class GenericMetricStore implements BlueSerializable {

	public static final long serialVersionUID = 6899443045899096911L;
	
	
	private final HashMap<UUID, GenericMetric> map = new HashMap<UUID, GenericMetric>();
	private final ProcessPool owner;
	
	
	
	public GenericMetricStore(ProcessPool owner) 
	{
		this.owner = owner;
	}

	public ProcessPool getOwner() {
		return owner;
	}
	
	
	/**
	 * Add a new metric with the given Guid and existing Descriptor and metricName.
	 * Scan the existing map entries, looking for potential duplicates.
	 */
	public GenericMetric addGenericMetric(UUID guid, GenericMetricDescriptor descriptor, String metricName) {
		// Reuse an existing GenericMetric (with a different UUID/guid)
		// provided it has the same descriptor and metric name
		GenericMetric reusedGenericMetric = null;
		// An exact descriptor and name match under the same guid returns the existing metric.
		// Under a different guid, the metric is moved to the new guid. The same guid with a
		// different descriptor or name returns null.
		for(Map.Entry<UUID,GenericMetric> entry : map.entrySet()) {
			UUID entryGuid = entry.getKey();
			GenericMetric genericMetric = entry.getValue();
			if(genericMetric.matches(descriptor, metricName)) {
				// Found an exact descriptor/name match
				boolean uuidMatches = guid.equals(entryGuid);
				if(uuidMatches) {
					// The MetricDescriptor was received twice
					if(owner.getModelGraph().findGenericMetricStore(guid) != this) {
						// This should never happen because we are looking for
						// an object match, not merely a .equal(...) Object.
						Globals.Log.error("Received a MetricDescriptor event that revealed an invalid ModelGraph map for Guid "+guid);
						// This re-registers the store under the guid so the ModelGraph lookup
						// finds this instance again.
						owner.getModelGraph().addGenericMetricStore(guid, this);
					}
					return genericMetric;
				} else {
					// The UUIDs are not equal.
					reusedGenericMetric = genericMetric;
					// The old guid leaves both the ModelGraph and the map. The break right after
					// the removal stops iteration, so modifying the map here does not disturb the
					// loop.
					removeModelGraphMapEntry(entryGuid);
					map.remove(entryGuid);
					// Proceed to add an association between "guid" and the Object
					break;
				}
			} else {
				if(guid.equals(entryGuid)) {
					Globals.Log.error("Received a MetricDescriptor event with matching Guid, but mismatched Descriptors "+guid);
					return null;
				}
			}
		}
		if(reusedGenericMetric == null) {
			reusedGenericMetric = new GenericMetric(this, descriptor, metricName);
		}

		// We are assigning a new (or changed) UUID to a GenericMetric
		GenericMetric existingValue = map.put(guid, reusedGenericMetric);
		// This happens when the loop broke at a different-guid match before reaching an entry
		// already under this guid; that entry is replaced.
		if(existingValue != null) {
			Globals.Log.warn("Already had a GenericMetric with this GUID "+guid);
		}
		owner.getModelGraph().addGenericMetricStore(guid, this);
		return reusedGenericMetric;
	}
	
	public GenericMetric findGenericMetric(UUID guid) {
		return map.get(guid);
	}
	
	/**
	 * Linear scan. If several guids hold metrics with this name, the one returned depends on
	 * HashMap order.
	 */
	public GenericMetric findGenericMetric(String metricName) {
		for(GenericMetric metric : map.values()) {
			if(metric.getMetricName().equals(metricName)) {
				return metric;
			}
		}
		return null;
	}
	
	public Collection<GenericMetric>	getAllMetrics() {
		return  BlueCollections.unmodifiableCollection( map.values() );
	}
	
	public Map<UUID,GenericMetric>	getAllMetricsMap() {
		return  BlueCollections.unmodifiableMap( map );
	}
	
	
	/**
	 * Advances every metric in this store.
	 */
	public void tick(long mss) {
		for(Map.Entry<UUID,GenericMetric> entry : map.entrySet()) {
			GenericMetric genericMetric = entry.getValue();
			genericMetric.getMetric().tick(mss);
		}
	}
	
	/**
	 * There is (probably) no recently accumulated data in the Metric instances.
	 */
	public void stasis() {
		for(Map.Entry<UUID,GenericMetric> entry : map.entrySet()) {
			GenericMetric genericMetric = entry.getValue();
			genericMetric.getMetric().stasis();
		}
	}
	

	public void removeMetric(GenericMetric genericMetric) {
		// Iterator.remove allows removal during iteration. Every guid mapped to this exact
		// instance (compared by identity) is removed.
		for(Iterator<Map.Entry<UUID,GenericMetric>> iter = map.entrySet().iterator();  iter.hasNext();  ) {
			Map.Entry<UUID,GenericMetric> entry = iter.next();
			GenericMetric entryGenericMetric = entry.getValue();
			if(genericMetric == entryGenericMetric) {
				UUID guid = entry.getKey();
				removeModelGraphMapEntry(guid);
				iter.remove();
			}
		}
	}
	
	/**
	 * We are about to be removed.
	 * Remove ourselves from the ModelGraph and other entities.
	 */
	public void removeThyself() {
		// Remove our map entries
		for(Map.Entry<UUID,GenericMetric> entry : map.entrySet()) {
			// The map is cleared after the loop, not inside it, so iteration is not disturbed.
			UUID guid = entry.getKey();
			removeModelGraphMapEntry(guid);
		}
		map.clear();
	}
	
	private void removeModelGraphMapEntry(UUID guid) {
		owner.getModelGraph().removeGenericMetric(guid, this);
	}
}
