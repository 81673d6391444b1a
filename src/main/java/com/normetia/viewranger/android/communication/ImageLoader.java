/*
 * Loads bitmaps for the wearable using up to three sources tried in order. First comes a media
 * file stored with the route currently being navigated, then a disk cache, then a request sent to
 * the phone through the RequestHandler. loadUrl covers image URLs, which are requested with a
 * width and height, and loadIcon covers waypoint icons, which are requested with a single size.
 * Bytes from the phone that decode to a bitmap are written to the shared cache, so later loads of
 * the same id stop at the cache. A missing or undecodable phone payload produces a null bitmap.
 */
package com.normetia.viewranger.android.communication;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.normetia.viewranger.CancelIndicator;
import com.normetia.viewranger.VRMD5;
import com.normetia.viewranger.android.VRApplication;
import com.normetia.viewranger.android.navigator.WearNavigatorProvider;
import com.normetia.viewranger.android.utils.ImageDiskCache;
import com.normetia.viewranger.android.utils.UntetherUtils;
import com.normetia.viewranger.mapobjects.MapObject;
import com.normetia.viewranger.wearcommunication.RequestHandler;
import com.normetia.viewranger.wearcommunication.payloads.ByteArrayPayload;
import com.normetia.viewranger.wearcommunication.requests.ImageUrlWearRequest;
import com.normetia.viewranger.wearcommunication.requests.WaypointIconWearRequest;

import java.io.ByteArrayInputStream;
import java.io.File;

import rx.Observable;
import rx.Subscriber;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

public class ImageLoader {

    /**
     * One static cache shared by the URL and icon paths; entries are keyed by getCacheId of the
     * URL or icon id.
     */
    private static ImageDiskCache sCache = new ImageDiskCache();

    public static Observable<Bitmap> loadUrl(final String url, final int width, final int height, CancelIndicator cancel) {
        return Observable.create(new Observable.OnSubscribe<Bitmap>() {
            @Override
            public void call(Subscriber<? super Bitmap> subscriber) {
                // A null result here is not final; it makes the flatMap below fall through to the
                // cache and then the phone.
                Bitmap bm = loadUntetheredFileBlocking(url);
                subscriber.onNext(bm);
                subscriber.onCompleted();
            }
        })
        .subscribeOn(Schedulers.io())
        .flatMap(new Func1<Bitmap, Observable<Bitmap>>() {
            @Override
            public Observable<Bitmap> call(Bitmap bm) {
                if (bm != null) return Observable.just(bm);
                return loadFromCacheOrPhone(url, width, height);
            }
        });
    }

    /**
     * Returns null when nothing is being navigated, when the hash is null, or when no file exists.
     * Otherwise it reads the route folder's media subfolder, using the MD5 of the URL as the file
     * name. Assumes the navigation object is a MapObject.
     */
    private static Bitmap loadUntetheredFileBlocking(String url) {
        if (WearNavigatorProvider.getInstance().isNavigating()) {
            File route = UntetherUtils.getRouteFolder(((MapObject) WearNavigatorProvider.getInstance().getNavigator().getNavigationObject()).getMapObjectId());
            File mediaFolder = new File(route, "media");
            String filename = VRMD5.getSafeMD5(url);
            if (filename != null) {
                File mediaFile = new File(mediaFolder, filename);
                if (mediaFile.exists()) {
                    // decodeFile gives null for data it cannot decode, and the caller then falls
                    // through to the cache and the phone.
                    return BitmapFactory.decodeFile(mediaFile.getAbsolutePath());
                }
            }
        }
        return null;
    }

    private static Observable<Bitmap> loadFromCacheOrPhone(final String url, final int width, final int height) {
        final String cacheId = sCache.getCacheId(url);
        // A null bitmap from the cache counts as a miss and leads to a phone request.
        return sCache.getBitmap(cacheId).flatMap(new Func1<Bitmap, Observable<Bitmap>>() {
            @Override
            public Observable<Bitmap> call(Bitmap bm) {
                if (bm != null) {
                    return Observable.just(bm);
                }
                return loadUrlFromPhone(url, width, height, cacheId);
            }
        });
    }

    private static Observable<Bitmap> loadUrlFromPhone(final String url, int width, int height, final String cacheId) {
        ImageUrlWearRequest imageUrlRequest = new ImageUrlWearRequest(url, width, height);
        RequestHandler handler = VRApplication.getApp().getRequestHandler();
        // The request is sent when this method runs, which happens inside the flatMap only after a
        // cache miss.
        handler.sendRequest(imageUrlRequest);
        return imageUrlRequest.getObservable().flatMap(new Func1<ByteArrayPayload, Observable<Bitmap>>() {
            @Override
            public Observable<Bitmap> call(ByteArrayPayload payload) {
                if (payload != null) {
                    byte[] data = payload.getData();
                    if (data != null) {
                        // Decoding first means only bytes that form a valid bitmap are written to
                        // the cache.
                        Bitmap bm = BitmapFactory.decodeByteArray(data, 0, data.length);
                        if (bm != null) {
                            sCache.put(cacheId, new ByteArrayInputStream(data));
                            return Observable.just(bm);
                        }
                    }
                }
                // Emits null instead of an error when the phone sent nothing usable.
                return Observable.just(null);
            }
        });
    }

    /**
     * Unlike loadUrl there is no subscribeOn here, so the untethered file check and decode run on
     * the subscribing thread.
     */
    public static Observable<Bitmap> loadIcon(final String url, int size) {
        return Observable.create(new Observable.OnSubscribe<Bitmap>() {
            @Override
            public void call(Subscriber<? super Bitmap> subscriber) {
                Bitmap bm = loadUntetheredFileBlocking(url);
                subscriber.onNext(bm);
                subscriber.onCompleted();
            }
        }).flatMap(new Func1<Bitmap, Observable<Bitmap>>() {
            @Override
            public Observable<Bitmap> call(Bitmap bm) {
                if (bm != null) {
                    return Observable.just(bm);
                }
                return loadIconFromCacheAndPhone(url, size);
            }
        });
    }

    /**
     * Public, so callers can skip the untethered-route lookup and go straight to the cache and
     * then the phone.
     */
    public static Observable<Bitmap> loadIconFromCacheAndPhone(final String iconId, final int size) {
        final String cacheId = sCache.getCacheId(iconId);
        return sCache.getBitmap(cacheId).flatMap(new Func1<Bitmap, Observable<Bitmap>>() {
            @Override
            public Observable<Bitmap> call(Bitmap bm) {
                if (bm != null) {
                    return Observable.just(bm);
                }
                return loadIconFromPhone(iconId, cacheId, size);
            }
        });
    }

    private static Observable<Bitmap> loadIconFromPhone(String iconId, final String cacheId, int size) {
        WaypointIconWearRequest request = new WaypointIconWearRequest(iconId, size);
        VRApplication.getApp().getRequestHandler().sendRequest(request);
        // Uses map rather than flatMap, but the result matches the URL path: the decoded bitmap is
        // cached and returned, or null is returned.
        return request.getObservable().map(new Func1<ByteArrayPayload, Bitmap>() {
            @Override
            public Bitmap call(ByteArrayPayload payload) {
                if (payload != null) {
                    byte[] data = payload.getData();
                    if (data != null) {
                        Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                        if (bitmap != null) {
                            sCache.put(cacheId, new ByteArrayInputStream(data));
                            return bitmap;
                        }
                    }
                }
                return null;
            }
        });
    }

}
