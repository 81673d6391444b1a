/*
 * Supplies height-map tiles by name, first from a disk LRU cache of raw bytes and otherwise from
 * an HTTPS tile URL built from the encoded name. loadHeightTile decodes the bytes on the CPU
 * scheduler into a HeightTileBitmap, or a HeightTileInvalid when nothing usable arrives. Downloads
 * run on the network scheduler and cache writes on the disk scheduler. Failures are written to the
 * cache as error entries, -1 for an undecodable tile and -2 for a bad download, and an error entry
 * blocks refetching for a while. A separate entry point saves a download straight into a
 * FileStorage instead.
 */
package com.normetia.viewranger.network.api;

import com.normetia.viewranger.AbstractDiskLruCache;
import com.normetia.viewranger.CancelIndicator;
import com.normetia.viewranger.heightmap.HeightTile;
import com.normetia.viewranger.heightmap.HeightTileBitmap;
import com.normetia.viewranger.heightmap.HeightTileInvalid;
import com.normetia.viewranger.network.OkHttpClientProvider;
import com.normetia.viewranger.ui.utils.VRSchedulers;
import com.normetia.viewranger.utils.FileStorage;
import com.normetia.viewranger.utils.MiscUtils;
import com.normetia.viewranger.utils.ObjectDiskLruCache;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;

import rx.Observable;
import rx.Subscriber;
import rx.functions.Func1;

public class HeightTileService
{
	private static HeightTileService sHeightTileService;
	
	/**
	 * Opened lazily by getCache and shared by the cache-read, cache-write and error-recording
	 * paths.
	 */
	private ObjectDiskLruCache<byte[]> mCache = null;

	public static HeightTileService getService()
	{
		if (sHeightTileService == null)
		{
			sHeightTileService = new HeightTileService();
		}
		return sHeightTileService;
	}
	
	private String getUrl(String tileName)
	{
		try
		{
			// The tile name is URL-encoded so that characters such as spaces or slashes cannot
			// change the path. The .vrzh suffix matches the file name used for FileStorage saves.
			return "https://height.maptiles.example/hm/" + URLEncoder.encode(tileName, "utf8" ) + ".vrzh";
		}
		catch (UnsupportedEncodingException e)
		{
			return null;
		}
	}
	
	public Observable<HeightTile> loadHeightTile(final String name, final double minLatitude, final double minLongitude, final CancelIndicator cancelIndicator)
	{
		final String url = getUrl(name);
		if (url == null)
		{
			// A name that cannot be encoded yields a single null item rather than an error.
			return Observable.just(null);
		}
		
		return getFromCacheOrLoadFromNetwork(name, cancelIndicator)
		.observeOn( VRSchedulers.cpu())
		.map(new Func1<InputStream, HeightTile>()
		{
			@Override
			public HeightTile call (InputStream is)
			{
				if (is != null)
				{
					// A null from the decoder marks the bytes as unusable. Recording error -1 for
					// the name means later reads see a cached error instead of the same bad bytes.
					HeightTileBitmap heightTile =  HeightTileBitmap.createFromZip( is, name, minLatitude, minLongitude );
					if (heightTile != null)
					{
						return heightTile;
					}
					else
					{
						getCache().putError(name, -1);
					}
				}
				return new HeightTileInvalid(name, minLatitude, minLongitude);
			}
		});
	}
	
	public Observable<InputStream> getFromCacheOrLoadFromNetwork(final String name, final CancelIndicator cancelIndicator)
	{
		final String url = getUrl(name);
		if (url == null)
		{
			return Observable.just(null);
		}
		
		// concatMap keeps the order of the cache lookup and any fallback download. A cache hit is
		// emitted as it is and skips the network.
		return getFromCache(name)
				.concatMap(new Func1< InputStream, Observable<InputStream>>()
				{
					@Override
					public Observable<InputStream> call( InputStream ret )
					{
						if (ret != null)
						{
							return Observable.just(ret);
						}
						else
						{
							// On a cache miss the tile is downloaded only when the caller has not
							// cancelled and the device is connected. Otherwise the stream emits
							// null.
							if (cancelIndicator != null && cancelIndicator.isCancelled())
							{
								return Observable.just(null);
							}

							if (!MiscUtils.isNetworkConnected())
							{
								return Observable.just(null);
							}
							else
							{
								return loadFromNetworkAndSaveToCache(url, name, cancelIndicator);
							}
						}
					}
				})
				.onErrorResumeNext(new Func1<Throwable,Observable<?extends InputStream>>()
				{
					@Override 
					public Observable<? extends InputStream> call(final Throwable ex)
					{
						if ( ex instanceof AbstractDiskLruCache.CachedErrorException )
						{
							AbstractDiskLruCache.CachedErrorException cachedError = (AbstractDiskLruCache.CachedErrorException ) ex;

							// cached errors are retried once older than maxAge seconds
							long maxAge = 300;
							// A cached 404 is trusted for 7200 seconds and any other error code
							// for 300. For example, a non-404 error recorded 200 seconds ago gives
							// 200000 < 300000, so null is emitted without a request. At 300
							// seconds or more the tile is fetched again.
							if ( cachedError.errorCode.equals ("404"))
							{
								maxAge = 2 * 3600;
							}

							boolean expired = ( System.currentTimeMillis () - cachedError.cacheTimestamp ) >= ( maxAge*1000 );
							if ( !expired )
							{
								return Observable.just(null);
							}
							return loadFromNetworkAndSaveToCache(url, name, cancelIndicator);
						}
						return Observable.just(null);
					}
				});
	}
	
