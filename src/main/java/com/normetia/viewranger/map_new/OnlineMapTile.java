/*
 * Loads one online map tile as a bitmap, first from a file cache and otherwise over HTTP. The
 * tile's y counts rows from the opposite edge to the server and cache row, so ty = yTiles(step) -
 * y - 1 is used for the cache path and the URL. The unflipped y still feeds the coordinate used
 * for the latitude and longitude placeholders. A network load emits the tile with its bitmap set,
 * or null on failure, then completes. A successful download is then written to the cache at
 * cacheDir/layerId/step/x/ty.
 */
package com.normetia.viewranger.map_new;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.normetia.viewranger.CancelIndicator;
import com.normetia.viewranger.VRCoordinate;
import com.normetia.viewranger.android.VRApplication;
import com.normetia.viewranger.map.MapTile;
import com.normetia.viewranger.map.VROnlineMapLayer;
import com.normetia.viewranger.map_new.providers.OnlineTileProvider;
import com.normetia.viewranger.network.OkHttpClientProvider;
import com.normetia.viewranger.settings.DebugSettings;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import okhttp3.Request;
import okhttp3.Response;

import rx.Observable;
import rx.Subscriber;

public class OnlineMapTile extends MapTile {

    private CancelIndicator mCancelIndicator;

    public OnlineMapTile(int x, int y, int step, int tileSizePx, CancelIndicator cancelIndicator) {
        super( null, x, y, step, tileSizePx );
        mCancelIndicator = cancelIndicator;
    }

    public boolean loadFromCache(OnlineTileProvider mapLayer) {

        if (DebugSettings.getInstance().isCacheDisabled()) {
            return false;
        }

        int tx = x;
        // Rows are flipped for the cache: with 8 rows at this step, y = 0 reads row 7.
        int ty = (int)mapLayer.getYTiles(step) - y -1;
        String cacheFileName = createFileName(mapLayer, step, tx, ty);
        if (cacheFileName == null) {
            //Cache disabled
            return false;
        }

        File file = new File(cacheFileName);
        if (file.exists()) {

            final BitmapFactory.Options options = new BitmapFactory.Options();
            // RGB_565 decodes at two bytes per pixel with no alpha channel.
            options.inPreferredConfig = Bitmap.Config.RGB_565;

            try {
                Bitmap bitmap = BitmapFactory.decodeFile(cacheFileName, options);
                if (bitmap != null) {
                    setBitmap( bitmap );
                    return true;
                }
            } catch (OutOfMemoryError e) {
                // The error is rethrown with the file name and size appended, keeping the original
                // stack trace.
                OutOfMemoryError betterE = new OutOfMemoryError(e.getMessage() + "; filename: " + cacheFileName + "; file size: " + file.length());
                betterE.setStackTrace(e.getStackTrace());
                throw betterE;
            }
        }

        return false;
    }

