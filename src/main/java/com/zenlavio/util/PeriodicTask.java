/*
 * Runs a Runnable on a dedicated named thread, either once or repeatedly after an initial delay.
 * The cancelled flag is shared between callers and that thread through synchronized accessors.
 * cancelAndInterruptAndJoin sets it, interrupts any sleep and waits for the thread to end.
 * Exceptions thrown by the Runnable are logged, and the periodic loop carries on.
 */
package com.zenlavio.util;

import com.zenlavio.ms.server.Globals;

public class PeriodicTask {
  
  private final Thread thread;
  private boolean cancelled;

  public PeriodicTask(String name, 
      final Runnable runThis, 
      final long initialDelayMillis, 
      final long everyMillis) {
    thread = new Thread(new Runnable() {//intentionally just checking the interrupted flag on sleeps
      @Override
      public void run() {
        // Starting at 0 makes the wait condition false on the first pass, so the first run happens
        // right after the initial delay.
        long lastRun = 0;
        try {
          Thread.sleep(initialDelayMillis);
        } catch (InterruptedException e) {
          return;
        }
        while (!isCancelled()) {
          // The loop rechecks the clock because a sleep can end before the target time.
          while (lastRun+everyMillis > System.currentTimeMillis()) {
            try {
              long now = System.currentTimeMillis();
              long target = lastRun+everyMillis;
              long sleepMillis = target-now;
              if (sleepMillis > 0) {
                Thread.sleep(sleepMillis);
              }
            } catch (InterruptedException e) {
              // An interrupt during a sleep ends the thread without running the task again.
              return;
            }
          }
          // align runs to multiples of the period
          lastRun = System.currentTimeMillis() / everyMillis * everyMillis;
          // This second check stops a run from starting when cancel arrived during the sleep.
          if (isCancelled()) {
            return;
          }
          try {
            runThis.run();
          } catch (Exception e) {
            Globals.Log.error("Error running period task: "+e, e);
          }
        }
      }
    }, name);
    thread.setPriority(Thread.NORM_PRIORITY);
    thread.start();
  }
  
  public static PeriodicTask createOneTimeTask(String name, final Runnable runnable) {
    return new PeriodicTask(name, runnable);
  }
  
  private PeriodicTask(String name, final Runnable runThis) {
    thread = new Thread(new Runnable() {
      @Override
      public void run() {
        try {
          runThis.run();
        } catch (Exception e) {
          Globals.Log.error("Error running period task: "+e, e);
        }
      }
    }, name);
    thread.setPriority(Thread.NORM_PRIORITY);
    thread.start();
  }
  
  public void cancelAndInterruptAndJoin() {
    Globals.Log.info("Cancelling PeriodicTask '"+thread.getName()+"'...");
    cancel();
    thread.interrupt();
    try {
      // The join waits for a run in progress to finish, because an interrupt that arrives during
      // runThis only sets that thread's flag.
      thread.join();
    } catch (InterruptedException e) {
      Globals.Log.warn("Unexpected interruption during join "+e, e);
    }
  }
  
  /**
   * Does _not_ necessarily "immediately halt when cancel() is called"
   */
  public synchronized void cancel() {
    this.cancelled = true;
  }
  
  private synchronized boolean isCancelled() {
    return this.cancelled;
  }
  
}
