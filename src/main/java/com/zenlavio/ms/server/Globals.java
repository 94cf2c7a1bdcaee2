/*
 * Runs process-wide startup once, when the class is first initialized, and then serves
 * configuration values to the rest of the program. The static initializer first picks a properties
 * source: one of three files relative to the working directory, or else a classpath resource. It
 * then configures log4j from that source, redirects stdout and stderr into the logger, installs an
 * uncaught-exception handler, loads the shared Properties with log defaults merged in, logs the
 * environment, and tries to start an optional agent. The getConfig* accessors read those
 * Properties, so they only see values after initialization finishes. GlobalsConfig.TestMode is
 * read during initialization, so it must be set before this class is first touched.
 */
package com.zenlavio.ms.server;

import com.zenlavio.data.PropertyMapKeyManager;
import com.zenlavio.factfinder.model.rules.RulesEngine;
import com.zenlavio.factfinder.ui.console.ConsoleMain;
import com.zenlavio.license.License;
import com.zenlavio.license.LicenseUtils;
import com.zenlavio.ms.rmi.MsAppListConfiguration;
import com.zenlavio.util.CollectionUtils;
import com.zenlavio.util.DirUtils;
import com.zenlavio.util.PropertyUtils;
import com.zenlavio.util.VersionUtils;
import com.zenlavio.util.WebStartUtils;
import com.google.common.base.MoreObjects;

import java.awt.GraphicsEnvironment;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.lang.instrument.ClassDefinition;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.lang.instrument.UnmodifiableClassException;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.jar.JarFile;

import javax.annotation.Nullable;

import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;
import org.apache.log4j.SimpleLayout;
import org.apache.log4j.contrib.LoggingOutputStream;
import org.apache.log4j.varia.NullAppender;
import org.jdesktop.swinghelper.debug.EventDispatchThreadHangMonitor;

/**
 * Application root object. Keeps several globals (e.g. Log object, loaded properties) and sets up logging on startup.
 */
public class Globals {
   public static final String RESOURCE_PATH = "/com/zenlavio/factfinder/ui/resource/";

   public static final String FACTFINDER = "FactFinder";
   public static final String FACTFINDER_CONSOLE = "FactFinder Console";

   public static final String OnlineSupportUrl = "http://support.vendor.example";
   public static final String OnlineSupportPortalUrl = OnlineSupportUrl + "/customer-support-portal";
   public static final String OnlineVideoTutorialsUrl = "http://vendor.example/transaction-monitoring-resources/videos/tutorial/";
   public static final String ExpressOnlineVideoTutorialsUrl = "http://vendor.example/express-videos/";
   public static final String ExpressLandingPageUrl = "http://vendor.example/factfinder-express/";
   public static final String ExpressPurchasePageUrl = "http://vendor.example/express/purchase/index.php";

   public static final String SalesEmail = "sales@vendor.example";
   public static final String SalesEmailAddress = "mailto:" + SalesEmail;
   public static final String SupportEmail = "support@vendor.example";
   public static final String SupportEmailAddress = "mailto:" + SupportEmail;

   /**
    * The prefix has no trailing dot, so a system property such as "jnlp.zenlavioX" also matches in
    * loadProperties and is copied as "zenlavioX".
    */
   public static final String JnlpPropertyPrefix = "jnlp" + '.' + "zenlavio";

   public static final String MS_Properties_File = "config/FactFinderMS.properties";
   /**
    * Unlike the other two properties paths, this one goes through the installed-directory
    * translation. So choosePropertiesFile and isConsole look for it there, while the MS and DB
    * loader files are looked up relative to the working directory.
    */
   public static final String Console_Properties_File = DirUtils.translateToInstalledPath("config/FactFinderConsole.properties");
   public static final String DbLoader_Properties_File = "config/FactFinderDBLoader.properties";


