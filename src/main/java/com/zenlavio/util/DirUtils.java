package com.zenlavio.util;

import com.zenlavio.ms.server.Globals;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public class DirUtils {

	public static final File[] ZeroLengthFileArray = new File[] {};

	public static final int SafeFileNamePartLength = 100;

	/**
	 * If either path cannot be canonicalized, this falls back to comparing the raw path strings.
	 */
	public static boolean filesAreEqual(String filePath1, String filePath2) {
		try {
			return new File(filePath1).getCanonicalPath().equals(new File(filePath2).getCanonicalPath());
		} catch (IOException e) {
			return filePath1.equals(filePath2);
		}
	}

	/**
	 * Returns the argument unchanged when canonicalization fails, so the result is never null for
	 * a non-null file.
	 */
	public static File safeCanonical(File file) {
		try {
			return file.getCanonicalFile();
		} catch (IOException e) {
			return file;
		}
	}

	public static boolean ensureDirectory(File dir) {
		// already exists as a directory, nothing to do
		if (dir.exists() && dir.isDirectory()) {
			return true;
		} else if (dir.exists()) {
			Globals.Log.error("Can't make directory " + dir.getAbsolutePath() + " - file with that name already exists");
			return false;
		}

		// it doesn't exist, so let's try to make it.
		dir.mkdirs();
		if (dir.exists() && dir.isDirectory()) {
			return true;
		} else {
			Globals.Log.error("Can't make directory " + dir.getAbsolutePath());
			return false;
		}
	}

	public static void thoroughlyDeleteAsync(final File f) {
		AsyncWorkPool.execute(new Runnable() {
			public void run() {
				thoroughlyDelete(f);
			}
		});
	}

	/**
	 * Scour a file tree and delete everything, including the specified file. Will sleep() and retry to work around Windows weirdness.
	 * 
	 * @param file file or directory tree
	 */
	public static void thoroughlyDelete(File file) {
		if (file == null || !file.exists())
			return;

		// Children are deleted first because File.delete() cannot remove a directory that still
		// has entries.
		if (file.isDirectory() && !Files.isSymbolicLink(file.toPath())) {
			File[] files = fileList(file.listFiles());
			for (int i = 0; i < files.length; i++)
				thoroughlyDelete(files[i]);
		}
		deleteWithDelayLoop(file);
	}

	/**
	 * Makes up to 50 attempts 50 ms apart, about 2.5 s in all. After that the file is only
	 * registered for deletion when the JVM exits.
	 */
	private static void deleteWithDelayLoop(File file) {
		int NumSleepCycles = 50;
		long SleepMillis = 50L;

		for (int i = 0; i < NumSleepCycles; i++) {
			if (file.delete())
				return;
			try {
				Thread.sleep(SleepMillis);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				break;
			}
		}
		Globals.Log.warn("Registering file for deletion on exit: " + file.getAbsolutePath());
		file.deleteOnExit();
	}

	/**
	 * Get the size of a file system directory and everything under it.
	 * 
	 * @param file file or directory
	 * @return the size, in bytes, of this file tree, or 0 if it doesn't exist
	 */
	public static long getDirSize(File file) {
		// Returns the length of a plain file, and 0 for null, for any other non-directory and for
		// an unlistable directory. Any entry that is not a plain file is recursed into.
		if (file != null && file.isFile())
			return file.length();
		if (file == null || !file.isDirectory() || file.listFiles() == null)
			return 0;

		long totalSize = 0;
		for (File f : file.listFiles()) {
			if (f.isFile()) {
				totalSize += f.length();
			} else {
				totalSize += getDirSize(f);
			}
		}
		return totalSize;
	}

	/**
	 * Takes an arbitrary string and returns a version that is a safe and useful file name component.
	 */
	public static String safeFileNamePart(String fragment) {
		// Each listed character becomes '_'. For example, "a.b c" becomes "a_b_c".
		char[] illegalChars = ".' \t\n\r/:&*?<>|\"\\()".toCharArray();
		for (char c : illegalChars)
			fragment = fragment.replace(c, '_');

		// An over-long result is cut to 99 characters plus a trailing '_', so it is exactly
		// SafeFileNamePartLength long.
		if (fragment.length() > SafeFileNamePartLength)
			fragment = fragment.substring(0, SafeFileNamePartLength - 1) + "_";

		return fragment;
	}

	public static boolean hasFileWriteAccess() {
		return hasFileWriteAccess(new File("."));
	}

	/**
	 * Probes by creating and deleting a file. Any IOException, including a failed create, reports
	 * no access.
	 */
	public static boolean hasFileWriteAccess(File dir) {
		try {
			File testFile = new File(dir, "BluePermissionsTest.txt");
			if (testFile.exists())
				thoroughlyDelete(testFile);

			testFile.createNewFile();

			if (testFile.exists()) {
				thoroughlyDelete(testFile);
				return true;
			} else {
				throw new FileNotFoundException();
			}
		} catch (IOException e) {
			return false;
		}
	}

	public static String getInstallPath() {
		// Web Start installs get a per-user directory keyed by the codebase hash. A normal install
		// uses the working directory.
		if (WebStartUtils.isWebstart()) {
			String codebaseHash = WebStartUtils.getCodebaseHash();
			if (OSUtils.isWindows()) {
				String appdata = System.getenv("APPDATA");
				// Falls back to the home directory when APPDATA is unset.
				if (appdata == null)
					appdata = System.getProperty("user.home");

				return appdata + "\\ZenlaVio\\FactFinderConsole-" + codebaseHash;
			} else {
				return System.getProperty("user.home") + "/.zenlavio/" + "factfinder-console-" + codebaseHash;
			}
		} else {
			return System.getProperty("user.dir");
		}
	}

	/**
	 * Modifies a relative path as necessary to make it suitable for Java Web Start. Normal installations resolve it against the working directory.
	 * 
	 * @param relativePath a relative path fragment
	 * @return an absolute path that is valid for the current installation method
	 */
	public static String translateToInstalledPath(String relativePath) {
		return new File(getInstallPath(), relativePath).getAbsolutePath();
	}

	/**
	 * Wrapper for File.listFiles() that returns a zero-length array instead of null if the directory or listFiles() returns nothing.
	 * 
	 * @param files result from File.listFiles(), may be null
	 * @return a non-null array of files or dirs, but possibly of no elements
	 */
	public static File[] fileList(File[] files) {
		return files == null ? ZeroLengthFileArray : files;
	}

	/**
	 * The filter only decides which files are kept. Directories are always descended into. The
	 * filter receives the parent directory and the file name.
	 */
	public static List<File> listFilesRecursively(File dir, FilenameFilter filter) {
		List<File> fileList = new ArrayList<File>();

		for (File file : fileList(dir.listFiles())) {
			if (file.isDirectory()) {
				fileList.addAll(listFilesRecursively(file, filter));
			} else {
				if (filter == null || filter.accept(dir, file.getName())) {
					fileList.add(file);
				}
			}
		}

		return fileList;
	}
}
