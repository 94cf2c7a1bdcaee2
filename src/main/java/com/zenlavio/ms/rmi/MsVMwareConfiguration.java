/*
 * Keeps one VMware configuration for the whole server in a static field. Changes are
 * compare-and-set: the caller passes the version it read, and only if that still equals the
 * current one is the new version written to disk and swapped in, followed by a queued refresh of
 * the VM map's connection parameters. Both public methods lock the class, so a read never sees a
 * half-applied change.
 */
package com.zenlavio.ms.rmi;

import com.zenlavio.factfinder.config.VMwareConfiguration;
import com.zenlavio.ms.server.Globals;
import com.zenlavio.ms.server.MsMain;
import com.zenlavio.util.AsyncWorkPool;
import com.zenlavio.util.IOUtils;
import com.zenlavio.util.ReflectionUtils;
import com.zenlavio.util.StaleConfigException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public class MsVMwareConfiguration {
   private static final File VMwareConfigFile = new File("config/VMwareConfiguration.xml");
   /**
    * Class initialization loads the file; a missing or unreadable file yields a default object
    * rather than an exception.
    */
   private static VMwareConfiguration currentConfig = deserialize();

   public static synchronized void changeConfiguration(VMwareConfiguration expected, VMwareConfiguration updated) throws IOException {
      if (!currentConfig.equals(expected)) {
         Globals.Log.info("MsVMWareConfiguration stale diff: " + ReflectionUtils.objDiff(currentConfig, expected));
         throw new StaleConfigException();
      } else {
         // Writing first means an IOException leaves the in-memory configuration unchanged.
         serialize(updated);
         currentConfig = updated;
         AsyncWorkPool.execute(new Runnable() {
            public void run() {
               MsMain.getServer().getVMmap().updateConnectionParametersFromConfig();
            }
         });
      }
   }

   public static synchronized VMwareConfiguration getCurrentCopy() {
      return new VMwareConfiguration(currentConfig);
   }

   private static VMwareConfiguration deserialize() {
      try {
         return (VMwareConfiguration)IOUtils.deserializeFromFile(VMwareConfigFile);
      } catch (FileNotFoundException e) {
         Globals.Log.info("No VMware configuration found.");
      } catch (Exception e) {
         Globals.Log.warn("Unable to load VMware configuration. " + e);
      }

      Globals.Log.info("Creating default VMware configuration.");
      return new VMwareConfiguration();
   }

   private static void serialize(VMwareConfiguration config) throws IOException {
      IOUtils.serializeToFile(config, VMwareConfigFile);
   }
}
