/*
 * Randomised tests with fixed seeds compare RleBitSets with a list of BitSets, and
 * CompressedCircularBuffer with a list of Longs, after every operation. A final test covers a
 * buffer of capacity one.
 */
package com.zenlavio.util.bits;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import org.junit.Test;

/** RleBitSets and CompressedCircularBuffer against plain models (a list of BitSets, a list of Longs). */
public class BitsTest {

    /** Mixes long runs (that merge across inputs and overflow an entry) with short scattered runs (literals). */
    private static BitSet randomInput(Random rnd, int width) {
        BitSet b = new BitSet();
        // Four input shapes, each equally likely.
        switch (rnd.nextInt(4)) {
            case 0: b.set(0, width); break;           // all set
            case 1: break;                            // all clear
            case 2:
                for (int i = 0; i < width; i++) if (rnd.nextInt(3) == 0) b.set(i);
                break;
            default:
                // from lies in [0, width) and to in [from, width]. For width 1, from is 0 and to
                // is 0 or 1, so the run may be empty.
                int from = rnd.nextInt(width), to = from + rnd.nextInt(width - from + 1);
                b.set(from, to);
        }
        return b;
    }

    private static void check(RleBitSets rle, List<BitSet> model, int width) {
        // Both calls take the number of inputs to return. Each input is checked for its exact bits
        // and its cardinality.
        BitSet[] sets = rle.getBitSets(model.size());
        int[] cards = rle.getCardinalities(model.size());
        for (int i = 0; i < model.size(); i++) {
            assertEquals("input " + i, model.get(i), sets[i]);
            assertEquals("cardinality " + i, model.get(i).cardinality(), cards[i]);
        }
    }

    @Test
    public void rleBitSetsRoundTripPrependAndRemove() {
        Random rnd = new Random(42);
        // Widths range from a single bit to 10000, each with a fresh encoder and model.
        for (int width : new int[] { 1, 13, 14, 100, 10000 }) {
            RleBitSets rle = new RleBitSets(width);
            List<BitSet> model = new ArrayList<BitSet>();
            for (int i = 0; i < 60; i++) {
                BitSet b = randomInput(rnd, width);
                rle.append(b);
                model.add(b);
            }
            check(rle, model, width);

            rle.prependZeroes(7);
            // nCopies shares one BitSet instance, which is harmless because the model never
            // mutates its entries.
            model.addAll(0, Collections.nCopies(7, new BitSet()));
            check(rle, model, width);

            rle.removeFromFront(20);
            // Copies the sublist so later adds go to a plain list, not a view of the old one.
            model = new ArrayList<BitSet>(model.subList(20, model.size()));
            check(rle, model, width);

            // appending after trimming and removal keeps working
            for (int i = 0; i < 10; i++) {
                BitSet b = randomInput(rnd, width);
                rle.append(b);
                model.add(b);
            }
            check(rle, model, width);
        }
    }


    @Test
    public void compressedCircularBufferMatchesModel() {
        Random rnd = new Random(7);
        final int capacity = 10;
        CompressedCircularBuffer buf = new CompressedCircularBuffer(capacity);
        // The model starts as capacity null slots, so the buffer is expected to begin with every
        // slot empty.
        List<Long> model = new ArrayList<Long>(Collections.<Long>nCopies(capacity, null));
        long[] samples = { 0, 1, 2, 5, 65535, 65536, 1L << 40, Long.MAX_VALUE, -1, -123456789L };

        for (int step = 0; step < 3000; step++) {
            int op = rnd.nextInt(10);
            // A quarter of the values are null. The rest split evenly between the edge-case
            // samples and values in 0..99999.
            Long value = rnd.nextInt(4) == 0 ? null
                    : rnd.nextBoolean() ? samples[rnd.nextInt(samples.length)] : (long) rnd.nextInt(100000);
            // append reports whether the evicted oldest slot held a value, and replaceLast reports
            // whether the newest slot did. On a fresh buffer, the first append returns false.
            boolean oldestHeldValue = model.get(0) != null;
            boolean lastHeldValue = model.get(capacity - 1) != null;
            if (op < 7) {
                boolean full = value == null ? buf.appendNull() : buf.append(value);
                assertEquals(oldestHeldValue, full);
                model.remove(0);
                model.add(value);
            } else if (op < 9) {
                boolean full = value == null ? buf.replaceLastWithNull() : buf.replaceLast(value);
                assertEquals(lastHeldValue, full);
                model.set(capacity - 1, value);
            } else {
                // trimToSize must leave the contents unchanged; the same comparison below checks
                // this.
                buf.trimToSize(capacity);
            }

            Number[] got = buf.get(capacity);
            long sum = 0;
            for (int i = 0; i < capacity; i++) {
                assertEquals("step " + step + " slot " + i, model.get(i), got[i]);
                if (model.get(i) != null) sum += model.get(i);
            }
            // The model sum adds non-null values with Java long arithmetic, so rollingSum must
            // match even when samples such as Long.MAX_VALUE wrap the total.
            assertEquals("step " + step, sum, buf.rollingSum());
        }
    }

    @Test
    public void compressedCircularBufferOfOneReplacesItsValue() {
        // With one slot, replaceLast overwrites the only value and append evicts it, leaving a sum
        // of 7.
        CompressedCircularBuffer buf = new CompressedCircularBuffer(1);
        buf.append(5);
        buf.replaceLast(1000);
        assertEquals(1000L, buf.get(1)[0]);
        buf.append(7);
        assertEquals(7L, buf.get(1)[0]);
        assertEquals(7L, buf.rollingSum());
    }

}
