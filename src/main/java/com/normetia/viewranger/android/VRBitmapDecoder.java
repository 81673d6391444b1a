/*
 * Static helpers that decode bitmaps from resources, files and raw resources, and that pick a
 * sample size by reading only an image's bounds. The decode helpers catch Throwable, so any
 * failure, out-of-memory errors included, comes back as null instead of an exception.
 */
package com.normetia.viewranger.android;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.InputStream;

/**
 *         Utility class to handle decoding Bitmaps from resources, files etc. 
 */
@Deprecated
public class VRBitmapDecoder {

	public static Bitmap decode(final Context context, final int resourceId,
			final BitmapFactory.Options options) {
		Bitmap bitmap = null;
		try {
			bitmap = BitmapFactory.decodeResource(context.getResources(),
					resourceId, options);
		} catch (Throwable e) {
		}

		return bitmap;
	}

	public static Bitmap decode(final String filePath) {
		return decode(filePath, null);
	}

	public static Bitmap decode(final String filePath,
			final BitmapFactory.Options options) {
		Bitmap bitmap = null;
		try {
			bitmap = BitmapFactory.decodeFile(filePath, options);
		} catch (Throwable e) {
		}

		return bitmap;
	}

	public static Bitmap decodeRawResource(final Context context, final int rawResource,
			final BitmapFactory.Options options) {
		Bitmap bitmap = null;
		try {
			InputStream rawStream = context.getResources().openRawResource(rawResource);
			bitmap = BitmapFactory.decodeStream(rawStream, null, options);
		} catch (Throwable e) {
		}

		return bitmap;
	}

	/**
	 * Returns 1 when maxImgWH is 2 or less; the file variant below uses 1 or less as its cut-off.
	 * A failure while reading the bounds keeps whatever sample size was reached.
	 */
	public static int getSampleSize(final Context context,
			final int resourceId, final int maxImgWH) {
		if (maxImgWH <= 2) {
			return 1;
		}

		int sampleSize = 1;

		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory
					.decodeResource(context.getResources(), resourceId, options);

			int imgWidth = options.outWidth;
			int imgHeight = options.outHeight;
			// Each halving of the longer side adds one to the sample size, until that side fits.
			// For 1600×1200 with maxImgWH 500, the sides halve to 800 and then 400, giving 3.
			while (Math.max(imgWidth, imgHeight) > maxImgWH) {
				sampleSize++;
				imgWidth = imgWidth / 2;
				imgHeight = imgHeight / 2;
			}
		} catch (Exception e) {
		}

		return sampleSize;
	}

	public static int getSampleSize(final String filePath,
			final int maxImgWH) {
		if (maxImgWH <= 1) {
			return 1;
		}

		int sampleSize = 1;

		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(filePath, options);

			int imgWidth = options.outWidth;
			int imgHeight = options.outHeight;
			// Same loop as the resource variant, but it reads the bounds from the file path.
			while (Math.max(imgWidth, imgHeight) > maxImgWH) {
				sampleSize++;
				imgWidth = imgWidth / 2;
				imgHeight = imgHeight / 2;
			}
		} catch (Exception e) {
		}

		return sampleSize;
	}
}
