/*
 * Runs UdpPingerTestMain in a child JVM with no extra JVM flags. It checks that the run exits 0,
 * that the ping began with the banner, and that the handler reported an address ending in the
 * advertised CollectorServerPort along with the responder's own id.
 */
package com.zenlavio.ms.server.discovery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zenlavio.ms.server.ChildJvm;

import java.util.Collections;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class UdpPingerTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void collectorAnsweringThePingIsReported() throws Exception {
		ChildJvm run = new ChildJvm(tmp.getRoot(), Collections.<String>emptyList(), UdpPingerTestMain.class.getName());
		assertEquals(run.output(), 0, run.waitFor(60000));
		assertTrue(run.output(), run.output().contains("ping received, banner ok=true"));
		// the reported address carries the collector's server port from the answer, not the UDP port
		assertTrue(run.output(), run.output().contains(":7560 same id=true"));
	}
}