    /**
     * y must already be the flipped row. Any failure is only printed, so a tile that cannot be
     * written is simply not cached.
     */
    private void saveToCache(OnlineTileProvider mapLayer, Bitmap bitmap, int step, int x, int y){

        try{
            String cacheFileName = createFileName(mapLayer, step, x, y);
            //Cache disabled
            if (cacheFileName == null) {
                return;
            }

            File file = new File(cacheFileName);
            File parent = file.getParentFile();
            // The result of mkdirs is not checked; if the directories are missing, the
            // FileOutputStream below throws, and the catch handles it.
            parent.mkdirs();

            FileOutputStream out = new FileOutputStream(cacheFileName);
            try {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            } finally {
                out.close();
            }

            // The map controller is told of the new file along with the layer, the step and the
            // tile size at step 0.
            VRApplication.getApp().getMapController().addedFileToCache(mapLayer.layerId, step, mapLayer.getTileSizePx(0));

        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /** Returns Observable which emits this OnlineMapTile on success and null if the download failed */
    public Observable<OnlineMapTile> loadFromNetwork(final OnlineTileProvider mapLayer, final CancelIndicator cancelIndicator) {
        return Observable.create(new Observable.OnSubscribe<OnlineMapTile>() {
            @Override
            public void call(Subscriber<? super OnlineMapTile> subscriber) {
                // Cancellation is checked before and after the download. A cancelled load
                // completes without emitting, unlike a failed download, which emits null.
                if (cancelIndicator != null && cancelIndicator.isCancelled()) {
                    subscriber.onCompleted();
                    return;
                }

                int ty = (int) mapLayer.getYTiles(step) - y - 1;
                // A negative column, or a y at or past the row count (which makes ty negative),
                // completes without emitting anything.
                if (x < 0 || ty < 0) {
                    subscriber.onCompleted();
                    return;
                }
                if (y < 0 || x < 0) {
                    subscriber.onCompleted();
                    return;
                }

                String urlString = getTileUrl(mapLayer, x, y, step);

                Bitmap bitmap = getBitmapFromURL(urlString);

                if (cancelIndicator != null && cancelIndicator.isCancelled()) {
                    subscriber.onCompleted();
                    return;
                }

                if (bitmap != null) {
                    setBitmap( bitmap );
                    subscriber.onNext(OnlineMapTile.this);
                    // The subscriber gets the tile before the cache write, which then runs on the
                    // same thread as the download.
                    saveToCache(mapLayer, bitmap, step, x, ty);
                } else {
                    subscriber.onNext(null);
                }
                subscriber.onCompleted();
            }
        });
    }

    /**
     * Returns null on an IOException or any status other than 200. decodeStream also returns null
     * for data it cannot decode. The body is closed in the finally block on both paths.
     */
    private Bitmap getBitmapFromURL(String src) {
        try {
            Request request = new Request.Builder().url(src).build();

            Response response = OkHttpClientProvider.getOkHttpClient().newCall(request).execute();
            try {

            final BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = Bitmap.Config.RGB_565;

            if (response.isSuccessful() && response.code() == 200) {
                Bitmap bitmap = BitmapFactory.decodeStream(response.body().byteStream(), null, options);
                return bitmap;
            }
            } finally {
                response.body().close();
            }
        } catch (IOException e) {
        }

        return null;
    }

    public String createFileName(OnlineTileProvider mapLayer, int step, int x, int y){
        File cacheDir = VROnlineMapLayer.getCacheDir();
        if (cacheDir == null) {
            //Cache disabled
            return null;
        }

        // Layer 5, step 12, x 2048 and ty 1361 give cacheDir/5/12/2048/1361, with no file
        // extension.
        return cacheDir.getAbsolutePath()+"/"+mapLayer.layerId+"/"+step+"/"+x+"/"+y;
    }

    private String getTileUrl(OnlineTileProvider mapLayer, int x, int y, int step){

        int ty = (int)mapLayer.getYTiles(step)-y-1;
        // The tile centre, found by adding 0.5 to both indices, supplies the latitude and
        // longitude for the %VRL and %VRM placeholders.
        VRCoordinate coordinate = mapLayer.coordinateFromTileCoordinate( x + 0.5f, y + 0.5f, step);

        return getTileUrl(mapLayer.baseUrl, x, ty, step, coordinate.getLatitude(), coordinate.getLongitude(), mapLayer.getTileSizePx(0));
    }

    /**
     * Fills both placeholder styles, {z}/{x}/{y} and the %VR codes for step, column, row,
     * latitude, longitude and tile size; placeholders absent from baseUrl are left alone. For
     * example, "/{z}/{x}/{y}.png" with step 3, x 4 and y 2 becomes "/3/4/2.png".
     */
    public static String getTileUrl(String baseUrl, int x, int y, int step, double lat, double lon, int tileSize){
        return baseUrl
                .replace("{z}",""+step)
                .replace("{x}",""+x)
                .replace("{y}",""+y)

                .replace("%VRZ",""+step)
                .replace("%VRI",""+x)
                .replace("%VRJ",""+y)
                .replace("%VRL",""+lat)
                .replace("%VRM",""+lon)
                .replace("%VRS",""+tileSize)
                ;
    }
}
