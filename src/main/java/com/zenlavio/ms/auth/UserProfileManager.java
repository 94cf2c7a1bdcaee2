package com.zenlavio.ms.auth;

import com.zenlavio.factfinder.ProfileConfiguration;
import com.zenlavio.ms.server.Globals;
import com.zenlavio.util.IOUtils;
import com.zenlavio.util.StaleConfigException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

/**
 * Each user's own ProfileConfiguration, stored in config/profiles/&lt;user&gt;.xml and loaded on
 * first use. A user without a stored profile gets a default one.
 */
public class UserProfileManager {
	private static final File ProfilesDir = new File("config/profiles");

	private static final Map<String, ProfileConfiguration> profiles = new HashMap<String, ProfileConfiguration>();

	public static synchronized ProfileConfiguration getConfigForProfile(FactFinderPrincipal user) {
		return new ProfileConfiguration(getCurrent(user));
	}

	/**
	 * Optimistic update as for the other configurations: if the stored profile is no longer the one
	 * the caller started from, StaleConfigException is thrown and nothing is written.
	 */
	public static synchronized void changeConfigForProfile(FactFinderPrincipal user, ProfileConfiguration originalConfig,
			ProfileConfiguration newConfig) throws IOException {
		if (!getCurrent(user).equals(originalConfig)) {
			throw new StaleConfigException();
		}

		ProfilesDir.mkdirs();
		IOUtils.serializeToFile(newConfig, fileFor(user));
		profiles.put(user.getName(), newConfig);
	}

	private static ProfileConfiguration getCurrent(FactFinderPrincipal user) {
		ProfileConfiguration config = profiles.get(user.getName());
		if (config == null) {
			config = load(user);
			profiles.put(user.getName(), config);
		}
		return config;
	}

	private static ProfileConfiguration load(FactFinderPrincipal user) {
		File file = fileFor(user);
		try {
			return (ProfileConfiguration) IOUtils.deserializeFromFile(file);
		} catch (FileNotFoundException e) {
			Globals.Log.info("No profile found for " + user.getName() + ", using the default.");
		} catch (Exception e) {
			Globals.Log.warn("Unable to load the profile of " + user.getName() + ": " + e);
			IOUtils.backupFile(file);
		}
		return new ProfileConfiguration();
	}

	// user names may hold characters that are not allowed in file names (DOMAIN\\user)
	private static File fileFor(FactFinderPrincipal user) {
		try {
			return new File(ProfilesDir, URLEncoder.encode(user.getName(), "UTF-8") + ".xml");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
}