	public Observable<InputStream> getFromCache(String name)
	{
		AbstractDiskLruCache  cache = getCache();
		if ( cache == null )
		{
			return Observable.just(null);
		}
		return cache.getInputStream(name, 0);
	}
	
	public Observable<Boolean> loadFromNetworkAndSaveToFileStorage(String name, FileStorage tileStorage, CancelIndicator cancelIndicator)
	{
		final String fname = name + ".vrzh";
		final FileStorage storage = tileStorage;
		return loadFromNetwork( getUrl(name), cancelIndicator )
				.observeOn( VRSchedulers.disk() )
				.map( new Func1<byte[], Boolean>()
				{
					
					@Override
					public Boolean call( byte[] heightBytes )
					{
						// Only bodies longer than 50 bytes are saved. Shorter or null bodies, a
						// missing storage, or a save that throws all produce false.
						if ( heightBytes != null && heightBytes.length > 50  && storage != null )
						{
							try
							{
								return storage.save( fname, heightBytes );
							}
							catch (Exception ex)
							{
								ex.printStackTrace();								
							}
						}
						return false;					
					}
				} );
	}
	
	private Observable<InputStream> loadFromNetworkAndSaveToCache (final String url, final String name, CancelIndicator cancelIndicator)
	{
		return loadFromNetwork(url, cancelIndicator).observeOn( VRSchedulers.disk() )
				.map(new Func1<byte[], InputStream>()
				{
					@Override
					public InputStream call( byte[] heightBytes )
					{
						AbstractDiskLruCache  cache = getCache();

						// The same 50-byte minimum decides whether the download is worth caching
						// under the tile name.
						if ( heightBytes != null && heightBytes.length > 50  && cache != null  )
						{
							try
							{

								cache.put( name, new ByteArrayInputStream( heightBytes));
								// A fresh stream over the same bytes is returned, so the caller
								// reads from the start no matter what the cache did with its own
								// stream.
								return new ByteArrayInputStream( heightBytes );
							}
							catch (Exception ex)
							{
								ex.printStackTrace();
							}
						}
						// This is reached when the bytes are null or too short, or when the put
						// threw. The name is then marked with error -2, but non-null bytes are
						// still passed on to the decoder.
						cache.putError(name, -2);
						if ( heightBytes != null )
						{
							return new ByteArrayInputStream(heightBytes);
						}
						return null;
					}
				});
	}
	
	// Emits the response body, or null when the request fails
	private Observable<byte[]> loadFromNetwork (final String url, final CancelIndicator cancelIndicator)
	{
		return Observable.create (new Observable.OnSubscribe<byte[]>()
		{
			@Override 
			public void call (final Subscriber<? super byte[]> subscriber)
			{
				// A cancelled load completes without emitting anything, so the operators
				// downstream get no item at all.
				if (cancelIndicator != null && cancelIndicator.isCancelled())
				{
					subscriber.onCompleted();
					return;
				}
				try
				{
					Request.Builder requestBuilder = new Request.Builder();
					URL builtUrl = new URL( url );
					requestBuilder.url( builtUrl );
					Call call = OkHttpClientProvider.getOkHttpClient().newCall( requestBuilder.build() );
					Response response = call.execute();

					// Only status 200 yields a body. Any other status closes the body quietly and
					// emits null, as does any exception thrown while the request runs.
					if ( response.code() == 200 )
					{					
						subscriber.onNext(response.body().bytes () );
					}
					else
					{
						try
						{
							response.body().close();
						}
						catch ( Exception ex )
						{
						}
						subscriber.onNext ( null );
					}
					subscriber.onCompleted();
				}
				catch (Exception ex)
				{
					ex.printStackTrace();
					subscriber.onNext ( null );
					subscriber.onCompleted();
				}						
			}
		}).subscribeOn( VRSchedulers.network() );
	}
	
	public ObjectDiskLruCache<byte[]> getCache()
	{
		if (mCache == null)
		{
			mCache = new ObjectDiskLruCache<byte[]>("heightmap", 100);
		}
		return mCache;
	}
}
