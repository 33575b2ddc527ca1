package com.fentelor.cache;

/** A synch interface to check whether a cache object is
 *  changed.<p>
 *  A very common use would be to see if a file has been 
 *  modified. It would be usually implemented as 
 *  '{@link VsCacheSynchFile}'.
 */
interface VsCacheSynch
{
	/**
	 * Return false when the cached value is stale; VsCache.get then drops the entry.
	 */
	public boolean isSynch(Object value);
	/**
	 * Called when an entry leaves through get or the timer sweep.
	 */
	public void cleanUp(Object value);
}
