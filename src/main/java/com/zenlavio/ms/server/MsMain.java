/*
 * Boots the management server without a display: main starts stats printing, then createServer
 * loads globals, checks the license, schedules an hourly license recheck and builds the Server
 * kept in a static field, and startServer starts that server and then prepares the rules engine,
 * web server, port-label errors, snapshot manager and extensions. startServer needs createServer
 * to have run first, because it calls start on the stored server. Any exception from either step
 * is printed, logged as fatal, the web server is shut down and the process exits with status 1.
 */
package com.zenlavio.ms.server;

import com.zenlavio.factfinder.model.rules.RulesEngine;
import com.zenlavio.factfinder.model.util.PortNames;
import com.zenlavio.license.License;
import com.zenlavio.license.LicenseException;
import com.zenlavio.license.NewLicenseChecker;
import com.zenlavio.ms.rmi.MsServer;
import com.zenlavio.ms.snapshot.SnapshotManager;
import com.zenlavio.util.LoggingRunnable;
import com.zenlavio.util.OSUtils;
import com.zenlavio.util.PeriodicTask;
import com.zenlavio.util.extension.ExtensionManager;
import com.zenlavio.web.WebServer;

import java.io.File;

/**
 * This is the main program for the Management Server (MS).
 */
public class MsMain {

    /**
     * Priorities use Java's thread priority scale of 1 to 10, where 5 is normal, so the 2s and 4s
     * here run below normal priority.
     */
    public static final int NewStorageSystemThreadPriority = 2;

    public static final int VmHelperThreadPriority = 2;

    public static final int BlackBoxFetcherThreadPriority = 4;

    public static final int HistoricalQueryThreadPriority = 4;

    public static final int TraceFileWriterThreadPriority = 4;

    public static final int DiscoveryAddressQueueDrainerThreadPriority = 5;

    public static final int DiscoveryReadLoopThreadPriority = 5;

    public static final int VmMetricThreadPriority = 5;

    public static final int VMwareConnectionShutdownThreadPriority = 5;

    /**
     * Null until createServer assigns it, so callers such as the stats printer must check for
     * null.
     */
    private static Server server;

    public static Server getServer() {
        return server;
    }

    public static void main(String[] args) {
        GlobalsConfig.markHeadless();

        try {
            // Stats printing begins before the server exists; its live line is skipped while
            // getServer still returns null.
            MsStatsPrinter.startStatsPrinting();

            createServer();
            startServer();
        } catch (Exception e) {
            System.err.println("Exception starting the server: " + e);
            e.printStackTrace(System.err);

            Globals.Log.fatal("Can't start FactFinder: " + e, e);
            // Reached only on a startup failure; shutting down the web server first lets it
            // release what it holds before System.exit ends the process.
            WebServer.shutdownAndDestroy();
            System.exit(1);
        }
    }

    public static void createServer() throws Exception {
        Globals.load();
        Globals.initializeSwingThreadHangDetection();

        Globals.Log.info("Starting the Server...");

        // If the check throws, the exception leaves createServer and main takes the failure path
        // above.
        final License license = NewLicenseChecker.check();

        // Both delays are 3600000 ms, so the first recheck runs one hour after startup and then
        // hourly; an invalid license disconnects all consoles and terminates collector sessions,
        // but the server keeps running and is checked again the next hour.
        new PeriodicTask("License Checker", new LoggingRunnable() {
            @Override
            public void doRun() throws Exception {
                try {
                    license.checkValid();
                } catch (LicenseException e) {
                    Globals.Log.error(e.toString(), e);
                    Globals.Log
                            .info("To modify your license, please contact Example Vendor"
                                    + " at sales@vendor.example or at 1-555-0100.");
                    MsServer.disconnectAllConsoles();
                    Collector.terminateAllSessions();
                }
            }
        }, 3600000L, 3600000L);

        // Run the startup env log script.
        if (OSUtils.isWindows()) {
            Globals.Log.info("Running StartupEnvLogger.vbs");
            // The script path is relative to the working directory, the same directory passed as
            // "." to the Server below.
            Runtime.getRuntime().exec("cscript scripts//StartupEnvLogger.vbs");
        }

        server = new Server(license, new File("."));
    }

    public static void startServer() throws Exception {
        server.start();

        // Initialize this global object. Do it now since it makes no sense
        // to have it be initialized for the first time inside of a transaction.
        RulesEngine.getRulesEngine();

        // If using web server mode, start it now.
        WebServer.startIfEnabled();

        // PortNames keeps a read error rather than throwing it, so it is only logged here and
        // startup goes on.
        Exception e = PortNames.getAndClearException();
        if (e != null) {
            Globals.Log.error("Error reading PortLabels file: " + e);
        }

        // init snapshot manager and load extensions (once WebServer is started)
        SnapshotManager.getInstance();
        // Extensions load last, from the "ext" folder under the working directory, after the web
        // server has been started.
        ExtensionManager.loadAllExtensions(new File("ext"));

        Globals.Log.info("Server started");
    }

}
