/*
 * Static helpers that turn an ID-keyed dashboard map into a changed copy, check that each map key
 * matches its dashboard's ID, and format dashboards for debug output. Each copy helper first
 * checks the dashboard's ID against the map and throws IllegalArgumentException when the add,
 * modify or remove doesn't fit. It then copies the whole map into a new TreeMap and changes only
 * that copy, so the caller's map is never altered.
 */
package com.zenlavio.ms.dashboards;

import java.io.IOException;
import java.util.Collection;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import org.apache.commons.lang3.ObjectUtils;

public class DashboardUtils {

    /** Return a copy of the given map, including the given dashboard.  It is an illegal argument if a dashboard with the same ID is already in the map. */
    public static <T extends Dashboard<?>> Map<UUID, T> copyMapWithNewDashboard(Map<UUID, T> map, T dashboard) {
      
      // Only the ID decides a clash, so a dashboard with a new ID but an existing name is
      // accepted.
      if (map.containsKey(dashboard.getId())) {   
        throw new IllegalArgumentException("Trying to create new Dashboard, but it already exists: " + dashboard.toDebugString());
      }
      
      // The TreeMap copy keeps keys in UUID order, whatever kind of map was passed in.
      Map<UUID, T> newMap = new TreeMap<>(map);
      newMap.put(dashboard.getId(), dashboard);
      return newMap;
    }

    public static <T extends Dashboard<?>> Map<UUID, T> copyMapWithModifiedDashboard(Map<UUID, T> map, T dashboard) {
      if (!map.containsKey(dashboard.getId())) {
        throw new IllegalArgumentException("Trying to modify Dashboard, but it doesn't exist: " + dashboard.toDebugString());
      }
      
      // With assertions enabled, passing the stored instance itself or an equal dashboard fails
      // here, so a modify must actually change something.
      assert(map.get(dashboard.getId()) != dashboard) : "identical (same reference)";
      assert(!dashboard.equals(map.get(dashboard.getId()))) : "equal";
      
      Map<UUID, T> newMap = new TreeMap<>(map);
      newMap.put(dashboard.getId(), dashboard);
      return newMap;
    }
    
    public static <T extends Dashboard<?>> Map<UUID, T> copyMapWithRemovedDashboard(Map<UUID, T> map, T dashboard) {
      // Only the ID is looked up, so the given dashboard's name and elements need not match the
      // stored one.
      if (!map.containsKey(dashboard.getId())) {
        throw new IllegalArgumentException("Trying to remove Dashboard, but it doesn't exist: " + dashboard.toDebugString());
      }
      
      Map<UUID, T> newMap = new TreeMap<>(map);
      newMap.remove(dashboard.getId());
      return newMap;
    }
    
    
    public static class InvalidDashboardConfigurationException extends IOException {
      public InvalidDashboardConfigurationException(String message) {
        super(message);
      }
    }
    
    
    /**
     * Stops at the first entry whose key differs from its dashboard's ID; name only labels the
     * message, such as "App" or "Tx".
     */
    public static <T extends Dashboard<?>> void validateDashboardMap(String name, Map<UUID, T> map) throws InvalidDashboardConfigurationException {
      for(Map.Entry<UUID,T> entry : map.entrySet()) {
        Dashboard<?> dashboard = entry.getValue();
        if(!ObjectUtils.equals(entry.getKey(), dashboard.getId())) {
          throw new InvalidDashboardConfigurationException("Shared " + name + " Dashboard internal ID does not match map ID: " + "(" + entry.getKey() + ") => " + dashboard.toDebugString());
        }
      }
    }
    
    public static String dashboardSet2debugString(Collection<? extends Dashboard<?>> dashes) {
      // For two dashboards this gives "[a, b]", with each item from toSimpleDebugString; an empty
      // collection gives "[]".
      StringBuilder buf = new StringBuilder("[");
      boolean first = true;
      for (Dashboard<?> d : dashes) {
        if (first)
          first = false;
        else
          buf.append(", ");
        buf.append(d.toSimpleDebugString());  
      }
      buf.append("]");
      return buf.toString();
    }
}
