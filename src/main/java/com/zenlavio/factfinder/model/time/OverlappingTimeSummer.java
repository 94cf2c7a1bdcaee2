package com.zenlavio.factfinder.model.time;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Helper class to return the sum of a set of time intervals that overlap
 */

public class OverlappingTimeSummer {

  private List<TimeInterval> intervals = new ArrayList<TimeInterval>(1);

  public void add(long start, long stop) {
    TimeInterval interval = new TimeInterval(start, stop);
    intervals.add(interval);
  }

  private void collapseIntervals() {
    // TimeInterval does not override equals, so the set is identity based and distinct intervals
    // with equal bounds are both kept.
    Set<TimeInterval> processed = new HashSet<TimeInterval>(intervals);
    // Each pass merges one pair, so n intervals take up to n-1 passes.
    while (collapseOnePair(processed)) {
      //just collapse until we can't collapse anymore
    } //end while multiple collapses
    intervals = new ArrayList<TimeInterval>(processed);
  }

  /**
   * Collapse one set of matching intervals
   */
  private boolean collapseOnePair(Set<TimeInterval> processed) {
    //for each interval, try to combine with all the other intervals
    for (TimeInterval first : processed) {
      for (TimeInterval second : processed) {
        if (first == second) {
          continue;
        }
        if (first.overlaps(second)) {
          TimeInterval combined = first.combine(second);
          //kill the old intervals and then add the combined version
          processed.remove(first);
          processed.remove(second);
          processed.add(combined);
          // Return immediately after changing the set: continuing either for-each loop over it
          // would throw ConcurrentModificationException.
          return true;
        } //end if intervals overlap
      } //end for each other interval
    } //end for each interval

    return false;
  }


  public int getAnswer() {
    // The list is replaced by the merged intervals, so later adds are merged against these.
    collapseIntervals();
    long sum = 0;
    for (Iterator<TimeInterval> it = intervals.iterator(); it.hasNext(); ) {
      TimeInterval ti = it.next();
      // Long durations are accumulated into a long; a total above Integer.MAX_VALUE gives Integer.MAX_VALUE.
      sum += ti.duration();
    }
    return (int) Math.min(sum, Integer.MAX_VALUE);
  }

  public static class TimeInterval {

    private long start;
    private long stop;

    public TimeInterval(long start, long stop) {
      this.start = start;
      this.stop = stop;
    }

    public long duration() {
      return this.stop - this.start;
    }

    public boolean overlaps(TimeInterval that) {
      //stop1 < start2 - no
      //start1 > stop2 - no
      if (that.stop >= this.start && that.start <= this.stop) {
        return true;
      }
      else {
        return false;
      }
    }

    /**
     * returns a new interval
     * @param that
     * @return interval spanning both this interval and the other interval
     */
    public TimeInterval combine(TimeInterval that) {
      long newStart = Math.min(this.start, that.start);
      long newStop = Math.max(this.stop, that.stop);
      TimeInterval jointInterval = new TimeInterval(newStart, newStop);
      return jointInterval;
    }

  }
}
