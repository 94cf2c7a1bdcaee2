package com.zenlavio.util;

import com.zenlavio.ms.server.Globals;

import java.io.IOException;

/**
 * Intent: monitor a java process and gracefully exit the JVM if something interesting happens.
 */
public class JavaProcessMonitor implements Runnable {

  /**
   * Stays null until start(). If exitWithStats runs first, the resulting exception is swallowed
   * and the exit still happens.
   */
  private static StatsPrinter StatsPrinter;
  
  private JavaProcessMonitor() {}

  /**
   * Reads stdin and exits once it reaches end of stream or fails.
   */
  @Override
  public void run() {
    while (true) {
      int readResult;
      try  {
        // Bytes that are read are thrown away. Only end of stream or a read error, such as the
        // parent closing the pipe, ends the process.
        readResult = System.in.read();
      } catch (IOException e) {
        readResult = -1;
      }
      if (readResult == -1) {
        exitWithStats(1);
      }
    }
  }

  public static void start() {
    if (StatsPrinter != null) {
      throw new IllegalStateException("Cannot start ExitOnEofFromStdin more than once.");
    }
    // An instance is needed only for its stats text; run() does nothing.
    StatsPrinter = new StatsPrinter() {
      @Override
      public void run() { }
    };
    Globals.Log.info(StatsPrinter.getInitStatsText());
    Thread t = new Thread(new JavaProcessMonitor(), "stdin checker");
    // Daemon, so this thread never keeps the JVM alive on its own.
    t.setDaemon(true);
    t.start();
  }

  /**
   * Logs the stats, then exits with the given code.
   */
  public static void exitWithStats(int exitCode) {
    try { 
      String perfData = StatsPrinter.getPerfText();
      String threadData = StatsPrinter.getThreadTextOrNull();
      Globals.Log.info(perfData);
      if (threadData != null) {
        Globals.Log.info(threadData); 
      }
      Globals.Log.info("Exiting as code "+exitCode);
    } catch (Exception t) {
      // logging failures must not prevent the exit
    }
    System.exit(exitCode);
  }

}
