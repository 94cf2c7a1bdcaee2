package com.zenlavio.ms.server;

/**
 * Put this in a separate class to avoid circular static class references and loading.
 */
public class GlobalsConfig {
   /**
    * Must be set before Globals is first touched, because its static initializer reads this.
    */
   public static boolean TestMode = false;
   public static String RootLoggerName = "FactFinder";

   /**
    * Takes effect only if called before AWT first checks for headless mode.
    */
   public static void markHeadless() {
      System.setProperty("java.awt.headless", "true"); // Tell libraries that we're headless.
   }
}
