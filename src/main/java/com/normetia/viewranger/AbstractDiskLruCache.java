/*
 * Keeps response bodies in the DiskLruCache given by the subclass, keyed by a digest of the URL.
 * Value 0 of an entry holds the body and value 1 holds "<millis> <status>": put writes OK and
 * putError writes a code. A read returns the body while it is fresh and throws
 * CachedErrorException for a stored error. It returns null on a miss, a stale entry, a null cache
 * or an IO failure. getInputStream runs this blocking read on the subclass's scheduler.
 */
package com.normetia.viewranger;

import com.jakewharton.disklrucache.DiskLruCache;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import rx.Observable;
import rx.Scheduler;
import rx.Subscriber;

/** Encapsulates the common logic for wrapping a DiskLruCache in try/catch logic and rx observables.
 * 
 */
public abstract class AbstractDiskLruCache {
	protected abstract DiskLruCache getCache();
	protected abstract Scheduler getScheduler();
	

	
	public Observable<InputStream> getInputStream(final String urlPath, final long maxAgeSeconds) {
		Observable<InputStream> inputStreamObservable = Observable.create(new Observable.OnSubscribe<InputStream>() {

			public void call(Subscriber<? super InputStream> subscriber) {
				InputStream result = null;
				try {
					result = getInputStreamBlocking(urlPath, maxAgeSeconds);
				} catch (Exception e) {
					subscriber.onError(e);
					subscriber.onCompleted();
					return;
				}
				// A miss is sent as a null item, not as an error.
				subscriber.onNext(result);
				subscriber.onCompleted();
			}
		});

		return inputStreamObservable.subscribeOn(getScheduler());
	}


	public InputStream getInputStreamBlocking(String urlPath, long maxAgeSeconds) throws CachedErrorException {
		String key = getCacheKey(urlPath);

		DiskLruCache diskLruCacheHandleSnapshot = getCache();
		if (diskLruCacheHandleSnapshot != null) {
			try {
				DiskLruCache.Snapshot snap = diskLruCacheHandleSnapshot.get(key);
				if (snap != null) {
					// value 1 holds "<timestamp> <status>", status is "OK" or an error code
					String value = snap.getString(1);
					String[] split = value.split(" ");
					// A stored error is thrown whatever its age. The snapshot is closed first
					// because nothing owns it once the exception leaves.
					if (split.length >= 2 && !split[1].equals("OK")) {
						snap.close();
						throw new CachedErrorException(split[1], Long.parseLong(split[0]));
					}
					// A maxAgeSeconds of 0 or less turns off the age check. With 60, an entry
					// written 30,000 ms ago is served (30000 ≤ 60000), and one written 90,000 ms
					// ago is closed and gives null.
					if (maxAgeSeconds <= 0 || split.length <= 0 || split[0] == null 
							|| (System.currentTimeMillis() - Long.parseLong(split[0]) <= maxAgeSeconds * 1000)) {

						InputStream inputStream = snap.getInputStream(0);
						return inputStream;
					}
					snap.close();
				}
			} catch (IOException e) {
				// The cache is optional, so IO errors are not passed on
				e.printStackTrace();
				return null;
			}
		}

		return null;
	}


	public void put(String url, InputStream inputStream) {
		DiskLruCache diskLruCacheHandleEditor = getCache();
		String key = getCacheKey(url);
		if (diskLruCacheHandleEditor != null) {
			try {
				// DiskLruCache.edit returns null while another edit of the same key is open; then
				// nothing is read or stored.
				DiskLruCache.Editor editor = diskLruCacheHandleEditor.edit(key);
				if (editor != null) {
					OutputStream outputStream = null;
					try {
						outputStream = editor.newOutputStream(0);
						byte[] buf = new byte[1024];
						int len = inputStream.read(buf);
						while (len != -1) {
							outputStream.write(buf, 0, len);
							len = inputStream.read(buf);
						}
						outputStream.close();
						// The status is set only after the whole body is copied, so a failed copy
						// never leaves an OK entry. abortUnlessCommitted then drops the partial
						// edit.
						editor.set(1, System.currentTimeMillis() + " OK");
						editor.commit();
					} catch (Exception e) {
						if (outputStream != null) {
							try {
								outputStream.close();
							} catch (IOException ignored) {
							}
						}
						editor.abortUnlessCommitted();
						e.printStackTrace();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}


	public void putError(String url, int error) {
		DiskLruCache diskLruCacheHandleEditor = getCache();
		String key = getCacheKey(url);
		if (diskLruCacheHandleEditor != null) {
			try {
				DiskLruCache.Editor editor = diskLruCacheHandleEditor.edit(key);
				if (editor != null) {
					// An empty body is written because DiskLruCache won't commit a new entry
					// unless every value index has been written.
					editor.set(0, "");
					editor.set(1, System.currentTimeMillis() + " " + error);
					editor.commit();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}





	/**
	 * A key that VRMD5.getMD5 cannot produce comes back as null.
	 */
	protected String getCacheKey(String url) {
		try {
			return VRMD5.getMD5(url);
		} catch (Exception e) {
			return null;
		}
	}


	public static class CachedErrorException extends Exception {
		public String errorCode = "";
		public long cacheTimestamp = 0;
		
		public CachedErrorException(String errorCode, long timestMS) {
			super(errorCode);
			this.errorCode = errorCode;
			this.cacheTimestamp = timestMS;
		}
	}
}
