package com.fentelor.cache;

import com.fentelor.util.CUtil;

/**
 * Remove expired cache if the cache is expired <p>
 * The cache table is run only necessary.
 * 
 */
public class VsCacheTimer implements Runnable
{
	/**
	 * runFlg tells VsCache.put whether a sweeper thread is running; activeFlg lets the loop be
	 * stopped from outside.
	 */
	protected static boolean runFlg = false;
	protected static boolean activeFlg = false;
	
	protected VsCacheTimer()
	{
	}

	public void run()
	{
		activeFlg = true;
		runFlg = true;
		 
		VsCache vsCache = VsCache.getInstance();
		
		while(activeFlg)
		{
			// Sweeps once a minute, so an entry may stay up to a minute past its expiry.
			CUtil.sleep(60 * 1000);
		    
			// stop once the cache table is empty; that sweep has cleared runFlg, and a put since
			// then may have started a new thread, whose flags stay set
			if(vsCache.checkExpiredCache() < 0)
				return;
		}
				
		// Stopped from outside: both flags are cleared so the next put starts a fresh thread.
		activeFlg = false;
		runFlg = false;
	}

	protected void finalize()
        throws Throwable {
		activeFlg = false;
		super.finalize();
	}
	
}