   /**
    * Assigned exactly once, at the end of the properties step in the static initializer. Every
    * getConfig* accessor reads it, so none of them can be used during initialization before that
    * assignment.
    */
   private static final Properties properties;
   public static final Logger Log;

   public static final String EnableDefaultConsoleLoggingKey = "enable.logging";

   @Nullable
   private static final File PropertiesFile;    // non-null if the main properties file exists
   @Nullable
   private static final URL PropertiesUrl;      // non-null if the properties can be filled from the URL

   public static final String TransactionBlacklist = "zenlavio.factfinder.transactionBlacklist";
   public static final String HideSystemSummary = "zenlavio.factfinder.HideSystemSummary";
   public static final String ShowStallClocks = "zenlavio.factfinder.ShowStallClocks";
   public static final String ShowPendingReads = "zenlavio.factfinder.ShowPendingReads";
   public static final String PrintSystemPropertiesDuringStartup = "zenlavio.factfinder.printSystemPropertiesDuringStartup";
   private static final String ShowClasspath = "zenlavio.factfinder.startup.print.classpath";

   /**
    * These hold the JVM's own streams. Once loadLogging replaces System.err and System.out with
    * logger-backed streams, these are the only way left to write directly to the console.
    */
   public static final PrintStream RealSystemErr;
   public static final PrintStream RealSystemOut;
   /**
    * Captured once from the runtime MXBean when the class initializes. It is logged by
    * logSomeEnvironmentStuff.
    */
   public static final List<String> JavaVMArguments = ManagementFactory.getRuntimeMXBean().getInputArguments();

