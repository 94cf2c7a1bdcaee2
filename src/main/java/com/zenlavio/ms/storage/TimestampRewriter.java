/*
 * Copies an event tree, adding a fixed offset to every date value and passing every other value
 * through as received. rewrite fills a new EventNode through an anonymous consumer and then
 * recurses into the kids, so dates at every depth are shifted.
 */
package com.zenlavio.ms.storage;

import com.zenlavio.data.EventDataConsumer;
import com.zenlavio.data.EventNode;
import com.zenlavio.data.EventNodeRewriter;
import com.zenlavio.data.IEventNode;

public class TimestampRewriter implements EventNodeRewriter {

    /**
     * Added to each date value; a negative value moves dates earlier. For example, with an
     * adjustment of 3600000, a date of 1000 becomes 3601000.
     */
    private long timeAdjustment;

    public TimestampRewriter(long adjustment) {
        this.timeAdjustment = adjustment;
    }

    @Override
    public EventNode rewrite(IEventNode event) {
        final EventNode newEvent = new EventNode();
        event.iterateData(new EventDataConsumer() {
            @Override
            public void booleanData(String key, boolean value) throws Exception {
                newEvent.addBooleanData(key, value);
            }

            @Override
            public void bytesData(String key, byte[] value) throws Exception {
                newEvent.addByteData(key, value);
            }

            @Override
            public void intArrayData(String key, int[] value) throws Exception {
                newEvent.addIntArrayData(key, value);
            }

            @Override
            public void stringArrayData(String key, String[] value) throws Exception {
                newEvent.addStringArrayData(key, value);
            }

            @Override
            public void bytesArrayData(String key, byte[][] value) throws Exception {
                newEvent.addBytesArrayData(key, value);
            }

            @Override
            public void blobData(String key, byte[] value) throws Exception {
                newEvent.addBlobData(key, value);
            }

            @Override
            public void dateData(String key, long value) throws Exception {
                // Only date values change; long values are copied as-is even if they hold times,
                // and the addition is plain long arithmetic.
                newEvent.addDateData(key, value + timeAdjustment);
            }

            @Override
            public void intData(String key, int value) throws Exception {
                newEvent.addIntData(key, value);
            }

            @Override
            public void longData(String key, long value) throws Exception {
                newEvent.addLongData(key, value);
            }

            @Override
            public void fixedPointData(String key, int value) throws Exception {
                newEvent.addFixedPointData(key, value);
            }

            @Override
            public void stringData(String key, String value) throws Exception {
                newEvent.addStringData(key, value);
            }
        });
        // Kids are rewritten recursively in order, each into a fresh node, so the shift applies at
        // every depth.
        for (IEventNode kid : event.getKids()) {
            newEvent.addKid(rewrite(kid));
        }

        return newEvent;
    }

}
