/*
 * Fetches online map tiles as bitmaps, either from a file cache keyed by layer, step and tile
 * coordinates or from the network. loadFromCacheOrNetwork tries the cache on the disk scheduler
 * and subscribes to the network path only when the cache emits nothing. Downloaded tiles are
 * written back to the cache on the disk-write scheduler before being passed on. URLs that failed
 * are recorded in a shared, lazily created ErrorCache, and later network loads of them are
 * skipped.
 */
package com.normetia.viewranger.map_new.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.normetia.viewranger.CancelIndicator;
import com.normetia.viewranger.android.VRApplication;
import com.normetia.viewranger.map.VROnlineMapLayer;
import com.normetia.viewranger.network.OkHttpClientProvider;
import com.normetia.viewranger.settings.DebugSettings;
import com.normetia.viewranger.ui.utils.VRSchedulers;
import com.normetia.viewranger.utils.ErrorCache;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import rx.Observable;
import rx.Scheduler;
import rx.Subscriber;
import rx.functions.Func1;

public class OnlineMapTileLoader {
    private static ErrorCache sErrorCache;

    /**
     * Returns null when caching is disabled in debug settings, when there is no cache directory,
     * when the file is missing, or when it cannot be decoded. RGB_565 uses 2 bytes per pixel
     * instead of 4. An out-of-memory error is rethrown with the file name and size added, keeping
     * the original stack trace.
     */
    public static Bitmap loadFromCacheBlocking(int layerId, int xStep, int yStep, int step) {
        if (DebugSettings.getInstance().isCacheDisabled()) {
            return null;
        }

        String filename = createFileName(layerId, step, xStep, yStep);
        if (filename == null) {
            return null;
        }

        File file = new File(filename);
        if (file.exists()) {
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inPreferredConfig = Bitmap.Config.RGB_565;
            Bitmap bmp;
            try {
                bmp = BitmapFactory.decodeFile(filename, opts);
            } catch (OutOfMemoryError e) {
                OutOfMemoryError outOfMemoryError = new OutOfMemoryError(e.getMessage() + "; filename: " + filename + "; file size: " + file.length());
                outOfMemoryError.setStackTrace(e.getStackTrace());
                throw outOfMemoryError;
            }

            if (bmp != null) {
                return bmp;
            }
        }

        return null;
    }

    /**
     * Emits at most one bitmap. A cancelled or missed lookup completes empty, which is what lets
     * switchIfEmpty fall through to the network. Cancellation is checked only once, at
     * subscription time.
     */
    public static Observable<Bitmap> loadFromCache(final int layerId, final int xStep, final int yStep, final int step, final CancelIndicator cancelIndicator) {
        return Observable.create(new Observable.OnSubscribe<Bitmap>() {
            @Override
            public void call(Subscriber<? super Bitmap> subscriber) {
                if (cancelIndicator != null && cancelIndicator.isCancelled()) {
                    subscriber.onCompleted();
                    return;
                }

                Bitmap b = loadFromCacheBlocking(layerId, xStep, yStep, step);
                if (b != null) {
                    subscriber.onNext(b);
                }
                subscriber.onCompleted();
            }
        }).subscribeOn(VRSchedulers.disk());
    }

