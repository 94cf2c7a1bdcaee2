package com.zenlavio.ms.server;

import com.zenlavio.data.EventBundle;
import com.zenlavio.data.IEventBundle;
import com.zenlavio.data.IEventNode;
import com.zenlavio.license.License;
import com.zenlavio.ms.alerts.AlertManager;
import com.zenlavio.ms.rmi.MsLogin;
import com.zenlavio.ms.server.discovery.AddressQueueManager;
import com.zenlavio.ms.server.discovery.DiscoveryManager;
import com.zenlavio.ms.server.license.CollectorLicenseConfiguration;
import com.zenlavio.ms.server.license.CollectorLicenseGleaner;
import com.zenlavio.ms.server.license.CollectorLicenseManager;
import com.zenlavio.ms.server.license.ServerLicenseUpdateHandler;
import com.zenlavio.ms.storage.NewStorageSystem;
import com.zenlavio.ms.storage.cache.CacheManager;
import com.zenlavio.ms.trace.TraceModeManager;
import com.zenlavio.ms.txgroups.MsTxGroupsConfiguration;
import com.zenlavio.ms.vmmap.VMMap;
import com.zenlavio.util.BlueTimer;
import com.zenlavio.util.Closer;
import com.zenlavio.util.DirUtils;
import com.zenlavio.util.ProcessUUID;
import com.zenlavio.web.WebServer;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.util.UUID;

import javax.swing.SwingUtilities;

/**
 * This module represents a Server. It is the top-level Server access module.
 */
public class Server implements ZenlaVioEventSource
{
   /**
    * Forwards inbound collector event bundles straight to publishEvents, in whatever thread calls
    * it; unlike publishEvent, it does not move delivery onto the Swing thread.
    */
   public class ServerListener implements ZenlaVioEventListener
   {
      public void eventsHappened(IEventBundle eb)
      {
         publishEvents(eb);
      }
   }

   /**
    * Read only for editions other than Express; the Express edition uses an empty configuration
    * instead.
    */
   public static final String CollectorLicense_File = "config/CollectorLicenses.xml";

   /** Port on which the Server listens for connections from Collector instances. */
   public static final String ConfigServerPort = "zenlavio.factfinder.server.port";

   public static final int DefaultServerPort = 7560;
   /** Port number used by RMI to communicate with the client. */
   public static final String ConfigRmiPort = "zenlavio.factfinder.ms.port";
   public static final int DefaultRmiPort = 7565;
   /**
    * Text form of the default RMI port.
    */
   public static final String DefaultRmiPortText = String.valueOf(DefaultRmiPort);

   /** Configuration key that specifies the data directory **/
   public static final String ConfigDataDirectory = "zenlavio.factfinder.server.datadir";

   /**
    * 180 seconds is three minutes; the constructor converts it to 180000 ms for the timer.
    */
   private static final long DefaultLicenseGleanerIntervalSeconds = 180;

   /**
    * Interval, in seconds, of the timer task that checks unconnected Collectors' licenses.
    * Default is 180; zero or less disables the check.
    */
   public static final String ConfigLicenseGleanerIntervalSeconds =
      "zenlavio.factfinder.ms.licensegleaner.intervalseconds";

   /**
    * Static, so it is shared by every Server in the JVM; it stays null until startRmiService has
    * run.
    */
   private static Registry registry;

   private final License license;
   private final int port;
   private final File dataDir;
   private final CollectorLicenseManager collectorLicenseManager;
   private final DiscoveryManager discoveryManager;
   private ServerListener inboundListener;
   /**
    * The fields below that are not final are assigned in start(), so their getters return null
    * before start() is called.
    */
   private VMMap vmmap;
   private final LiveModel liveModel;
   private NewStorageSystem newStorage;
   private CacheManager cacheManager;
   private final AlertManager alertManager;
   private TraceModeManager traceModeManager;

   /**
    * Null when gleaning is disabled; halt() checks for this before cancelling.
    */
   private final BlueTimer collectorGleaningTimer;

   /** Dispatches events to the registered listeners. */
   private final SwingDispatcher swingDispatcher = new SwingDispatcher();


