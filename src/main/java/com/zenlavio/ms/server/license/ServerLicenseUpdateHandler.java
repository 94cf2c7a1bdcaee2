/*
 * Saves the collector license configuration to config/CollectorLicenses.xml and sends licensing
 * commands to agents. saveChangesLater only sets a flag; a background thread wakes every 10
 * seconds and queues a check on the Swing thread that writes the file if the flag is set, so
 * several deferred requests within one interval cause a single write. saveChangesNow writes at
 * once. Each agent command is published through the server first, and the follow-up collector
 * events are then sent on the AsyncWorkPool.
 */
package com.zenlavio.ms.server.license;

import com.zenlavio.data.EventBundle;
import com.zenlavio.factfinder.ui.util.BlueSwingUtilities;
import com.zenlavio.ms.rmi.MsServer;
import com.zenlavio.ms.server.AgentUtils;
import com.zenlavio.ms.server.Collector;
import com.zenlavio.ms.server.Globals;
import com.zenlavio.ms.server.Server;
import com.zenlavio.util.AsyncWorkPool;
import com.zenlavio.util.IOUtils;

import java.io.File;
import java.io.IOException;
import java.util.UUID;

import javax.swing.SwingUtilities;

public class ServerLicenseUpdateHandler implements LicenseUpdateHandler {
    private final Server server;
    /**
     * Read and written only on the Swing thread: saveChangesLater and reallySaveChanges check for
     * it, and the timer's check goes through invokeLater.
     */
    private       boolean saveChanges = false;

    public ServerLicenseUpdateHandler(Server server) {
        this.server = server;
        // Runs for the life of the process: the loop has no exit, and an interrupted sleep just
        // moves on to the next pass.
        new Thread(new Runnable() {
            @Override
            public void run() {
                for (;;) {
                    try { Thread.sleep(10000L); } catch (Exception ex) {}
                    // Testing the flag on the Swing thread keeps it in step with saveChangesLater
                    // and reallySaveChanges.
                    SwingUtilities.invokeLater(new Runnable() {
                        @Override
                        public void run() {
                            if (saveChanges) {
                                reallySaveChanges();
                            }
                        }
                    });
                }
            }
        }, "config/CollectorLicenses.xml writer").start();
    }

    @Override
    public void saveChangesNow() {
        reallySaveChanges();
    }

    @Override
    public void saveChangesLater() {
        BlueSwingUtilities.checkSwingThread();
        saveChanges = true;
    }

    @Override
    public void sendAgentLicensedEvent(final UUID agentSessionId, final AutoTraceConfig autoTraceConfig) {
        // Publishing happens on the calling thread; the pool task then sends filter-all, full
        // volume with the given config and clearBlackBoxes false, and a black-box index request,
        // in that order.
        server.publishEvent(agentSessionId, AgentUtils.makeLicensed(), System.currentTimeMillis());
        AsyncWorkPool.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // Force an update of any module filtering and such
                    Collector.send(EventBundle.singleton(agentSessionId, AgentUtils.makeFilterAll(), System.currentTimeMillis()));
                    Collector.send(EventBundle.singleton(agentSessionId, AgentUtils.makeFullVolume(autoTraceConfig, false), System.currentTimeMillis()));
                    Collector.send(EventBundle.singleton(agentSessionId, AgentUtils.makeBlackBoxIndexRequest(), System.currentTimeMillis()));
                } catch (Exception ex) {
                    // An exception stops the later sends in the same task and is only logged.
                    Globals.Log.warn("Error licensing " + agentSessionId + ": " + ex, ex);
                }
            }
        });
    }

    @Override
    public void sendAgentUnlicensedEvent(final UUID agentSessionId) {
        // Published on the calling thread, followed by a volume-off event sent from the pool.
        server.publishEvent(agentSessionId, AgentUtils.makeUnlicensed(), System.currentTimeMillis());
        AsyncWorkPool.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // Force a licensing change / update filtering, etc.
                    Collector.send(EventBundle.singleton(agentSessionId, AgentUtils.makeVolumeOff(), System.currentTimeMillis()));
                } catch (Exception ex) {
                    Globals.Log.warn("Error unlicensing " + agentSessionId + ": " + ex, ex);
                }
            }
        });
    }

    /**
     * The flag is cleared only after a successful write, so a failed deferred save is tried again
     * at the next timer pass; clients are told of the new configuration only on success.
     */
    private void reallySaveChanges() {
        BlueSwingUtilities.checkSwingThread();
        try {
            CollectorLicenseConfiguration collectorLicenseConfiguration = server.getCollectorLicenseManager().getCollectorLicenseConfiguration();
            Globals.Log.info("New CollectorLicenseConfiguration: (" + collectorLicenseConfiguration.getNumEntries() + ")");
            IOUtils.serializeToFile(collectorLicenseConfiguration, new File("config/CollectorLicenses.xml"));
            saveChanges = false;

            MsServer.broadcastNewCollectorLicenseConfigurationToAllClients();
        } catch (IOException ex) {
            Globals.Log.error("Unable to save Collector License list. " + ex);
        }
    }
}
