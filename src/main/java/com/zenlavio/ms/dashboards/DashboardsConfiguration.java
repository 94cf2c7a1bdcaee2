/*
 * Holds two ID-keyed maps of dashboards, one over application policies and one over transaction
 * metric finders, and treats them as fixed. Each copyWith method sends one map through a
 * DashboardUtils copy helper and wraps the new map, together with the other unchanged map, in a
 * new configuration. Readers get copies, either of a single dashboard or of all dashboards as a
 * sorted set, so callers can't alter the stored maps. validate checks that each map key equals its
 * dashboard's ID, and readResolve supplies empty maps for serialized data that lacks one.
 */
package com.zenlavio.ms.dashboards;

import com.zenlavio.factfinder.model.metric.ATxMetricFieldsFinder;
import com.zenlavio.factfinder.model.policy.ApplicationPolicy;
import com.zenlavio.util.io.XstreamSerializable;
import com.google.common.base.MoreObjects;

import java.io.ObjectStreamException;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.UUID;

import javax.annotation.Nullable;

import org.apache.commons.lang3.ObjectUtils;

/*
 * An immutable set of Application and Tx dashboards.  (Immutable because one gets copied for every change.)
 */
public class DashboardsConfiguration implements XstreamSerializable {
	public static final long serialVersionUID = -41579453506233292L;

	public static final String MyAppDashboardDisplayName = "My App Dashboard";
	/**
	 * nameUUIDFromBytes yields the same name-based UUID for the same bytes on every run, so this
	 * ID is fixed without being stored; getBytes uses the platform default charset.
	 */
	public static final UUID MyAppDashboardId = UUID.nameUUIDFromBytes(MyAppDashboardDisplayName.getBytes()); 

	public static final String MyTxDashboardDisplayName = "My Tx Dashboard";
	public static final UUID MyTxDashboardId = UUID.nameUUIDFromBytes(MyTxDashboardDisplayName.getBytes()); 

	private final Map<UUID,Dashboard<ApplicationPolicy>> appDashboards;
	private final Map<UUID,Dashboard<ATxMetricFieldsFinder>> txDashboards;

	public DashboardsConfiguration() {
		this(new TreeMap<UUID,Dashboard<ApplicationPolicy>>(),
				new TreeMap<UUID,Dashboard<ATxMetricFieldsFinder>>());
	}

	/** Copy constructor */
	public DashboardsConfiguration(DashboardsConfiguration copyFrom) {
		// The maps are copied, but the Dashboard objects inside them are shared with copyFrom.
		this(new TreeMap<UUID,Dashboard<ApplicationPolicy>>(copyFrom.appDashboards),
				new TreeMap<UUID,Dashboard<ATxMetricFieldsFinder>>(copyFrom.txDashboards));
	}

	/**
	 * Stores the maps as given, without copying. The copyWith methods rely on this to share the
	 * unchanged map between the old and new configuration, which works because no method here
	 * changes a map after construction.
	 */
	private DashboardsConfiguration(Map<UUID,Dashboard<ApplicationPolicy>> appDashboards, Map<UUID,Dashboard<ATxMetricFieldsFinder>> txDashboards) {
		this.appDashboards = appDashboards;
		this.txDashboards = txDashboards;
	}
	
	        
    /** Return a copy of the given app dashboard, if it exists */
    @Nullable
	public Dashboard<ApplicationPolicy> getAppDashboard(UUID id) {
      Dashboard<ApplicationPolicy> d = appDashboards.get(id);
      if (d == null)
        return null;
      else {
        // The copy comes from Dashboard's copy constructor, which copies the element set, so the
        // caller can't reach the stored object; the copy is a plain Dashboard even if a subclass
        // was stored.
        return new Dashboard<ApplicationPolicy>(d);
      }
    }
	
	/** Return a copy of the given tx dashboard, if it exists */
	@Nullable
    public Dashboard<ATxMetricFieldsFinder> getTxDashboard(UUID id) {
      Dashboard<ATxMetricFieldsFinder> d = txDashboards.get(id);
      if (d == null)
        return null;
      else {
        return new Dashboard<ATxMetricFieldsFinder>(d);
      }
    }
	
	public int getNumAppDashboards() {
	  return appDashboards.size();
	}
    
    public int getNumTxDashboards() {
      return txDashboards.size();
    }
    
    public Set<Dashboard<ApplicationPolicy>> getAllAppDashboards() {
      // The TreeSet sorts by Dashboard.compareTo, by name and then by ID. For example, two
      // dashboards both named "Ops" are ordered by UUID. None are dropped as duplicates as long as
      // each dashboard's ID matches its map key, which validate checks.
      return new TreeSet<>(appDashboards.values());
    }
    