   /** Create a new instance of Server. */
   public Server(License inputLicense, File dataDirectory) throws Exception
   {
      // Fails before any configuration is loaded or any directory is touched.
      if (inputLicense == null) throw new NullPointerException("Null license");

      license = inputLicense;
      port = getServerConfigPort();

      Globals.loadRulesAndPropertyMapKeysAndAppList(true);

      // Pre-load the MS configuration.
      MsServerConfiguration.load(true);

      dataDir = Globals.getServerDataDirectory(dataDirectory);
      Globals.Log.info("Server user account: " + System.getProperty("user.name"));
      Globals.Log.info("Server port configured to " + port);
      Globals.Log.info("Server data directory configured to " + dataDir.getAbsolutePath());

      // The directory is created first so that a missing directory is not reported as unwritable.
      // This exits with status 1 instead of throwing, and no shutdown hook from this Server is
      // registered yet, so halt() does not run.
      if(!DirUtils.ensureDirectory(dataDir) || !DirUtils.hasFileWriteAccess(dataDir))
      {
         Globals.Log.fatal("The data directory (" + dataDir.getAbsolutePath() + ") is not" +
                           " writable by the Management Server process");

         Globals.Log.fatal("Please ensure that the user account used by the Management Server" +
                           " (" + System.getProperty("user.name") + ") has read and write" +
                           " privileges for the the data directory.");

         Globals.Log.fatal("The Management Server is now exiting. " +
                           "Please restart the server after correcting the permissions " +
                           "on the data directory.");

         System.exit(1);
      }

      // Create the listener for incoming collector events, passed on to the trace manager.
      inboundListener = new ServerListener();

      // Load the Collector Licensing configuration (Express Edition uses an empty one).
      CollectorLicenseConfiguration collectorLicenseConfig;
      if(license.type.isExpressEdition())
      {
         collectorLicenseConfig = new CollectorLicenseConfiguration();
      }
      else
      {
         collectorLicenseConfig = CollectorLicenseConfiguration.loadOrCreate(CollectorLicense_File);
      }

      collectorLicenseManager =
         new CollectorLicenseManager(collectorLicenseConfig, new ServerLicenseUpdateHandler(this));

      // Instantiate the Discovery manager, managing an address queue that is also shared with
      // the license gleaning task.
      AddressQueueManager addressQueueManager = new AddressQueueManager();
      // The same address queue is handed to the license gleaner below, so discovery and gleaning
      // share it.
      discoveryManager = new DiscoveryManager(addressQueueManager);

      // Instantiate the Live Model object, which publishes data to listeners.
      liveModel = new LiveModel(collectorLicenseManager);

      // Instantiate the AlertManager, but do not yet start it.
      alertManager = new AlertManager(this);

      long licenseGleanerIntervalSeconds =
         Globals.getConfigLong(ConfigLicenseGleanerIntervalSeconds, DefaultLicenseGleanerIntervalSeconds);

      // Zero or a negative interval disables the check entirely.
      if(licenseGleanerIntervalSeconds <= 0)
      {
         Globals.Log.info("Unconnected collector check (CollectorLicenseGleaner) is disabled");

         // Prepare for proper reference in the halt method.
         collectorGleaningTimer = null;
      }
      else
      {
         // Convert it from seconds to msec, and then build the timer thread
         long rate = licenseGleanerIntervalSeconds * 1000l;

         collectorGleaningTimer = new BlueTimer("Unconnected collector check");

         // An initial delay of zero runs the first check at once, from the constructor. This
         // happens before start() has started discovery.
         collectorGleaningTimer.scheduleAtFixedRate(
            new CollectorLicenseGleaner(collectorLicenseManager, discoveryManager, addressQueueManager),
            0l,
            rate
         );

         // Log the rate, but only if it is different from the default.
         if(licenseGleanerIntervalSeconds != DefaultLicenseGleanerIntervalSeconds)
         {
            Globals.Log.info(
               "Unconnected collector check (CollectorLicenseGleaner) started with rate " +
               licenseGleanerIntervalSeconds
            );
         }
      }
   }


   /** Start the Server listener thread and the RMI registry.  */
   public void start() throws Exception
   {
      // The port is bound first, so a port conflict fails start() before anything else is built.
      // Collectors that connect before the accepting thread starts wait in the socket backlog.
      ServerSocket networkServerSocket = new ServerSocket(port);
      CollectorAcceptingThread collectorAcceptingThread =
         new CollectorAcceptingThread(networkServerSocket);

      Globals.Log.info("Server UUID is " + ProcessUUID.get());

      // Create the trace mode manager.
      traceModeManager =
         new TraceModeManager(
            new File(dataDir, "traces"),
            liveModel.getModelGraph(),
            this,
            new Collector.OutboundListener(),
            inboundListener,
            collectorLicenseManager
         );

      newStorage = initializeNewStorage();
      cacheManager = new CacheManager(new File(dataDir, "cache"));
      // Installed after storage exists, so the hook's halt() has storage to close.
      installShutdownHandler();

      // Connect the live model data processor and get it running.
      swingDispatcher.addListener(liveModel);
      // The live model is registered as a listener before the FactFinderInfo event below is
      // published, so it receives that event.
      liveModel.start();

      vmmap = new VMMap(this);
      vmmap.updateConnectionParametersFromConfig();

      // Publish the FactFinderInfo event locally before the discovery manager starts up.
      publishEvent(
         ProcessUUID.get(),
         AgentUtils.makeFactFinderInfoEvent(port),
         System.currentTimeMillis()
      );

      // Start discovery.
      discoveryManager.startup();

      // Load the transaction groups configuration.
      MsTxGroupsConfiguration.load();
      alertManager.startup();

      // Collectors are accepted only after discovery and alerts are running.
      collectorAcceptingThread.start();

      // Finally, start the RMI service.
      startRmiService();
   }


