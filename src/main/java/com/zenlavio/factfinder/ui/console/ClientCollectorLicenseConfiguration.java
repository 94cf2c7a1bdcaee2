/*
 * Holds the client's current collector license configuration in a static field; set logs its entry
 * count, replaces it and notifies listeners afterwards on the Swing thread. getCurrentCopy hands
 * out a copy under the class lock, and listeners are added on the Swing thread as well.
 */
package com.zenlavio.factfinder.ui.console;

import com.zenlavio.factfinder.ui.util.BlueSwingUtilities;
import com.zenlavio.ms.server.Globals;
import com.zenlavio.ms.server.license.CollectorLicenseConfiguration;
import com.zenlavio.util.BlueEventListener;
import com.zenlavio.util.EventDispatcher;

import javax.swing.SwingUtilities;

public class ClientCollectorLicenseConfiguration {

  private static final EventDispatcher listeners = new EventDispatcher();

  private static CollectorLicenseConfiguration current;

  public static void addListener(final BlueEventListener listener) {
    BlueSwingUtilities.invokeNowOrWait(new Runnable() {
      public void run() {
        listeners.add(listener);
      }
    });
  }

  public static synchronized CollectorLicenseConfiguration getCurrentCopy() {
    return new CollectorLicenseConfiguration(current);
  }
  
  public static synchronized void set(CollectorLicenseConfiguration c) {
      Globals.Log.info("New CollectorLicenseConfiguration: (" + c.getNumEntries() + ")");
      current=c;
      SwingUtilities.invokeLater(new Runnable() {
        public void run() {
          listeners.eventHappened();
        }
      });
  }
}
