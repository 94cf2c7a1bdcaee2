/*
 * Finds the license to run under by scanning a folder for files whose names end in .license in any
 * letter case. Each file is loaded, signature-checked and passed through checkValid, and failures
 * are logged as warnings and skipped. Among the remaining licenses, the first one of the earliest
 * LicenseType in declaration order wins and is logged.
 */
package com.zenlavio.license;

import com.zenlavio.ms.server.Globals;
import com.zenlavio.util.DirUtils;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.List;

public class NewLicenseChecker {
	public static final String LicenseFileSuffix = ".license";

	/**
	 * Searches the current working directory.
	 */
	public static License check() throws Exception {
		return check(new File("."));
	}

	public static License check(File folder) throws Exception {
	    File[] licenseFiles = folder.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                return name.toLowerCase().endsWith(LicenseFileSuffix);
            }
        });

	    List<License> licenses = getValidLicenses(licenseFiles);

	    // Type preference comes first; file order only breaks ties within one type.
	    for (LicenseType licenseType : LicenseType.getTypesInPreferredOrder()) {
	        for (License license : licenses) {
	            if (license.type == licenseType) {
	                Globals.Log.info(license.toString());

	                return license;
	            }
	        }
	    }

	    // Reached when no file yields a valid license, so the exception carries no license.
	    throw new LicenseException("FactFinder was unable to locate a valid license file.", null);
	}

	private static List<License> getValidLicenses(File[] fileArray) {
	    List<License> licenses = new ArrayList<License>();

	    for (File file : DirUtils.fileList(fileArray)) {
	        try {
	            License license = License.loadFromFile(file);
	            license.checkValid();

	            licenses.add(license);
	        } catch (Exception e) {
                Globals.Log.warn("License file " + file.getAbsolutePath() + " appears to be invalid: " + e.getMessage());
	        }
	    }

		return licenses;
    }

    public static void main(String[] args) throws Exception  {
		check();
	}
}