   /** Stop the server. */
   public void halt()
   {
      // Runs from the shutdown hook, on the hook's thread, as well as from any direct call.
      WebServer.shutdownAndDestroy();
      if(collectorGleaningTimer != null)
         collectorGleaningTimer.cancel();
      Closer.close(newStorage);

      Globals.Log.info("Successfully shut down the Server");
   }


   private void installShutdownHandler()
   {
      // Any error from halt() is swallowed so that it cannot disturb JVM exit; in that case the
      // success message is not logged.
      Runtime.getRuntime().addShutdownHook(new Thread(new Runnable()
      {
         public void run()
         {
            try
            {
               Globals.Log.info("Shutting the Server down...");
               halt();
            }
            catch (Throwable t)
            {
               // Ignore. Shutting down.
            }
         }
      }, "Server shutdown handler"));
   }


   private NewStorageSystem initializeNewStorage() throws IOException
   {
      File dir = new File(dataDir, "storage");
      DirUtils.ensureDirectory(dir);
      return new NewStorageSystem(dir, liveModel.getModelGraph(), this, traceModeManager);
   }

   /** Tell the Server to add a listener to receive notifications of ZenlaVio events. */
   public void addListener(ZenlaVioEventListener listener)
   {
      swingDispatcher.addListener(listener);
   }

   /** Tell the Server to publish an event from the given agent, on the Swing event thread. */
   public void publishEvent(final UUID agent, final IEventNode event, final long timestamp)
   {
      // Returns immediately. The event is delivered later on the Swing event thread, in the order
      // it was posted.
      SwingUtilities.invokeLater(new Runnable()
      {
         public void run()
         {
            publishEvents(EventBundle.singleton(agent, event, timestamp));
         }
      });
   }

   /** Publish a series of events. */
   public void publishEvents(IEventBundle bundle)
   {
      // Delivers in the caller's thread; callers that need the Swing thread go through
      // publishEvent.
      swingDispatcher.deliverManyEvents(bundle);
   }


   public CollectorLicenseManager getCollectorLicenseManager()
   {
      return collectorLicenseManager;
   }


   public License getLicense()
   {
      return license;
   }


   /** Retrieves the Server TCP Port. */
   public int getServerPort()
   {
      return port;
   }


   public VMMap getVMmap()
   {
      return vmmap;
   }


   public LiveModel getLiveModel()
   {
      return liveModel;
   }


   public NewStorageSystem getNewStorage()
   {
      return newStorage;
   }


   public CacheManager getCacheManager()
   {
      return cacheManager;
   }


   public DiscoveryManager getDiscoveryManager()
   {
      return discoveryManager;
   }


   public AlertManager getAlertManager()
   {
      return alertManager;
   }


   public TraceModeManager getTraceModeManager()
   {
      return traceModeManager;
   }


   private void startRmiService() throws Exception
   {
      int rmiPort = getRmiPort();

      // Set up the RMI socket factory proxy used by the registry.
      TunnelingSocketFactoryProxy.initServerFactory(rmiPort);
      RmiGlobals.setSocketFactoryToProxy();

      // The same proxy factory serves as both the client and the server socket factory, on the
      // port given to the proxy above.
      registry = LocateRegistry.createRegistry(rmiPort, RmiGlobals.getRmiSocketFactoryProxy(),
         RmiGlobals.getRmiSocketFactoryProxy());

      // Connect or "export and bind" the Login service.
      registry.rebind("RLogin.5", new MsLogin());

      Globals.Log.info("RMI Server listening on " + rmiPort);
   }


   /** Obtain the port the RMI server will listen on. */
   public static int getRmiPort()
   {
      return Globals.getConfigInt(ConfigRmiPort, DefaultRmiPort);
   }


   /** Obtain the port the Collector process will use to connect to the MS. */
   public static int getServerConfigPort()
   {
      return Globals.getConfigInt(ConfigServerPort, DefaultServerPort);
   }


   public static Registry getRmiRegistry()
   {
      return registry;
   }
}
