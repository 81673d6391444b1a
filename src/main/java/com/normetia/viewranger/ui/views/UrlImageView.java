/*
 * Shows remote images in an AppCompatImageView. It builds resized Thumbor URLs, reuses bitmaps
 * from BitmapMemoryCache, and otherwise hands a BitmapRequest to ImageService while tracking which
 * URL is loading and which is shown. Setting a bitmap, drawable or resource directly cancels any
 * pending request and drops that URL state. A set of key views can suspend display: while the set
 * is non-empty the image is cleared and its URL parked, and emptying the set through restoreImage
 * or reattachment reloads it. An optional aspect ratio shapes both measurement and requested
 * sizes, and drawing can be clipped to rounded corners.
 */
package com.normetia.viewranger.ui.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatImageView;

import com.normetia.viewranger.android.R;
import com.normetia.viewranger.network.api.ImageService;
import com.normetia.viewranger.ui.utils.ImageUtils;
import com.normetia.viewranger.ui.utils.MemorySavingUtils;
import com.normetia.viewranger.ui.utils.ScreenUtils;
import com.normetia.viewranger.utils.BitmapMemoryCache;
import com.squareup.pollexor.ThumborUrlBuilder;

import java.util.HashSet;
import java.util.Set;

public class UrlImageView extends AppCompatImageView {

    public interface OnImageChangedListener {
        void onImageChanged();
    }

    /**
     * NaN means no ratio; every use checks Float.isNaN first, so the ratio only takes effect once
     * setAspectRatio supplies a number.
     */
    private float mAspectRatio = Float.NaN;

    /**
     * The request currently tracked as in flight, or null when none is.
     */
    private ImageService.BitmapRequest mLoading = null;
    /**
     * URL of the bitmap now on screen, used to skip reloading the same URL.
     */
    private String mUrlDisplaying = null;
    /**
     * URL parked while memory saving is active, reloaded by restoreImage once no key views remain.
     */
    private String mUrlSavedMemory = null;
    private boolean transitionEnabled;
    private boolean saveMemoryEnabled;
    private boolean roundedCornerEnabled;
    private float roundedCornerSize;

    /**
     * Views currently asking this one to save memory; while non-empty, images are not shown and
     * their URLs go to mUrlSavedMemory.
     */
    Set<View> mSaveMemoryKeys = new HashSet<>();
    private OnImageChangedListener mOnImageChangedListener = null;

