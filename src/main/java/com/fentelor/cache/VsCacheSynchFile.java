package com.fentelor.cache;

import java.io.File;

/**
 *  A class to check if the cached file is changed.<p>
 *  The object type of the cache is 'java.io.File'
 */
public class VsCacheSynchFile implements VsCacheSynch
{
	private File f;
	private long lastUpdate;

	/**
	 * Create a instance of this class.
	 * 
	 * @param fileName	the full path of the file which is cached.
	 */
	public VsCacheSynchFile(String fileName)
	{
		f = new File(fileName);
		// The timestamp is captured at construction, so create this before or alongside loading
		// the cached value to catch later edits.
		lastUpdate = f.lastModified();
	}

	/**
	 * Check if the cached file is changed.
	 * 
	 * @param value	this parameter won't be used.
	 * @return	false if the file is changed.
	 */
	public boolean isSynch(Object value)
	{
		// Any timestamp change, earlier or later, counts as stale. File.lastModified reports 0 for
		// a missing file.
		return lastUpdate == f.lastModified();
	}

	/**
	 * Release the cached file.
	 */
	public void cleanUp(Object value)
	{
		// Drops only the File reference; the cached value itself is left untouched.
		f = null;
	}
}
