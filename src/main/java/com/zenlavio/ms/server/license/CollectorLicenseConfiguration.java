package com.zenlavio.ms.server.license;

import com.zenlavio.factfinder.model.Machine;
import com.zenlavio.factfinder.model.policy.MachineIdentityPolicy;
import com.zenlavio.ms.server.AgentUtils;
import com.zenlavio.ms.server.Collector;
import com.zenlavio.ms.server.Globals;
import com.zenlavio.util.BlueCollections;
import com.zenlavio.util.IOUtils;
import com.zenlavio.util.StaleConfigException;
import com.zenlavio.util.io.XstreamSerializable;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.SocketAddress;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Holds the license entries of known collectors and the global autotrace configuration.
 *
 */
public class CollectorLicenseConfiguration implements XstreamSerializable {

    /**
     * The serialization id.
     */
    public static final long serialVersionUID = 9103839956172358406L;

    /**
     * Describes a single collector's license entry.
     *
     */
    public static class LicenseEntry implements XstreamSerializable {

        /**
         * The serialization ID.
         */
        public static final long serialVersionUID = -8006570789302104794L;

        /**
         * The collector's protocol version.
         */
        private byte[] protocolVersion;

        /**
         * Whether or not the collector has a license for full-volume data collection.
         */
        private boolean isLicensed;

        /**
         * The address of the last collector license connection.
         */
        private SocketAddress lastConnectionAddress;

        /**
         * The time of the last collector license connection.
         */
        private long lastConnectionTime;

        /**
         * The machine identity policy for this collector.
         */
        private final MachineIdentityPolicy machineIdentityPolicy;

        /**
         * The version of the collector.
         */
        private String collectorVersion;

        /**
         * The build revision of the collector.
         */
        private String collectorRevision;

        /**
         * The version of the operating system.
         */
        private String operatingSystemVersion;

        /**
         * Whether the connection to this collector is active or not.
         */
        private transient boolean isConnected;

        /**
         * The collector-specific autotrace configuration, or null if default auto trace should be used.
         */
        private AutoTraceConfig autoTraceConfig;

        /**
         * A copy constructor, duplicates the license entry passed in.
         *
         * @param that the license entry to duplicate.
         */
        private LicenseEntry( LicenseEntry that ) {
            // The protocol version array is cloned so the copy shares no mutable bytes. Strings,
            // the address and the identity policy are shared by reference. The autotrace override
            // is copied through its copy constructor.
            this.protocolVersion = that.protocolVersion == null ? null : that.protocolVersion.clone();
            this.isLicensed = that.isLicensed;

            this.lastConnectionAddress = that.lastConnectionAddress;
            this.lastConnectionTime = that.lastConnectionTime;
            this.machineIdentityPolicy = that.machineIdentityPolicy;
            this.collectorVersion = that.collectorVersion;
            this.collectorRevision = that.collectorRevision;
            this.operatingSystemVersion = that.operatingSystemVersion;
            // isConnected is transient, so it reads as false after loading from a file. This copy
            // keeps the live value, which the gleaner depends on.
            this.isConnected = that.isConnected;
            this.autoTraceConfig = that.autoTraceConfig == null ? null : new AutoTraceConfig( that.autoTraceConfig );
        }

        /**
         * Constructs an object using the data from a collector license attempt.
         *
         * @param machine                     the machine info from the collector.
         * @param lastConnectionAddress the socket address of the connection.  This can be null.
         * @param lastConnectionTime          the last time of the connection.
         */
        private LicenseEntry( Machine machine, SocketAddress lastConnectionAddress, long lastConnectionTime ) {
            // The address may be null: the debug factory passes null with a time of 0.
            this.lastConnectionAddress = lastConnectionAddress;
            this.lastConnectionTime = lastConnectionTime;
            this.protocolVersion = machine.getProtocolVersion();
            // The identity policy is final and fixed at creation. Reconnects through updateFrom
            // never change it.
            this.machineIdentityPolicy = machine.createMachineMatchingPolicy();
            this.collectorVersion = machine.getCollectorVersion();
            this.collectorRevision = machine.getCollectorRevision();
            this.operatingSystemVersion = machine.getOperatingSystemVersion();

            // new entries start out licensed
            this.isLicensed = true;

            // inherit entire global configuration
            this.autoTraceConfig = null;
        }

        /**
         * Returns whether the collector is licensed for full-volume data collection.
         * @return true if licensed for full volume.
         */
        public boolean isFullVolume() {
            return isLicensed;
        }

