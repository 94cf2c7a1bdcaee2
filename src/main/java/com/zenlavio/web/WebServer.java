/*
 * Runs an embedded Jetty HTTP server as a lazily built, process-wide singleton whose settings are
 * read from Globals configuration once, when the class loads. The private constructor assembles a
 * connector, a deployment manager that hot-deploys web apps from a monitored directory, and a
 * handler chain wrapped in a statistics handler. startIfEnabled starts the server, and
 * shutdownAndDestroy stops it and drops the instance. getInstance, shutdownAndDestroy and the
 * instance field share the class lock. getStatsLine reports request and thread-pool figures from
 * the same instance, building one if none exists.
 */
package com.zenlavio.web;

import com.zenlavio.ms.server.Globals;
import com.google.common.base.Strings;
import com.sun.jersey.spi.container.servlet.ServletContainer;

import javax.annotation.concurrent.GuardedBy;

import org.apache.log4j.Logger;
import org.eclipse.jetty.deploy.App;
import org.eclipse.jetty.deploy.AppLifeCycle;
import org.eclipse.jetty.deploy.AppProvider;
import org.eclipse.jetty.deploy.DeploymentManager;
import org.eclipse.jetty.deploy.graph.Node;
import org.eclipse.jetty.deploy.providers.WebAppProvider;
import org.eclipse.jetty.server.Connector;
import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.NCSARequestLog;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.handler.ContextHandler;
import org.eclipse.jetty.server.handler.ContextHandlerCollection;
import org.eclipse.jetty.server.handler.HandlerCollection;
import org.eclipse.jetty.server.handler.RequestLogHandler;
import org.eclipse.jetty.server.handler.ResourceHandler;
import org.eclipse.jetty.server.handler.StatisticsHandler;
import org.eclipse.jetty.server.nio.SelectChannelConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.util.thread.QueuedThreadPool;
import org.eclipse.jetty.webapp.WebAppContext;

public class WebServer {
  
  // web server defaults (for when not configured)
  public static final String DEFAULT_WEBAPPS_DIR = "./webapps";
  /**
   * Built from the default directory constant, so it stays ./webapps/webdefault.xml even when
   * WEBAPPS_DIRECTORY is configured elsewhere.
   */
  public static final String DEFAULT_WEB_XML = WebServer.DEFAULT_WEBAPPS_DIR + "/webdefault.xml";
  // context paths / urls
  public static final String CONSOLE_CONTEXT_PATH = "/console";
  // special apis
  public static final String API_CONTEXT_PATH = "/api/*";
  
  /**
   * Logs deployment progress for each app. The deployment manager calls processBinding when an app
   * reaches one of the lifecycle nodes listed in getBindingTargets.
   */
  private static final class WebAppDeploymentStatusLogger implements AppLifeCycle.Binding {
    @Override
    public void processBinding(Node node, App app) throws Exception {
      ContextHandler contextHandler = app.getContextHandler();
      StringBuilder sb = new StringBuilder();
      String name = node.getName();
      
      if ("starting".equals(name))
        sb.append("Starting ");
      else if ("stopping".equals(name))
        sb.append("Stopping ");
      sb.append(contextHandler.getDisplayName());
      
      if ("started".equals(name)) {
        sb.append(" started: ").append("http://localhost:").append(HTTP_PORT).append(contextHandler.getServletContext().getContextPath());
      }
      
      Globals.Log.info(sb.toString());
    }
    
    @Override
    public String[] getBindingTargets() {
      return new String[] { "started", "starting", "stopping" };
    }
  }
  
