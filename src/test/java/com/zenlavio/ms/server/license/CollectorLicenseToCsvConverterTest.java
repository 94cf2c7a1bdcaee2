/*
 * Copies the CollectorLicenses.xml resource into a fresh folder and runs
 * CollectorLicenseToCsvConverter's main there in a child JVM. The input and output names are
 * relative to that folder. The test then compares the whole CSV, header included, line by line.
 */
package com.zenlavio.ms.server.license;

import static org.junit.Assert.assertEquals;

import com.zenlavio.ms.server.ChildJvm;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CollectorLicenseToCsvConverterTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void writesOneRowPerCollector() throws Exception {
		File xml = new File(tmp.getRoot(), "CollectorLicenses.xml");
		// Files.copy fails if the target exists; the rule's folder is new for each test, so it
		// never does.
		Files.copy(getClass().getResourceAsStream("CollectorLicenses.xml"), xml.toPath());
		ChildJvm tool = new ChildJvm(tmp.getRoot(), Collections.<String>emptyList(), CollectorLicenseToCsvConverter.class.getName(),
				"CollectorLicenses.xml", "out.csv");
		assertEquals(tool.output(), 0, tool.waitFor(60000));

		List<String> csv = Files.readAllLines(new File(tmp.getRoot(), "out.csv").toPath(), StandardCharsets.UTF_8);
		// the comma of the OS name would split the column, so it becomes an underscore
		assertEquals(Arrays.asList("Collector ID,Last Known Name,Collector Revision,OS,Active",
				"machine-1,web01,1234,Linux_ 6.1,true"), csv);
	}
}