        /**
         * Sets whether the collector is licensed for full-volume data collection.
         * @param isFullVolume the new value.
         */
        public void setFullVolume( boolean isFullVolume ) {
            this.isLicensed = isFullVolume;
        }

        /**
         * Accessor.
         *
         * @return the version of the collector.
         */
        public String getCollectorVersion() {
            return collectorVersion;
        }

        /**
         * Accessor.
         *
         * @return the build revision of the collector.
         */
        public String getCollectorRevision() {
            return collectorRevision;
        }

        /**
         * Accessor.
         *
         * @return the version of the operating system of the machine where the collector ran.
         */
        public String getOperatingSystemVersion() {
            return operatingSystemVersion;
        }

        /**
         * Accessor.
         *
         * @return the policy used to match machines on reconnects.
         */
        public MachineIdentityPolicy getMachineIdentityPolicy() {
            return machineIdentityPolicy;
        }

        /**
         * Return the last known connection address.
         *
         * @return the address of the last known connection, or null if it is not known.
         */
        public SocketAddress getLastConnectionAddress() {
            return lastConnectionAddress;
        }

        /**
         * Returns whether the collector entry represents an active connection.
         *
         * @return true if the connection is live, false otherwise.
         */
        public boolean isConnected() {
            return isConnected;
        }

        /**
         * Sets whether the collector entry represents an active connection.
         *
         * @param isConnected whether the collector is currently connected.
         */
        public void setConnected( boolean isConnected ) {
            this.isConnected = isConnected;
        }

        /**
         * Updates this license entry with the new value passed in.
         *
         * @param machine                     the new machine data to use.
         * @param lastConnectionAddress the new connection address.
         * @param lastConnectionTime          the new connection time.
         */
        private void updateFrom( Machine machine, SocketAddress lastConnectionAddress, long lastConnectionTime ) {
            // Only machine-reported data and connection details are refreshed. The license flag,
            // identity policy and per-collector autotrace override keep their current values.
            this.collectorVersion = machine.getCollectorVersion();
            this.collectorRevision = machine.getCollectorRevision();
            this.operatingSystemVersion = machine.getOperatingSystemVersion();
            this.lastConnectionAddress = lastConnectionAddress;
            this.lastConnectionTime = lastConnectionTime;
            this.protocolVersion = machine.getProtocolVersion();
        }

        /**
         * Gets the value of collectorSpecificAutoTraceConfig.
         * @return the value of collectorSpecificAutoTraceConfig.
         */
        public AutoTraceConfig getCollectorSpecificAutoTraceConfig() {
            return this.autoTraceConfig;
        }

        /**
         * Sets the value of collectorSpecificAutoTraceConfig.
         * @param prevConfig the old value.
         * @param newConfig the new value.
         * @throws StaleConfigException if the old value passed in no longer matches the current value.
         */
        void setCollectorSpecificAutoTraceConfig( AutoTraceConfig prevConfig, AutoTraceConfig newConfig ) {
            // Compare-and-set: prevConfig must match the current value, and two nulls count as a
            // match. For example, a current value of null with prev null succeeds, while a
            // non-null current value with prev null throws because equals(null) is false. Setting
            // null reverts the collector to the global configuration.
            if ( this.autoTraceConfig == null && prevConfig != null || this.autoTraceConfig != null && !this.autoTraceConfig.equals( prevConfig ) ) {
                throw new StaleConfigException();
            }
            this.autoTraceConfig = newConfig;
        }

        /**
         * Returns whether the collector's protocol supports autotrace.
         *
         * @return true if the collector uses the compressed protocol.
         */
        public boolean isAutoTraceSupported() {
            // The result tracks the protocol version last reported, which updateFrom refreshes on
            // each reconnect.
            return AgentUtils.isCompressedProtocol( protocolVersion );
        }
    }

    /**
     * Holds the list of machines, and their configuration, that we know about.  The map makes sure
     * that we don't end up with duplicates and maps the machine id to a license entry.
     * <p/>
     * NOTE: the key in this map used to be a MachineIdentityPolicy.  On load we convert entries to the correct type.
     */
    private final HashMap<String, LicenseEntry> knownMachines = new HashMap<String, LicenseEntry>();

    /**
     * The global autotrace configuration that is applied to all collectors that are not overridden by their entry.
     */
    private AutoTraceConfig globalAutoTraceConfig;

