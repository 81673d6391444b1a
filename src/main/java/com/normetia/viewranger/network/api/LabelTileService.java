/*
 * Loads label tiles by id, preferring a file already in a lazily created disk cache and otherwise
 * downloading the tile, saving it into that cache and parsing it into a LabelTile on the CPU
 * scheduler. A shared ErrorCache of ids is checked before any disk or network work and is fed when
 * a download, save or parse fails, so repeated requests for a bad id stop early for a while. Every
 * stage hands on a single item, a file path, a stream or null, rather than erroring, so callers
 * get either a tile or null. Separate entry points download into a caller-supplied FileStorage and
 * list the cached file names.
 */
package com.normetia.viewranger.network.api;

import com.normetia.viewranger.AbstractDiskLruCache;
import com.normetia.viewranger.CancelIndicator;
import com.normetia.viewranger.labels.LabelTile;
import com.normetia.viewranger.network.OkHttpClientProvider;
import com.normetia.viewranger.ui.utils.VRSchedulers;
import com.normetia.viewranger.utils.ErrorCache;
import com.normetia.viewranger.utils.FileStorage;
import com.normetia.viewranger.utils.MiscUtils;

import java.io.File;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Request;
import okhttp3.Response;

import rx.Observable;
import rx.Subscriber;
import rx.functions.Func1;

public class LabelTileService {
    private static LabelTileService sLabelTileService = null;
    /**
     * Lazy singleton: the first call creates the instance and later calls return the same one.
     */
    public static LabelTileService getService() {
        if (sLabelTileService == null)
            sLabelTileService = new LabelTileService();
        
        return sLabelTileService;
    }

    private FileStorage mCache = null;
    private ErrorCache mErrorCache = new ErrorCache(40, true, 60 * 2 * 1000);

    /**
     * Percent-encodes the id so characters such as spaces or slashes cannot change the path. Null
     * is returned only if the charset name is rejected, and loadLabelTile then emits null.
     */
    private String getUrl(String id) {
        try {
            return "https://tiles.example/live/" + URLEncoder.encode(id, "utf8") + ".VRDT";
        }
        catch (UnsupportedEncodingException e) {
        }
        return null;
    }

    /**
     * Emits one LabelTile, or null when the id is marked as failing, no cached file exists and
     * there is no network, the request is cancelled, or the download or parse fails.
     */
    public Observable<LabelTile> loadLabelTile(final String id, final boolean skipCache, final CancelIndicator cancelIndicator)
    {
        final String url = getUrl(id);
        if (url == null)
            return Observable.just(null);
        
        // Ids marked as recently failing short-circuit here without touching disk or network.
        if (mErrorCache.isError(id))
            return Observable.just(null);

        // With skipCache a null is fed into the chain, which the next step treats as a cache miss,
        // so the network is always tried.
        final Observable<String> cacheSource = skipCache
                ? Observable.just(null)
                : getFromCache(id);
    
        return cacheSource.concatMap(new Func1<String, Observable<String>>() {
            @Override
            public Observable<String> call(String s) {
                if (s != null)
                    return Observable.just(s);
    
                // Cancellation and connectivity are checked only after a cache miss, so a cached
                // tile is still returned when offline or cancelled.
                if (cancelIndicator != null && cancelIndicator.isCancelled())
                    return Observable.just(null);

                if (!MiscUtils.isNetworkConnected())
                    return Observable.just(null);

                return loadFromNetworkAndSaveToCache(url, id, cancelIndicator);
            }
        })
        .onErrorResumeNext(new Func1<Throwable, Observable<? extends String>>() {
            @Override
            public Observable<? extends String> call(Throwable throwable) {
                // An upstream CachedErrorException carries a remembered failure. Its error code
                // picks a max age in seconds, which is scaled by 1000 against the millisecond
                // timestamp. For example, a 404 cached 30 minutes ago gives 1,800,000 < 7,200,000
                // ms and yields null, while any other code cached 6 minutes ago gives 360,000 >=
                // 300,000 ms and triggers a fresh download.
                if (throwable instanceof AbstractDiskLruCache.CachedErrorException) {
                    AbstractDiskLruCache.CachedErrorException cachedErrorException = (AbstractDiskLruCache.CachedErrorException) throwable;

                    final long ERROR_MAX_AGE_404 = 60 * 60 * 2;// 2 hours for 404
                    final long ERROR_MAX_AGE_OTHER = 60 * 5; // 5 minutes for other errors
                    
                    long maxAge = ERROR_MAX_AGE_OTHER;
                    if (cachedErrorException.errorCode.equals("404"))
                        maxAge = ERROR_MAX_AGE_404;
                    
                    if (System.currentTimeMillis() - cachedErrorException.cacheTimestamp < 1000L * maxAge) {
                        return Observable.just(null); // cached 'error'
                    }
                    else {
                        // try again
                        return loadFromNetworkAndSaveToCache(url, id, cancelIndicator);
                    }
                }
                // Any other error becomes null without marking the id in the error cache.
                return Observable.just(null);
            }
        })
        .observeOn(VRSchedulers.cpu())
        .map(new Func1<String, LabelTile>() {
            @Override
            public LabelTile call(String s) {
                if (s != null) {
                    LabelTile tile = new LabelTile(id, s);
                    // A tile that fails checkIfOkay has its file deleted, so later cache lookups
                    // do not return it again, and its id is marked failing. Delete errors are
                    // ignored.
                    if (tile.checkIfOkay())
                        return tile;
                    else {
                        try {
                            new File(s).delete();
                        } catch (Exception e) {
                        }
                        mErrorCache.put(id);
                    }
                }
                return null;
            }
        });
    }