  /**
   * All of these are read once, at class initialisation, so changing the configuration later has
   * no effect on a running process.
   */
  public static final boolean SERVER_ENABLED = Globals.getConfigBoolean("zenlavio.factfinder.webserver.enabled", true);
  public static final String WEBAPPS_DIRECTORY = Globals.getConfigString("zenlavio.factfinder.webserver.webappsdir", DEFAULT_WEBAPPS_DIR);
  public static final String DEBUG_CONSOLE_DIR = Globals.getConfigString("zenlavio.factfinder.webserver.console", null);
  /**
   * True only when the console directory setting is present and non-empty. It gates both adding
   * the console handler and building it.
   */
  private static final boolean LOAD_DEBUG_WEB_CONSOLE = !Strings.isNullOrEmpty(DEBUG_CONSOLE_DIR);
  public static final int HTTP_PORT = Globals.getConfigInt("zenlavio.factfinder.webserver.port", 8080);
  public static final int HTTPS_PORT = Globals.getConfigInt("zenlavio.factfinder.webserver.secureport", 0);
  public static final int HOT_DEPLOY_SCAN_FREQUENCY = Globals.getConfigInt("zenlavio.factfinder.webserver.hotdeploy", 30);
  public static final int LOG_RETENTION_DAYS = Globals.getConfigInt("zenlavio.factfinder.webserver.log.retaindays", 7);
  public static final int MAX_JETTY_THREADS = Globals.getConfigInt("zenlavio.factfinder.webserver.threads", 64);
  public static final double API_VERSION = 0.3;
  
  public static final String JERSEY_LOGGING_ENABLED_PROPERTY = "zenlavio.factfinder.webserver.log.jersey";
  
  /**
   * Null until getInstance first builds the server, and null again after shutdownAndDestroy. It
   * also stays null if construction threw.
   */
  @GuardedBy("WebServer.class")
  private static WebServer GlobalInstance;
  
  private Server server;
  /**
   * Wraps the whole handler chain in buildHandlerChain and is read by getStatsLine, so its
   * counters cover every request that reaches the server.
   */
  private final StatisticsHandler stats = new StatisticsHandler();
  /**
   * Sized from the configured maximum, 64 threads by default. It is handed to the server in the
   * constructor and sampled again by getStatsLine.
   */
  private final QueuedThreadPool threadPool = new QueuedThreadPool(MAX_JETTY_THREADS);

  //////////////////////////////////////////////////////////////////////////////////////////////////////////////
  // public factory methods //
  
  public static void startIfEnabled() {
    if (SERVER_ENABLED) {
      try {
        getInstance().server.start();
        // start can return without throwing yet leave the server not started, so the state is
        // checked separately from the exception path.
        if (getInstance().server.isStarted())
          Globals.Log.info("Web Server started on port : " + HTTP_PORT);
        else
          Globals.Log.error("Web Server failed to start for an unknown reason.");
      }
      catch (Exception e) {
        Globals.Log.fatal("Failure starting the embedded web server", e);
      }
    }
  }
  
  /**
   * Get the singleton instance of the web server
   * @return an instance of the web server. This will gracefully fail and won't throw an exception, to prevent the server from outright crashing.
   */
  private static synchronized WebServer getInstance() {
    // Construction failures are logged and swallowed, so the caller gets null and the next call
    // tries to build again.
    if (GlobalInstance == null) {
      try {
        GlobalInstance = new WebServer();
      }
      catch (Exception e) {
        Globals.Log.fatal("Failure initializing the embedded web server", e);
        e.printStackTrace();
      }
    }
    
    return GlobalInstance;
  }
  
  /** Build the default web server connectors  */
  private Connector[] buildConnectors() {
    SelectChannelConnector httpConn = new SelectChannelConnector();
    httpConn.setPort(HTTP_PORT);
    httpConn.setStatsOn(true);
    Connector[] connectors;
    if (HTTPS_PORT > 0) {
      // TODO https
      connectors = new Connector[1];
    }
    else {
      connectors = new Connector[1];
    }
    connectors[0] = httpConn;
    
    return connectors;
  }
  