    /**
     * Constructor.  Creates a new empty list.
     */
    public CollectorLicenseConfiguration() {
        this.globalAutoTraceConfig = new AutoTraceConfig();
    }

    /**
     * Creates a copy of the configuration passed in.  The license entries and the global autotrace
     * configuration are copied by value.
     *
     * @param clc the other configuration
     */
    public CollectorLicenseConfiguration( CollectorLicenseConfiguration clc ) {
        // Each entry is duplicated, so changes made through the copy never reach the source
        // configuration.
        for ( Map.Entry<String, LicenseEntry> entry : clc.knownMachines.entrySet() ) {
            this.knownMachines.put( entry.getKey(), new LicenseEntry( entry.getValue() ) );
        }
        this.globalAutoTraceConfig = new AutoTraceConfig( clc.globalAutoTraceConfig );
    }

    /**
     * Constructs a configuration using the data from a existing map of license entries.
     *
     * @param knownMachines the existing data.
     */
    private CollectorLicenseConfiguration( HashMap<String, LicenseEntry> knownMachines ) {
        // putAll copies references only, so this configuration shares its entry objects with the
        // given map.
        this.knownMachines.putAll( knownMachines );
        this.globalAutoTraceConfig = new AutoTraceConfig();
    }

    /**
     * Returns the license entry for the given machine.
     *
     * @param machine the machine object.
     * @return the current config, can be null if the machine isn't found.
     */
    public LicenseEntry findEntryForMachine( Machine machine ) {
        return findEntryForMachineId( machine.getMachineID() );
    }

    /**
     * Returns the license entry for the given machine.
     *
     * @param machineId the machine id.
     * @return the current config, can be null if the machine isn't found.
     */
    public LicenseEntry findEntryForMachineId( String machineId ) {
        return knownMachines.get( machineId );
    }

    /**
     * Returns the autotrace configuration for the given entry.  If the entry is null or has global autotrace service
     * configuration then the default autotrace configuration will be used.  If the entry has a local autotrace
     * configuration, then it will be returned.
     *
     * @param entry the license entry.
     * @return the autotrace configuration to use for the machine encapsulated by the entry.
     */
    public AutoTraceConfig getAutoTraceConfigForEntry( LicenseEntry entry ) {
        // A null entry, or an entry with no override, falls back to the global configuration.
        return entry != null && entry.autoTraceConfig != null ? entry.autoTraceConfig : globalAutoTraceConfig;
    }

    /**
     * Returns the autotrace configuration for the given machine id.  If the machine id is absent or has global autotrace service
     * configuration then the default autotrace configuration will be used.  If the machine has a local autotrace
     * configuration, then it will be returned.
     *
     * @param machineId the machine's id.
     * @return the autotrace configuration to use for the machine with the given id.
     */
    public AutoTraceConfig getAutoTraceConfigForMachineId( String machineId ) {
        return getAutoTraceConfigForEntry( findEntryForMachineId( machineId ) );
    }

    /**
     * Removes license entries from the config.
     *
     * @param machineIds a set of ids to delete.
     */
    public void deleteEntries( Set<String> machineIds ) {
        // Ids with no entry are ignored.
        knownMachines.keySet().removeAll( machineIds );
    }

    /**
     * Finds an existing license entry for the machine's id and updates it.  If
     * there is no such entry, one is created using the Machine and address.
     *
     * @param machine the machine data.
     * @return the license entry for the machine.
     */
    public LicenseEntry findOrCreateEntryForMachine( Machine machine ) {
        SocketAddress address = Collector.getSocketAddressForSession( machine.getAgentSessionId() );
        // Entries are keyed by machine id, so a machine reconnecting with the same id updates its
        // existing entry rather than adding a duplicate.
        LicenseEntry entry = findEntryForMachine( machine );
        if ( entry == null ) {
            entry = new LicenseEntry( machine, address, System.currentTimeMillis() );
            knownMachines.put( machine.getMachineID(), entry );
        } else {
            entry.updateFrom( machine, address, System.currentTimeMillis() );
        }
        return entry;
    }

    /**
     * A mapping from machine keys to corresponding license entries.
     *
     * @return map of <machine key, license entry>.
     */
    public Map<String, LicenseEntry> getLicenseEntryMap() {
        // The map view is read-only, but the entries inside can still be changed through their
        // setters.
        return BlueCollections.unmodifiableMap( knownMachines );
    }

