/*
 * Holds the client's current alert configuration in a static field and notifies listeners when it
 * is replaced. Reads and set are synchronized on the class, and the getters return copies, so
 * callers cannot change the held object. Listeners are added and notified on the Swing thread, so
 * the dispatcher is touched only there.
 */
package com.zenlavio.factfinder.ui.console;

import com.zenlavio.factfinder.model.policy.ApplicationPolicy;
import com.zenlavio.factfinder.ui.util.BlueSwingUtilities;
import com.zenlavio.ms.alerts.AlertAction;
import com.zenlavio.ms.alerts.AlertConfiguration;
import com.zenlavio.ms.alerts.metric.MetricAlertRule;
import com.zenlavio.ms.server.Globals;
import com.zenlavio.util.BlueCollections;
import com.zenlavio.util.BlueEventListener;
import com.zenlavio.util.EventDispatcher;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.swing.SwingUtilities;

public class ClientAlertConfiguration {

  private static final EventDispatcher listeners = new EventDispatcher();

  private static AlertConfiguration current;

  public static void addListener(final BlueEventListener listener) {
    BlueSwingUtilities.invokeNowOrWait(new Runnable() {
      public void run() {
        listeners.add(listener);
      }
    });
  }

  public static synchronized AlertConfiguration getCurrentCopy() {
    return new AlertConfiguration(current);
  }
  
  public static synchronized Map<String,AlertAction> getCurrentActionsCopy() {
      return new HashMap<String,AlertAction>(current.getAlertActions());
  }

  public static synchronized boolean hasRule(MetricAlertRule rule) {
      return current.hasRule(rule);
  }
  
  public static synchronized Set<ApplicationPolicy> getAlertedAppPoliciesCopy() {
      // Before any set, callers get an empty set instead of a copy.
      if(current == null)
          return BlueCollections.emptySet();
      
      return current.getAlertedAppPoliciesCopy();
  }
  
  public static synchronized void set(AlertConfiguration c) {
      Globals.Log.info("New AlertConfiguration: (" + c.getAllRules().size() + ")");
      current=c;
      // Listeners run later on the Swing thread, after set has released the class lock.
      SwingUtilities.invokeLater(new Runnable() {
        public void run() {
          listeners.eventHappened();
        }
      });
  }
}
