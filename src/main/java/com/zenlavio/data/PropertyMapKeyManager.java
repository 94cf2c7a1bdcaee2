/*
 * Singleton holding the active PropertyMapKeys and three priority-sorted views of them for app
 * grouping, identity grouping and display. It starts empty; loadXmlFile reads the configuration
 * bundled as a class resource, then the copy under config/, and falls back to the default when
 * that file is missing, unreadable or of another version, optionally writing the resource out to
 * disk. Every change goes through updateFields, which builds a new map and new lists and assigns
 * them to the fields instead of editing the old ones, so a list a caller already holds keeps its
 * old contents.
 */
package com.zenlavio.data;

import com.zenlavio.ms.server.Globals;
import com.zenlavio.util.BlueCollections;
import com.zenlavio.util.Closer;
import com.zenlavio.util.IOUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PropertyMapKeyManager 
{
	public static final String PropertyMapKeysFilename = "PropertyMapKeys.xml";
	public static final File PropertyMapKeysFile = new File("config/" + PropertyMapKeysFilename);
	
	public static final String MachineLaunchScript = "MachineLaunchScript";
	public static final String ProcessLaunchScript = "ProcessLaunchScript";

	private static final PropertyMapKeyManager instance;
	private Map<String, PropertyMapKey> keyMap;
	private List<PropertyMapKey> appGroupingKeyList;
	private List<PropertyMapKey> identityGroupingKeyList;
	private List<PropertyMapKey> displayKeyList;

	
	static 
	{
		// Built when the class initializes, so getInstance never returns null.
		instance = new PropertyMapKeyManager();
	}
	
	public static PropertyMapKeyManager getInstance()
	{
		return instance;
	}
	
	private PropertyMapKeyManager()
	{
		// A null collection yields an empty map and empty lists, so the getters return non-null
		// results before any file is loaded.
		updateFields(null);
	}
	
	public void loadXmlFile(boolean writeToDisk)
	{
		InputStream defaultStream;
		PropertyMapKeyConfig defaultConfig;
		PropertyMapKeyConfig loadedConfig;

		// Resolved relative to this class's package; if the resource cannot be read, the
		// deserialize step fails and the method returns early.
		defaultStream = PropertyMapKeyManager.class.getResourceAsStream(PropertyMapKeysFilename);

		try
		{
			defaultConfig = (PropertyMapKeyConfig) IOUtils.deserializeFromInputStream(defaultStream);
		}
		catch (Exception e)
		{
			Globals.Log.error("Failed to load " + PropertyMapKeysFilename + " from resource: " + e, e);
			// Returning here leaves whatever keys were active before untouched.
			return;
		}
		finally
		{ 
			Closer.close(defaultStream);
		}
		
		Globals.Log.info("Parsed default " + PropertyMapKeysFilename + " ("
				+ defaultConfig.version + ") with "
				+ defaultConfig.propertyMapKeys.size() + " keys");

		loadedConfig = null;
		try
		{
			loadedConfig = (PropertyMapKeyConfig)IOUtils.deserializeFromFile(PropertyMapKeysFile);
			Globals.Log.info("Parsed configured " + PropertyMapKeysFilename + " ("
					+ defaultConfig.version + ") with "
					+ defaultConfig.propertyMapKeys.size() + " keys");
		}
		catch (FileNotFoundException e)
		{
			// A missing file is treated as normal: nothing is backed up and the defaults are used.
			Globals.Log.info("Unable to locate " + PropertyMapKeysFilename);
		}
		catch (Exception e)
		{
			Globals.Log.warn("Unable to load " + PropertyMapKeysFilename + ": " + e, e);
			// A file that exists but cannot be parsed goes to backupFile before the defaults take
			// over.
			IOUtils.backupFile(PropertyMapKeysFile);
		}

		// Any difference discards the file, newer or older: with a default of version 5, a file of
		// version 4 or 6 is backed up and ignored.
		if (loadedConfig != null && loadedConfig.version != defaultConfig.version)
		{
			Globals.Log.warn("Loaded invalid version " + loadedConfig.version + " of "
					+ PropertyMapKeysFilename);
			IOUtils.backupFile(PropertyMapKeysFile);
			loadedConfig = null;
		}

		PropertyMapKeyConfig mapper;
		if (loadedConfig == null)
		{
			Globals.Log.info("Using default " + PropertyMapKeysFilename + " for PropertyMap configuration");
			mapper = defaultConfig;
			
			if(writeToDisk)
			{
				// The first stream was consumed and closed during parsing, so a fresh one is
				// opened to copy the raw resource bytes to disk.
				defaultStream = PropertyMapKeyManager.class.getResourceAsStream(PropertyMapKeysFilename);
				
				FileOutputStream fos = null;
				try
				{
					fos = new FileOutputStream(PropertyMapKeysFile); 
					IOUtils.copy(defaultStream, fos);
				}
				catch(Exception ex)
				{
					Globals.Log.warn("Failed to write default " + PropertyMapKeysFilename + " to disk: " + ex, ex);
				}
				finally
				{
					Closer.close(fos);
					Closer.close(defaultStream);
				}
			}
		}
		else
		{
			mapper = loadedConfig;
		}

		// The chosen config replaces the key set outright; entries in the file are not merged with
		// the defaults.
		updateFields(mapper.propertyMapKeys);
		
		Globals.Log.info("Finished loading " + PropertyMapKeysFilename + " (" + mapper.version + ")");
	}
	
	/**
	 * Loads only the bundled resource, with no on-disk fallback, and lets parse errors propagate
	 * to the caller.
	 */
	public PropertyMapKeyConfig debug_loadXmlFile() throws IOException
	{
		InputStream defaultStream;
		PropertyMapKeyConfig defaultConfig;
		
		defaultStream = PropertyMapKeyManager.class.getResourceAsStream(PropertyMapKeysFilename);
		defaultConfig = (PropertyMapKeyConfig)IOUtils.deserializeFromInputStream(defaultStream);
		defaultStream.close();
		
		updateFields(defaultConfig.propertyMapKeys);
		return defaultConfig;
	}

	public void debug_setKeys(Collection<PropertyMapKey> keys)
	{
		updateFields(keys);
	}
	
	// Sets the PropertyMapKeys to use when displaying PropertyMaps in the Console GUI.
	public void setKeysForConsole(Collection<PropertyMapKey> keys)
	{
		updateFields(keys);
	}

	private void updateFields(Collection<PropertyMapKey> keys)
	{
		HashMap<String, PropertyMapKey> newKeyMap = new HashMap<String, PropertyMapKey>();
		if(keys != null)
		{
			for(PropertyMapKey key : keys)
				newKeyMap.put(key.getKey(), key);
		}
		
		// keyMap must be assigned first, because all three list builders read from it.
		keyMap = BlueCollections.unmodifiableMap(newKeyMap);
		updateAppGroupingKeyList();
		updateIdentityGroupingKeyList();
		updateDisplayKeyList();
	}
	
	/**
	 * Example: keys with app grouping priorities 3, 0 and 1 give the list [1, 3]; the zero is
	 * dropped. Keys with equal priority keep the map's iteration order.
	 */
	private void updateAppGroupingKeyList()
	{
		List<PropertyMapKey> bestAppGroupingKeysList = new ArrayList<PropertyMapKey>();
		
		for(PropertyMapKey key : keyMap.values())
		{
			if (key.getAppGroupingPriority() != 0)
				bestAppGroupingKeysList.add(key);
		}
		
		Collections.sort(bestAppGroupingKeysList,
				new Comparator<PropertyMapKey>() {
					@Override
					public int compare(PropertyMapKey o1, PropertyMapKey o2)
					{
						return o1.getAppGroupingPriority() - o2.getAppGroupingPriority();
					}
				});
		
		appGroupingKeyList = BlueCollections.unmodifiableList(bestAppGroupingKeysList);
	}
	
	private void updateIdentityGroupingKeyList()
	{
		List<PropertyMapKey> idKeysList = new ArrayList<PropertyMapKey>();
		
		for(PropertyMapKey key : keyMap.values())
		{
			if (key.getIdentityGroupingPriority() != 0)
				idKeysList.add(key);
		}
		
		Collections.sort(idKeysList,
				new Comparator<PropertyMapKey>() {
					@Override
					public int compare(PropertyMapKey o1, PropertyMapKey o2)
					{
						return o1.getIdentityGroupingPriority() - o2.getIdentityGroupingPriority();
					}
				});
		
		identityGroupingKeyList = BlueCollections.unmodifiableList(idKeysList);
	}
	
	private void updateDisplayKeyList()
	{
		List<PropertyMapKey> displayKeysList = new ArrayList<PropertyMapKey>();
		
		for(PropertyMapKey key : keyMap.values())
		{
			if (key.getDisplayPriority() != 0)
				displayKeysList.add(key);
		}
		
		Collections.sort(displayKeysList,
				new Comparator<PropertyMapKey>() {
					@Override
					public int compare(PropertyMapKey o1, PropertyMapKey o2)
					{
						return o1.getDisplayPriority() - o2.getDisplayPriority();
					}
				});
		
		displayKeyList = BlueCollections.unmodifiableList(displayKeysList);
	}
	
	public Collection<PropertyMapKey> getAllKeys()
	{
		// Built over the current map's values, so keys set by a later update are not included.
		return BlueCollections.unmodifiableCollection(keyMap.values());
	}
	
	public List<PropertyMapKey> getIdentityGroupingKeys()
	{
		return identityGroupingKeyList;
	}
	
	public List<PropertyMapKey> getDisplayKeys()
	{
		return displayKeyList;
	}
	
	public PropertyMapKey getPropertyMapKey(String key)
	{
		return keyMap.get(key);
	}
	
	/**
	 * Walks the keys in ascending app grouping priority and returns the first one for which the
	 * leader process has values, or null if none match; leaderProcess must be non-null.
	 */
	public PropertyMapKey getBestAppGroupingKey(com.zenlavio.factfinder.model.Process leaderProcess)
	{
		for(PropertyMapKey key : appGroupingKeyList)
		{
			if(leaderProcess.hasPropertyMapOrSimilarValues(key.getKey()))
				return key;
		}
		
		return null;
	}
}