    public UrlImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // In the layout editor this returns before reading attributes, so the flags keep Java
        // defaults of false and 0; the one-argument constructor likewise leaves transitions,
        // memory saving and rounded corners off.
        if (isInEditMode()) {
            return;
        }
        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.UrlImageView, 0, 0);

        // The finally block recycles the TypedArray even if a read throws; the corner radius
        // defaults to 4 dp.
        try {
            transitionEnabled = a.getBoolean(3, true);
            saveMemoryEnabled = a.getBoolean(3, true);
            roundedCornerEnabled = a.getBoolean(0, false);
            roundedCornerSize = a.getDimension(1, ScreenUtils.dp(4.0F));
        } finally {
            a.recycle();
        }
    }

    public UrlImageView(Context context) {
        super(context);
    }

    public void setOnImageChangedListener(OnImageChangedListener onImageChangedListener) {
        mOnImageChangedListener = onImageChangedListener;
    }


    @Override
    public void draw(Canvas canvas) {
        if (roundedCornerEnabled) {
            // The clip is applied before super.draw, so background and image are both cut to a
            // rounded rect of the current size, rebuilt on every draw.
            Path clipPath = new Path();
            RectF rect = new RectF(0, 0, this.getWidth(), this.getHeight());
            clipPath.addRoundRect(rect, roundedCornerSize, roundedCornerSize, Path.Direction.CW);
            canvas.clipPath(clipPath);
        }
        super.draw(canvas);
    }

    public void setImageUrl(String url) {
        // A cache hit is shown at once and skips the pending-request checks, though
        // setImageBitmap(bm, url) still parks the URL if memory saving is active.
        final Bitmap alreadyLoaded = BitmapMemoryCache.get(url);

        if (alreadyLoaded != null) {
            setImageBitmap(alreadyLoaded, url);
            return;
        }

        // A live request for the same URL is left running; any other tracked request is cancelled
        // so only one is tracked.
        if (mLoading != null) {
            if (mLoading.url.equals(url) && !mLoading.isCancelled()) {
                return;
            }
            mLoading.cancel();
            mLoading = null;
        }

        final ImageService.BitmapRequest request = new ImageService.BitmapRequest(url);

        // While key views ask to save memory, nothing is loaded: the URL is parked for
        // restoreImage and the image cleared.
        if (!mSaveMemoryKeys.isEmpty()) {
            mUrlSavedMemory = url;
            mLoading = null;
            super.setImageDrawable(null);
        } else {
            mUrlSavedMemory = null;
            if (url == null) {
                mLoading = null;
                super.setImageDrawable(null);   // clear current
            } else {
                // A URL already displayed but missing from the cache is not requested again.
                if (mUrlDisplaying != null && mUrlDisplaying.equals(url)) {
                    // Don't reload
                    mLoading = null;
                } else {
                    mLoading = request;
                    ImageService.getService().loadImage(request, this);
                }
            }
        }
    }

    public void setImageUrl(String url, boolean glide) {
        if (glide) {
            // Uses the laid-out size minus padding, e.g. 500x400 with 10 px padding per side asks
            // for 480x380; otherwise it falls back to a fixed layout height, then a fixed width,
            // then ScreenUtils.getLargestSize() as width, passing 0 for the unknown side.
            if (getWidth() > 0 && getHeight() > 0) {
                setImageUrl(url, getWidth() - getPaddingLeft() - getPaddingRight(), getHeight() - getPaddingTop() - getPaddingBottom());
            } else {
                ViewGroup.LayoutParams lp = getLayoutParams();
                if (lp != null && lp.height != ViewGroup.LayoutParams.WRAP_CONTENT && lp.height != ViewGroup.LayoutParams.MATCH_PARENT) {
                    setImageUrl(url, 0, lp.height - getPaddingTop() - getPaddingBottom());
                } else if (lp != null && lp.width != ViewGroup.LayoutParams.WRAP_CONTENT && lp.width != ViewGroup.LayoutParams.MATCH_PARENT) {
                    setImageUrl(url, lp.width - getPaddingLeft() - getPaddingRight(), 0);
                } else {
                    setImageUrl(url, ScreenUtils.getLargestSize(), 0);
                }
            }
        } else {
            setImageUrl(url);
        }
    }

    public void setImageUrl(String url, int width, int height) {
        // Fills a missing side from the ratio: width 300, height 0, ratio 1.5 gives height 200;
        // width 0, height 90 gives width 135. The int cast truncates.
        if (width != 0 && height == 0 && !Float.isNaN(mAspectRatio)) {
            height = (int) (width / mAspectRatio);
        } else if (width == 0 && height != 0 && !Float.isNaN(mAspectRatio)) {
            width = (int) (height * mAspectRatio);
        }
        setImageUrl(createImageUrl(url, width, height));
    }

    /**
     * Any exception prints its stack trace and yields null, which setImageUrl(url, width, height)
     * passes straight into setImageUrl(String).
     */
    public static String createImageUrl(String url, int width, int height) {
        try {
            ThumborUrlBuilder builder = ImageUtils.getImageUrlBuilder(url);

            // Resize with smart cropping is added only when at least one side is positive; fitIn
            // is added whatever the size.
            if (width > 0 || height > 0) {
                builder.resize(width, height);
                builder.smart();
            }
            // always convert to webp for Jellybean and above.
            builder.fitIn();
            if (Build.VERSION.SDK_INT >= 17) {
                builder.filter(ThumborUrlBuilder.format(ThumborUrlBuilder.ImageFormat.WEBP));
            }
            return builder.toUrl();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    private Drawable getEnhancedDrawable(Drawable drawable, boolean fade) {
        // Cross-fades from a transparent layer to the drawable over 150 ms, started immediately;
        // with transitions off the drawable is returned unchanged.
        if (transitionEnabled) {
            Drawable[] layers = new Drawable[2];
            layers[0] = new ColorDrawable(0x00000000);
            layers[1] = drawable;
            TransitionDrawable don = new TransitionDrawable(layers);
            don.startTransition(150);
            return don;
        }
        return drawable;
    }

    private Drawable getEnhancedDrawable(Bitmap bitmap) {
        String alreadyLoaded = mUrlDisplaying;
        // Returns null when transitions are off, and callers then fall back to
        // super.setImageBitmap.
        if (transitionEnabled) {
            return getEnhancedDrawable(new BitmapDrawable(getResources(), bitmap), false);
        }
        return null;
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        // A direct bitmap drops all URL state, and the listener is notified even when the bitmap
        // is null.
        if (mLoading != null) {
            mLoading.cancel();
        }
        mLoading = null;
        mUrlDisplaying = null;
        mUrlSavedMemory = null;
        if (bm == null) {
            super.setImageBitmap(null); // clear current
        } else {
            Drawable enhanced = getEnhancedDrawable(bm);
            if (enhanced != null) {
                super.setImageDrawable(enhanced);
            } else {
                super.setImageBitmap(bm);
            }
        }
        if (mOnImageChangedListener != null) {
            mOnImageChangedListener.onImageChanged();
        }
    }

    public void setImageBitmap(Bitmap bm, String url) {
        // Only a request for a different URL is cancelled, but mLoading is cleared below on every
        // path.
        if (mLoading != null && !mLoading.url.equals(url)) {
            mLoading.cancel();
        }

        // While memory saving is active, the bitmap is dropped, its URL parked, nothing cached and
        // no listener called.
        if (!mSaveMemoryKeys.isEmpty()) {
            mLoading = null;
            mUrlSavedMemory = url;
            return;
        }
        mLoading = null;
        // A null bitmap clears the displayed URL but leaves the current drawable and listener
        // untouched; a shown bitmap is cached under url so the next setImageUrl for it hits the
        // cache.
        mUrlDisplaying = bm == null ? null : url;
        mUrlSavedMemory = null;
        if (bm == null) {
            return;
        }
        Drawable enhanced = getEnhancedDrawable(bm);
        if (enhanced != null) {
            super.setImageDrawable(enhanced);
        } else {
            super.setImageBitmap(bm);
        }
        BitmapMemoryCache.add(url, bm);
        if (mOnImageChangedListener != null) {
            mOnImageChangedListener.onImageChanged();
        }
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        // Any direct drawable cancels loading, clears URL state and is wrapped in the fade when
        // enabled; the listener is not called.
        if (mLoading != null) {
            mLoading.cancel();
        }

        mLoading = null;
        mUrlDisplaying = null;
        mUrlSavedMemory = null;

        if (drawable == null) {
            super.setImageDrawable(null);   // clear current
        } else {
            super.setImageDrawable(getEnhancedDrawable(drawable, true));
        }
    }

    @Override
    public void setImageResource(int resId) {
        // A resource is shown without the fade wrapper.
        if (mLoading != null) {
            mLoading.cancel();
        }

        mLoading = null;
        mUrlDisplaying = null;
        mUrlSavedMemory = null;

        super.setImageResource(resId);
    }

    /**
     * Instructs the ImageView to try to maintain an aspect ratio of this value (width/height)
     *
     * @param aspectRatio The value to set
     */
    public void setAspectRatio(float aspectRatio) {
        mAspectRatio = aspectRatio;
        // requestLayout makes onMeasure apply the new ratio.
        requestLayout();
    }

    public float getAspectRatio() {
        return mAspectRatio;
    }

    public String getLoadingUrl() {
        // Null when no request is tracked.
        if (mLoading == null) {
            return null;
        }
        return mLoading.url;
    }

    public String getDisplayUrl() {
        return mUrlDisplaying;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        if (!Float.isNaN(mAspectRatio)) {
            ViewGroup.LayoutParams lp = getLayoutParams();
            if (lp != null) {
                final int measuredWidth = getMeasuredWidth();
                final int measuredHeight = getMeasuredHeight();

                // Only when exactly one side is WRAP_CONTENT is it derived from the other measured
                // side, e.g. measured width 600 with ratio 2 gives height 300; otherwise super's
                // measurement stands.
                if (lp.width != ViewGroup.LayoutParams.WRAP_CONTENT && lp.height == ViewGroup.LayoutParams.WRAP_CONTENT) {
                    setMeasuredDimension(measuredWidth, (int) (measuredWidth / mAspectRatio));
                } else if (lp.height != ViewGroup.LayoutParams.WRAP_CONTENT && lp.width == ViewGroup.LayoutParams.WRAP_CONTENT) {
                    setMeasuredDimension((int) (measuredHeight * mAspectRatio), measuredHeight);
                }
            }
        }
    }

    public void saveMemory(View view) {
        // When disabled, the key view is not recorded and nothing is cleared.
        if(!saveMemoryEnabled) {
            return;
        }
        if (view != null) {
            mSaveMemoryKeys.add(view);
        }
        // A pending URL takes priority over the displayed one so it resumes after restore;
        // clearing mUrlDisplaying keeps a later setImageUrl of that URL from being skipped.
        if (mLoading != null) {
            if (mLoading.url != null) {
                mUrlSavedMemory = mLoading.url;
                mUrlDisplaying = null;
                super.setImageDrawable(null);
            }
            mLoading.cancel();
        } else {
            if (mUrlDisplaying != null) {
                mUrlSavedMemory = mUrlDisplaying;
                mUrlDisplaying = null;
                super.setImageDrawable(null);
            }
        }
    }

    public void restoreImage(View view) {
        if(!saveMemoryEnabled) {
            return;
        }
        if (view != null) {
            mSaveMemoryKeys.remove(view);
        }
        // Reloads only once the last key view is gone; a null view can still trigger the reload
        // when the set is already empty.
        if (mSaveMemoryKeys.isEmpty() && mUrlSavedMemory != null) {
            setImageUrl(mUrlSavedMemory);
        }
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // Keys are rebuilt on each attach from MemorySavingUtils.searchForSavingHierarchies; going
        // from non-empty to empty restores, empty to non-empty saves, and an unchanged state does
        // nothing further.
        boolean wasDetached = !mSaveMemoryKeys.isEmpty();
        Set<View> parents = MemorySavingUtils.searchForSavingHierarchies(this);
        boolean nowAttached = !parents.isEmpty();
        mSaveMemoryKeys.clear();
        mSaveMemoryKeys.addAll(parents);
        if (wasDetached && !nowAttached) {
            restoreImage(null);
        } else if (!wasDetached && nowAttached) {
            saveMemory(null);
        }
    }
}