    /**
     * The existence check runs at subscription time, not when this method is called. It emits the
     * cached file path if the file exists, otherwise null, then completes. With no cache available
     * it emits null at once.
     */
    public Observable<String> getFromCache(String id) {
        final FileStorage cache = getCache();
        if (cache == null) {
            return Observable.just(null);
        }
        return Observable.create(new Observable.OnSubscribe<String>() {
            @Override
            public void call(Subscriber<? super String> subscriber) {
                String localFile = cache.getPathAndName(id);
                
                File file = new File(localFile);
                if (file.exists()) {
                    subscriber.onNext(localFile);
                }
                else {
                    subscriber.onNext(null);
                }
                subscriber.onCompleted();
            }
        });
    }

    /**
     * Saves under id + ".VRDT" in the given storage and emits the save result. It emits false when
     * no stream arrives or saving throws. It neither consults nor updates the error cache.
     */
    public Observable<Boolean> loadFromNetworkAndSaveToFileStorage(final String id, final FileStorage fileStorage, final CancelIndicator cancelIndicator)
    {
        final String fileName = id + ".VRDT";
        final String url = getUrl(id);
        return loadFromNetwork(url, cancelIndicator)
            .observeOn(VRSchedulers.disk())
            .map(new Func1<InputStream, Boolean>() {
                @Override
                public Boolean call(InputStream s) {
                    if (s != null) {
                        try {
                            return fileStorage.save(fileName, s);
                        }
                        catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    return Boolean.FALSE;
                }
            });
    }

    /**
     * Saves the downloaded stream in the tile cache under the bare id and emits the resulting file
     * path. A null stream, a missing cache or an exception marks the id as failing. A save that
     * merely returns false yields null without marking it.
     */
    private Observable<String> loadFromNetworkAndSaveToCache(final String url, final String id, final CancelIndicator cancelIndicator) {
        return loadFromNetwork(url, cancelIndicator)
            .observeOn(VRSchedulers.disk())
            .map(new Func1<InputStream, String>() {
                @Override
                public String call(InputStream s) {
                    FileStorage fileStorage = getCache();
                    if (s != null && fileStorage != null) {
                        try {
                            boolean okay = fileStorage.save(id, s);
                            if (!okay)
                                return null;
                            
                            return fileStorage.getPathAndName(id);
                        }
                        catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    mErrorCache.put(id);
                    return null;
                }
            });
    }

    /**
     * Runs on the network scheduler and emits exactly one item before completing: the open
     * response body stream for HTTP 200, otherwise null. Cancellation is checked again here
     * because subscription can happen later than the caller's check.
     */
    private Observable<InputStream> loadFromNetwork(final String url, final CancelIndicator cancelIndicator)
    {
        return Observable.create(new Observable.OnSubscribe<InputStream>() {
                    @Override
                    public void call(Subscriber<? super InputStream> subscriber) {
                        if (cancelIndicator != null && cancelIndicator.isCancelled()) {
                            subscriber.onNext(null);
                            subscriber.onCompleted();
                            return;
                        }
                        
                        try {
                            Request.Builder builder = new Request.Builder();
                            builder.url(new URL(url));
                            Response response = OkHttpClientProvider.getOkHttpClient().newCall(builder.build()).execute();
                            if (response.code() == 200) {
                                subscriber.onNext(response.body().byteStream());
                            }
                            else {
                                // Non-200 bodies are closed here because nothing downstream
                                // receives them.
                                try {response.body().close();}catch (Exception e){}
                                subscriber.onNext(null);
                            }
                            subscriber.onCompleted();
                            return;
                        }
                        catch (Exception e) {
                            // Exceptions, including a bad or null URL and I/O failures, fall
                            // through to the single null emission below.
                            e.printStackTrace();
                        }
                        subscriber.onNext(null);
                        subscriber.onCompleted();
                    }
                })
                .subscribeOn(VRSchedulers.network());
    }

    /**
     * The cache is created and trimmed only once. If creation returns null, the field stays null
     * and the next call tries again.
     */
    public FileStorage getCache() {
        if (mCache == null) {
            mCache = FileStorage.createCache("labeltiles");
            if (mCache != null)
                mCache.trimToSize(50 * 1000 * 1000);
        }

        return mCache;
    }

    /**
     * Runs on the disk scheduler and emits the names after the last slash of each cached file.
     * Entries with no slash, or whose only slash is first, are dropped. For example, "/a/b.VRDT"
     * gives p = 2 and yields "b.VRDT".
     */
    public Observable<List<String>> getListOfCachedTiles() {
        return Observable.create(new Observable.OnSubscribe<List<String>>() {
            @Override
            public void call(                                  
                Subscriber<? super List<String>> subscriber) {
                List<String> allFiles = getCache().getListOfAllFiles(null);
                List<String> result = new ArrayList<>();
                for (String file : allFiles) {
                    int p = file.lastIndexOf("/");
                    if (p > 0)
                        result.add(file.substring(p + 1));
                }
                subscriber.onNext(result);
                subscriber.onCompleted();
            }
        })
        .subscribeOn(VRSchedulers.disk());
    }
}