  /** Get a new instance of the web server*/
  private WebServer() {
    Globals.Log.info("Initializing embedded Web Server.");
    server = new Server();
    server.setConnectors(buildConnectors());
    // Registers a JVM shutdown hook that stops the server, independent of shutdownAndDestroy.
    server.setStopAtShutdown(true);
    DeploymentManager deploymentManager = buildDeploymentManager();
    server.setHandler(buildHandlerChain(deploymentManager));
    // Adding the deployment manager as a bean ties its lifecycle to the server's. Web apps are
    // scanned and deployed when the server starts and undeployed when it stops.
    server.addBean(deploymentManager);
    
    this.threadPool.setName("HttpServer");
    server.setThreadPool(threadPool);
    
    // log the initial state of the server
    StringBuilder sb = new StringBuilder("WEB INIT STATS: ");
    // Records the pool's limits at build time. Each label is followed by the values in the order
    // appended: maximum then minimum threads, the queue limit, then the stop and idle timeouts in
    // milliseconds.
    sb.append("^T/_T=").append(threadPool.getMaxThreads()).append('/').append(threadPool.getMinThreads()).append(' ');
    sb.append("^Q=").append(threadPool.getMaxQueued()).append(' ');
    sb.append("^st/^it=").append(threadPool.getMaxStopTimeMs()).append('/').append(threadPool.getMaxIdleTimeMs()).append(' ');
    Logger.getLogger("StatsLogger").info(sb.toString());
  }
  
  //////////////////////////////////////////////////////////////////////////////////////////////////////////////
  // configuration of handlers
  
  private DeploymentManager buildDeploymentManager() {
    DeploymentManager manager = new DeploymentManager();
    manager.addAppProvider(buildWebAppProvider());
    // Hooks the logging binding into the deployment lifecycle so that each hot-deployed app
    // reports when it starts and stops.
    manager.addLifeCycleBinding(new WebAppDeploymentStatusLogger());
    return manager;
  }
  
  protected Handler buildHandlerChain(DeploymentManager deploymentManager) {
    // HandlerCollection passes every request to each child in turn. As a result, the request log
    // handler added after the contexts runs for all requests, not only unmatched ones.
    HandlerCollection handlers = new HandlerCollection();
    ContextHandlerCollection contexts = new ContextHandlerCollection();
    if (LOAD_DEBUG_WEB_CONSOLE) contexts.addHandler(buildWebConsoleHandler());
    contexts.addHandler(buildApiServletHandler());
    // Hot-deployed web apps are added to this same collection alongside the console and API
    // contexts, so they share the request log and statistics.
    deploymentManager.setContexts(contexts);
    handlers.addHandler(contexts);
    handlers.addHandler(buildRequestLogHandler());
    
    // The statistics handler becomes the outermost handler, which lets getStatsLine count every
    // request and response code.
    this.stats.setHandler(handlers);
    
    return stats;
  }
  
  private Handler buildWebConsoleHandler() {
    // Repeats the caller's check, so calling this with the console disabled throws
    // IllegalStateException.
    if (LOAD_DEBUG_WEB_CONSOLE) {
      Globals.Log.warn("web console resource base: '" + DEBUG_CONSOLE_DIR + "'");
      WebAppContext context = new WebAppContext(DEBUG_CONSOLE_DIR, CONSOLE_CONTEXT_PATH);
      // Jetty's default servlet would otherwise serve static files through memory-mapped buffers;
      // this context-level init parameter turns that off for the console.
      context.getServletContext().setInitParameter("org.eclipse.jetty.servlet.Default.useFileMappedBuffer", Boolean.FALSE.toString());
      ResourceHandler resourceHandler = new ResourceHandler();
      resourceHandler.setCacheControl("no-cache");
      resourceHandler.setDirectoriesListed(true);
      context.setHandler(resourceHandler);
      return context;
    }
    else {
      throw new IllegalStateException();
    }
  }
  
  private Handler buildApiServletHandler() {
    ServletContextHandler apiContext = new ServletContextHandler();
    // build the servlet
    ServletContainer container = new ServletContainer();
    ServletHolder apiServlet = new ServletHolder(container);
    apiServlet.setName("FactFinder API");
    apiServlet.setDisplayName("ff.api");
    // Jersey reads these init parameters when the servlet starts. The first names the JAX-RS
    // application class that supplies the resources, and the second names a filter applied to
    // every response.
    apiServlet.setInitParameter("javax.ws.rs.Application", "com.zenlavio.web.api.ApiWebApplication");
    apiServlet.setInitParameter("com.sun.jersey.spi.container.ContainerResponseFilters", "com.zenlavio.web.api.filters.ApiResponseFilter");
    // add servlet route
    apiContext.addServlet(apiServlet, API_CONTEXT_PATH);
    
    return apiContext;
  }
  
