/*
 * Holds the one process-wide application list configuration in a static field and persists it to
 * AppListConfiguration.ConfigFile. load has to run first; until then the field is null, and
 * changeConfiguration skips its stale check. Changes follow a copy, edit and submit pattern: a
 * caller takes a copy with getCurrentCopy, edits it, and passes both the untouched copy and the
 * edited one to changeConfiguration. Listener registration and event delivery both happen on the
 * Swing event thread, while the configuration itself is guarded by the class lock.
 */
package com.zenlavio.ms.rmi;

import com.zenlavio.factfinder.model.application.AppListConfiguration;
import com.zenlavio.factfinder.model.policy.ApplicationRootPolicy;
import com.zenlavio.factfinder.ui.util.BlueSwingUtilities;
import com.zenlavio.ms.server.Globals;
import com.zenlavio.util.BlueCollections;
import com.zenlavio.util.BlueEventListener;
import com.zenlavio.util.EventDispatcher;
import com.zenlavio.util.IOUtils;
import com.zenlavio.util.ReflectionUtils;
import com.zenlavio.util.StaleConfigException;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Set;

import javax.swing.SwingUtilities;

/**
 * This class sends out change notices to other threads when the inclusions/exclusions change.
 * It also does serialization/deserialization from disk.  Callers run on whatever thread they
 * like (generally not the EDT thread).
 */
public class MsAppListConfiguration
{   
    /**
     * Used only on the Swing thread: addListener adds through invokeNowOrWait and change events
     * fire through invokeLater.
     */
    private static final EventDispatcher<Set<ApplicationRootPolicy>> listeners = 
        new EventDispatcher<Set<ApplicationRootPolicy>>();
    
    /**
     * Can be NULL until load() has been called and succeeded.
     */
    private static AppListConfiguration currentConfig;
    
    public static synchronized void load(boolean createFile)
    {
    	currentConfig = deserialize(createFile);
    }
    
    public static void addListener(final BlueEventListener<Set<ApplicationRootPolicy>> listener)
    {
        // EDT only
        BlueSwingUtilities.invokeNowOrWait(new Runnable()
        {
            @Override
            public void run()
            {
                listeners.add(listener);
            }
        });
    }
    
    public static synchronized void changeConfiguration(AppListConfiguration oldConfiguration, 
            AppListConfiguration modifiedConfiguration) throws IOException
    {    
        // If another change landed after the caller took its copy, the stored value no longer
        // equals oldConfiguration and the request is rejected.
        if (currentConfig != null && !currentConfig.equals(oldConfiguration))
        {
            Globals.Log.info("MsAppListConfiguration stale diff: " + 
                    ReflectionUtils.objDiff(currentConfig, oldConfiguration));
            throw new StaleConfigException();
        }
        
        // The file is written before the in-memory swap, so an IOException here leaves the current
        // configuration unchanged and no event is sent.
        serialize(modifiedConfiguration);
        
        final Set<ApplicationRootPolicy> appsWithModifiedInclusionsAndExclusions; 
        
        // With no previous configuration there is nothing to compare against, so listeners get an
        // empty set.
        if (currentConfig == null)
        {
            appsWithModifiedInclusionsAndExclusions = BlueCollections.EMPTY_SET;
        }
        else
        {
            appsWithModifiedInclusionsAndExclusions = 
                modifiedConfiguration.getAppsWithModifiedInclusionsAndExclusionsFrom(currentConfig);
        }
        
        currentConfig = modifiedConfiguration;
        // events on EDT only
        SwingUtilities.invokeLater(new Runnable()
        {
            @Override
            public void run()
            {
                listeners.eventHappened(appsWithModifiedInclusionsAndExclusions);
            }
        });
    }

    public static synchronized AppListConfiguration getCurrentCopy()
    {
        // Returns a copy, so callers can edit it without changing the stored value.
        return currentConfig == null ? null : new AppListConfiguration(currentConfig);
    }
    
    /**
     * Returns the custom app name for the given policy, or null if none
     */
    public static synchronized String getCustomAppName(ApplicationRootPolicy policy)
    {
        return currentConfig == null ? null : currentConfig.getCustomAppName(policy);
    }
    
    private static AppListConfiguration deserialize(boolean createFile)
    {
        try
        {
            AppListConfiguration result = (AppListConfiguration)IOUtils.deserializeFromFile(AppListConfiguration.ConfigFile);
            return result;
        }
        catch (FileNotFoundException ignore)
        {
            // A missing file is expected on a first run and yields the defaults.
            Globals.Log.info("No application list configuration found.  Assuming no customizations");
        }
        catch (Exception ex) // class cast largely
        {
            Globals.Log.warn("Unable to load application list configuration. " + ex);
            // An unreadable file is backed up only when createFile is set, which is also the only
            // case where the default written below replaces it.
            if(createFile)
        		IOUtils.backupFile(AppListConfiguration.ConfigFile);
        }
        
        AppListConfiguration result = new AppListConfiguration();
        if(createFile)
        	IOUtils.serializeToFileNoThrow(result, AppListConfiguration.ConfigFile);
        return result;
    }
    
    private static void serialize(AppListConfiguration config) throws IOException
    {
        IOUtils.serializeToFile(config, AppListConfiguration.ConfigFile);
    }
}