    public Set<Dashboard<ATxMetricFieldsFinder>> getAllTxDashboards() {
      return new TreeSet<>(txDashboards.values());
    }
    
    /** Test for validity.  Throw if invalid. */
    public void validate() throws DashboardUtils.InvalidDashboardConfigurationException {
      DashboardUtils.validateDashboardMap("App", appDashboards);
      DashboardUtils.validateDashboardMap("Tx", txDashboards);
    }
    
    
    /**
     * Throws IllegalArgumentException if a dashboard with this ID already exists; this
     * configuration itself is left unchanged either way.
     */
    public DashboardsConfiguration copyWithNewAppDashboard(Dashboard<ApplicationPolicy> dashboard) {
      Map<UUID,Dashboard<ApplicationPolicy>> m2 = DashboardUtils.copyMapWithNewDashboard(appDashboards, dashboard);
      return new DashboardsConfiguration(m2, txDashboards);
    }
    
    public DashboardsConfiguration copyWithModifiedAppDashboard(Dashboard<ApplicationPolicy> dashboard) {
      Map<UUID,Dashboard<ApplicationPolicy>> m2 = DashboardUtils.copyMapWithModifiedDashboard(appDashboards, dashboard);
      return new DashboardsConfiguration(m2, txDashboards);
    }
    
    public DashboardsConfiguration copyWithRemovedAppDashboard(Dashboard<ApplicationPolicy> dashboard) {
      Map<UUID,Dashboard<ApplicationPolicy>> m2 = DashboardUtils.copyMapWithRemovedDashboard(appDashboards, dashboard);
      return new DashboardsConfiguration(m2, txDashboards);
    }
    

    public DashboardsConfiguration copyWithNewTxDashboard(Dashboard<ATxMetricFieldsFinder> dashboard) {
      Map<UUID,Dashboard<ATxMetricFieldsFinder>> m2 = DashboardUtils.copyMapWithNewDashboard(txDashboards, dashboard);
      return new DashboardsConfiguration(appDashboards, m2);
    }
    
    public DashboardsConfiguration copyWithModifiedTxDashboard(Dashboard<ATxMetricFieldsFinder> dashboard) {
      Map<UUID,Dashboard<ATxMetricFieldsFinder>> m2 = DashboardUtils.copyMapWithModifiedDashboard(txDashboards, dashboard);
      return new DashboardsConfiguration(appDashboards, m2);
    }
    
    public DashboardsConfiguration copyWithRemovedTxDashboard(Dashboard<ATxMetricFieldsFinder> dashboard) {
      Map<UUID,Dashboard<ATxMetricFieldsFinder>> m2 = DashboardUtils.copyMapWithRemovedDashboard(txDashboards, dashboard);
      return new DashboardsConfiguration(appDashboards, m2);
    }
    
    
    @Override
    public int hashCode() {
    	// The XOR of the two map hashes agrees with equals, which compares the same two maps.
    	return appDashboards.hashCode() ^ txDashboards.hashCode();
    }
  
    @Override
    public boolean equals(Object o) {
      if (o instanceof DashboardsConfiguration) {
      	DashboardsConfiguration y = (DashboardsConfiguration) o;
        // Map equality compares entry by entry, and Dashboard.equals compares ID, name and
        // elements, so two configurations are equal only if every dashboard matches in full.
        return (ObjectUtils.equals(appDashboards, y.appDashboards) && 
                ObjectUtils.equals(txDashboards, y.txDashboards));
      } else {
      	return false;
      }
    }
    
    public String toDebugString() {
      // The result reads "DashboardsConfiguration: a=[...], t=[...]", with each bracket listing
      // name and element count per dashboard.
      StringBuilder buf = new StringBuilder("DashboardsConfiguration: a=");
      buf.append(DashboardUtils.dashboardSet2debugString(appDashboards.values()));
      buf.append(", t=");
      buf.append(DashboardUtils.dashboardSet2debugString(txDashboards.values()));
      return buf.toString();
    }

    private Object readResolve() throws ObjectStreamException {
        if(appDashboards == null || txDashboards == null) {
        	// The fields are final, so a map left null by deserialization can't be filled in
        	// place. A new configuration is returned instead, with an empty TreeMap standing in
        	// for each missing map.
        	return new DashboardsConfiguration(
        			MoreObjects.firstNonNull(appDashboards, new TreeMap<UUID,Dashboard<ApplicationPolicy>>()),
        			MoreObjects.firstNonNull(txDashboards, new TreeMap<UUID,Dashboard<ATxMetricFieldsFinder>>()));
        } else {
        	return this;
        }
    }
}
