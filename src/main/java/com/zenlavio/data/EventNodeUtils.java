/*
 * Turns an event node's fields into a HashMap from field name to a boxed or converted value by
 * visiting every field with an EventDataConsumer. Most kinds are stored as they arrive, with
 * arrays kept by reference. Dates, fixed-point values and int fields whose name contains "IPv4"
 * are converted first.
 */
package com.zenlavio.data;

import com.zenlavio.util.IPv4;

import java.util.Date;
import java.util.HashMap;

public class EventNodeUtils {

	public static HashMap<String, Object> getDataAsMap(final IEventNode node) {
		final HashMap<String, Object> map = new HashMap<>();
		// A repeated name keeps the value put last; an EventNode visits newest first, so for such
		// a node that is the oldest value.
		node.iterateData(new EventDataConsumer() {
            @Override
			public void stringData(final String name, final String value) {
				map.put(name, value);
			}

            @Override
			public void booleanData(final String name, final boolean value) {
				map.put(name, value);
			}

            @Override
			public void intData(final String name, final int value) {
				// The substring may appear anywhere in the name; a matching field is stored as
				// whatever IPv4.get returns for its value.
				if(name.contains("IPv4")) {
					map.put(name, IPv4.get(value));
				} else {
					map.put(name, value);
				}
			}

            @Override
			public void longData(final String name, final long value) {
				map.put(name, value);
			}

            @Override
			public void dateData(final String name, final long value) {
				// Date(long) reads the value as milliseconds since the epoch.
				map.put(name, new Date(value));
			}

            @Override
			public void bytesData(final String name, final byte[] value) {
				map.put(name, value);
			}

            @Override
			public void intArrayData(final String name, final int[] values) {
				map.put(name, values);
			}

            @Override
			public void stringArrayData(final String name, final String[] values) {
				map.put(name, values);
			}

            @Override
			public void bytesArrayData(final String name, final byte[][] values) {
				map.put(name, values);
			}

            @Override
			public void blobData(final String name, final byte[] value) {
				map.put(name, value);
			}

            @Override
			public void fixedPointData(final String name, final int value) {
				// Dividing by the double factor yields a Double; for example, 98304 / 65536.0 is
				// 1.5.
				map.put(name, value / IEventNode.FixedPointScalingFactor);
			}
		});
		return map;

	}

}
