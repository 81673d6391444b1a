package com.normetia.viewranger.ui.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;

import com.normetia.viewranger.android.R;
import com.normetia.viewranger.android.VRApplication;
import com.squareup.pollexor.Thumbor;
import com.squareup.pollexor.ThumborUrlBuilder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Image helpers: Thumbor URLs for remote images, vector drawables as bitmaps and the scaling and
 * JPEG compression of image files before they are uploaded or cached.
 */
public class ImageUtils {

    private static Thumbor sThumbor;

    /**
     * The image server, read once from the thumborServerUrl string.
     */
    private static synchronized Thumbor getThumbor() {
        if (sThumbor == null) {
            sThumbor = Thumbor.create(VRApplication.getAppContext().getString(R.string.thumborServerUrl));
        }
        return sThumbor;
    }

    /**
     * A Thumbor URL builder for a remote image; the caller adds the resize and filters.
     */
    public static ThumborUrlBuilder getImageUrlBuilder(String url) {
        return getThumbor().buildImage(url);
    }

    /**
     * A Thumbor URL builder for a user's own photo (track photos), which may carry a query string.
     */
    public static ThumborUrlBuilder getImageUrlBuilder2(String url) {
        return getThumbor().buildImage(url);
    }

    /**
     * A Thumbor URL builder that scales the image to the given width and keeps its proportions.
     */
    public static ThumborUrlBuilder getImageUrlBuilderFitInWidth(String url, int width) {
        ThumborUrlBuilder builder = getImageUrlBuilder(url);
        builder.resize(width, 0);
        builder.fitIn();
        return builder;
    }

    /**
     * Draws a (vector) drawable into a bitmap of its own size.
     */
    public static Bitmap getBitmapFromVectorDrawable(Context context, int drawableId) {
        Drawable drawable = ContextCompat.getDrawable(context, drawableId);
        return drawableToBitmap(drawable, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
    }

    /**
     * Draws a (vector) drawable into a square bitmap of the given size in pixels.
     */
    public static Bitmap getBitmapFromVectorDrawable(Context context, int drawableId, int size) {
        Drawable drawable = ContextCompat.getDrawable(context, drawableId);
        return drawableToBitmap(drawable, size, size);
    }

    private static Bitmap drawableToBitmap(Drawable drawable, int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, width), Math.max(1, height), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    /**
     * Scales an image file down to fit maxWidth x maxHeight (a value of 0 or less leaves that side
     * free) and writes it as a JPEG. With maxBytes above 0 the quality is lowered step by step until
     * the file fits.
     *
     * @return true when the destination file was written.
     */
    public static boolean compressImageFile(File source, File destination, int maxWidth, int maxHeight,
                                            int maxBytes, int quality) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(source.getAbsolutePath(), bounds);
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            return false;
        }

        float scale = 1f;
        if (maxWidth > 0 && bounds.outWidth > maxWidth) {
            scale = Math.min(scale, (float) maxWidth / bounds.outWidth);
        }
        if (maxHeight > 0 && bounds.outHeight > maxHeight) {
            scale = Math.min(scale, (float) maxHeight / bounds.outHeight);
        }

        // Decode at the largest power of two that stays above the target size, then scale exactly.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        while (bounds.outWidth / (options.inSampleSize * 2) >= bounds.outWidth * scale
                && bounds.outHeight / (options.inSampleSize * 2) >= bounds.outHeight * scale) {
            options.inSampleSize *= 2;
        }
        Bitmap bitmap = BitmapFactory.decodeFile(source.getAbsolutePath(), options);
        if (bitmap == null) {
            return false;
        }
        int width = Math.max(1, Math.round(bounds.outWidth * scale));
        int height = Math.max(1, Math.round(bounds.outHeight * scale));
        if (bitmap.getWidth() != width || bitmap.getHeight() != height) {
            Bitmap scaled = Bitmap.createScaledBitmap(bitmap, width, height, true);
            if (scaled != bitmap) {
                bitmap.recycle();
                bitmap = scaled;
            }
        }

        try {
            int q = quality;
            while (true) {
                writeJpeg(bitmap, destination, q);
                if (maxBytes <= 0 || destination.length() <= maxBytes || q <= 10) {
                    break;
                }
                q -= 10;
            }
            return destination.length() > 0;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            bitmap.recycle();
        }
    }

    private static void writeJpeg(Bitmap bitmap, File destination, int quality) throws IOException {
        File parent = destination.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        OutputStream out = new FileOutputStream(destination);
        try {
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
        } finally {
            out.close();
        }
    }
}
