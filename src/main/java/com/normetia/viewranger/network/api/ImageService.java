/*
 * Fetches the encoded bytes of an image for a URL and decodes them into a bitmap sized for the
 * screen, with one shared byte cache in front of every source. loadBytes first asks the cache, or
 * the disk for one prefix. On a miss it picks a source by URL scheme: localrender URLs are drawn
 * as PNG previews of objects or maps, file URLs are rescaled from disk, and any other URL is
 * downloaded over HTTP. The render, file and network paths each store what they produce back into
 * the cache. loadBitmap decodes those bytes with a power-of-two sample size, and loadImage hands
 * the bitmap to a view on the main thread. A BitmapRequest carries the URL, a cancel flag that
 * each stage checks, and the in-flight HTTP call so that cancel can abort it.
 */
package com.normetia.viewranger.network.api;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;

import androidx.core.util.Pair;

import com.normetia.viewranger.CancelIndicator;
import com.normetia.viewranger.VRCoordinateRect;
import com.normetia.viewranger.android.VRApplication;
import com.normetia.viewranger.map.ITileProvider;
import com.normetia.viewranger.map.SimpleOverlayProvider;
import com.normetia.viewranger.map.VRMapPart;
import com.normetia.viewranger.map_new.mapinfo.OnlineMapInfo;
import com.normetia.viewranger.map_new.mapinfo.OnlineMaps;
import com.normetia.viewranger.map_new.mapinfo.SavedOnlineMapInfo;
import com.normetia.viewranger.map_new.mapinfo.SavedOnlineMaps;
import com.normetia.viewranger.map_new.providers.HybridTileProvider;
import com.normetia.viewranger.map_new.providers.SavedOnlineRegionTileProvider;
import com.normetia.viewranger.map_new.utils.MapPreviewUtils;
import com.normetia.viewranger.network.OkHttpClientProvider;
import com.normetia.viewranger.network.api.models.maps.SavedOnlineMapApiModel;
import com.normetia.viewranger.network.api.models.track.TrackApiModel;
import com.normetia.viewranger.overlay.ObjectsPersistenceController;
import com.normetia.viewranger.overlay.VRBaseObject;
import com.normetia.viewranger.ui.utils.ImageUtils;
import com.normetia.viewranger.ui.utils.ScreenUtils;
import com.normetia.viewranger.ui.utils.VRSchedulers;
import com.normetia.viewranger.ui.views.UrlImageView;
import com.normetia.viewranger.utils.MiscUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.net.URLDecoder;
import java.util.UUID;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;

import org.apache.commons.io.FileUtils;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.schedulers.Schedulers;
import rx.subjects.PublishSubject;

/**
 * Service for downloading & caching/persisting images via network.
 * Uses the cache service for storing loaded images.
 * Uses CPU/Disk schedulers for performing the work
 */
public class ImageService {

    /**
     * Shared instance, created on the first getService call.
     */
    private static ImageService sImageService;

    /**
     * Keyed by the request URL, query string included, and holding encoded image bytes rather than
     * decoded bitmaps, so each caller decodes its own bitmap.
     */
    private CacheService<byte[]> mCache;

    public static ImageService getService() {
        if (sImageService == null) sImageService = new ImageService();
        return sImageService;
    }

    public ImageService() {
        // The size limit works out to 1024 × 1000 × 100 = 102,400,000 bytes.
        mCache = new CacheService<>(
                "images",
                1024 * 1000 * 100,    // about 100MB of cache
                ""
        );
    }

