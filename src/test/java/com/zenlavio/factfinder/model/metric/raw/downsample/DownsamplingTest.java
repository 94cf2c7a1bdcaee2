package com.zenlavio.factfinder.model.metric.raw.downsample;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.zenlavio.data.EventNode;
import com.zenlavio.factfinder.model.metric.raw.IMetricBuffer;
import com.zenlavio.factfinder.model.metric.raw.data.ReadWaitDataPointField;
import com.zenlavio.factfinder.model.time.HistoricalTime;

import java.util.BitSet;
import java.util.List;

import org.junit.Test;

/**
 * Metric data points of a long historical range are folded into downsamples: sums per bucket,
 * averages over the points present, a max for max-type fields, and units converted on the way out.
 */
public class DownsamplingTest {

    private static final long TICK = 15000L;

    private static EventNode point(int responses, long totalMs, int maxMs, int bytesSent) {
        EventNode n = new EventNode();
        n.addIntData("NumCompletedResponses", responses);
        n.addLongData("TotalResponseTime", totalMs);
        n.addIntData("MaxResponseTime", maxMs);
        n.addLongData("BytesSent", bytesSent);
        return n;
    }

    @Test
    public void bucketsSumAverageMaxAndConvertUnits() {
        HistoricalTime ts = HistoricalTime.getTestTime(0, 400); // ratio 8, 50 buckets
        assertEquals(8, ts.getDownsampleRatio());
        // the first point is at 60 s, the 4th slot of its bucket, so 3 slots stay empty
        DownsamplingMetricBuffer<ReadWaitDataPointField> buf =
                new DownsamplingMetricBuffer<>(ReadWaitDataPointField.values(), ts, 4 * TICK);
        for (int i = 0; i < 5; i++) {          // rest of bucket A: 5 points
            buf.add(point(30, 300, 10 + i, 15000));
        }
        for (int i = 0; i < 8; i++) {          // bucket B: every other point missing
            buf.add(i % 2 == 0 ? point(60, 1200, 7, 30000) : null);
        }
        buf.add(point(3, 30, 99, 0));          // bucket C, left partial
        IMetricBuffer<ReadWaitDataPointField> done = buf.stasis();

        List<Number> responses = done.getTotalSeries(ReadWaitDataPointField.NumCompletedResponses, null);
        assertEquals(50, responses.size());
        // the newest buckets are at the end; older, never-filled ones are empty
        assertEquals(150, responses.get(47).intValue());
        assertEquals(240, responses.get(48).intValue());
        assertEquals(3, responses.get(49).intValue());
        assertNull(responses.get(46));

        // averages divide by the points present in the bucket, not by its width
        List<Number> avg = done.getAverageSeries(ReadWaitDataPointField.NumCompletedResponses, null);
        assertEquals(30.0, avg.get(47).doubleValue(), 1e-9);
        assertEquals(60.0, avg.get(48).doubleValue(), 1e-9);
        // responses per 15 s tick shown per second
        List<Number> load = done.getAverageSeries(ReadWaitDataPointField.NumCompletedResponses, "responses/s");
        assertEquals(4.0, load.get(48).doubleValue(), 1e-9);
        // bytes per tick shown as KB/sec and as MB
        List<Number> kbps = done.getAverageSeries(ReadWaitDataPointField.SentNetworkBytes, "KB/sec");
        assertEquals(2.0, kbps.get(48).doubleValue(), 1e-9);
        List<Number> mb = done.getTotalSeries(ReadWaitDataPointField.SentNetworkBytes, "MB");
        assertEquals(120000.0 / (1 << 20), mb.get(48).doubleValue(), 1e-12);

        // a max-type field keeps the largest value of each bucket, not a sum
        List<Number> max = done.getMaxSeries(ReadWaitDataPointField.MaxResponseTime, null);
        assertEquals(14, max.get(47).intValue());
        assertEquals(7, max.get(48).intValue());
        assertEquals(99, max.get(49).intValue());
        assertEquals(99.0, done.getNumericMax(ReadWaitDataPointField.MaxResponseTime, null).doubleValue(), 0);
        assertEquals(10, done.getEntryCount(ReadWaitDataPointField.NumCompletedResponses));
    }

    @Test
    public void addingLongDownsamplesLeavesBothOperandsAsTheyWere() {
        BitSet first = new BitSet();
        first.set(0, 2);
        BitSet second = new BitSet();
        second.set(2, 4);
        Downsample a = new Downsample.LongDS(30, 20, first);
        Downsample b = new Downsample.LongDS(12, 7, second);
        Downsample sum = a.add(b);
        assertEquals(42, sum.getTotalAslong());
        assertEquals(4, sum.cardinality());
        // a rollup adds a component's own downsample; the component must not change
        assertEquals(30, a.getTotalAslong());
        assertEquals(20, a.getMax().longValue());
        assertEquals(2, a.cardinality());
        assertEquals(2, first.cardinality());
    }

    @Test
    public void dividingByAFractionalDoubleTotalGivesTheRatio() {
        BitSet one = new BitSet();
        one.set(0);
        Downsample ratio = new Downsample.LongDS(2, 2, one).divideBy(new Downsample.DoubleDS(0.4, 0.4, one));
        assertEquals(5.0, ratio.getAverageAsDouble(), 1e-9);
    }
}
