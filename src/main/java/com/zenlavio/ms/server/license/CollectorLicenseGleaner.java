package com.zenlavio.ms.server.license;

import com.zenlavio.ms.server.discovery.AddressQueueManager;
import com.zenlavio.ms.server.discovery.DiscoveryManager;

import java.net.SocketAddress;
import java.util.TimerTask;

/**
 * A task that queues the last known SocketAddresses of disconnected collectors in the
 * CollectorLicenseConfiguration for discovery.
 *
 */
public class CollectorLicenseGleaner extends TimerTask {

    /**
     * The collector license manager.
     */
    private final CollectorLicenseManager licenseManager;

    /**
     * The discovery manager to notify when done.
     */
    private final DiscoveryManager discoveryManager;

    /**
     * The address queue manager.
     */
    private final AddressQueueManager addressQueueManager;

    /**
     * Constructor.
     *
     * @param licenseManager    the license manager
     * @param discoveryManager  the discovery manager responsible for discovery machines and agents.
     * @param addressQueueManager the address queue manager essential for queueing data for discovery.
     */
    public CollectorLicenseGleaner( CollectorLicenseManager licenseManager, DiscoveryManager discoveryManager, AddressQueueManager addressQueueManager ) {
        this.licenseManager = licenseManager;
        this.discoveryManager = discoveryManager;
        this.addressQueueManager = addressQueueManager;
    }

    /**
     * {@inheritDoc}
     */
    public void run() {
        // queue the last known addresses of collectors that are not connected
        CollectorLicenseConfiguration clc = licenseManager.getCollectorLicenseConfigurationCopy();
        // The loop runs over a copy, so entries cannot change underneath it. The copy constructor
        // keeps the transient isConnected flag, so the copy reflects current connection state.
        for ( CollectorLicenseConfiguration.LicenseEntry entry : clc.getLicenseEntries() ) {
            if ( !entry.isConnected() ) {
                SocketAddress address = entry.getLastConnectionAddress();
                // Entries that never recorded an address, such as those made by the debug factory,
                // are skipped.
                if ( address != null ) {
                    addressQueueManager.handleKnownAddress( address );
                }
            }
        }

        // tell discovery to consider the queued addresses
        discoveryManager.considerDiscoveryAddresses();
    }
}
