package com.fentelor.cache;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The VsCache is used to cache object.
 *
 */
public class VsCache
{
    /**
     * Every put, get, remove and timer sweep locks on this map, so it is the single monitor
     * guarding all cache state.
     */
    private static HashMap cacheTable = new HashMap();
    /**
     * Created when the class loads, so getInstance never returns null and the private constructor
     * keeps this the only instance.
     */
    private static VsCache instance = new VsCache();

    private VsCache()
    {
    }
    
    /**
     * Insert a cache object(value). If the key exists in the cache, the new
     * value will replace the old one.<p>
     * The cache expired time is set default to 1 hour.
     * @param key   the key of the cache value.
     * @param value the cache data.
     * @return  the old cache whose key is same to the input key, or null
     *          if the old cache doesn't exist.
     */
    public Object put(Object key, Object value)
    {
    	// An expiry of 0 selects the default idle time in VsCacheNode, 3600 seconds.
    	return put(key, value, 0, null);
    }

    /**
     * Insert a cache object(value). If the key exists in the cache, the new
     * value will replace the old one.<p>
     * @param key   the key of the cache value.
     * @param value the cache data.
     * @param expiredSeconds    the time out value of this cache. The cache will be 
     *        removed from the cache table if it's not accessed within the
     *        'expired' seconds. If the value is 0 or less, the default 1 hour is used.
     * @return  the old cache whose key is same to the input key
     *              or null if the old cache doesn't exist.
     */
    public Object put(Object key, Object value, int expiredSeconds)
    {
    	return put(key, value, expiredSeconds, null);
    }
    
    /**
     * Insert a cache object(value). If the key exists in the cache, the new
     * value will replace the old one.<p>
     * The cache expired time is set default to 1 hour.
     * @param key   the key of the cache.
     * @param value the cache data.
     * @param synch the condition check to see if the cache needs to be removed.
     * 			if it is null, the timeout check will be the only way to 
     * 			determine whether the cache needs to be removed. Otherwise,
     * 			the cache is also removed on access when the synch check fails.
     * @return  the old cache whose key is same to the input key
     *              or null if the old cache doesn't exist.
     */
    public Object put(Object key, Object value, VsCacheSynch synch)
    {
    	return put(key, value, 0, synch);
    }

    /**
     * Insert a cache object(value). If the key exists in the cache, the new
     * value will replace the old one.<p>
     * @param key   the key of the cache.
     * @param value the cache data.
     * @param expiredSeconds    the time out value of this cache. The cache will be 
     *        removed from the cache table if it's not accessed within the
     *        'expired' seconds. If the value is 0 or less, the default 1 hour(3600 seconds) is used.
     * @param synch the condition check to see if the cache needs to be removed.
     * 			if it is null, the timeout check will be the only way to 
     * 			determine whether the cache needs to be removed. Otherwise,
     * 			the cache is also removed on access when the 'synch' check fails.
     * @return  the old cache whose key is same to the input key
     *              or null if the old cache doesn't exist.
     */
    public Object put(Object key, Object value, int expiredSeconds, VsCacheSynch synch)
    {
		// The node is built outside the lock, so its expiry clock starts here, slightly before the
		// table insert.
		VsCacheNode node = new VsCacheNode(value, expiredSeconds, synch);

		synchronized(cacheTable)
    	{
	    	// The map returns the node being replaced. Only its value goes back to the caller; its
	    	// synch cleanUp is not called here.
	    	node = (VsCacheNode)cacheTable.put(key, node);
	    	
	    	// A sweeper thread is started only when no timer reports running. The flag is set here and
	    	// cleared by the sweep that finds the table empty, both under this lock, so a later put
	    	// starts a new one.
	    	if(!VsCacheTimer.runFlg)
	    	{
	    		VsCacheTimer.runFlg = true;
	    		VsCacheTimer ct = new VsCacheTimer();
	    		new Thread(ct).start();
	    	}
	    					
			return (node == null ? null : node.getValue());
    	}
    }

    /**
     * Retrieve a cache object from the cache table. If cache object needs to be updated
     * (either the cache is expired or 'sync' check returns false), this cache object is removed
     * from the cache table and 'null' is returned. It is the caller's responsibilities to update
     * the returned 'null' cache object, insert a new one into the cache and invoke 'get' once
     * again if necessary.
     * @param key   the key of the cache.
     * @return  the cache object or null if such a cache doesn't exist or
     *          the cache has been expired or 'sync' check returns false.
     */
    public Object get(Object key)
    {
		VsCacheNode node;
    	
		synchronized(cacheTable)
    	{
			node = (VsCacheNode)cacheTable.get(key);

	    	if(node == null)
	    		return null;
	    	else if(node.isSynch())
			{
	    		// A hit slides the expiry window, so idle time counts from the last successful
	    		// get, not from the put.
	    		node.setExpiredTime();
				return node.getValue();
			}
			else
			{
				// An expired or out-of-sync entry is released through its synch and dropped. The
				// caller gets null and must reload and put again.
				node.cleanUp();
		    	cacheTable.remove(key);
		    	
		    	return null;
			}
    	}
    }

    /**
     * Remove a cache object from the cache table.
     * @param key   the key of the cache.
     * @return  the cache object or null.
     */
    public Object remove(Object key)
    {
    	VsCacheNode node = null;

    	synchronized(cacheTable)
    	{
	    	// Unlike get and the sweep, removal does not call the node's cleanUp.
	    	node = (VsCacheNode)cacheTable.remove(key);
    	}

		// The value is read after the lock is released; the node is already out of the table by
		// then.
		return (node == null ? null : node.getValue());
    }

    /**
     * Retrieve the cache instance.
     * @return  the VsCache instance.
     */
    public static VsCache getInstance()
    {
        return instance;
    }

    /**
     * Loop through the cache table and remove the expired cache.
     * @return  the number of cache removed, or -1 if the cache table is empty.
     */
    protected int checkExpiredCache()
    {
    	synchronized(cacheTable)
    	{
	    	int total = 0;
	    	
	    	// -1 tells VsCacheTimer the table is empty so its thread ends. 0 means entries remain
	    	// but none expired.
	    	if(cacheTable.size() <= 0)
	    	{
	    		VsCacheTimer.runFlg = false;
	    		return -1;
	    	}
	    	
			Iterator iter = cacheTable.entrySet().iterator();
	        // One timestamp serves the whole pass, so every node is judged against the same
	        // instant.
	        long currentTime = System.currentTimeMillis();
	    	while(iter.hasNext())
	    	{
	    		Map.Entry entry = (Map.Entry)iter.next();
	    		VsCacheNode node = (VsCacheNode)entry.getValue();
	    		
				// Expired by time, or its synch check fails.
				if(!node.isSynch(currentTime))
				{
					total++;
					node.cleanUp();
					// Removing through the iterator avoids ConcurrentModificationException while
					// walking the entry set.
					iter.remove();
				}
	    	}
	    	
	    	return total;
    	}
    }
}
