package com.zenlavio.factfinder.model.time;

import com.zenlavio.factfinder.model.metric.MetricUtils;
import com.zenlavio.factfinder.ui.map.timenavigation.DurationRelation;

import java.io.ObjectStreamException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Represents a period of time in the past. There is no obvious left and right time. We downsample this data, so I
 * suppose we could say that it has a left and right time, because we make a set number of tickWidth buckets. That is left as an
 * implementation detail
 */

public class HistoricalTime extends TimeSelection {

  public static final long serialVersionUID = -2229888023429577205L;


  /**
   * the target number of downsampled results to display
   */
  public static final int TargetNumberOfDownsamples = 50;

  /**
   * minimum ratio of ticks-to-buckets for downsampling.
   */
  public static final int MinimumDownsampleRatio = 4;


  /**
   * downsample ratio; 1 when no downsampling is done
   */
  private final int downsampleRatio;

  private final DurationRelation durationRelation;

  private final long targetTime;

  private final long duration;


  public HistoricalTime(long left, long right) {
    this(left, right - left, DurationRelation.AFTER);
  }

  public HistoricalTime(long targetTime, long duration, DurationRelation durationRelation) {
    // Zero or negative widths are rejected; the two-argument constructor therefore throws when
    // right <= left.
    if (duration <= 0) {
      throw new IllegalArgumentException("Duration must be greater than 0");
    }

    this.targetTime = targetTime;
    this.duration = duration;
    this.durationRelation = durationRelation;
    // calcDownsampleRatio reads getTickWidth, which uses duration, so duration must be assigned
    // before this call.
    this.downsampleRatio = calcDownsampleRatio();
  }

  @Override
  public boolean canDeferDisplayRulesApplication() {
    return true;
  }


  @Override
  public boolean isLive() {
    return false;
  }

  protected int calcDownsampleRatio() {
    final int tickTimeWidth = getTickWidth();
    // The threshold is 50 * 4 = 200 ticks; at 15000 ms per tick that is 50 minutes.
    if (tickTimeWidth < TargetNumberOfDownsamples * MinimumDownsampleRatio) {
      //no downsampling if the range is smaller than 4x the target
      return 1;

    }
    else {
      // Example: 500 ticks / 50 = 10 ticks per bucket. Rounding means the bucket count is only
      // near 50, e.g. 230 ticks gives ratio 5 and 46 buckets.
      return (int) Math.round(tickTimeWidth * 1.0 / TargetNumberOfDownsamples);
    }
  }

  @Override
  public long getTimeWidth() {
    return duration;
  }

  @Override
  public int getDownsampleRatio() {
    return downsampleRatio;
  }

  @Override
  public int getNumDownsamples() {
    return getNumDownsamples(getTickWidth());
  }

  @Override
  public int getNumDownsamples(int tickWidth) {
    // Ceiling division: 101 ticks with ratio 10 give 11 buckets, the last one partly filled.
    int downsamples = tickWidth / downsampleRatio;
    if ((downsamples * downsampleRatio) != tickWidth) {
      downsamples++;
    }
    return downsamples;
  }

  @Override
  public String getFriendlyString() {
    DateFormat df = SimpleDateFormat.getDateInstance(DateFormat.SHORT);
    DateFormat tf = SimpleDateFormat.getTimeInstance(DateFormat.SHORT);
    Date left = new Date(getLeftTime());
    Date right = new Date(getRightTime());
    String dateLeft = df.format(left);
    String timeLeft = tf.format(left);
    String dateRight = df.format(right);
    String timeRight = tf.format(right);
    // The second date is left out when both ends fall on the same day in the default locale's
    // short date format.
    if (dateRight.equals(dateLeft)) {
      return dateLeft + " " + timeLeft + " to " + timeRight;
    }
    else {
      return dateLeft + " " + timeLeft + " to " + dateRight + " " + timeRight;
    }

  }


  @Override
  public HistoricalTime makeHistorical() {
    return new HistoricalTime(targetTime, duration, durationRelation);
  }

  public static HistoricalTime getTestTime(long targetTime, int numTicks) {
    // 15000 ms per tick, the same step TimeSelection.getTickWidth divides by.
    final long duration = numTicks * MetricUtils.PERIOD;
    return new HistoricalTime(targetTime, duration, DurationRelation.AFTER);
  }

  @Override
  public DurationRelation getDurationRelation() {
    return durationRelation;
  }

  @Override
  public long getTargetTime() {
    return targetTime;
  }

  /**
   * Rebuilding through the constructor reapplies the duration check and recomputes the downsample
   * ratio for deserialized objects.
   */
  protected Object readResolve() throws ObjectStreamException {
    return new HistoricalTime(targetTime, duration, durationRelation);
  }

  @Override
  public long getLeftTime() {
    return DurationRelation.getLeftTime(targetTime, duration, durationRelation);
  }

  @Override
  public long getRightTime() {
    return DurationRelation.getRightTime(targetTime, duration, durationRelation);
  }

}