    /**
     * The set of license entries.
     *
     * @return license entries.
     */
    public Collection<LicenseEntry> getLicenseEntries() {
        return BlueCollections.unmodifiableCollection( knownMachines.values() );
    }

    /**
     * Gets the value of globalAutoTraceConfig.
     *
     * @return the value of globalAutoTraceConfig.
     */
    public AutoTraceConfig getGlobalAutoTraceConfig() {
        return this.globalAutoTraceConfig;
    }

    /**
     * Sets the value of globalAutoTraceConfig.
     *
     * @param prevConfig the previous configuration.
     * @param value      the new configuration.
     * @throws StaleConfigException if the previous configuration is not equal to the current config.
     */
    void setGlobalAutoTraceConfig( AutoTraceConfig prevConfig, AutoTraceConfig value ) {
        // value is checked before prevConfig. A null prevConfig throws NullPointerException at
        // equals rather than StaleConfigException.
        if ( value == null ) throw new NullPointerException( "default autotrace configuration cannot be null" );
        if ( !prevConfig.equals( this.globalAutoTraceConfig ) ) throw new StaleConfigException();
        this.globalAutoTraceConfig = value;
    }

    /**
     * Returns the number of license entries.
     *
     * @return the number of license entries.
     */
    public int getNumEntries() {
        return knownMachines.size();
    }

    /**
     * Converts configurations from old collector license files on load.  Entries keyed by an old-style
     * machine identity policy are re-keyed by the policy's id, and a configuration without a global
     * autotrace configuration is replaced by one with the default.
     *
     * @return the properly converted configuration.
     */
    private Object readResolve() {
        Set<Map.Entry<String, LicenseEntry>> entriesToConvert = new HashSet<Map.Entry<String, LicenseEntry>>();
        for ( Map.Entry<String, LicenseEntry> entry : knownMachines.entrySet() ) {
            // Generic types are erased, so a loaded map can hold MachineIdentityPolicy keys
            // despite the String type. The key is therefore read as Object.
            Object identityKey = entry.getKey();
            if ( identityKey instanceof MachineIdentityPolicy ) {
                Globals.Log.info( "Coverting old collector license entry for " + identityKey );
                // Entries are gathered first and changed afterwards, because altering the map
                // while iterating its entry set would throw ConcurrentModificationException.
                entriesToConvert.add( entry );
            }
        }
        // raw entries, since the old keys are not strings
        for ( Map.Entry entry : entriesToConvert ) {
            MachineIdentityPolicy key = (MachineIdentityPolicy) entry.getKey();
            knownMachines.remove( key );
            String stringKey = key.getId();
            // If an entry is already keyed by the same id string, it is kept and the old-style
            // entry is dropped.
            if ( !knownMachines.containsKey( stringKey ) ) {
                knownMachines.put( stringKey, (LicenseEntry) entry.getValue() );
            }
        }
        // a missing globalAutoTraceConfig means we're loading an older config file
        if ( globalAutoTraceConfig == null ) {
            // The replacement gets the default global configuration and reuses the same entry
            // objects.
            return new CollectorLicenseConfiguration( knownMachines );
        }
        return this;
    }

    /**
     * Loads the collector license configuration file found at the given path.
     * If the file does not exist or cannot be loaded, creates a new, empty license configuration.
     *
     * @param collectorLicenseFile the name of the file to load.
     * @return configuration object loaded from a file.
     */
    public static CollectorLicenseConfiguration loadOrCreate( String collectorLicenseFile ) {

        CollectorLicenseConfiguration clc = null;

        // attempt to load serialized config
        try {
            // Any failure other than a missing file is logged, and an empty configuration is
            // returned in place of the unreadable one.
            clc = (CollectorLicenseConfiguration) IOUtils.deserializeFromFile( new File( collectorLicenseFile ) );
        } catch ( FileNotFoundException e ) {
            Globals.Log.info( "No collector license file available.  Creating empty license file." );
        } catch ( Exception e ) {
            Globals.Log.error( "Unable to load Collector License list. " + e, e );
        }

        // create an empty configuration if nothing was loaded
        if ( clc == null ) {
            clc = new CollectorLicenseConfiguration();
        }

        return clc;
    }

    public static LicenseEntry debug_createLicenseEntry( Machine machine ) {
        // The entry has no address, a connection time of 0, and is licensed with no autotrace
        // override.
        return new LicenseEntry( machine, null, 0 );
    }


}
