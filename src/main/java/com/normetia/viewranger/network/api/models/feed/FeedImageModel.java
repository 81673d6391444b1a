/*
 * Describes an image on a feed card: its URL, a fallback solid color, a nested placeholder image,
 * an action string and an app icon. It also builds a rounded single-color drawable sized to the
 * caller's dimensions. The nested placeholder is another FeedImageModel, so image specs can chain.
 */
package com.normetia.viewranger.network.api.models.feed;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;

import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;

import com.normetia.viewranger.ui.utils.ScreenUtils;

public class FeedImageModel {

    private String url;
    private String contentScaleMode;
    private FeedImageModel placeholder;
    private Size fixedSize;
    private String shape;
    private String solidColor;
    private String action;
    private String appIcon;

    public String getImageUrl() {
        return this.url;
    }

    public String getSolidColor() {
        return this.solidColor == null ? null : this.solidColor;
    }

    public FeedImageModel getPlaceHolder() {
        return this.placeholder;
    }

    public String getAction() {
        return this.action;
    }

    public String getAppIcon() {
        return appIcon;
    }


    public static class Size {
        private int widthPts;

        private int heightPts;
    }

    /**
     * Fills an rWidth by rHeight ARGB_8888 bitmap with one color, then wraps it in a
     * RoundedBitmapDrawable with a corner radius of ScreenUtils.dp(4); the instance's own fields
     * are not read.
     */
    public Drawable getPlaceholderDrawable(Context context, int rWidth, int rHeight, String color){
        Bitmap drawBitmap = Bitmap.createBitmap(rWidth, rHeight, Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(drawBitmap);
        Paint paint = new Paint();
        // The first two characters of color are dropped and "#" is prefixed, so "0xFF3366" becomes
        // "#FF3366" for Color.parseColor; a string shorter than two characters makes substring
        // throw.
        paint.setColor(Color.parseColor("#" + color.substring(2)));
        canvas.drawRect(0, 0, rWidth, rHeight, paint);

        RoundedBitmapDrawable roundedBitmapDrawable = RoundedBitmapDrawableFactory.create(context.getResources(), drawBitmap);
        roundedBitmapDrawable.setCornerRadius(ScreenUtils.dp(4));
        return roundedBitmapDrawable;
    }
}
