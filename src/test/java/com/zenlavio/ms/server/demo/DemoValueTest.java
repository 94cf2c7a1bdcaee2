/*
 * Tests how DemoValue draws int, long and float values from DemoMetricField specs, and how
 * DemoDHCP hands out addresses. Fields are built by unmarshalling a one-element XML string with
 * JAXB, so the good and bad attributes go through the same binding as in a spec file.
 */
package com.zenlavio.ms.server.demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zenlavio.ms.server.demo.xml.DemoMetricField;

import java.io.StringReader;

import javax.xml.bind.JAXBContext;
import javax.xml.transform.stream.StreamSource;

import org.junit.Test;

/** The value generators behind every simulated metric, and the demo address pool. */
public class DemoValueTest {

	/**
	 * The element name f is arbitrary because unmarshal is given the declared type explicitly.
	 */
	private static DemoMetricField field(String attributes) throws Exception {
		return JAXBContext.newInstance(DemoMetricField.class).createUnmarshaller()
				.unmarshal(new StreamSource(new StringReader("<f " + attributes + "/>")), DemoMetricField.class)
				.getValue();
	}

	@Test
	public void rangesDrawWithinBoundsAndFixedValuesAreTruncated() throws Exception {
		DemoMetricField ints = field("good='5-10' bad='90-99'");
		boolean sawLow = false;
		// With 500 draws over the five values 5 to 9, sawLow checks that the low end is reached,
		// not just that values stay inside.
		for (int i = 0; i < 500; i++) {
			// Good mode (no DemoTool running): the bad range is never used; int upper bound excluded.
			int v = DemoValue.getInt(ints);
			assertTrue("int " + v, v >= 5 && v < 10);
			sawLow |= v == 5;
		}
		assertTrue(sawLow);

		DemoMetricField longs = field("good='3-10'");
		boolean sawHigh = false;
		for (int i = 0; i < 500; i++) {
			long v = DemoValue.getLong(longs);
			assertTrue("long " + v, v >= 3 && v <= 10);
			sawHigh |= v == 10;
		}
		assertTrue("the long range includes its upper bound", sawHigh);

		assertEquals(12, DemoValue.getInt(field("good='12.7'")));
		assertEquals(1.5f, DemoValue.getReal(field("good='1.5'")), 0f);
		float r = DemoValue.getReal(field("good='20-30'"));
		assertTrue(r >= 20f && r < 30f);
		// The reversed range "10-3" still gives min 3 and max 10, so the bounds are ordered, not
		// read by position.
		assertEquals(3, DemoValue.getMin(field("good='10-3'")));
		assertEquals(10, DemoValue.getMax(field("good='10-3'")));
	}

	@Test
	public void cloudAddressIsFreshStableAndReserved() {
		int spec = com.zenlavio.util.IPv4.get("192.0.2.10").getInt();
		// A reserved address counts as leased, so getCloudIp must pick a different one. A second
		// call returns that same address, and reserving it again returns false.
		DemoDHCP.reserve(spec);
		int cloud = DemoDHCP.getCloudIp();
		assertFalse(cloud == spec);
		assertTrue(DemoDHCP.isLeased(cloud));
		assertEquals(cloud, DemoDHCP.getCloudIp());
		assertFalse("an address is leased once", DemoDHCP.reserve(cloud));
	}
}
