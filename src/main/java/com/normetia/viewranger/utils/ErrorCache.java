package com.normetia.viewranger.utils;

import androidx.collection.LruCache;

/**
 * A convenience class for storing file paths which have generated errors, for the purpose
 * of preventing repeated methods from repeated methods remotely loading information
 * about the file.
 *
 */
public class ErrorCache
{
	/**
	 * The LruCache evicts the least recently used path once more than size entries are stored.
	 */
	LruCache<String, ErrorItem> mErrors;

	private long mCacheLifetime;

	private boolean mUsesNetwork = false;

	/**
	 * Constructor. Takes the method arguments you would get from LruCache
	 * @param size Size of the cache
	 * @param usesNetwork Does this object make network requests or not?
	 */
	public ErrorCache( int size, boolean usesNetwork, long cacheLifetime ){
		mUsesNetwork = usesNetwork;
		mErrors = new LruCache<>( size );
		mCacheLifetime = cacheLifetime;
	}

	/**
	 * Sets this path as an error path
	 * @param path
	 */
	public void put( String path ){
		// The offline flag is only set for network-backed caches. An error recorded while offline
		// is then forgotten as soon as connectivity returns.
		boolean isOffline = mUsesNetwork && !MiscUtils.isNetworkConnected();
		ErrorItem i = new ErrorItem();
		i.offline = isOffline;
		mErrors.put( path, i );
	}

	/**
	 * Whether this path has registered an error or not
	 * @param path
	 * @return
	 */
	public boolean isError( String path ){
		ErrorItem i = mErrors.get( path );

		//Null check, easy
		if( i == null )
			return false;

		//If this comes from the network, and we didn't have network before, and now we do,
		//then clear this item and return false
		if( i.offline && mUsesNetwork && MiscUtils.isNetworkConnected() ){
			mErrors.remove( path );
			return false;
		}

		//If this item is older than mCacheLifetime, remove it and return false.
		long currentTime = System.currentTimeMillis();
		// Expiry is checked lazily, on lookup only. Example: with a lifetime of 60000 ms, an entry
		// recorded 61 s ago is removed and reported as no error.
		if( i.timestamp < currentTime - mCacheLifetime ){
			mErrors.remove( path );
			return false;
		}

		//We have an error, return true...
		return true;
	}

	private static class ErrorItem {
		boolean offline = false;

		long timestamp;

		public ErrorItem(){
			timestamp = System.currentTimeMillis();
		}
	}
}
