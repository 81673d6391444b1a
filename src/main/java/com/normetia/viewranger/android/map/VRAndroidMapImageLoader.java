/*
 * Decodes map tile images into Android bitmaps. One overload turns the raw bytes of a map part
 * tile into a VRMapSubTile. The other decodes an online tile's file and stores the bitmap on the
 * VROnlineMapTile. Both first read only the image bounds, use them to choose the subsampling
 * factor, then decode in RGB_565. Each catches OutOfMemoryError, so a failed decode ends in null
 * or false instead of propagating.
 */
package com.normetia.viewranger.android.map;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.normetia.util.VRDebug;
import com.normetia.viewranger.map.VRMapController;
import com.normetia.viewranger.map.VRMapImageLoader;
import com.normetia.viewranger.map.VRMapPart;
import com.normetia.viewranger.map.VRMapSubTile;
import com.normetia.viewranger.map.VROnlineMapTile;

public class VRAndroidMapImageLoader
    extends VRMapImageLoader
{


    public VRAndroidMapImageLoader(VRMapController mapController)
    {
        super(mapController);
    }


    /**
     * Returns null when data is null, when decoding fails or runs out of memory, or when map_part
     * is null; tileX and tileY are not read.
     */
    @Override
    protected VRMapSubTile decodeImage(VRMapPart map_part,int tileX, int tileY,
                                          int zoom, byte[] data, int load_scale,
                                          byte draw_flags)
    {
        VRMapSubTile tile = null;
        if(data == null) {
            return null;
        }
        VRMapPart my_map_part = map_part;
        int my_zoom = zoom;
        byte[] my_data = data;
        int my_load_scale = load_scale;
        byte my_draw_flags = draw_flags;

        BitmapFactory.Options opts = new BitmapFactory.Options();
        // Bounds-only pass: fills outWidth and outHeight without allocating pixel memory.
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(
            my_data, 0,
            my_data.length, opts);
        // Subsampling is used only when load_scale divides both sides exactly: 256x256 with
        // load_scale 2 decodes at 128x128, while 255x256 decodes at full size; load_scale 0 makes
        // the modulo throw ArithmeticException.
        boolean my_needs_scale = (opts.outHeight % load_scale !=0 || opts.outWidth % load_scale !=0);

        BitmapFactory.Options opts2 = new BitmapFactory.Options();
        if(!my_needs_scale)
        {
            opts2.inSampleSize = my_load_scale;
        }
        // RGB_565 stores two bytes per pixel and no alpha, halving memory against ARGB_8888.
        opts2.inPreferredConfig = Bitmap.Config.RGB_565;


        Bitmap bitmap = null;
        try {
            // Cause device memory errors here
            bitmap = BitmapFactory.decodeByteArray(
                my_data, 0,
                my_data.length, opts2);
        } catch(OutOfMemoryError oome) {
            VRDebug.logError("Out of memory decoding " + map_part.getTitle() + ":\n" + oome.toString());
        }
        if(my_map_part != null && bitmap != null) {
            tile = new VRMapSubTile(bitmap, my_zoom, my_draw_flags);
        }

        return tile;
    }


    /**
     * Returns true only when a bitmap was produced and stored on mapImage; tileX, tileY, zoom and
     * tileSize are not read.
     */
    @Override
    protected boolean decodeImage(VROnlineMapTile mapImage, int tileX, int tileY,
            int zoom, int scale, String filename, int tileSize)
    {
        VROnlineMapTile my_mapImage = mapImage;
        if(my_mapImage == null) {
            return false;
        }


        int my_load_scale = scale;

        if(my_mapImage.isOnRetry()) {
            // retried tiles are decoded like any other tile
        }

        BitmapFactory.Options opts;
        Bitmap bitmap;
        opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;

        try {
            // decodeFile returns null for a missing or undecodable file, so that case ends with
            // false rather than an exception.
            BitmapFactory.decodeFile(filename, opts);
            int size_h = opts.outHeight;
            int size_w = opts.outWidth;

            // A scale of 0 throws ArithmeticException here; it is not caught by the
            // OutOfMemoryError handler.
            boolean needs_scale = size_h % my_load_scale != 0 || size_w % my_load_scale != 0;

            BitmapFactory.Options opts2 = new BitmapFactory.Options();
            if(!needs_scale) {
                opts2.inSampleSize = my_load_scale;
            } else {
                opts2.inSampleSize = my_load_scale;
            }
            opts2.inPurgeable = true;
            opts2.inPreferredConfig = Bitmap.Config.RGB_565;

            // Cause device memory errors here
            bitmap = BitmapFactory.decodeFile(filename, opts2);
        } catch(OutOfMemoryError oome) {
            // Reset explicitly, since the error may be thrown before bitmap was assigned.
            bitmap = null;
            VRDebug.logError("Out of memory decoding " + mapImage.getFileName() + ":\n" + oome.toString());
        }

        if(bitmap != null) {
            my_mapImage.setBitmap(bitmap);
            return true;
        } else {
            return false;
        }
    }
}
