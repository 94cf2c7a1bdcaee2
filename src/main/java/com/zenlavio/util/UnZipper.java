package com.zenlavio.util;

import com.zenlavio.ms.server.Globals;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 *UnZipper contains operations for unzipping zip files.
 */
public class UnZipper {
	/**
	 * Unzips file zipFile to directory targetDir, creating targetDir if
	 * needed.
	 * 
	 * @param zipFile
	 * @param targetDir
	 * @throws IOException
	 */
	public static void unzip(File zipFile, File targetDir) throws IOException {
		Globals.Log.info("Unzipping " + zipFile + " to " + targetDir);
		// The target directory is created before the zip file is opened.
		DirUtils.ensureDirectory(targetDir);
		FileInputStream zipFileInputStream = new FileInputStream(zipFile);

		try {
			unzip(new ZipInputStream(zipFileInputStream), targetDir);
		} finally {
			Closer.close(zipFileInputStream); // close zipFileInputStream
												// in case of
			// error
		}
	}

	/**
	 * Expands all the entries in the zipInputStream to targetDir.
	 * 
	 * @param zipInputStream
	 * @param targetDir
	 * @throws IOException
	 */
	private static void unzip(ZipInputStream zipInputStream, File targetDir) throws IOException {
		/*
		 * get the zipped file list entry
		 */
		for (ZipEntry ze = zipInputStream.getNextEntry(); ze != null; ze = zipInputStream.getNextEntry()) {
			// Each call consumes the current entry's data, and getNextEntry then moves to the next
			// entry.
			unzip(ze, zipInputStream, targetDir);
		}
	}

	/**
	 * Expands an individual zipped file ze, which is located within
	 * zipInputStream to targetDir.
	 * 
	 * @param ze
	 * @param zipInputStream
	 * @param targetDir
	 * @throws IOException
	 */
	private static void unzip(ZipEntry ze, ZipInputStream zipInputStream, File targetDir) throws IOException {
		String filename = ze.getName();
		File entryTargetDir = targetDir;

		// strip off top dir if necessary
		if (filename.contains("/")) {
			// Only the first path segment is made a directory here. "top/sub/a.txt" creates
			// targetDir/top and leaves "sub/a.txt"; deeper parents are created further below.
			String topDirPart = filename.substring(0, filename.indexOf("/"));
			entryTargetDir = new File(targetDir, topDirPart);
			DirUtils.ensureDirectory(entryTargetDir); // create &
														// ensure
			filename = filename.substring(filename.indexOf("/") + 1);
		}

		// Directory entries such as "top/" leave an empty name and write nothing.
		if (!(filename.isEmpty())) {

			File newFile = new File(entryTargetDir, filename);

			// refuse entries that would be written outside targetDir
			String targetPath = targetDir.getCanonicalPath() + File.separator;
			// Canonical paths catch "../" and absolute names. The trailing separator stops a
			// sibling such as "target2" from matching "target".
			if (!newFile.getCanonicalPath().startsWith(targetPath)) {
				throw new IOException("Zip entry is outside of the target directory: " + ze.getName());
			}

			if (ze.isDirectory()) {
				DirUtils.ensureDirectory(newFile);
				return;
			}
			DirUtils.ensureDirectory(newFile.getParentFile());

			// Existing files are overwritten.
			FileOutputStream outFileStream = new FileOutputStream(newFile);
			try {
				IOUtils.copy(zipInputStream, outFileStream);
			} finally {
				Closer.close(outFileStream);
			}
		}
	}
}