  /** Returns a new {@link WebAppProvider} that will scan a specific directory for web applications. */
  protected AppProvider buildWebAppProvider() {
    WebAppProvider provider = new WebAppProvider();
    provider.setMonitoredDir(WEBAPPS_DIRECTORY);
    // False makes each web app load classes from its own jars before asking the server's class
    // loader.
    provider.setParentLoaderPriority(false);
    provider.setExtractWars(true);
    // The monitored directory is rescanned at this interval, 30 seconds by default, so adding or
    // removing a war deploys or undeploys it without a restart.
    provider.setScanInterval(HOT_DEPLOY_SCAN_FREQUENCY);
    provider.setDefaultsDescriptor(DEFAULT_WEB_XML);
    return provider;
  }
  
  protected RequestLogHandler buildRequestLogHandler() {
    RequestLogHandler requestLogHandler = new RequestLogHandler();
    // Jetty replaces yyyy_mm_dd in the file name with the current date, giving one file per day.
    // Files older than LOG_RETENTION_DAYS are deleted.
    NCSARequestLog log = new NCSARequestLog("logs/jetty-yyyy_mm_dd.log");
    // The extended format adds referrer and user agent, and latency logging appends each request's
    // processing time.
    log.setExtended(true);
    log.setAppend(true);
    log.setRetainDays(LOG_RETENTION_DAYS);
    log.setLogLatency(true);
    requestLogHandler.setRequestLog(log);
    return requestLogHandler;
  }
  
  //////////////////////////////////////////////////////////////////////////////////////////////////////////////
  // shutdown //
  
  public static synchronized void shutdownAndDestroy() {
    // Shares the class lock with getInstance, so a shutdown cannot interleave with construction of
    // the instance.
    if (GlobalInstance != null) {
      try {
        Globals.Log.info("Web Server shutting down on port : " + HTTP_PORT);
        GlobalInstance.server.stop();
      }
      catch (Exception e) {
        Globals.Log.error("Web Server failed to shutdown cleanly", e);
        e.printStackTrace();
        Globals.Log.error("Caused by", e.getCause());
      }
      
      // Cleared even when stop failed, so the next getInstance builds a fresh server rather than
      // reusing the old one.
      GlobalInstance = null;
    }
  }
  
  public static String getStatsLine() {
    StringBuilder sb = new StringBuilder("WEB  STATS ");
    
    // Goes through getInstance, which builds a new, unstarted server if none exists, for example
    // after shutdownAndDestroy.
    WebServer instance = getInstance();
    if (instance == null) return sb.append("(NO DATA)").toString();
    StatisticsHandler statsHandler = instance.stats;
    if (statsHandler == null) return sb.append("(NO DATA)").toString();
    // Each label is followed by slash-separated values in the order appended: total, active and
    // peak active requests; then mean, max and total request time; then counts of 1xx through 5xx
    // responses.
    sb.append("R/aR/^aR=").append(statsHandler.getRequests()).append('/').append(statsHandler.getRequestsActive()).append('/')
        .append(statsHandler.getRequestsActiveMax()).append(' ');
    sb.append("R(at/^t/tt)=").append(String.format("%.2f", statsHandler.getRequestTimeMean())).append('/')
        .append(statsHandler.getRequestTimeMax()).append('/').append(statsHandler.getRequestTimeTotal()).append(' ');
    sb.append("Rc=").append(statsHandler.getResponses1xx()).append('/').append(statsHandler.getResponses2xx()).append('/')
        .append(statsHandler.getResponses3xx()).append('/').append(statsHandler.getResponses4xx()).append('/')
        .append(statsHandler.getResponses5xx()).append(' ');
    
    QueuedThreadPool threadPool = instance.threadPool;
    // Reports the current thread count and how many of those threads are idle.
    sb.append("T/iT=").append(threadPool.getThreads()).append('/').append(threadPool.getIdleThreads()).append(' ');
    
    return sb.toString();
  }
}
