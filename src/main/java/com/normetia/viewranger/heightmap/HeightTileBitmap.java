/*
 * Height tile backed by an RGB_565 bitmap whose 16-bit pixels encode heights, paired with a JSON
 * metadata entry. Both loaders look in a zip for entries named after the tile, name.info and
 * name.img, and build a tile only when both decode. createFromZip streams a zip in any entry
 * order, while fromZip opens a zip file on the disk scheduler and emits the tile or null. The
 * pixel decoder turns each pixel back into metres for HeightTile's lookups.
 */
package com.normetia.viewranger.heightmap;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;

import com.normetia.viewranger.ui.utils.VRSchedulers;
import com.normetia.viewranger.utils.ZipUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import org.json.JSONObject;

import rx.Observable;
import rx.Subscriber;

public class HeightTileBitmap extends HeightTile {

    private Bitmap mBitmap;

    public HeightTileBitmap(String name, double minLat, double minLon) {
        super(name, minLat, minLon);
    }

    /**
     * Scans every entry once, so the two entries may come in either order; returns null if either
     * is absent or fails to decode or an I/O error occurs, and closes the stream in every case.
     */
    public static HeightTileBitmap createFromZip(InputStream inputStream, String name, double minLat, double minLon) {
        Bitmap heightBitmap = null;
        JSONObject metadata = null;
        ZipInputStream zipInputStream = new ZipInputStream(inputStream);

        try {
            ZipEntry entry = null;
            while ((entry = zipInputStream.getNextEntry()) != null) {
                String zipEntryName = entry.getName();
                if (zipEntryName.equals(name + ".info")) {
                    metadata = HeightTile.readInfoFromInputStream(zipInputStream);
                } else if (zipEntryName.equals(name + ".img")) {
                    heightBitmap = readHeightBitmapFromInputStream(zipInputStream);
                }
                zipInputStream.closeEntry();
            }
            if (heightBitmap != null && metadata != null) {
                HeightTileBitmap tile = new HeightTileBitmap(name, minLat, minLon);
                tile.setMetadataFromJson(metadata);
                tile.setBitmap(heightBitmap);
                return tile;
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                zipInputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * RGB_565 keeps the 16-bit stored value in each pixel, and disabling dithering,
     * premultiplication and density scaling keeps decoded pixels equal to the stored ones, which
     * the height decoding depends on.
     */
    private static Bitmap readHeightBitmapFromInputStream(InputStream inputStream) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            options.inPremultiplied = false;
        }
        options.inDither = false;
        options.inScaled = false;
        options.inPreferQualityOverSpeed = true;


        return BitmapFactory.decodeStream(inputStream, null, options);
    }

    private void setBitmap(Bitmap bitmap) {
        mBitmap = bitmap;
    }

    /**
     * The image is only read once the metadata has parsed; missing entries or I/O failures emit
     * null followed by completion rather than an error, so subscribers must check for null.
     */
    public static Observable<HeightTileBitmap> fromZip(File zipFile, final String name, final double minLatitude, final double minLongitude) {
        return Observable.create(new Observable.OnSubscribe<HeightTileBitmap>() {
            @Override
            public void call(Subscriber<? super HeightTileBitmap> subscriber) {
                JSONObject metadata = null;
                Bitmap bitmap = null;
                ZipFile zip = null;
                try {
                    zip = new ZipFile(zipFile);
                    InputStream inputStream = ZipUtils.getInputStreamFromZip(zip, name + ".info");
                    if (inputStream != null) {
                        metadata = HeightTile.readInfoFromInputStream(inputStream);
                    }

                    if (metadata != null) {
                        inputStream = ZipUtils.getInputStreamFromZip(zip, name + ".img");
                        if (inputStream != null) {
                            bitmap = readHeightBitmapFromInputStream(inputStream);
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    if (zip != null) {
                        try {
                            // closing the zip file also closes the entry streams opened from it
                            zip.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }

                if (metadata != null && bitmap != null) {
                    HeightTileBitmap tile = new HeightTileBitmap(name, minLatitude, minLongitude);
                    tile.setMetadataFromJson(metadata);
                    tile.setBitmap(bitmap);
                    subscriber.onNext(tile);
                } else {
                    subscriber.onNext(null);
                }
                subscriber.onCompleted();
            }
        }).subscribeOn(VRSchedulers.disk());
    }

    /**
     * Grid size is the bitmap size, so setBitmap must have run first, as both factories ensure.
     */
    @Override
    protected int getNativeHeight() {
        return mBitmap.getHeight();
    }

    @Override
    protected int getNativeWidth() {
        return mBitmap.getWidth();
    }

    @Override
    protected double getHeightFromInternalGrid(int x, int y) {
        // Only upper bounds are checked here; HeightTile's lookups reject negative indices before
        // calling.
        if (x < mBitmap.getWidth() && y < mBitmap.getHeight()) {
            int colour = mBitmap.getPixel(x, y);

            final int mask_r = 0xf80000;
            final int mask_g = 0xfc00;
            final int mask_b = 0xf8;
            // The 5-6-5 channel bits are shifted back into one 16-bit value: red into bits 11-15,
            // green into bits 5-10 and blue into bits 0-4.
            int r = (colour & mask_r) >> 8;
            int g = (colour & mask_g) >> 5;
            int b = (colour & mask_b) >> 3;
            int readHeightValue = r | g | b;
            // Zero marks a blank cell; otherwise a stored 10400, for example, decodes to (10400 -
            // 10000) / 4 = 100 metres, and 9600 to -100 metres.
            if (readHeightValue == 0) {
                //blank (no height data)
                return Double.NaN;
            }
            // stored value is offset by 10000 in quarter-metre units
            return (readHeightValue - 10000.0) / 4.0;
        } else {
            return Double.NaN;
        }
    }
}
