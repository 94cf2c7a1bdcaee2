/*
 * Supplies the shared behaviour of live windows: each ends at the subclass's right time and
 * reaches back by its time width, with a downsample ratio of 1, so there is one downsample per
 * tick.
 */
package com.zenlavio.factfinder.model.time;

import com.zenlavio.factfinder.ui.map.timenavigation.DurationRelation;

/**
 * Base implementation for all TimeSelection classes that are live
 */

public abstract class ALiveTime extends TimeSelection {

  public static final long serialVersionUID = -2325311403136735952L;


  @Override
  public boolean isLive() {
    return true;
  }

  @Override
  public boolean canDeferDisplayRulesApplication() {
    return false;
  }

  @Override
  public long getLeftTime() {
    // The left edge is derived on each call; for example, right 900000 with width 600000 gives
    // left 300000.
    return getRightTime() - getTimeWidth();
  }

  @Override
  public int getDownsampleRatio() {
    return 1;
  }

  @Override
  public int getNumDownsamples() {
    return getTickWidth();
  }

  @Override
  public int getNumDownsamples(int tickWidth) {
    return tickWidth;
  }

  @Override
  public String getFriendlyString() {
    return "Live";
  }

  @Override
  public HistoricalTime makeHistorical() {
    // The right time is read once, because a clock-backed subclass can move between calls; the
    // copy is a fixed window ending there.
    long right = getRightTime();
    return new HistoricalTime(right, getTimeWidth(), DurationRelation.BEFORE);
  }

  @Override
  public DurationRelation getDurationRelation() {
    return DurationRelation.BEFORE;
  }

  @Override
  public long getTargetTime() {
    return getRightTime();
  }

}
