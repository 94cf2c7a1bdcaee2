/*
 * Keeps the process-wide discovery configuration in a static field. When it changes, the new value
 * is saved to config/Discovery.xml and the discovery manager reloads on a background pool. The
 * static initializer chooses the source on class load: Express editions build the configuration in
 * memory from the license's collector address and never read the file, while other editions load
 * it from disk. changeConfiguration is refused outright on Express editions and otherwise rejects
 * a caller whose base copy is stale.
 */
package com.zenlavio.ms.rmi;

import com.zenlavio.license.License;
import com.zenlavio.license.LicenseType;
import com.zenlavio.license.LicenseUtils;
import com.zenlavio.ms.server.Globals;
import com.zenlavio.ms.server.MsMain;
import com.zenlavio.ms.server.discovery.DiscoveryConfiguration;
import com.zenlavio.ms.server.discovery.DiscoveryManager;
import com.zenlavio.util.AsyncWorkPool;
import com.zenlavio.util.IOUtils;
import com.zenlavio.util.ReflectionUtils;
import com.zenlavio.util.StaleConfigException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.apache.commons.lang3.StringUtils;

/**
 * This class has the discovery manager reload its configuration when the discovery configuration changes.
 * It also does serialization/deserialization from disk.
 */
public class MsDiscoveryConfiguration
{
    private final static File configFile = new File("config/Discovery.xml");
    
    private static DiscoveryConfiguration currentConfig;    

    static 
    {
        License license = MsMain.getServer().getLicense();
        
        if (license.type.isExpressEdition())
        {
            String ip = LicenseUtils.getCollectorIpOrHostName(license);
            
            currentConfig = new DiscoveryConfiguration();
            
            if (StringUtils.isNotBlank(ip))
            {
                // A blank collector address leaves the place list empty.
                currentConfig.getDiscoveryPlaces().add(DiscoveryManager.createSinglePlaceDescriptor(ip));
            }
        }
        else
        {            
            currentConfig = deserialize();
        }
    }

    
    public static synchronized void changeConfiguration(final DiscoveryConfiguration oldConfiguration,
            final DiscoveryConfiguration modifiedConfiguration) throws IOException
    {
        if (MsMain.getServer().getLicense().type.isExpressEdition())
        {
            throw new IllegalStateException(
                    "Cannot change DiscoveryConfiguration for " + LicenseType.FactFinderExpress.getEditionName());
        }
        
        // Rejects the change if the stored configuration no longer equals the copy the caller
        // edited.
        if (!currentConfig.equals(oldConfiguration))
        {
            Globals.Log.info("MsDiscoveryConfiguration stale diff: " + 
                    ReflectionUtils.objDiff(currentConfig, oldConfiguration));
            throw new StaleConfigException();
        }
        
        // Saving comes before the swap, so a failed write leaves the current configuration in
        // place.
        serialize(modifiedConfiguration);
        currentConfig = modifiedConfiguration;
        
        updateDiscoveryManager();
    }
    
    private static void updateDiscoveryManager()
    {
        // The reload runs asynchronously, so changeConfiguration returns without waiting, and a
        // reload failure is only logged.
        AsyncWorkPool.execute(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    MsMain.getServer().getDiscoveryManager().reloadAndApplyConfiguration();
                }
                catch (IOException e)
                {
                    Globals.Log.error("Error applying discovery configuration: " + e, e);
                }
            }
        });
    }

    public static synchronized DiscoveryConfiguration getCurrentCopy()
    {
        // Returns a copy, so callers can edit it and pass it back as modifiedConfiguration.
        return new DiscoveryConfiguration(currentConfig);
    }
    
    private static DiscoveryConfiguration deserialize()
    {
        try
        {
            DiscoveryConfiguration result = (DiscoveryConfiguration)IOUtils.deserializeFromFile(configFile);
            // A file without a place list is handled like any other unreadable file: it is backed
            // up and replaced by defaults.
            if (result.getDiscoveryPlaces() == null)
                throw new NullPointerException("discoveryPlaces");
            
            return result;
        }
        catch (FileNotFoundException ignore)
        {
            Globals.Log.info("No discovery configuration found.");
        }
        catch (Exception ex) // class cast largely
        {
            Globals.Log.warn("Unable to load discovery configuration. " + ex);
            IOUtils.backupFile(configFile);
        }
        
        // Both fallback paths, a missing file and a failed load, write the default configuration
        // to disk.
        DiscoveryConfiguration result = new DiscoveryConfiguration();
        IOUtils.serializeToFileNoThrow(result, configFile);
        return result;
    }
    
    private static void serialize(DiscoveryConfiguration config) throws IOException
    {
        IOUtils.serializeToFile(config, configFile);
    }
    

    public static synchronized void updateExpressTrialHost(String ip)
    {        
        // Replaces the configuration with a single place for the given host, without saving it to
        // the file.
        currentConfig = new DiscoveryConfiguration();
        currentConfig.getDiscoveryPlaces().add(DiscoveryManager.createSinglePlaceDescriptor(ip));
        updateDiscoveryManager();
    }

}
