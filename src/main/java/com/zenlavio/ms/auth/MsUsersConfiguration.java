/*
 * Holds the process-wide users configuration, loaded from config/Users.xml when the class
 * initializes and replaced only through changeConfiguration. Callers read a copy, edit it, and
 * pass back both the configuration they started from and the new one. If the current configuration
 * no longer equals the original, a StaleConfigException is thrown and nothing is written. Both
 * public methods are synchronized, so a check and its write cannot interleave with another change.
 */
package com.zenlavio.ms.auth;

import com.zenlavio.ms.server.Globals;
import com.zenlavio.util.IOUtils;
import com.zenlavio.util.ReflectionUtils;
import com.zenlavio.util.StaleConfigException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public class MsUsersConfiguration {
	private final static File configFile = new File("config/Users.xml");
	private static UsersConfiguration currentConfig = deserialize();

	public static synchronized void changeConfiguration(UsersConfiguration originalConfig, UsersConfiguration newConfig) throws IOException {
		if (!currentConfig.equals(originalConfig)) {
			Globals.Log.info("MsUsersConfiguration stale diff: " + ReflectionUtils.objDiff(currentConfig, originalConfig));
			throw new StaleConfigException();
		}

		// The file is written before the in-memory swap, so a failed write throws and leaves the
		// current configuration unchanged.
		serialize(newConfig);
		currentConfig = newConfig;
	}

	public static synchronized UsersConfiguration getCurrentCopy() {
		return new UsersConfiguration(currentConfig);
	}

	// loads the stored configuration, falling back to (and saving) a fresh one
	private static UsersConfiguration deserialize() {
		try {
			return (UsersConfiguration) IOUtils.deserializeFromFile(configFile);
		} catch (FileNotFoundException e) {
			Globals.Log.info("No users configuration found.");
		} catch (Exception e) {
			Globals.Log.warn("Unable to load usersconfiguration. " + e);
			IOUtils.backupFile(configFile);
		}

		UsersConfiguration config = new UsersConfiguration();
		IOUtils.serializeToFileNoThrow(config, configFile);
		return config;
	}

	private static void serialize(UsersConfiguration configToSerialize) throws IOException {
		IOUtils.serializeToFile(configToSerialize, configFile);
	}
}
