package com.normetia.viewranger.network.api;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.LruCache;

import com.google.gson.Gson;
import com.jakewharton.disklrucache.DiskLruCache;
import com.normetia.viewranger.AbstractDiskLruCache;
import com.normetia.viewranger.VRMD5;
import com.normetia.viewranger.android.VRApplication;
import com.normetia.viewranger.settings.DebugSettings;
import com.normetia.viewranger.ui.utils.VRSchedulers;
import com.normetia.viewranger.utils.MiscUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import rx.Observable;
import rx.functions.Action0;
import rx.functions.Action1;
import rx.functions.Func0;
import rx.functions.Func1;

/**
 * Cache of API responses, kept in memory and in a size-limited disk cache (DiskLruCache) under a
 * folder, so that they survive restarts. Values are stored as they are (String, byte[]) or as JSON
 * of their class. Each instance keeps its entries under its own name, so several caches can share
 * one folder.
 * <p>
 * Cache times are in seconds; 0 (or less) means the entry does not expire by age. An entry put
 * with an explicit expiry time is not returned after that time, whatever the caller asks.
 * Failed network requests are remembered for a while, so a CacheHandler can answer a repeated
 * request with the same error without going to the network (see acceptCachedError).
 */
public class CacheService<T> {

    /**
     * How handle() combines the cache and the network.
     */
    public enum CacheMode {
        /** Always the network; the result is stored. */
        NETWORK_ONLY,
        /** Only an unexpired cached value; null when there is none. The network is not used. */
        CACHE_ONLY,
        /** An unexpired cached value, else the network. */
        CACHE_THEN_NETWORK,
        /** As CACHE_THEN_NETWORK, but when the network fails an expired cached value is used. */
        CACHE_THEN_NETWORK_THEN_CACHE,
        /** A cached value of any age, else the network. */
        ANY_CACHE_THEN_NETWORK
    }

    /**
     * Gets the value from the network for handle().
     */
    public static abstract class CacheHandler<T> {
        public abstract Observable<T> getFromNetwork();

        /**
         * Called when the last network request for the key failed, with that error and its age
         * in milliseconds. Returning true answers with the same error without a new request.
         */
        public boolean acceptCachedError(String error, long age) {
            return false;
        }
    }

    private static final long DEFAULT_MAX_SIZE = 10 * 1024 * 1024;
    private static final int MEMORY_ENTRIES = 64;
    private static final Charset UTF8 = Charset.forName("UTF-8");

    private static final String TYPE_STRING = "S";
    private static final String TYPE_BYTES = "B";
    private static final String TYPE_JSON = "J";

    /** One DiskLruCache per folder, shared by all instances using that folder. */
    private static final Map<String, DiskLruCache> sDiskCaches = new HashMap<>();

    private final String mFolder;
    private final long mMaxSize;
    private final String mName;
    /** The service whose responses these are: a network request waits for its access token. */
    private final AuthenticatedService mOwner;
    private final Gson mGson = new Gson();

    private final LruCache<String, Entry> mMemory = new LruCache<>(MEMORY_ENTRIES);
    private final Map<String, CachedError> mErrors = new HashMap<>();
    private final Map<String, Observable<T>> mRunning = new HashMap<>();

    /**
     * @param folder a folder name below the app's cache folder, or an absolute path
     * @param name   the name the entries of this cache are kept under
     * @param owner  the service whose responses are cached (null for none); entries are not
     *               shared between services even when they use the same name
     */
    public CacheService(String folder, String name, AuthenticatedService owner) {
        this(folder, DEFAULT_MAX_SIZE, name, owner);
    }

    public CacheService(String folder, long maxSizeBytes, String name) {
        this(folder, maxSizeBytes, name, null);
    }

    public CacheService(String folder, long maxSizeBytes, String name, AuthenticatedService owner) {
        mFolder = folder;
        mMaxSize = maxSizeBytes;
        mName = owner == null ? name : owner.getClass().getName() + "/" + name;
        mOwner = owner;
    }

