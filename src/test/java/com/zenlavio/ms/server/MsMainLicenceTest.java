/*
 * Runs MsMain in its own JVM in an empty temporary folder, where no licence file exists. It
 * expects the licence message and exit code 1 within two minutes.
 */
package com.zenlavio.ms.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Collections;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MsMainLicenceTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void refusesToStartWithoutLicenceFile() throws Exception {
		ChildJvm ms = new ChildJvm(tmp.getRoot(), Collections.<String>emptyList(), MsMain.class.getName());
		int exit = ms.waitFor(120000);
		assertTrue(ms.output(), ms.output().contains("FactFinder was unable to locate a valid license file."));
		assertEquals(ms.output(), 1, exit);
	}
}
