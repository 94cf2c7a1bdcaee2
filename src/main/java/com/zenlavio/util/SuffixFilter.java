package com.zenlavio.util;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Locale;

/**
 * Accepts file names ending with a suffix such as ".ndat", ignoring case like StorageConstants does.
 */
public class SuffixFilter implements FilenameFilter
{
	private final String suffix;

	public SuffixFilter(String suffix)
	{
		this.suffix = suffix.toLowerCase(Locale.ENGLISH);
	}

	@Override
	public boolean accept(File dir, String name)
	{
		return name.toLowerCase(Locale.ENGLISH).endsWith(suffix);
	}
}
