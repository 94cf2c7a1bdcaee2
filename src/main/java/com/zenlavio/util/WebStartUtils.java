/*
 * Detects whether the process runs under Java Web Start and wraps the JNLP services found there:
 * it reads the codebase, hashes it, and manages and repairs desktop shortcuts. isWebstart() looks
 * up both services once and caches them in static fields. The shortcut methods and getCodebase
 * depend on those fields, so the shortcut methods do nothing until isWebstart() has run, and
 * getCodebase runs it first. fixWebStartShortcut runs three separate workarounds in turn, and each
 * one catches and absorbs its own failures.
 */
package com.zenlavio.util;

import com.zenlavio.ms.server.Globals;

import java.io.File;
import java.io.FilenameFilter;
import java.lang.reflect.Method;
import java.net.URI;
import java.net.URL;
import java.security.MessageDigest;

import javax.jnlp.BasicService;
import javax.jnlp.IntegrationService;
import javax.jnlp.ServiceManager;
import javax.jnlp.UnavailableServiceException;

public class WebStartUtils {
  public static final int DefaultMaxHeapMB = 2048;
  public static final int DefaultInitialHeapMB = 128;

  /**
   * Upper limit for the max heap when running Java on x86.
   */
  public static final int MaxHeapUpperBoundMB_x86 = 2048;

  public static final String JwsRestrictOSProperty = "zenlavio.factfinder.consolewebstart.restrictOS";

  public static final String JwsMaximumHeapProperty = "zenlavio.factfinder.consolewebstart.heapSize";
  public static final String JwsInitialHeapProperty = "zenlavio.factfinder.consolewebstart.heapInitialSize";

  /**
   * Null means not yet probed; after the first isWebstart() call this holds the cached answer, so
   * the lookups run only once.
   */
  private static Boolean _isWebStart = null;
  private static BasicService basicService = null;
  private static IntegrationService integrationService = null;

  public static boolean isWebstart() {
    if (_isWebStart == null) {
      try {
        basicService = (BasicService)ServiceManager.lookup("javax.jnlp.BasicService");
        _isWebStart = true;
      } catch (UnavailableServiceException e) {
        _isWebStart = false;
      }

      // The IntegrationService lookup is attempted even outside Web Start, and a failure just
      // leaves the field null, which makes the shortcut methods return without doing anything.
      try {
        integrationService = (IntegrationService)ServiceManager.lookup("javax.jnlp.IntegrationService");
      } catch (UnavailableServiceException e) {
      }
    }

    return _isWebStart;
  }

  public static void removeWebStartShortcut() {
    if (integrationService == null) return;

    if (integrationService.hasDesktopShortcut()) integrationService.removeShortcuts();
  }

  public static void addOrReplaceWebStartShortcut() {
    if (integrationService == null) return;

    if (integrationService.hasDesktopShortcut()) {
      // The new desktop and menu shortcut is requested only when removing the old ones succeeded,
      // so a failed removal leaves the existing shortcut in place.
      if (integrationService.removeShortcuts()) integrationService.requestShortcut(true, true, "ZenlaVio FactFinder");
    } else integrationService.requestShortcut(true, true, "ZenlaVio FactFinder");
  }

  /**
   * Attempts to set the executable flag on any shortcuts in common shortcut locations to work
   * around a JWS bug, and attempts to force an update check to workaround another JWS bug.
   */
  public static void fixWebStartShortcut() {
    // Make the web start desktop shortcuts executable
    try {

      // Only the Desktop folder under /home/<user name> is scanned; when it is not a directory
      // nothing is changed, and any exception from listing or chmod is ignored.
      File desktop = new File("/home/" + System.getProperty("user.name") + "/Desktop");
      if (desktop.isDirectory()) {
        for (File file : desktop.listFiles(new FilenameFilter() {
          @Override
          public boolean accept(File dir, String name) {
            return name.startsWith("jws_app_shortcut_");
          }
        })) {
          if (!file.canExecute()) file.setExecutable(true);
        }
      }

    } catch (Exception e) {
      // Ignore
    }

    // Force an update check of the cached application
    if (OSUtils.isWindows()) {
      try {

        // The codebase URL is expected to end with a slash so that appending console.jnlp yields
        // the descriptor URL; the deploy cache classes are then reached through reflection, and
        // any failure is only logged as a warning.
        URL codebase = new URI(WebStartUtils.getCodebase().toString() + "console.jnlp").toURL();
        Class<?> cacheClass = Class.forName("com.sun.deploy.cache.Cache");
        Class<?> lapClass = Class.forName("com.sun.deploy.cache.DefaultLocalApplicationProperties");
        Method methodGetLAP = cacheClass.getDeclaredMethod("getLocalApplicationProperties",
            URL.class);
        Object lap = methodGetLAP.invoke(null, codebase);
        Globals.Log.debug("Retrieved LAP = " + lap);
        Method methodSetForceCheck = lapClass.getDeclaredMethod("setForceUpdateCheck",
            boolean.class);
        methodSetForceCheck.invoke(lapClass.cast(lap), true);
        Globals.Log.info("LAP setForceUpdateCheck invoked");

      } catch (Exception e) {
        Globals.Log.warn("Unable to apply Windows WebStart caching workaround", e);
      }
    }

    // Replace the desktop shortcut on Java 1.6 updates before 21
    if (OSUtils.isWindows()) {
      try {
        String version = System.getProperty("java.version");
        if (version.startsWith("1.6")) {
          int underscore = version.indexOf('_');
          // A version such as 1.6.0_20 gives update 20, which is below 21, so the shortcut is
          // replaced; a 1.6 version without an underscore counts as update 0 and is replaced too.
          int update = underscore == -1 ? 0 : Integer.parseInt(version.substring(underscore + 1));
          if (update < 21) {
            Globals.Log.debug("Replacing desktop shortcut");
            addOrReplaceWebStartShortcut();
          }
        }
      } catch (Exception e) {
        Globals.Log.warn("Unable to apply Windows WebStart shortcut workaround", e);
      }
    }
  }

  public static URL getCodebase() {
    if (isWebstart()) return basicService.getCodeBase();
    else return null;
  }

  public static String getCodebaseHash() {
    long hash = 0;
    URL codebase = getCodebase();
    if (codebase != null) {
      try {
        byte[] md5 = MessageDigest.getInstance("MD5")
            .digest(codebase.toString().getBytes("UTF-8"));
        // The first 8 MD5 bytes are packed big-endian into a long; bytes 01 02 03 04 05 06 07 08
        // give 0x0102030405060708, printed as 102030405060708 because toHexString drops leading
        // zeros.
        for (int i = 0; i < 8; i++)
          hash |= ((md5[i] & 0xFFL) << (8 * (7 - i)));
      } catch (Exception e) {
        SneakyThrow.sneakyThrow(e);
      }
    }
    // An empty string means there is no Web Start codebase, or that the packed hash came out as
    // zero.
    return hash == 0 ? "" : Long.toHexString(hash);
  }
}
