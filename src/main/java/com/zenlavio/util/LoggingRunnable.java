/*
 * Serves as a base for tasks whose exceptions are logged instead of propagated. The final run
 * calls doRun and logs any Exception, using the given message or, when that is null, "Error
 * invoking" plus the runtime subclass's simple name.
 */
package com.zenlavio.util;

import com.zenlavio.ms.server.Globals;

public abstract class LoggingRunnable implements Runnable {
  private final String errMsg;

  public LoggingRunnable() {
    this(null);
  }
  
  public LoggingRunnable(String errMsg) {
    this.errMsg = errMsg;
  }
  
  @Override
  public final void run() {
    try {
      doRun();
    } catch (Exception e) {
      Globals.Log.error(getErrMsg()+": "+e, e);
    }
  }
  
  private String getErrMsg() {
    return errMsg == null 
        ? ("Error invoking "+this.getClass().getSimpleName())
        : errMsg;
  }
  
  public abstract void doRun() throws Exception;
}
