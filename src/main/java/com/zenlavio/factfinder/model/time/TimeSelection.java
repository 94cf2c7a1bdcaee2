package com.zenlavio.factfinder.model.time;

import com.zenlavio.factfinder.model.metric.MetricUtils;
import com.zenlavio.factfinder.ui.map.timenavigation.DurationRelation;
import com.zenlavio.util.io.XstreamSerializable;

/**
 * Represents a period of time that may be LIVE or HISTORICAL. LIVE time is also sort of historical, it just starts right now and goes into the past
 * for TimeWidth ms
 */

public abstract  class TimeSelection implements XstreamSerializable {

  public static final long serialVersionUID = -8961502277630497819L;
  public abstract long getTimeWidth();
  public abstract long getLeftTime();
  public abstract long getRightTime();


  public abstract long getTargetTime();
  public abstract DurationRelation getDurationRelation();
  public abstract boolean canDeferDisplayRulesApplication();
  /**
   * Downsample ratio: 1/N of total samples will be active.
   */
  public abstract int getDownsampleRatio();

  public abstract int getNumDownsamples();

  public abstract int getNumDownsamples(int tickWidth);

  public boolean isDownsamplingEnabled() {
    return getDownsampleRatio() != 1;
  }

  public abstract HistoricalTime makeHistorical();

  public int getTickWidth() {
    // Example: 10 minutes = 600000 / 15000 = 40 ticks. Integer division drops a partial tick.
    return (int)(getTimeWidth() / MetricUtils.PERIOD);
  }

  public long getDownsampleWidthMs() {
    // Example: ratio 10 gives 150000 ms buckets; ratio 1 gives one tick.
    return getDownsampleRatio() * MetricUtils.PERIOD;
  }

  public abstract boolean isLive();

  /**
   * @return true if this time sorts before the given time: by right time and then by left time.
   */
  public boolean isBefore(TimeSelection o) {
    // Ties on the right edge are broken by the left edge; identical edges give false.
    if (getRightTime() == o.getRightTime()) {
      return (getLeftTime() < o.getLeftTime());
    }
    else {
      return (getRightTime() < o.getRightTime());
    }
  }

  public abstract String getFriendlyString();

  @Override
  public String toString() {
    return String.format("%s Left=%d Right=%d TickWidth=%d", getClass().getSimpleName(), getLeftTime(), getRightTime(), getTickWidth());
  }

  @Override
  public int hashCode() {
    // For live selections the target follows the right edge, so this hash changes whenever that
    // edge moves.
    return (int) (getTargetTime() ^ getTimeWidth());
  }

  @Override
  public boolean equals(Object obj) {
    if (!(obj instanceof TimeSelection)) {
      return false;
    }
    TimeSelection ts = (TimeSelection) obj;
    // Liveness must match too, so a live selection and its makeHistorical copy are never equal,
    // even at the same instant.
    return (getLeftTime() == ts.getLeftTime() && getRightTime() == ts.getRightTime() && isLive() == ts.isLive());
  }

}
