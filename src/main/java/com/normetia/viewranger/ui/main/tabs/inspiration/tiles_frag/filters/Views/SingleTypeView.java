/*
 * Draws one activity-category icon, tinted white on an accent circle when active and tinted grey
 * otherwise. The category constructor first loads a bundled icon from the app assets by category
 * id, then requests a remote icon sized to the view and replaces the bitmap when it arrives.
 * setActive changes the state and redraws.
 */
package com.normetia.viewranger.ui.main.tabs.inspiration.tiles_frag.filters.Views;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.os.Build;
import android.view.View;

import com.normetia.viewranger.android.R;
import com.normetia.viewranger.network.api.ImageService;
import com.normetia.viewranger.network.api.models.route.RouteCategory;
import com.normetia.viewranger.ui.utils.ImageUtils;
import com.normetia.viewranger.ui.utils.ViewHelper;
import com.squareup.pollexor.ThumborUrlBuilder;

import java.io.InputStream;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;

public class SingleTypeView extends View {
    private Bitmap bitmap;
    /**
     * SRC_ATOP keeps the icon's alpha and replaces its colour, so each icon becomes a
     * single-colour silhouette.
     */
    private PorterDuffColorFilter whiteFilter = new PorterDuffColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
    private PorterDuffColorFilter grayFilter = new PorterDuffColorFilter(-9079435, PorterDuff.Mode.SRC_ATOP);
    private Paint paint;
    private int accentColor;
    private RouteCategory category;
    private boolean active;

    /**
     * Sets up painting only; without a category there is no icon to draw, so only the active
     * circle can appear.
     */
    public SingleTypeView(Context context) {
        super(context);
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        accentColor = context.getResources().getColor(R.color.accentBlue);
    }

    public SingleTypeView(final Context context, final RouteCategory category) {
        this(context);
        this.category = category;
        AssetManager assets = context.getAssets();
        try {
            // Bundled icons are named by category id, for example activity_icons/12.png; if none
            // exists, bitmap stays null until the remote icon loads.
            InputStream inputStream = assets.open("activity_icons/" + this.category.getId() + ".png");
            bitmap = BitmapFactory.decodeStream(inputStream);
        } catch (Exception e) {
            // no bundled icon; the remote one is loaded below
        }

        if (Build.VERSION.SDK_INT < 17) {
            setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
        ViewHelper.getOnceTreeObservable(this).subscribe(new Action1<Void>() {
            @Override
            public void call(Void aVoid) {
                // The URL is sized from getWidth and getHeight, so this needs to run after the
                // view has been laid out.
                ThumborUrlBuilder builder = ImageUtils.getImageUrlBuilder(category.getIcon());
                builder.resize(getWidth(), getHeight());
                builder.smart();
                // The WEBP format filter is requested only on API level 17 and above.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    builder.filter(ThumborUrlBuilder.format(ThumborUrlBuilder.ImageFormat.WEBP));
                }
                String url = builder.toUrl();
                ImageService.getService().loadBitmap(url)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Action1<Bitmap>() {
                            @Override
                            public void call(Bitmap bitmap) {
                                // A successful remote icon replaces the bundled one; on error the
                                // current bitmap is kept.
                                if (bitmap != null) {
                                    SingleTypeView.this.bitmap = bitmap;
                                    invalidate();
                                }
                            }
                        }, new Action1<Throwable>() {
                            @Override
                            public void call(Throwable throwable) {
                            }
                        });
            }
        });
    }

    @Override
    protected void onDraw(Canvas canvas) {
        paint.reset();
        paint.setStyle(Paint.Style.FILL);

        if (active) {
            paint.setColor(accentColor);
            // The circle's radius is half the height, so it fills a square view.
            canvas.drawCircle(getWidth() / 2, getHeight() / 2, getHeight() / 2, paint);
        }

        if (!active) {
            paint.setColorFilter(grayFilter);
        } else {
            paint.setColorFilter(whiteFilter);
        }

        int size = (int) (getHeight() * 0.8f);
        // For a 100 pixel square, size is 80 and offset 20, so the icon is drawn from 20 to 80, a
        // 60 pixel square centred in the view.
        int offset = getWidth() - size;
        if (bitmap != null) {
            paint.setAntiAlias(true);
            paint.setFilterBitmap(true);
            paint.setDither(true);
            canvas.drawBitmap(bitmap, new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()), new Rect(offset, offset, size, size), paint);
        }
    }

    /**
     * Callers set the initial state from the selection and toggle it on each tap.
     */
    public void setActive(boolean active) {
        this.active = active;
        invalidate();
    }
}
