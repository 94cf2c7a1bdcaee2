package com.zenlavio.factfinder.model.time;

import com.zenlavio.factfinder.model.metric.MetricUtils;

import java.util.concurrent.TimeUnit;

/**
 * Stores the last time from the server (or pretend you got it :-) ) and uses it as the right edge of the live window.
 * Also stores the last fade time.
 */

public final class ServerClockLiveTime extends ALiveTime {

  public static final long serialVersionUID = -5786604107805586070L;


  /**
   * Not final: the right edge moves only through setLastServerTime or the debug increment, never
   * with the clock.
   */
  private long lastServerTime;
  private long lastFade;
  private final long timeWidth;


  public ServerClockLiveTime(long lastTime) {
    // Defaults to a 10-minute window, the same width LiveTime uses.
    this(lastTime, TimeUnit.MINUTES.toMillis(10));
  }

  public ServerClockLiveTime(long lastTime, long timeWidth) {
    this.lastServerTime = lastTime;
    this.timeWidth = timeWidth;
  }

  @Override
  public long getTimeWidth() {
    return timeWidth;
  }

  @Override
  public long getRightTime() {
    return lastServerTime;
  }

  public void setLastServerTime(long t) {
    this.lastServerTime = t;
  }

  /**
   * Advances the time by 1 tick
   */
  public void debug_incrementLastServerTime() {
    // One tick is 15000 ms, the step TimeSelection uses for tick width.
    lastServerTime += MetricUtils.PERIOD;

  }

  public long getLastFade() {
    return lastFade;
  }

  public void setLastFade(long t) {
    this.lastFade = t;
  }
}
