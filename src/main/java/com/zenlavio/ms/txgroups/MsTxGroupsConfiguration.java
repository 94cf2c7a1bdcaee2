package com.zenlavio.ms.txgroups;

import com.zenlavio.factfinder.ui.util.BlueSwingUtilities;
import com.zenlavio.ms.server.Globals;
import com.zenlavio.util.BlueEventListener;
import com.zenlavio.util.EventDispatcher;
import com.zenlavio.util.IOUtils;
import com.zenlavio.util.ReflectionUtils;
import com.zenlavio.util.StaleConfigException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.UUID;

import javax.swing.SwingUtilities;

public class MsTxGroupsConfiguration {
	public static final File TxGroupsConfigFile = new File("config/TxGroups.xml");

	private static final EventDispatcher<TxGroupsConfiguration> listeners = new EventDispatcher<TxGroupsConfiguration>();
	private static TxGroupsConfiguration currentConfig = deserialize();

	public static void load() {
		// Do nothing.  The act of loading this class initializes the
		// static class members.  This can be called from various "onStart"
		// initialization methods in order to trigger the loading of the
		// class.
	}
	
	public static void addListener(final BlueEventListener<TxGroupsConfiguration> listener){
		com.zenlavio.factfinder.ui.util.BlueSwingUtilities.invokeNowOrWait(new Runnable(){
			@Override
			public void run() {
				listeners.add(listener);
			}
		});
	}

	/**
	 * Change the stored config and serialize out the file.
	 * 
	 * @param oldConfig
	 *            tx groups configuration you are modifying (based on old
	 *            configuration). Your op is rejected with a
	 *            StaleConfigException if the current configuration does not
	 *            match 'oldConfig'
	 * @param newConfig
	 *            configuration to validate, store and publish
	 * @throws IOException
	 */
	public synchronized static void changeConfiguration(TxGroupsConfiguration oldConfig, final TxGroupsConfiguration newConfig)
			throws IOException {
		if (!currentConfig.equals(oldConfig)) {
			Globals.Log.info("MsTxGroupsConfiguration stale diff: " + ReflectionUtils.objDiff(currentConfig, oldConfig));
			throw new StaleConfigException();
		}
		newConfig.validate();
		serialize(newConfig);
		currentConfig = newConfig;
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				listeners.eventHappened(newConfig);
			}
		});
	}

	public synchronized static TxGroupsConfiguration getCurrentCopy() {
		return new TxGroupsConfiguration(currentConfig);
	}

	public synchronized static TxGroup getGroupById(UUID id) {
		return currentConfig.getGroupById(id);
	}

	private static TxGroupsConfiguration deserialize() {
		try {
			TxGroupsConfiguration ret = (TxGroupsConfiguration)IOUtils.deserializeFromFile(TxGroupsConfigFile);
			ret.validate();
			return ret;
		}
		catch (FileNotFoundException e) {
			Globals.Log.info("No tx groups configuration found.  Assuming no customizations");
		}
		catch (Exception e) {
			Globals.Log.warn("Unable to load tx groups configuration. " + e);
			IOUtils.backupFile(TxGroupsConfigFile);
		}
		// fall back to an empty configuration and write it out
		TxGroupsConfiguration ret = new TxGroupsConfiguration();
		IOUtils.serializeToFileNoThrow(ret, TxGroupsConfigFile);
		return ret;
	}

	private static void serialize(TxGroupsConfiguration config) throws IOException {
		IOUtils.serializeToFile(config, TxGroupsConfigFile);
	}

}