    /**
     * Argument order here is (layerId, step, xStep, yStep), unlike loadFromCacheBlocking. Any
     * exception is printed and swallowed, so a failed write never fails the tile load.
     */
    private static void saveToCacheBlocking(Bitmap b, int layerId, int step, int xStep, int yStep) {
        try {
            String filename = createFileName(layerId, step, xStep, yStep);
            if (filename == null) {
                return;
            }

            File file = new File(filename);
            file.getParentFile().mkdirs();
            // Writes to a temporary file and then renames it, so the final path never holds a
            // half-written PNG that a concurrent cache read could decode.
            String tempFilename = filename + ".temp";
            FileOutputStream out = new FileOutputStream(tempFilename);
            try {
                b.compress(Bitmap.CompressFormat.PNG, 100, out);
            } finally {
                out.close();
            }
            new File(tempFilename).renameTo(new File(filename));
            VRApplication.getApp().getMapController().addedFileToCache(layerId, step, 2000 * 10);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Completes empty, without touching the network, when cancelled, when the URL is still marked
     * failed, or for negative tile coordinates. A download failure records the URL and is
     * delivered as onError. The creation step runs on resultOnScheduler, or on the map tile
     * network scheduler when that is null.
     */
    public static Observable<Bitmap> loadFromNetwork(final String url, final int layerId, final int step, final int xStep, final int yStep, final Scheduler resultOnScheduler, final CancelIndicator cancelIndicator) {
        return Observable.create(new Observable.OnSubscribe<Bitmap>() {
            @Override
            public void call(Subscriber<? super Bitmap> subscriber) {
                if (cancelIndicator != null && cancelIndicator.isCancelled()) {
                    subscriber.onCompleted();
                    return;
                }
                if (getErrorCache().isError(url)) {
                    subscriber.onCompleted();
                    return;
                }
                if (xStep < 0 || yStep < 0) {//do not load coords outside of the earth
                    subscriber.onCompleted();
                    return;
                }

                Bitmap result = null;
                try {
                    result = getBitmapFromUrlBlocking(url, true);
                } catch (Exception e) {
                    getErrorCache().put(url);
                    subscriber.onError(e);
                    subscriber.onCompleted();
                    return;
                }
                if (result != null) {
                    subscriber.onNext(result);
                }
                subscriber.onCompleted();
            }
        })
                .observeOn(VRSchedulers.diskWrite())
                .map(new Func1<Bitmap, Bitmap>() {
                    @Override
                    public Bitmap call(Bitmap result) {
                        if (result != null) {
                            saveToCacheBlocking(result, layerId, step, xStep, yStep);
                        }
                        return result;
                    }
                })
                .subscribeOn(resultOnScheduler == null ? VRSchedulers.mapTileNetwork() : resultOnScheduler);
    }

    /**
     * The network observable is built eagerly but is subscribed only when the cache lookup
     * completes without emitting.
     */
    public static Observable<Bitmap> loadFromCacheOrNetwork(final String url, final int layerId, final int step, final int xStep, final int yStep, final Scheduler resultOnScheduler, final CancelIndicator cancelIndicator) {
        return loadFromCache(layerId, xStep, yStep, step, cancelIndicator)
                .switchIfEmpty(loadFromNetwork(url, layerId, step, xStep, yStep, resultOnScheduler, cancelIndicator));
    }

    /**
     * Decodes the body only for an HTTP 200 whose Content-Type starts with "image/". A missing
     * header defaults to "-" and so counts as a failure. A decode that fails returns null, and the
     * caller then emits nothing.
     */
    private static Bitmap getBitmapFromUrlBlocking(String url, boolean getEarth) throws Exception {
        OkHttpClient client = OkHttpClientProvider.getOkHttpClient();
        Response response = client.newCall(new Request.Builder().url(url).build()).execute();

        Bitmap result = null;
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inPreferredConfig = Bitmap.Config.RGB_565;

        if (response.isSuccessful() && response.code() == 200 && response.header("Content-Type", "-").startsWith("image/")) {
            byte[] bytes = response.body().bytes();
            result = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, opts);
        } else if (response.code() == 404 && getEarth) {//create fake tile
            response.body().close();
            result = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
            result.eraseColor(0x11000000);
        } else {
            response.body().close();
            throw (new IOException("url failed to load: " + response.message() + "; url: " + url));
        }

        return result;
    }

    /**
     * Example: a cache directory /c with layer 3, step 5, x 10 and y 20 gives "/c/3/5/10/20".
     * Returns null when there is no cache directory, which makes both cache read and write do
     * nothing.
     */
    public static String createFileName(int layerId, int step, int xStep, int yStep) {
        File cacheDir = VROnlineMapLayer.getCacheDir();
        if (cacheDir == null) {
            return null;
        }
        return cacheDir.getAbsolutePath() + "/" + layerId + "/" + step + "/" + xStep + "/" + yStep;
    }

    /**
     * Created on first use and shared by every network load, so a failed URL is skipped by all
     * later requests for as long as the cache keeps it.
     */
    private static ErrorCache getErrorCache() {
        if (sErrorCache == null) {
            sErrorCache = new ErrorCache(2000, true, 10000L);
        }
        return sErrorCache;
    }
}
