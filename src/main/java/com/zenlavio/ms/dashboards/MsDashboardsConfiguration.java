/*
 * Keeps the single process-wide dashboards configuration, which is loaded from an XML file when
 * the class is initialized, and lets callers read a copy of it and replace it. A change works
 * optimistically: the caller reads a copy, builds a new configuration, and passes both back. The
 * replacement is refused if the current configuration no longer equals what was read.
 */
package com.zenlavio.ms.dashboards;

import com.zenlavio.ms.server.Globals;
import com.zenlavio.util.IOUtils;
import com.zenlavio.util.StaleConfigException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import javax.annotation.Nullable;

public class MsDashboardsConfiguration {

  private static File ConfigFile = new File("config/DashboardsConfiguration.xml");
  
  private static DashboardsConfiguration currentConfig = deserialize();
  
  private static DashboardsConfiguration deserialize()
      {
    
    try {
      DashboardsConfiguration dc = (DashboardsConfiguration) IOUtils.deserializeFromFile(ConfigFile);
      Globals.Log.info("DashboardsConfiguration loaded from " + ConfigFile.getName());

      return dc;
    }
    catch (FileNotFoundException fnf) {
      // not found
    }
    catch (Exception e) {
      Globals.Log.info("Unable to load DashboardsConfiguration: " + e);
      // The unreadable file is backed up before a default configuration is written over it below.
      IOUtils.backupFile(ConfigFile);      
    }

    Globals.Log.info("Creating default DashboardsConfiguration.");
    DashboardsConfiguration dc = new DashboardsConfiguration();
    IOUtils.serializeToFileNoThrow(dc, ConfigFile);

    return dc;
  }

  @Nullable
  public synchronized static DashboardsConfiguration getCurrentCopy() {
    return currentConfig == null ? null : new DashboardsConfiguration(currentConfig);
  }

  public synchronized static void changeConfiguration(DashboardsConfiguration lastRead, DashboardsConfiguration desiredConfig) throws IOException {
    // The stale check uses equals, so a current configuration whose content matches lastRead
    // passes even when it is a different object.
    if (!MsDashboardsConfiguration.currentConfig.equals(lastRead))
      throw new StaleConfigException();
    desiredConfig.validate();
    // The configuration is written to the file before it is swapped in memory, so if serializing
    // throws, currentConfig stays as it was.
    IOUtils.serializeToFile(desiredConfig, ConfigFile);
    MsDashboardsConfiguration.currentConfig =  desiredConfig;
  }

}