   static {
      // This must be set before any networking class reads it, which is why it is the first step
      // of initialization.
      System.setProperty("java.net.preferIPv4Stack", "true");

      // Use the legacy sort algorithm for Arrays.sort().
      System.setProperty("java.util.Arrays.useLegacyMergeSort", "true");

      // Both sources are chosen before loadLogging, which reads them to decide how logging is
      // configured.
      PropertiesFile = choosePropertiesFile();
      PropertiesUrl = choosePropertiesUrl();

      // Keep the original streams before logging redirects them
      RealSystemErr = System.err;
      RealSystemOut = System.out;

      // Both Log and the redirected System.out and System.err come into being here. Everything
      // that follows in the initializer logs through Log, so this step must precede them.
      Log = loadLogging();

      // Log uncaught exceptions (including errors)
      Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
         // Runs on any thread that dies from an uncaught Throwable. The normal path logs the
         // thread name and the stack through Log.
         public void uncaughtException(Thread thread, Throwable ex) {
            try {
               Log.error("Uncaught exception in thread '" + thread.getName() + "': " + ex, ex);
            } catch (Throwable t) {
               // If things are really messed up, log it only to stderr as a last resort
               try {
                  // This is the fallback for when logging itself throws. It writes to the saved
                  // real stderr, because System.err may now feed the same logger that just failed.
                  RealSystemErr.println(System.currentTimeMillis()
                                        + " - Uncaught exception in thread '"
                                        + thread.getName() + "': " + ex);
                  ex.printStackTrace(RealSystemErr);
                  // ThreadDeath is rethrown, not swallowed, both when the logger threw it and when
                  // it arises while printing. Any other failure in this fallback is ignored, so
                  // the handler itself never throws except for ThreadDeath.
                  if (t instanceof ThreadDeath)
                     throw (ThreadDeath) t;
               } catch (ThreadDeath e) {
                  throw e;
               } catch (Throwable ignore) {
               }
            }
         }
      });

      // Have the java.util.logging system pick up our JavaLoggingConfiguration.
      Log.info("FactFinder starting...");
      // java.util.logging reads this property when its LogManager initializes. It only takes
      // effect if nothing has initialized java.util.logging before this point.
      System.setProperty("java.util.logging.config.class", "com.zenlavio.util.JavaLoggingConfiguration");

      Log.info("Release number:" + VersionUtils.getReleaseString()
               + ", Build String: " + VersionUtils.getBuildString()
               + ", Serializable checksum: " + VersionUtils.getSerializableChecksumString());

      // Starts empty so that, when no source exists or the read fails, the shared properties are
      // an empty set and every getConfig* call returns its default.
      Properties tempProps = new Properties();
      if (PropertiesFile == null && PropertiesUrl == null) {
         Log.error("Cannot find either " + MS_Properties_File + " or " + Console_Properties_File + ", using defaults for everything...");
      } else {
         try {
            tempProps = loadProperties();
            Log.info("Properties loaded from " + (PropertiesFile != null ? PropertiesFile : PropertiesUrl));
         } catch (IOException e) {
            Log.error("Error reading properties: " + e, e);
         }
      }
      // From here on the getConfig* accessors work. That is why logSomeEnvironmentStuff, which
      // reads a flag, is called only after this line.
      properties = tempProps;
      logSomeEnvironmentStuff();

      // Reaches System.out, which by now may be the logger-backed stream. In that case each
      // printed line becomes an INFO log entry rather than plain console output.
      if (getConfigBoolean(PrintSystemPropertiesDuringStartup, false)) {
         System.out.println("Sorted System Properties...");
         printSystemProperties();
      }

      boolean headless = GraphicsEnvironment.isHeadless();
      Log.info("Headless = " + headless);

      if (!headless) {
         Log.debug("Running with noddraw=" + System.getProperty("sun.java2d.noddraw"));
         if (getConfigBoolean( HideSystemSummary, false)) {
            Log.info("Hiding System Summary");
         }

         // The blacklist is only read and logged when a display is available. In headless runs it
         // is not consulted at this point.
         Set<String> blacklist = getConfigStrings(TransactionBlacklist);
         if (!blacklist.isEmpty()) {
            Log.info("Top Dashboard blacklist = " + CollectionUtils.toSimpleCommaSeparatedList(blacklist));
         }
      }

      // This is the last startup step. Logging and properties are both ready before the optional
      // agent is started.
      initializeCollectorJarIfPresent();
   }

   public static void printSystemProperties() {
      // Copying into a TreeMap sorts the entries by key, so the listing is alphabetical.
      Set<Map.Entry<Object, Object>> entries = new TreeMap<Object, Object>(System.getProperties()).entrySet();
      for (Map.Entry<Object, Object> next : entries) {
         System.out.println(next.getKey() + "=" + next.getValue());
      }
   }


   /**
    * Configures and starts the event dispatch thread hang detection, logging hangs as warnings.
    */
   public static void initializeSwingThreadHangDetection() {
      // These must be set before monitoring starts. Deadlock detection is off, which is why
      // deadlockDetected is only expected to fire in unexpected cases.
      System.setProperty("org.jdesktop.swinghelper.debug.detectDeadlocks", Boolean.FALSE.toString());
      // These system properties are set before setHangLogger and initMonitoring, so the monitor
      // sees them when it starts. The hang threshold is 4000 ms and the check interval is 1000 ms,
      // as written.
      System.setProperty("org.jdesktop.swinghelper.debug.backoffWarnings", Boolean.TRUE.toString());
      System.setProperty("org.jdesktop.swinghelper.debug.unreasonableDuration", "4000");
      System.setProperty("org.jdesktop.swinghelper.debug.checkInterval", "1000");
      System.setProperty("org.jdesktop.swinghelper.debug.waitForFirstWindow", Boolean.FALSE.toString());

      // Set the EDTHangMonitor to log it.
      EventDispatchThreadHangMonitor.setHangLogger(new EventDispatchThreadHangMonitor.HangLogger() {
         @Override
         public void hanging(int counter, long timeMillis, String stackMessage) {
            // counter identifies the hang episode. The matching hangFinished call reports the same
            // counter together with the total duration.
            Log.warn("(waiting #" + counter + ") " + "waiting for " + timeMillis + " ms:" + stackMessage);
         }

         @Override
         public void hangFinished(int counter, long timeMillis) {
            Log.warn("(waiting #" + counter + ") event dispatch thread unstuck after " + timeMillis + " ms.");
         }

         @Override
         public void deadlockDetected(ThreadInfo[] infos) {
            Log.warn("Unexpected output from EDTHM");
         }
      });

      // Must come after setHangLogger; otherwise hangs detected early would not reach the log.
      EventDispatchThreadHangMonitor.initMonitoring();
   }

   /**
    * Reflectively invokes a static premain(String, Instrumentation) on a class that may be absent.
    * Any Exception, including ClassNotFoundException when the class is missing or
    * InvocationTargetException from premain itself, is swallowed, so startup continues without the
    * agent.
    */
   private static void initializeCollectorJarIfPresent() {
      try {
         // If the collector classes are on the classpath, call their 'premain' method with a no-op Instrumentation.
         // Reflection is used because the collector may not be present.
         Class<?> javaClass = Class.forName("com.zenlavio.collector.bci.external.JavaAgentMain");
         // Both parameter types must match exactly for getDeclaredMethod to find the method;
         // otherwise NoSuchMethodException is thrown and swallowed below.
         Method declaredMethod = javaClass.getDeclaredMethod("premain", String.class, java.lang.instrument.Instrumentation.class);
         // The receiver is null because premain is static, and the argument string is empty. The
         // Instrumentation passed in does nothing: adding or removing transformers has no effect,
         // queries return null, false or 0, and redefinition is ignored. Any transformers premain
         // registers therefore never see a class.
         declaredMethod.invoke(null, "", new Instrumentation() {
            public void addTransformer(ClassFileTransformer transformer) {
            }

            public void addTransformer(ClassFileTransformer transformer, boolean canRetransform) {
            }

            public void appendToBootstrapClassLoaderSearch(JarFile jarfile) {
            }

            public void appendToSystemClassLoaderSearch(JarFile jarfile) {
            }

            public Class[] getAllLoadedClasses() {
               return null;
            }

            public Class[] getInitiatedClasses(ClassLoader loader) {
               return null;
            }

            public long getObjectSize(Object objectToSize) {
               return 0;
            }

            public boolean isModifiableClass(Class<?> theClass) {
               return false;
            }

            public boolean isNativeMethodPrefixSupported() {
               return false;
            }

            public boolean isRedefineClassesSupported() {
               return false;
            }

            public boolean isRetransformClassesSupported() {
               return false;
            }

            public void redefineClasses(ClassDefinition... definitions) throws ClassNotFoundException, UnmodifiableClassException {
            }

            public boolean removeTransformer(ClassFileTransformer transformer) {
               return false;
            }

            public void retransformClasses(Class<?>... classes) throws UnmodifiableClassException {
            }

            public void setNativeMethodPrefix(ClassFileTransformer transformer, String prefix) {
            }

            public boolean isModifiableModule(Module module) {
               return false;
            }

            public void redefineModule(Module module, Set<Module> extraReads, Map<String, Set<Module>> extraExports,
                  Map<String, Set<Module>> extraOpens, Set<Class<?>> extraUses, Map<Class<?>, List<Class<?>>> extraProvides) {
            }
         });

         Log.info("bluestripecollector.jar detected and initialized.");
      } catch (Exception ignore) {
         // Collector not included in classpath, or problem initializing, which is OK.
      }
   }

   private static void logSomeEnvironmentStuff() {
      Log.info("JVM: " + System.getProperty("java.vm.name") +
               " " + System.getProperty("java.version") +
               " " + System.getProperty("java.vm.version"));

      Log.info("Java Home: " + System.getProperty("java.home"));
      // Log the classpath (intended for use when debugging classloader issues)
      if (getConfigBoolean(ShowClasspath, false)) {
         // getClassLoader can return null for classes loaded by the bootstrap loader, so the
         // system loader serves as a fallback.
         ClassLoader loader = MoreObjects.firstNonNull(Globals.class.getClassLoader(), ClassLoader.getSystemClassLoader());
         if (loader instanceof URLClassLoader) {
            URLClassLoader urlClassLoader = (URLClassLoader) loader;
            URL[] urLs = urlClassLoader.getURLs();
            Log.info("Java classpath: " + Arrays.toString(urLs));
         } else {
            Log.warn("Could not read classpath from classloader.");
         }
      }

      // The list is the JVM's input arguments as captured at class initialization, for example
      // heap or -D options.
      Log.info("JVM Arguments: " + JavaVMArguments);

      try {
         File currentDirectory = new File(".");
         Log.info("Startup directory: " + currentDirectory.getCanonicalPath());
      } catch (IOException e) {
         Log.error("Can't log startup directory: " + e, e);
      }
   }

   /**
    * Looks in a fixed order: MS, then console, then DB loader. The first regular file found wins,
    * so with both the MS and console files present, the MS file is used. Returns null when none
    * exists.
    */
   private static File choosePropertiesFile() {
      File msFile = new File(MS_Properties_File);
      if (msFile.isFile()) {
         return msFile;
      }
      File consoleFile = new File(Console_Properties_File);
      if (consoleFile.isFile()) {
         return consoleFile;
      }
      File dbLoaderFile = new File(DbLoader_Properties_File);
      if (dbLoaderFile.isFile()) {
         return dbLoaderFile;
      }
      return null;
   }

   /**
    * Returns null when the resource is not on the classpath. The file chosen by
    * choosePropertiesFile still takes priority in loadProperties.
    */
   private static URL choosePropertiesUrl() {
      return Globals.class.getResource("/FactFinderConsole.properties");
   }

   /**
    * Reads the current flag. Logging and properties were set up with whatever value the flag had
    * at class initialization.
    */
   public static boolean isTestMode() {
      return GlobalsConfig.TestMode;
   }

   /**
    * Sets up the Logger and redirects stderr and stdout to it.
    */
   private static Logger loadLogging() {
      // In test mode the properties sources are ignored. Everything goes to a console appender at
      // INFO, and stdout and stderr feed the "Tests" logger, with stderr logged at ERROR and
      // stdout at INFO.
      if (GlobalsConfig.TestMode) {
         // Setup basic logging and redirect stderr and stdout to the console
         Logger.getRootLogger().addAppender(new ConsoleAppender(new SimpleLayout()));
         Logger.getRootLogger().setLevel(Level.INFO);
         Logger testlog = Logger.getLogger("Tests");
         System.setErr(new PrintStream(new LoggingOutputStream(testlog, Level.ERROR), true));
         System.setOut(new PrintStream(new LoggingOutputStream(testlog, Level.INFO), true));
         return testlog;
      }

      // && binds tighter than ||, so this branch runs when neither source exists or when
      // enable.logging is "false" in any case. Example: -Denable.logging=FALSE selects a
      // NullAppender even if a properties file exists. A value such as "yes" skips this branch
      // when a source exists. Without a source it matches neither test below, so it also selects a
      // NullAppender.
      if (PropertiesFile == null && PropertiesUrl == null || System.getProperty(EnableDefaultConsoleLoggingKey, "true").equalsIgnoreCase("false")) {
         // Set up default log settings for now. They're just going to the console.
         if (System.getProperty(EnableDefaultConsoleLoggingKey, "true").equalsIgnoreCase("true")) {
            Logger.getRootLogger().addAppender(new ConsoleAppender(new SimpleLayout()));
         } else {
            Logger.getRootLogger().addAppender(new NullAppender());
         }
         Logger.getRootLogger().setLevel(Level.INFO);
         // This branch returns without redirecting stdout or stderr, so they keep writing to the
         // real console.
         return Logger.getLogger(GlobalsConfig.RootLoggerName);
      }

      try {
         // These properties are read here independently of the field, and the field is filled by a
         // second read in the static initializer. Any path handled by this branch has a file or
         // URL, which loadProperties requires.
         Properties props = Globals.loadProperties();
         // Convert relative log4j.appender.*.File paths to paths under the "installed" directory.
         Enumeration<?> enumer = props.keys();
         while (enumer.hasMoreElements()) {
            String key = enumer.nextElement().toString();
            if (key.startsWith("log4j.appender.") && key.endsWith(".File")) {
               String fileName = props.getProperty(key);
               final String translateName;
               // Example: "log4j.appender.logfile.File=logs/ff.log" is relative and is rewritten
               // under the installed directory, while "/var/log/ff.log" is left as is. The
               // defaults that loadProperties adds, such as "logs/MS-STATS.log", are translated
               // the same way because they are in props before this loop runs.
               if (!new File(fileName).isAbsolute()) {
                  translateName = DirUtils.translateToInstalledPath(fileName);
               } else {
                  translateName = fileName;
               }
               props.setProperty(key, translateName);
            }
         }

         // Configure logging here so we get data on exceptions during startup.
         PropertyConfigurator.configure(props);
      } catch (IOException e) {
         // System.err has not been redirected yet at this point, so the trace still goes to the
         // real console.
         e.printStackTrace();
      }
      Logger logger = Logger.getLogger(GlobalsConfig.RootLoggerName);
      ensureLogDirectory(logger);

      // Redirect STDERR and STDOUT to the log.
      System.setErr(new PrintStream(new LoggingOutputStream(logger, Level.ERROR), true));
      // Redirection happens only after configuration, so the streams feed a logger whose appenders
      // are already set up. Autoflush is true, so each println reaches the logger immediately.
      System.setOut(new PrintStream(new LoggingOutputStream(logger, Level.INFO), true));
      return logger;
   }

   /**
    * Ensures the installed "logs" directory exists. It returns quietly if it is already a
    * directory, and logs an error without throwing when a plain file holds the name or when mkdirs
    * fails.
    */
   private static void ensureLogDirectory(Logger logger) {
      File logDir = new File(DirUtils.translateToInstalledPath("logs"));
      if (logDir.exists() && logDir.isDirectory()) {
         return;
      }
      if (logDir.exists() && !logDir.isDirectory()) {
         logger.error("Can't make directory " + logDir.getAbsolutePath() +
                      " - file with that name already exists");
         return;
      }
      if (!logDir.mkdirs()) {
         logger.error("Can't make directory " + logDir.getAbsolutePath());
      }
   }

   /**
    * Values already present win. So entries from the file, or from JNLP system properties applied
    * earlier in loadProperties, override every default added below.
    */
   private static void ensurePropertyExists(Properties props, String key, String defaultValue) {
      if (!props.containsKey(key)) {
         props.setProperty(key, defaultValue);
      }
   }

   /**
    * Builds the properties from up to three layers, in order: the chosen file or URL, then
    * Webstart JNLP overrides, then log4j defaults for keys still missing. It is called twice
    * during startup, once by loadLogging and once for the shared field, so each call returns a new
    * object.
    */
   private static Properties loadProperties() throws IOException {
      Properties props = new Properties();
      // In test mode no source is read, so the result holds only JNLP overrides and the log
      // defaults.
      if (!GlobalsConfig.TestMode) {
         // PropertiesFile takes priority over PropertiesUrl. The stream is closed in the finally
         // block even when load fails.
         InputStream in = PropertiesFile != null ? new FileInputStream(PropertiesFile) : PropertiesUrl.openStream();
         try {
            props.load(in);
         } finally {
            in.close();
         }
      }
      if (WebStartUtils.isWebstart()) {
         Properties systemProperties = System.getProperties();
         for (Object next : systemProperties.keySet()) {
            // Keys are scanned from System.getProperties, so only JNLP-supplied system properties
            // carrying the prefix are copied.
            String key = next.toString();
            // For example, "jnlp.zenlavio.x=1" becomes "zenlavio.x=1". JNLP values overwrite
            // matching keys from the file.
            if (key.startsWith(JnlpPropertyPrefix)) {
               // remove the jnlp portion of the property name. if we saw jnlp.zenlavio.zenlavio.factfinder
               // then remove "jnlp." and the remaining bit "zenlavio.zenlavio.factfinder" will be
               // set as a property for use in the app.
               props.setProperty(key.substring("jnlp.".length()), systemProperties.getProperty(key));
            }
         }
      }

      // make statslog include console and statslog destinations if they're not already defined
      ensurePropertyExists(props, "log4j.logger.StatsLogger", "INFO, stdout, logfile, statslog");
      ensurePropertyExists(props, "log4j.appender.statslog", "org.apache.log4j.RollingFileAppender");
      ensurePropertyExists(props, "log4j.appender.statslog.MaxFileSize", "1024KB");
      ensurePropertyExists(props, "log4j.appender.statslog.MaxBackupIndex", "10");
      ensurePropertyExists(props, "log4j.appender.statslog.layout", "org.apache.log4j.PatternLayout");
      ensurePropertyExists(props, "log4j.appender.statslog.layout.ConversionPattern", "%d{ISO8601} %m%n");


      // The choice depends on which files exist, not on which file was loaded. Example: with both
      // the MS and console files present, the MS file is loaded, but isConsole is true, so the
      // stats log defaults to CONSOLE-STATS.log.
      if (isConsole()) {
         ensurePropertyExists(props, "log4j.appender.statslog.File", "logs/CONSOLE-STATS.log");
      } else if (isDbLoader()) {
         ensurePropertyExists(props, "log4j.appender.statslog.File", "logs/DBLOADER-STATS.log");
      } else {
         // Only a run that is neither console nor DB loader gets the alert logger and the
         // named-logger defaults below.
         ensurePropertyExists(props, "log4j.appender.statslog.File", "logs/MS-STATS.log");

         // these define a new logger that writes to its own file
         ensurePropertyExists(props, "log4j.logger.AlertLogger", "INFO, stdout, alertlog");
         ensurePropertyExists(props, "log4j.appender.alertlog", "org.apache.log4j.RollingFileAppender");
         ensurePropertyExists(props, "log4j.appender.alertlog.File", "logs/FFALERTS.log");
         ensurePropertyExists(props, "log4j.appender.alertlog.MaxFileSize", "1024KB");
         ensurePropertyExists(props, "log4j.appender.alertlog.MaxBackupIndex", "10");
         ensurePropertyExists(props, "log4j.appender.alertlog.layout", "org.apache.log4j.PatternLayout");
         ensurePropertyExists(props, "log4j.appender.alertlog.layout.ConversionPattern", "%d{ISO8601} %m%n");

         // default destinations for some named loggers
         ensurePropertyExists(props, "log4j.logger.org.eclipse.jetty.util.log", "INFO, stdout, logfile");
         ensurePropertyExists(props, "log4j.logger.QdatConverter", "INFO, stdout");
         ensurePropertyExists(props, "log4j.logger.SmodelWriter", "INFO, stdout");
         ensurePropertyExists(props, "log4j.logger.TwoPassQuery", "INFO, stdout");
      }

      return props;
   }

   /**
    * Does nothing itself; calling it triggers the static initialization of this class.
    */
   public static void load() {
   }

   /**
    * The order is the rules engine, then the property map keys, then the app list. The same flag
    * is passed to the last two.
    */
   public static void loadRulesAndPropertyMapKeysAndAppList(boolean preserveSessionRules) {
      RulesEngine.load();
      PropertyMapKeyManager.getInstance().loadXmlFile(preserveSessionRules);
      //add an app list configuration.
      MsAppListConfiguration.load(preserveSessionRules);
   }

   /**
    * Example: a value of "  /data " gives File("/data"), while a missing or whitespace-only value
    * returns defaultDirectory.
    */
   public static File getServerDataDirectory(final File defaultDirectory) {
      String s = getConfigString("zenlavio.factfinder.server.datadir", null);
      if (s == null) {
         return defaultDirectory;
      } else {
         s = s.trim();
         if (s.isEmpty()) {
            // The property exists but is empty - use the default directory in this case.
            return defaultDirectory;
         } else {
            return new File(s);
         }
      }
   }

   public static File getServerDataDirectory() {
      return getServerDataDirectory(new File("."));
   }

   /**
    * Like the other numeric and boolean getters, this delegates parsing and defaulting to
    * PropertyUtils using the shared properties.
    */
   public static boolean getConfigBoolean(String key, boolean defaultValue) {
      return PropertyUtils.getBoolean(properties, key, defaultValue);
   }

   public static double getConfigDouble(String key, double defaultValue) {
      return PropertyUtils.getDouble(properties, key, defaultValue);
   }

   public static int getConfigInt(String key, int defaultValue) {
      return PropertyUtils.getInt(properties, key, defaultValue);
   }

   public static long getConfigLong(String key, long defaultValue) {
      return PropertyUtils.getLong(properties, key, defaultValue);
   }

   /**
    * Returns defaultValue only when the key is absent. A key present with an empty value returns
    * that empty value.
    */
   public static String getConfigString(String key, String defaultValue) {
      return properties.getProperty(key, defaultValue);
   }

   /**
    * Splits on commas plus any following whitespace. Example: "a, b,c,a" gives {"a","b","c"}, with
    * the duplicate collapsed. Whitespace before a comma or at the start is kept. The order of the
    * set is not defined.
    */
   public static Set<String> getConfigStrings(String name) {
      Set<String> result = new HashSet<String>();
      String configString = getConfigString(name, null);
      if (configString != null) {
         String[] split = configString.split(",\\s*");
         result.addAll(Arrays.asList(split));
      }
      return result;
   }

   /**
    * Re-checks the file system on every call rather than using the file chosen at startup.
    */
   public static boolean isDbLoader() {
      return new File(DbLoader_Properties_File).isFile();
   }

   /**
    * Checks the translated console path, the same location choosePropertiesFile uses.
    */
   public static boolean isConsole() {
      return new File(Console_Properties_File).isFile();
   }

   /**
    * Returns the shared object itself, so changes made through it are seen by every getConfig*
    * call.
    */
   public static Properties getProperties() {
      return properties;
   }

   /**
    * Starts from the plain purchase URL and appends the query only if every step succeeds. On any
    * exception it logs a warning and returns the URL without parameters.
    */
   public static String getExpressPurchasePageUrlWithParameters() {
      String result = ExpressPurchasePageUrl;
      try {
         License license = ConsoleMain.getServerLicense();
         String query_licensee = URLEncoder.encode(license.licensee, "UTF-8");
         String query_licenseid = URLEncoder.encode(license.getLicenseId(), "UTF-8");
         // Each value is URL-encoded as UTF-8. For example, a licensee "A & B" becomes "A+%26+B",
         // so it cannot split the query.
         String query_ip = URLEncoder.encode(LicenseUtils.getCollectorIpOrHostName(license), "UTF-8");
         String queryString = "?Licensee=" + query_licensee
                              + "&LicenseId=" + query_licenseid
                              + "&IpOrHostName=" + query_ip;
         result += queryString;
      } catch (Exception e) {
         Log.warn("Unable to construct parameterized Express Purchase Url " + e, e);
      }
      return result;
   }

   /** A console logged in from a folder that holds the MS's config/ is not the MS. */
   public static boolean isMs() {
      // True only when the MS properties file exists relative to the working directory and the
      // console holds no server connection.
      return new File(MS_Properties_File).isFile() && ConsoleMain.getServerConnection() == null;
   }
}
