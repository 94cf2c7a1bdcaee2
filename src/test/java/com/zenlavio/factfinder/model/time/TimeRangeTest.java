/*
 * Checks HistoricalTime's range arithmetic: how the left and right edges follow from a point and a
 * duration or from two ends, when the ticks are downsampled into buckets and how wide those
 * buckets are, and how two ranges order. It also checks that OverlappingTimeSummer counts time
 * covered by overlapping intervals only once.
 */
package com.zenlavio.factfinder.model.time;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zenlavio.factfinder.ui.map.timenavigation.DurationRelation;

import org.junit.Test;

/** Time ranges of historical views: their edges, downsampling buckets and ordering. */
public class TimeRangeTest {

    /**
     * Milliseconds per tick as the assertions use it: 600 000 ms over 15 000 gives the 40 ticks
     * checked below, and a bucket's width in ms is the downsample ratio times this.
     */
    private static final long TICK = 15000L;

    @Test
    public void edgesFollowTheDurationRelation() {
        long t = 1_000_000_000L;
        // BEFORE puts the whole duration to the left of t, so t is the right edge; AROUND splits
        // it, 300 000 ms on each side.
        HistoricalTime before = new HistoricalTime(t, 600_000L, DurationRelation.BEFORE);
        assertEquals(t - 600_000L, before.getLeftTime());
        assertEquals(t, before.getRightTime());
        HistoricalTime around = new HistoricalTime(t, 600_000L, DurationRelation.AROUND);
        assertEquals(t - 300_000L, around.getLeftTime());
        assertEquals(t + 300_000L, around.getRightTime());
        HistoricalTime fromTo = new HistoricalTime(t, t + 600_000L);
        assertEquals(t, fromTo.getLeftTime());
        assertEquals(t + 600_000L, fromTo.getRightTime());
        // 600 000 ms / 15 000 ms per tick = 40 ticks.
        assertEquals(40, fromTo.getTickWidth());
        // Equal ends make an empty range, which the constructor must reject; reaching the throw
        // line fails the test.
        try {
            new HistoricalTime(t, t);
            throw new AssertionError("an empty range was accepted");
        } catch (IllegalArgumentException expected) {
            // refused
        }
    }

    @Test
    public void downsamplingStartsAtTwoHundredTicksAndAimsAtFiftyBuckets() {
        // getTestTime(0, n) gives a range n ticks long. At 199 ticks, one below the threshold,
        // there is one bucket per tick.
        HistoricalTime short199 = HistoricalTime.getTestTime(0, 199);
        assertFalse(short199.isDownsamplingEnabled());
        assertEquals(199, short199.getNumDownsamples());

        // 5760 = 50 × 115 + 10, so the 10 leftover ticks form the 51st bucket.
        HistoricalTime day = HistoricalTime.getTestTime(0, 5760); // 24 hours
        assertTrue(day.isDownsamplingEnabled());
        assertEquals(115, day.getDownsampleRatio()); // 5760 / 50 = 115.2
        assertEquals(51, day.getNumDownsamples()); // 50 full buckets and a partial one
        assertEquals(115 * TICK, day.getDownsampleWidthMs());

        HistoricalTime t230 = HistoricalTime.getTestTime(0, 230);
        assertEquals(5, t230.getDownsampleRatio()); // 4.6 rounds up
        // 230 / 5 = 46 exactly, so there is no partial bucket.
        assertEquals(46, t230.getNumDownsamples());
        // The overload takes its own tick count: 101 / 5 = 20.2, rounded up to 21.
        assertEquals(21, t230.getNumDownsamples(101)); // ceiling of 101 / 5
    }

    @Test
    public void orderingIsByRightEdgeThenLeftEdge() {
        HistoricalTime a = new HistoricalTime(0, 600_000L);
        HistoricalTime b = new HistoricalTime(300_000L, 600_000L);
        HistoricalTime c = new HistoricalTime(0, 900_000L);
        assertTrue(a.isBefore(b)); // same right edge, earlier left edge
        assertFalse(b.isBefore(a));
        // Right edges decide first: 600 000 comes before 900 000, so b is before c even though b's
        // left edge is later.
        assertTrue(b.isBefore(c));
        // Equal ranges are not before each other, so isBefore is strict.
        assertFalse(a.isBefore(new HistoricalTime(0, 600_000L)));
        assertEquals(a, new HistoricalTime(0, 600_000L).makeHistorical());
    }

    @Test
    public void overlappingIntervalsAreCountedOnce() {
        // The union is [0,20], 20 long, plus [30,40], 10 long, for a total of 30. The touching
        // [15,20] joins with no gap, and the contained [32,35] adds nothing.
        OverlappingTimeSummer summer = new OverlappingTimeSummer();
        summer.add(0, 10);
        summer.add(5, 15);   // overlaps the first
        summer.add(15, 20);  // touches the merged one
        summer.add(30, 40);  // apart
        summer.add(32, 35);  // inside the last
        assertEquals(30, summer.getAnswer());
    }
}
