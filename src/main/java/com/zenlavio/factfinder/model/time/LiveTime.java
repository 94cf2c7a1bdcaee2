/*
 * Live window whose right edge is the local system clock at each call and whose width is always
 * ten minutes.
 */
package com.zenlavio.factfinder.model.time;

import java.util.concurrent.TimeUnit;

public class LiveTime extends ALiveTime {

  public static final long serialVersionUID = 5857475393654067026L;


  public LiveTime() {
  }


  @Override
  public long getRightTime() {
    return System.currentTimeMillis();
  }

  @Override
  public long getTimeWidth() {
    return TimeUnit.MINUTES.toMillis(10);
  }

}