    /**
     * Load image to provided imageview
     */
    public void loadImage(final BitmapRequest request, final UrlImageView imageView) {

        // Results are observed on the main thread because setImageBitmap touches the view. Errors
        // are dropped, so on failure the view keeps whatever it already shows.
        loadBitmap(request)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<Bitmap>() {
                    @Override
                    public void call(Bitmap bitmap) {
                        String loadingUrl = imageView.getLoadingUrl();
                        // A view may have been reused for another URL while this load ran. The
                        // bitmap is applied only if the request was not cancelled and the view is
                        // still waiting for exactly this URL, so a late result never overwrites a
                        // newer one.
                        if (!request.isCancelled() && loadingUrl != null &&
                                loadingUrl.equals(request.url)) {
                            imageView.setImageBitmap(bitmap, request.url);
                        }
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        // do nothing
                    }
                });
    }

    /**
     * Simply use downloader to download a bitmap without loading into image view
     * Be aware of OutOfMemoryError exceptions
     */
    public Observable<Bitmap> loadBitmap(String url) {
        // Wraps the URL in a new request that the caller holds no reference to, so this load
        // cannot be cancelled.
        return loadBitmap(new BitmapRequest(url));
    }

    /**
     * Emits a single byte array, or null when the URL is null, nothing was found, loading failed
     * or the request was cancelled. A null request or URL returns null at once, without touching
     * the cache.
     */
    public Observable<byte[]> loadBytes(final BitmapRequest request) {
        // some calls will have null urls, handle gracefully
        if (request == null || request.url == null) {
            return Observable.just(null);
        }

        final Observable<byte[]> byteArrayObservable;

        // override for local files
        if (request.url.startsWith("XXXfile://")) {
            byteArrayObservable = loadFromDisk(request.url);
        }
        // go to cache and async fetch if we can't find there
        else {
            // The age argument is 60 × 60 × 24 × 180 = 15,552,000, the number of seconds in 180
            // days.
            byteArrayObservable = mCache.get(request.url, 60L * 60 * 24 * 180);
        }

        // The order of checks matters: cancellation wins over everything, then a cache hit, then
        // the localrender and file schemes. Any other scheme, http or https included, falls
        // through to the network. The final result is delivered on the CPU scheduler.
        return byteArrayObservable.concatMap(new Func1<byte[], Observable<byte[]>>() {
            @Override
            public Observable<byte[]> call(byte[] result) {

                // Check for cancelled request
                if (request.isCancelled()) return Observable.just(null);

                // Loading from cache successful, final result
                if (result != null) {
                    return Observable.just(result);
                }

                // Locally render if required
                else if (request.url.startsWith("localrender://")) {
                    return renderLocallyAndSaveToCache(request);
                }

                // limit sizes for files directly loaded from jpegs
                else if (request.url.startsWith("file://")) {
                    return loadImageFromDiskAndScaleAndSaveToCache(request);
                }

                // Fetch from network if not found in cache
                else {
                    return loadImageFromNetworkAndSaveToCache(request);
                }
            }
        }).observeOn(VRSchedulers.cpu());
    }

    /**
     * Decodes in two passes: first the bounds only, to choose a sample size, then the real decode
     * at that size. Null bytes or a cancelled request give a null bitmap.
     */
    public Observable<Bitmap> loadBitmap(final BitmapRequest request) {
        return loadBytes(request).map(new Func1<byte[], Bitmap>() {

            @Override
            public Bitmap call(byte[] bytes) {
                if (bytes == null || request.isCancelled()) return null;

                // fetching optimal sample size
                BitmapFactory.Options imageOptions = new BitmapFactory.Options();
                // With inJustDecodeBounds set, only outWidth and outHeight are filled in and no
                // pixel memory is allocated. If the header cannot be read, BitmapFactory reports
                // both as -1.
                imageOptions.inJustDecodeBounds = true;
                BitmapFactory.decodeByteArray(bytes, 0, bytes.length, imageOptions);

                // fetching largest size of this device
                int largestSize = ScreenUtils.getLargestSize() + 5;

                // The first element is the height and the second is the width.
                Pair<Integer, Integer> sizes = new Pair<>(imageOptions.outHeight, imageOptions.outWidth);
                int optimalSampleSize = 1;

                // Doubles the sample size until both dimensions fit. For example, with a limit of
                // 1925 and a 4000×3000 image: 4000/1 and 4000/2 = 2000 are both too big, 4000/4 =
                // 1000 fits, so the sample size is 4 and the image decodes at 1000×750. Integer
                // division is used, and sizes of -1 leave the sample size at 1.
                while (sizes.first / optimalSampleSize > largestSize || sizes.second / optimalSampleSize > largestSize) {
                    optimalSampleSize *= 2;
                }

                BitmapFactory.Options options = new BitmapFactory.Options();

                // Case when original size of bitmap is small enough to load, so we don't need sampling.
                if (optimalSampleSize != 1) {
                    options.inSampleSize = optimalSampleSize;
                }

                // Before API 21 the purgeable flags let the system reclaim the decoded pixels.
                // From API 21 on, BitmapFactory ignores them.
                if (Build.VERSION.SDK_INT < 21) {
                    options.inInputShareable = true;
                    options.inPurgeable = true;
                }

                try {
                    return BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
                } catch (OutOfMemoryError error) {
                    // Rethrows the out-of-memory error with the URL and sample size added to its
                    // message, keeping the original stack trace so the report still points at the
                    // decode.
                    OutOfMemoryError outOfMemoryError = new OutOfMemoryError(error.getMessage() + "; url: " + request.url + "; sampleSize: " + optimalSampleSize);
                    outOfMemoryError.setStackTrace(error.getStackTrace());
                    throw outOfMemoryError;
                }

            }
        });
    }

    private Observable<byte[]> loadFromDisk(final String url) {
        return Observable.create(new Observable.OnSubscribe<byte[]>() {
            @Override
            public void call(Subscriber<? super byte[]> subscriber) {

                String fileName = url;
                if (fileName.startsWith("file://")) {
                    fileName = fileName.substring(7);
                }
                File imageFile = new File(fileName);

                if (imageFile.exists()) {
                    try {
                        FileInputStream fileInputStream;
                        fileInputStream = new FileInputStream(imageFile);

                        // The buffer is sized from the file length, which is cast to int.
                        int size = (int) imageFile.length();
                        byte[] data = new byte[size];
                        fileInputStream.read(data, 0, size);

                        subscriber.onNext(data);
                    } catch (Exception e) {
                        subscriber.onNext(null);
                    }
                } else {
                    subscriber.onNext(null);
                }
                subscriber.onCompleted();
            }
        }).subscribeOn(VRSchedulers.disk());
    }

    /**
     * Switches to the disk scheduler before the cache write. That way the write runs off the
     * OkHttp callback thread that the download emits on. The downloaded result is passed on
     * unchanged.
     */
    private Observable<byte[]> loadImageFromNetworkAndSaveToCache(final BitmapRequest request) {
        return loadImageFromNetwork(request)
                .observeOn(VRSchedulers.disk())
                .map(new Func1<byte[], byte[]>() {
                    @Override
                    public byte[] call(byte[] result) {
                        mCache.put(request.url, result);
                        return result;
                    }
                });
    }

    /**
     * Rescales a local image to the size given in the URL query. A missing or non-numeric width or
     * height becomes -1. For example, "?width=100&height=abc" gives a width of 100 and a height of
     * -1.
     */
    private Observable<byte[]> loadImageFromDiskAndScaleAndSaveToCache(final BitmapRequest imageRequest) {

        // Set the size
        return Observable.create(new Observable.OnSubscribe<byte[]>() {
            @Override
            public void call(Subscriber<? super byte[]> subscriber) {

                // file://host/path?width=100&height=100
                final Uri uri = Uri.parse(imageRequest.url);
                int requiredWidth = -1;
                int requiredHeight = -1;
                String widthString = uri.getQueryParameter("width");
                String heightString = uri.getQueryParameter("height");

                if (widthString != null) {
                    try {
                        requiredWidth = Integer.parseInt(widthString);
                    } catch (NumberFormatException e) {
                        requiredWidth = -1;
                    }
                }
                if (heightString != null) {
                    try {
                        requiredHeight = Integer.parseInt(heightString);
                    } catch (NumberFormatException e) {
                        requiredHeight = -1;
                    }
                }

                byte[] result = null;

                // Create the destination file in cache
                System.out.println("flotest: " + uri.getHost() + "/" + uri.getPath());

                // The source path is built by joining the URI host and path with a slash.
                String path = uri.getHost() + "/" + uri.getPath();

                File sourceFile = new File(path);

                // The temporary output gets a random UUID name in the app cache directory, so
                // concurrent requests never write to the same file. It is deleted once the bytes
                // have been emitted.
                File destinationFile = new File(VRApplication.getAppContext().getCacheDir(),
                        UUID.randomUUID().toString() + ".img");

                // Resize to required resolution
                ImageUtils.compressImageFile(sourceFile, destinationFile, requiredWidth, requiredHeight, -1, 90);

                // Cache and use the ready file now in cache
                try {
                    // Caches under the full URL, query included, so the same file requested at
                    // different sizes is stored as separate entries.
                    result = FileUtils.readFileToByteArray(destinationFile);
                    if (result != null)
                        mCache.put(imageRequest.url, result);
                } catch (IOException e) {
                    e.printStackTrace();
                }

                // Emits null if the scaled file could not be read, and the request then ends as a
                // miss.
                subscriber.onNext(result);
                subscriber.onCompleted();

                // Delete the temp cached file
                destinationFile.delete();
            }
        });
    }

    private Observable<byte[]> renderLocallyAndSaveToCache(final BitmapRequest request) {

        URI uri = URI.create(request.url);
        // Path object
        String[] path = uri.getPath().split("/");
        // At least the empty first segment and the two size segments are required.
        if (path.length < 3) return null;

        // Size
        int w, h;
        try {
            // path[0] is empty, the path starts with /
            w = Integer.parseInt(path[1]);  // localrender://objectonmap/100/100/objectid
            h = Integer.parseInt(path[2]);
            // A zero or negative size is rejected, just like a non-numeric one.
            if (w <= 0 || h <= 0) return null;
        } catch (Exception e) {
            return null;
        }

        final int width = w;
        final int height = h;

        // The Android Uri supplies the host and the query parameters, while the java.net URI above
        // supplies the authority and path segments.
        final Uri androidUri = Uri.parse(request.url);
        // Load the object, then render to return
        Observable<Pair<Bitmap, Boolean>> result = null;

        // Convert the Bitmap renders into PNG raw data
        Func1<Pair<Bitmap, Boolean>, byte[]> toPngBytes = new Func1<Pair<Bitmap, Boolean>, byte[]>() {
            @Override
            public byte[] call(Pair<Bitmap, Boolean> bitmapUserLocationPathPairs) {

                // The Boolean half of the pair decides how long the rendered PNG stays in the
                // cache. A null bitmap, as produced on cancellation, yields null and caches
                // nothing.
                Bitmap bitmap = bitmapUserLocationPathPairs.first;

                if (bitmap != null) {
                    ByteArrayOutputStream bitmapStream = new ByteArrayOutputStream();
                    // The PNG format is lossless, so Bitmap.compress ignores the quality value 70
                    // for it.
                    bitmap.compress(Bitmap.CompressFormat.PNG, 70, bitmapStream);
                    // The only place we can not control bitmap allocation is here, probably we should handle OutOfMemoryError
                    // somehow
                    byte[] bitmapBytes;
                    try {
                        bitmapBytes = bitmapStream.toByteArray();
                    } catch (OutOfMemoryError error) {
                        OutOfMemoryError e = new OutOfMemoryError(error.getMessage() + "; url bitmap is based on: " + request.url);
                        e.setStackTrace(error.getStackTrace());
                        throw e;
                    }

                    // Don't expire this rendering for just objects, since we know
                    // we will perform actions on it
                    if (bitmapUserLocationPathPairs.second) {
                        // When the flag is true, the entry is stored with no explicit expiry.
                        // Otherwise it gets an absolute expiry of the current time plus 5 × 60 ×
                        // 60 × 1000 = 18,000,000 ms.
                        mCache.put(request.url, bitmapBytes);
                    } else {
                        // 5 Hours
                        mCache.put(request.url, bitmapBytes,
                                System.currentTimeMillis() + 5 * 60 * 60 * 1000L);
                    }
                    return bitmapBytes;
                }
                return null;
            }
        };

        // Url render request of object on map, or object by itself
        if (uri.getAuthority().equals("objectonmap") ||
                uri.getAuthority().equals("objectwithoutmap")) {

            // The object kinds also need a fourth segment holding the object id.
            if (path.length < 4) {
                return null;
            }
            String id = path[3];

            Observable<? extends VRBaseObject> iconObject = null;

            // If the ID is a server-side track ID, load the track from the server
            if (id != null && id.startsWith("track_serverid_")) {
                // The prefix "track_serverid_" is 15 characters long, so for example
                // "track_serverid_42" becomes server id "42". That track is fetched from the
                // server and converted to a local track object.
                String serverId = id.substring(15);
                iconObject = TracksService
                        .getService()
                        .getTrack(serverId, true)
                        .map(new Func1<TrackApiModel, VRBaseObject>() {
                    @Override
                    public VRBaseObject call(TrackApiModel track) {
                        if (track == null) return null;
                        return track.toVRTrack();
                    }
                });
            } else {
                // Any other id is loaded from local object persistence.
                iconObject = ObjectsPersistenceController.loadObject(id);
            }

            // Rendering runs on the heavyLiftingForUI scheduler. A request cancelled before
            // rendering yields a pair with a null bitmap. The two boolean arguments come from
            // whether the host is "objectonmap": the first is that test and the second is its
            // negation.
            result = iconObject.observeOn(VRSchedulers.heavyLiftingForUI()).flatMap(new Func1<VRBaseObject, Observable<Pair<Bitmap, Boolean>>>() {
                @Override
                public Observable<Pair<Bitmap, Boolean>> call(VRBaseObject vrBaseObject) {
                    if (request.isCancelled()) return Observable.just(new Pair<Bitmap, Boolean>(null, false));
                    return MapPreviewUtils.getPreviewImage(vrBaseObject,
                            width,
                            height,
                            androidUri.getHost().equals("objectonmap"),
                            !androidUri.getHost().equals("objectonmap"),
                            request.cancelIndicator);
                }
            });
        }
        // map preview of saved map
        else if (uri.getAuthority().equals("savedmappreview")) {
            if (path.length < 4) {
                return null;
            }
            // Without a network connection no preview is attempted and null is returned.
            if (!MiscUtils.isNetworkConnected()) return null;
            // Looks up the locally saved map by the numeric id in the fourth path segment. The
            // online layer info for that map then chooses the tile provider.
            result = SavedOnlineMaps.getInstance()
                    .getById(Long.parseLong(path[3]))
                    .observeOn(VRSchedulers.heavyLiftingForUI())
                    .flatMap(new Func1<SavedOnlineMapInfo, Observable<Pair<SavedOnlineMapInfo, ITileProvider>>>() {
                        @Override
                        public Observable<Pair<SavedOnlineMapInfo, ITileProvider>> call(final SavedOnlineMapInfo mapInfo) {
                            // An unknown saved map becomes a null pair, which the next step passes
                            // on as null.
                            if (mapInfo == null) return Observable.just(null);
                            return OnlineMaps.getOnlineMap(mapInfo.getLayerId())
                                    .map(new Func1<OnlineMapInfo, Pair<SavedOnlineMapInfo, ITileProvider>>() {
                                        @Override
                                        public Pair<SavedOnlineMapInfo, ITileProvider> call(OnlineMapInfo onlineMapInfo) {
                                            // A layer that can take part in a hybrid map is drawn
                                            // through a hybrid provider. Any other layer is drawn
                                            // through a region provider built from the saved map.
                                            ITileProvider provider = onlineMapInfo.canBePartOfHybridMap() ?
                                                    new HybridTileProvider(onlineMapInfo) :
                                                    new SavedOnlineRegionTileProvider(mapInfo);
                                            return new Pair<>(mapInfo, provider);
                                        }
                                    });
                        }
                    })
                    .flatMap(new Func1<Pair<SavedOnlineMapInfo, ITileProvider>, Observable<Pair<Bitmap, Boolean>>>() {
                        @Override
                        public Observable<Pair<Bitmap, Boolean>> call(Pair<SavedOnlineMapInfo, ITileProvider> savedMapAndProvider) {
                            if (savedMapAndProvider == null) return Observable.just(null);
                            SavedOnlineMapInfo savedOnlineMap = savedMapAndProvider.first;
                            ITileProvider tileProvider = savedMapAndProvider.second;
                            // Renders the saved map's bounds, scaled by 1.2 in both directions,
                            // with an empty overlay. The same scaling is used for the server-side
                            // variant below.
                            return MapPreviewUtils.getPreviewImage(
                                    savedOnlineMap.getBounds().multiply(1.2, 1.2),
                                    tileProvider,
                                    new SimpleOverlayProvider(),
                                    width,
                                    height,
                                    -1,
                                    false,
                                    request.cancelIndicator);
                        }
                    });
        }
        // map preview of a saved map available on the server
        else if (uri.getAuthority().equals("availablesavedmappreview")) {
            if (path.length < 4) {
                return null;
            }
            if (!MiscUtils.isNetworkConnected()) return null;
            // Same flow as the saved-map preview, except that the map record comes from the
            // server. A SavedOnlineMapInfo is then built from that record and the online layer
            // info.
            result = SavedOnlineMapsService.getService()
                    .getSavedOnlineMap(Long.parseLong(path[3]))
                    .observeOn(VRSchedulers.heavyLiftingForUI())
                    .flatMap(new Func1<SavedOnlineMapApiModel, Observable<Pair<SavedOnlineMapInfo, ITileProvider>>>() {
                        @Override
                        public Observable<Pair<SavedOnlineMapInfo, ITileProvider>> call(final SavedOnlineMapApiModel apiModel) {
                            return OnlineMaps.getOnlineMap(apiModel.getMap_layer_id())
                                    .map(new Func1<OnlineMapInfo, Pair<SavedOnlineMapInfo, ITileProvider>>() {
                                        @Override
                                        public Pair<SavedOnlineMapInfo, ITileProvider> call(OnlineMapInfo onlineMapInfo) {
                                            SavedOnlineMapInfo mapInfo = new SavedOnlineMapInfo(onlineMapInfo, apiModel);
                                            ITileProvider provider = onlineMapInfo.canBePartOfHybridMap() ?
                                                    new HybridTileProvider(onlineMapInfo) :
                                                    new SavedOnlineRegionTileProvider(mapInfo);
                                            return new Pair<>(mapInfo, provider);
                                        }
                                    });
                        }
                    })
                    .flatMap(new Func1<Pair<SavedOnlineMapInfo, ITileProvider>, Observable<Pair<Bitmap, Boolean>>>() {
                        @Override
                        public Observable<Pair<Bitmap, Boolean>> call(Pair<SavedOnlineMapInfo, ITileProvider> savedMapAndProvider) {
                            if (savedMapAndProvider == null) return Observable.just(null);
                            SavedOnlineMapInfo savedOnlineMap = savedMapAndProvider.first;
                            ITileProvider tileProvider = savedMapAndProvider.second;
                            return MapPreviewUtils.getPreviewImage(
                                    savedOnlineMap.getBounds().multiply(1.2, 1.2),
                                    tileProvider,
                                    new SimpleOverlayProvider(),
                                    width,
                                    height,
                                    -1,
                                    false,
                                    request.cancelIndicator);
                        }
                    });
        }
        // map preview
        else if (uri.getAuthority().equals("mappreview_vrc")) {
            if (path.length < 4) {
                return null;
            }

            String mapName;
            try {
                // The map file name is URL-encoded in the path, so for example "My%20Map" is
                // decoded as UTF-8 to "My Map".
                mapName = URLDecoder.decode(path[3], "utf-8");
            } catch (UnsupportedEncodingException exception) {
                return null;
            }

            // get the map object - potentially dangerous in terms of threads
            VRMapPart map = VRApplication.getApp().getMapController().getMapByFilenameBlocking(mapName);

            // Map not available
            if (map == null) {
                return null;
            }

            // Show the map as-is with it's bounds
            VRCoordinateRect zoom = map.getCoordinateBounds();

            // zoom bounds are passed in the request if available
            String zoomString = androidUri.getQueryParameter("zoom");
            // An optional "zoom" query value scales the map's bounds in both directions, for
            // example "?zoom=0.5". A value that cannot be parsed is logged and ignored, leaving
            // the map's own bounds.
            if (zoomString != null) {
                try {
                    double zoomDouble = Double.parseDouble(zoomString);
                    zoom = zoom.multiply(zoomDouble, zoomDouble);
                } catch (NumberFormatException exception) {
                    exception.printStackTrace();
                }
            }

            result = MapPreviewUtils.getPreviewImage(map, null, zoom, width, height, true, false, request.cancelIndicator);
        }

        // Each recognised kind produces an observable of bitmap pairs, which is turned into PNG
        // bytes. An unrecognised authority leaves the result null, and null is returned.
        return result != null ? result.map(toPngBytes) : null;
    }

    /**
     * Bridges OkHttp's asynchronous callback into an Observable through a PublishSubject. The URL
     * is first passed through rewriteUrlToHttps, and a malformed URL emits null instead of an
     * error.
     */
    private Observable<byte[]> loadImageFromNetwork(final BitmapRequest request) {
        final PublishSubject<byte[]> imageData = PublishSubject.create();

        final Request.Builder reqBuilder = new Request.Builder();
        try {
            reqBuilder.url(MiscUtils.rewriteUrlToHttps(new URL(request.url)));
        } catch (MalformedURLException e) {
            return Observable.just(null);
        }

        final Call call = OkHttpClientProvider.getOkHttpClient().newCall(reqBuilder.build());
        // Stored on the request so that BitmapRequest.cancel can abort the download.
        request.call = call;
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // A failure, including one caused by cancel, emits null and completes. Downstream
                // therefore sees a miss rather than an error.
                imageData.onNext(null);
                imageData.onCompleted();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // got a bytearray response, check if it is an image or not
                if (response.header("Content-Type", "").startsWith("image")) {
                    byte[] data = null;
                    try {
                        data = response.body().bytes();
                    } catch (IOException e) {
                        // A body that cannot be read is reported as null, like a network failure.
                        data = null;
                    }
                    imageData.onNext(data);
                } else {
                    try {
                        // Closes the unused body so the connection is released. Any failure while
                        // closing is ignored.
                        response.body().close();
                    } catch (Exception ignored) {
                    }
                    // not an image, invalid server response
                    imageData.onNext(null);
                }
                // Completes after exactly one emission, for both image and non-image responses.
                imageData.onCompleted();
            }
        });

        return imageData;
    }

    /**
     * Returns the shared cache itself, so anything stored through it is visible to every load made
     * by this service.
     */
    public CacheService getCache() {
        return mCache;
    }

    /**
     * Carries the URL being loaded and the cancellation state. The call field is set only by the
     * network path.
     */
    public static class BitmapRequest {

        public String url;
        private Call call;
        /**
         * This same indicator is handed to the preview renderers, so cancelling the request also
         * reaches the rendering work.
         */
        private CancelIndicator cancelIndicator = new CancelIndicator();

        public BitmapRequest(String url) {
            this.url = url;
        }

        public boolean isCancelled() {
            return cancelIndicator.isCancelled();
        }

        /**
         * Sets the cancel flag first, so every stage that checks isCancelled sees it. The HTTP
         * call is then cancelled on the computation scheduler rather than the caller's thread. The
         * field is cleared afterwards, so a second cancel schedules nothing.
         */
        public void cancel() {
            // Copied into a local so that the scheduled action keeps hold of the call after the
            // field is set to null.
            final Call cancelCall = call;
            cancelIndicator.cancel();
            if (cancelCall != null) {
                Observable.just(cancelCall).subscribeOn(Schedulers.computation())
                        .subscribe(new Action1<Call>() {
                            @Override
                            public void call(Call call) {
                                call.cancel();
                            }
                        });
                call = null;
            }
        }
    }
}
