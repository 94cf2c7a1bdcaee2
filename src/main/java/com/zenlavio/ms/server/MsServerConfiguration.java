/*
 * Keeps the server's ServerConfiguration in one static field, persisted as a serialized object in
 * config/ServerConfiguration.xml. load fills the field from the file or from defaults, and
 * changeConfiguration uses optimistic concurrency: the caller passes the config its edit was based
 * on, and if that no longer equals the current one a StaleConfigException is thrown and nothing is
 * written. Every access is synchronized on the class, and getCurrentCopy hands out copies so
 * callers cannot alter the shared object.
 */
package com.zenlavio.ms.server;

import com.zenlavio.license.LicenseType;
import com.zenlavio.ms.rmi.MsDiscoveryConfiguration;
import com.zenlavio.util.AsyncWorkPool;
import com.zenlavio.util.IOUtils;
import com.zenlavio.util.ReflectionUtils;
import com.zenlavio.util.StaleConfigException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.apache.commons.lang3.StringUtils;

public class MsServerConfiguration {

    private static final File ConfigFile =
            new File("config/ServerConfiguration.xml");

    private static ServerConfiguration serverConfiguration;

    public static synchronized void load(boolean reset) {
        serverConfiguration = deserialize(reset);
        Globals.Log.info("Server configuration: " + serverConfiguration);
    }

    /**
     * A missing file silently yields defaults; an unreadable file is logged and, when reset is
     * true, backed up. The default is written to disk only when reset is true, so with reset false
     * and a corrupt file the defaults live only in memory and the file is left as it is.
     */
    private static ServerConfiguration deserialize(boolean reset) {
        try {
            ServerConfiguration serverConfiguration =
                    (ServerConfiguration) IOUtils.deserializeFromFile(ConfigFile);
            Globals.Log.info("ServerConfiguration loaded from " + ConfigFile.getName());
            return serverConfiguration;
        } catch (FileNotFoundException ignore) {
        } catch (Exception e) {
            Globals.Log.info("Unable to load ServerConfiguration: " + e);
            if (reset) {
                IOUtils.backupFile(ConfigFile);
            }
        }
        Globals.Log.info("Creating default ServerConfiguration.");
        ServerConfiguration defaultServerConfiguration = new ServerConfiguration();
        if (reset) {
            IOUtils.serializeToFileNoThrow(defaultServerConfiguration, ConfigFile);
        }
        return defaultServerConfiguration;
    }

    public static synchronized void changeConfiguration(ServerConfiguration oldConfig,
            ServerConfiguration newConfig) throws IOException {
        // Requires load or debug_set to have run first, since the current configuration is
        // dereferenced here.
        if (!serverConfiguration.equals(oldConfig)) {
            Globals.Log.info("MsServerConfiguration stale diff: "
                    + ReflectionUtils.objDiff(serverConfiguration, oldConfig));
            throw new StaleConfigException();
        }
        // The file is written before the in-memory field changes, so if serialization throws an
        // IOException the current configuration stays as it was.
        IOUtils.serializeToFile(newConfig, ConfigFile);

        final String host = newConfig.getExpressTrialIpOrHostname();
        // The trial host update runs only for an express trial license with a non-blank host that
        // differs from the old one, and it runs on the async pool so this synchronized method does
        // not wait for it.
        if (MsMain.getServer().getLicense().type == LicenseType.FactFinderExpressTrial
                && StringUtils.isNotBlank(host)) {
            if (oldConfig == null || !host.equals(oldConfig.getExpressTrialIpOrHostname())) {
                AsyncWorkPool.execute(new Runnable() {
                    public void run() {
                        MsDiscoveryConfiguration.updateExpressTrialHost(host);
                    }
                });
            }
        }
        serverConfiguration = newConfig;
    }

    public static synchronized ServerConfiguration getCurrentCopy() {
        // Returns null before any load.
        return serverConfiguration == null ? null : new ServerConfiguration(serverConfiguration);
    }

    /**
     * For test use only.
     */
    public static synchronized void debug_set(ServerConfiguration serverConfig) {
        serverConfiguration = serverConfig;
    }

}
