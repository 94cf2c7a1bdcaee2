package com.zenlavio.ms.dashboards.sla;

import com.zenlavio.ms.server.Globals;
import com.zenlavio.util.IOUtils;
import com.zenlavio.util.StaleConfigException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import javax.annotation.Nullable;

public class MsSlaDashboardsConfiguration {
    private static File ConfigFile = new File("config/HealthMonitoringDashboardsConfiguration.xml");
    /**
     * Loaded once when the class initializes, which is why load() exists with an empty body. The
     * relative path resolves against the working directory.
     */
    private static SlaDashboardsConfiguration currentConfig = deserialize();

    /**
     * Call this to make sure that the static initializers have completed.
     */
    public static void load() {
    }

    /**
     * Never returns null. A missing file starts fresh, and an unreadable file is backed up before
     * the empty default below overwrites it.
     */
    private static SlaDashboardsConfiguration deserialize() {
        try {
            SlaDashboardsConfiguration config = (SlaDashboardsConfiguration) IOUtils.deserializeFromFile(ConfigFile);
            Globals.Log.info("Health Monitoring Dashboards configuration loaded from "
                    + ConfigFile.getName());
            return config;
        } catch (FileNotFoundException e) {
            // No file, first run on new machine.
        } catch (Exception e) {
            Globals.Log.info("Unable to load configuration for Health Monitoring Dashboards: " + e);
            IOUtils.backupFile(ConfigFile);
        }
        Globals.Log.info("Creating default configuration for Health Monitoring Dashboards: "
                + ConfigFile);
        SlaDashboardsConfiguration ret = new SlaDashboardsConfiguration();
        IOUtils.serializeToFileNoThrow(ret, ConfigFile);
        return ret;
    }

    /**
     * @return defensive copy
     */
    public static synchronized @Nullable
    SlaDashboardsConfiguration getCurrentCopy() {
        // The dashboards are copied too, so edits to the copy do not reach the current configuration.
        return currentConfig == null ? null : currentConfig.getDeepCopy();
    }

    /**
     * Replaces the current configuration with "to", provided "from" is still the current one.
     *
     * @throws IOException             if there's a problem writing the new config to disk
     * @throws StaleConfigException    if the "from" config was stale
     */
    public static synchronized void changeConfiguration(SlaDashboardsConfiguration from,
                                                        SlaDashboardsConfiguration to) throws IOException {
        // Callers pass the configuration they edited from. Equality is by value, so any change
        // committed since then makes this throw.
        if (!currentConfig.equals(from)) {
            throw new StaleConfigException();
        }
        // Written before the swap, so a failed write leaves the in-memory configuration unchanged.
        IOUtils.serializeToFile(to, ConfigFile);
        currentConfig = to;
    }
}