    /**
     * Picks a cache time (in seconds) by the connection: a fast one, a slow one, a roaming one,
     * or none. For example (300, 3600, 604800, 0) keeps entries 5 minutes on Wi-Fi, an hour on a
     * slow mobile network, a week when roaming and for ever when offline.
     */
    public static long getCacheTime(long fastNetwork, long slowNetwork, long roaming, long noNetwork) {
        Context context = VRApplication.getAppContext();
        ConnectivityManager cm = context == null ? null
                : (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm == null ? null : cm.getActiveNetworkInfo();
        if (ni == null || !ni.isConnected()) {
            return noNetwork;
        }
        if (ni.isRoaming()) {
            return roaming;
        }
        return MiscUtils.isFastNetworkConnected(false) ? fastNetwork : slowNetwork;
    }

    /**
     * Emits once: the value as the mode asks (null when the mode allows no value), or the error of
     * the network request.
     */
    public Observable<T> handle(final CacheMode mode, final String key, final long cacheTime, final CacheHandler<T> handler) {
        if (mode == CacheMode.NETWORK_ONLY) {
            return fromNetwork(key, handler, false);
        }
        return readEntry(key).flatMap(new Func1<Entry, Observable<T>>() {
            @Override
            public Observable<T> call(Entry entry) {
                boolean valid = entry != null && entry.isValid(cacheTime);
                if (valid || (entry != null && mode == CacheMode.ANY_CACHE_THEN_NETWORK)) {
                    return Observable.just(entry.<T>value());
                }
                if (mode == CacheMode.CACHE_ONLY) {
                    return Observable.just(null);
                }
                Observable<T> network = fromNetwork(key, handler, true);
                if (mode == CacheMode.CACHE_THEN_NETWORK_THEN_CACHE && entry != null && !entry.isExpired()) {
                    final T stale = entry.value();
                    return network.onErrorResumeNext(new Func1<Throwable, Observable<? extends T>>() {
                        @Override
                        public Observable<? extends T> call(Throwable throwable) {
                            return Observable.just(stale);
                        }
                    });
                }
                return network;
            }
        });
    }

    /**
     * As handle(), but while a network request for the key is running, other calls share it
     * instead of starting their own.
     */
    public Observable<T> handleDeduplicated(final CacheMode mode, final String key, final long cacheTime, final CacheHandler<T> handler) {
        synchronized (mRunning) {
            Observable<T> running = mRunning.get(key);
            if (running != null) {
                return running;
            }
            Observable<T> shared = handle(mode, key, cacheTime, handler)
                    .doOnTerminate(new Action0() {
                        @Override
                        public void call() {
                            synchronized (mRunning) {
                                mRunning.remove(key);
                            }
                        }
                    })
                    .replay(1)
                    .refCount();
            mRunning.put(key, shared);
            return shared;
        }
    }

    /**
     * Emits once: the cached value not older than maxAgeSeconds (0 for any age), or null.
     */
    public Observable<T> get(String key, long maxAgeSeconds) {
        return get(key, maxAgeSeconds, false);
    }

    /**
     * With acceptExpired, a value is returned whatever its age.
     */
    public Observable<T> get(final String key, final long maxAgeSeconds, final boolean acceptExpired) {
        return readEntry(key).map(new Func1<Entry, T>() {
            @Override
            public T call(Entry entry) {
                if (entry == null || !(acceptExpired || entry.isValid(maxAgeSeconds))) {
                    return null;
                }
                return entry.value();
            }
        });
    }

    /**
     * Emits the time (ms) the value for the key was stored; nothing when there is none.
     */
    public Observable<Long> getCacheTime(String key) {
        return readEntry(key).flatMap(new Func1<Entry, Observable<Long>>() {
            @Override
            public Observable<Long> call(Entry entry) {
                return entry == null ? Observable.<Long>empty() : Observable.just(entry.storedAt);
            }
        });
    }

    public void put(String key, T value) {
        put(key, value, 0);
    }

    /**
     * Stores the value until expiresAt (ms since the epoch; 0 for no expiry time). A null value
     * removes the entry. Runs on the calling thread.
     */
    public void put(String key, T value, long expiresAt) {
        if (value == null) {
            invalidate(key, false);
            return;
        }
        Entry entry = new Entry(value, System.currentTimeMillis(), expiresAt);
        if (!(value instanceof byte[])) {
            mMemory.put(key, entry);
        }
        synchronized (mErrors) {
            mErrors.remove(key);
        }
        writeToDisk(key, entry);
    }

    /**
     * Removes the value for the key, and with alsoErrors the remembered network error as well.
     */
    public void invalidate(String key, boolean alsoErrors) {
        mMemory.remove(key);
        if (alsoErrors) {
            synchronized (mErrors) {
                mErrors.remove(key);
            }
        }
        DiskLruCache disk = getDiskCache();
        if (disk != null) {
            try {
                disk.remove(getDiskKey(key));
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private Observable<T> fromNetwork(final String key, final CacheHandler<T> handler, boolean useCachedError) {
        if (useCachedError) {
            CachedError error;
            synchronized (mErrors) {
                error = mErrors.get(key);
            }
            if (error != null) {
                long age = System.currentTimeMillis() - error.time;
                if (handler.acceptCachedError(error.error, age)) {
                    return Observable.error(new AbstractDiskLruCache.CachedErrorException(error.error, error.time));
                }
            }
        }
        final Observable<T> request = handler.getFromNetwork();
        if (request == null) {
            return Observable.just(null);
        }
        Observable<T> network = request;
        if (mOwner != null) {
            network = Observable.defer(new Func0<Observable<com.normetia.viewranger.network.api.auth.AccessToken>>() {
                @Override
                public Observable<com.normetia.viewranger.network.api.auth.AccessToken> call() {
                    return mOwner.getAuthObservable(); // on each subscription, so the retry logs in again
                }
            }).flatMap(new Func1<com.normetia.viewranger.network.api.auth.AccessToken, Observable<T>>() {
                @Override
                public Observable<T> call(com.normetia.viewranger.network.api.auth.AccessToken token) {
                    return request;
                }
            });
            network = network.onErrorResumeNext(new AuthenticatedService.ApiError<T>(network)); // a refused token: log in again, once
        }
        return network
                .subscribeOn(VRSchedulers.network())
                .doOnNext(new Action1<T>() {
                    @Override
                    public void call(T value) {
                        if (value != null) {
                            put(key, value);
                        }
                    }
                })
                .doOnError(new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        synchronized (mErrors) {
                            mErrors.put(key, new CachedError(describe(throwable), System.currentTimeMillis()));
                        }
                    }
                });
    }

    private static String describe(Throwable throwable) {
        if (throwable instanceof retrofit2.HttpException) {
            return String.valueOf(((retrofit2.HttpException) throwable).code());
        }
        String message = throwable.getMessage();
        return throwable.getClass().getSimpleName() + (message != null ? ": " + message : "");
    }

    private Observable<Entry> readEntry(final String key) {
        return Observable.fromCallable(new Callable<Entry>() {
            @Override
            public Entry call() {
                if (DebugSettings.getInstance().isCacheDisabled()) {
                    return null;
                }
                Entry entry = mMemory.get(key);
                if (entry == null) {
                    entry = readFromDisk(key);
                    if (entry != null && !(entry.value instanceof byte[])) {
                        mMemory.put(key, entry);
                    }
                }
                if (entry != null && entry.isExpired()) {
                    return null;
                }
                return entry;
            }
        }).subscribeOn(VRSchedulers.disk());
    }

    private Entry readFromDisk(String key) {
        DiskLruCache disk = getDiskCache();
        if (disk == null) {
            return null;
        }
        DiskLruCache.Snapshot snapshot = null;
        try {
            snapshot = disk.get(getDiskKey(key));
            if (snapshot == null) {
                return null;
            }
            // value 1: "<stored ms> <expires ms> <type> [class]"
            String[] meta = snapshot.getString(1).split(" ");
            long storedAt = Long.parseLong(meta[0]);
            long expiresAt = Long.parseLong(meta[1]);
            byte[] data = readAll(snapshot.getInputStream(0));
            Object value;
            if (TYPE_BYTES.equals(meta[2])) {
                value = data;
            } else if (TYPE_STRING.equals(meta[2])) {
                value = new String(data, UTF8);
            } else {
                value = mGson.fromJson(new String(data, UTF8), Class.forName(meta[3]));
            }
            return new Entry(value, storedAt, expiresAt);
        } catch (Exception e) {
            // an unreadable entry counts as missing
            e.printStackTrace();
            return null;
        } finally {
            if (snapshot != null) {
                snapshot.close();
            }
        }
    }

    private void writeToDisk(String key, Entry entry) {
        DiskLruCache disk = getDiskCache();
        if (disk == null) {
            return;
        }
        DiskLruCache.Editor editor = null;
        try {
            editor = disk.edit(getDiskKey(key));
            if (editor == null) {
                // another write of the same key is running
                return;
            }
            String meta = entry.storedAt + " " + entry.expiresAt + " ";
            byte[] data;
            if (entry.value instanceof byte[]) {
                data = (byte[]) entry.value;
                meta += TYPE_BYTES;
            } else if (entry.value instanceof String) {
                data = ((String) entry.value).getBytes(UTF8);
                meta += TYPE_STRING;
            } else {
                data = mGson.toJson(entry.value).getBytes(UTF8);
                meta += TYPE_JSON + " " + entry.value.getClass().getName();
            }
            OutputStream out = editor.newOutputStream(0);
            try {
                out.write(data);
            } finally {
                out.close();
            }
            editor.set(1, meta);
            editor.commit();
            editor = null;
            disk.flush();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (editor != null) {
                editor.abortUnlessCommitted();
            }
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int len;
        while ((len = in.read(buffer)) != -1) {
            out.write(buffer, 0, len);
        }
        in.close();
        return out.toByteArray();
    }

    private String getDiskKey(String key) {
        // DiskLruCache keys allow only [a-z0-9_-]; the MD5 hex digest fits.
        return VRMD5.getMD5ignoringErrors(mName + "\n" + key);
    }

    /**
     * Opens the folder's disk cache on first use; null while no cache folder is available.
     */
    private DiskLruCache getDiskCache() {
        File dir;
        if (mFolder.startsWith("/")) {
            dir = new File(mFolder);
        } else {
            Context context = VRApplication.getAppContext();
            if (context == null) {
                return null;
            }
            File base = context.getExternalCacheDir();
            if (base == null) {
                base = context.getCacheDir();
            }
            if (base == null) {
                return null;
            }
            dir = new File(base, mFolder);
        }
        String path = dir.getAbsolutePath();
        synchronized (sDiskCaches) {
            DiskLruCache disk = sDiskCaches.get(path);
            try {
                if (disk == null || disk.isClosed()) {
                    disk = DiskLruCache.open(dir, 1, 2, mMaxSize);
                    sDiskCaches.put(path, disk);
                } else if (disk.getMaxSize() < mMaxSize) {
                    disk.setMaxSize(mMaxSize);
                }
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }
            return disk;
        }
    }

    private static class Entry {
        final Object value;
        final long storedAt;
        final long expiresAt;

        Entry(Object value, long storedAt, long expiresAt) {
            this.value = value;
            this.storedAt = storedAt;
            this.expiresAt = expiresAt;
        }

        boolean isExpired() {
            return expiresAt > 0 && System.currentTimeMillis() > expiresAt;
        }

        boolean isValid(long maxAgeSeconds) {
            return !isExpired() && (maxAgeSeconds <= 0 || System.currentTimeMillis() - storedAt <= maxAgeSeconds * 1000);
        }

        @SuppressWarnings("unchecked")
        <V> V value() {
            return (V) value;
        }
    }

    private static class CachedError {
        final String error;
        final long time;

        CachedError(String error, long time) {
            this.error = error;
            this.time = time;
        }
    }
}
