/*
 * Command-line tool that loads a serialized collector license configuration and writes it out as
 * CSV, one row per entry, giving the entry key, last known name, collector revision, OS and
 * full-volume flag, under a header row.
 */
package com.zenlavio.ms.server.license;

import com.zenlavio.util.IOUtils;

import java.io.File;
import java.io.PrintStream;
import java.util.Map;

public class CollectorLicenseToCsvConverter {
    public static void main(String[] args) throws Exception {
        // Exactly two arguments are required; otherwise it prints usage and returns normally.
        if (args.length != 2) {
            System.out.println("Usage: LicenseToCsv [input license xml file] [output csv file]");
            return;
        }
        String inputFileName = args[0];
        String outputFileName = args[1];
        System.out.println("Loading file: " + inputFileName);
        // Read the input file
        CollectorLicenseConfiguration licenseInfo = (CollectorLicenseConfiguration) IOUtils.deserializeFromFile(new File(inputFileName));
        // Opening a PrintStream by file name creates the file or truncates an existing one.
        PrintStream stream = new PrintStream(outputFileName, "UTF-8");
        stream.println("Collector ID,Last Known Name,Collector Revision,OS,Active");
        // Rows follow the map's own iteration order.
        for (Map.Entry<String, CollectorLicenseConfiguration.LicenseEntry> entry : licenseInfo.getLicenseEntryMap().entrySet()) {
            CollectorLicenseConfiguration.LicenseEntry collectorLicense = entry.getValue();
            // Only the OS field has commas replaced with underscores; every other field is written
            // unchanged.
            stream.println(
                entry.getKey() +
                "," +
                collectorLicense.getMachineIdentityPolicy().getLastKnownName() +
                "," +
                collectorLicense.getCollectorRevision() +
                "," +
                collectorLicense.getOperatingSystemVersion().replace(',', '_') +
                "," +
                collectorLicense.isFullVolume()
            );
        }
        stream.close();
        System.out.println("CSV file exported: " + outputFileName);
    }
}
