/*
 * Shows a remote bitmap. setImageUrl first cancels any earlier load, then asks ImageLoader for the
 * image at the size taken from the layout params or the current size, and applies the result on
 * the main thread. Setting a bitmap directly goes through the same cancel step, so a late load
 * cannot replace it afterwards. mCancel and mLoad together describe the one load in flight, and
 * both are null when nothing is loading.
 */
package com.normetia.viewranger.android.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import com.normetia.viewranger.CancelIndicator;
import com.normetia.viewranger.android.communication.ImageLoader;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;

/**
 * An image view of the watch that shows a remote image: ImageLoader fetches it (from its cache or
 * through the phone) at the view's size. Setting another image cancels the load in progress.
 */
public class WearUrlImageView extends AppCompatImageView {

    /**
     * Subscription of the load in flight, or null; unsubscribing stops its bitmap from being
     * delivered to this view.
     */
    private Subscription mLoad;
    /**
     * Passed to ImageLoader with the same load so the loader itself can be told to stop, not just
     * the subscriber.
     */
    private CancelIndicator mCancel;

    public WearUrlImageView(Context context) {
        super(context);
    }

    public WearUrlImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setImageUrl(String url) {
        cancelLoad();
        if (url == null) {
            return;
        }
        // A positive layout width wins over the measured one; MATCH_PARENT or WRAP_CONTENT
        // (negative values) fall back to getWidth(), which is 0 before layout. Example: params
        // width 120 gives 120, MATCH_PARENT on a laid-out 300 px view gives 300.
        int width = getLayoutParams() != null && getLayoutParams().width > 0 ? getLayoutParams().width : getWidth();
        int height = getLayoutParams() != null && getLayoutParams().height > 0 ? getLayoutParams().height : getHeight();
        mCancel = new CancelIndicator();
        mLoad = ImageLoader.loadUrl(url, width, height, mCancel)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<Bitmap>() {
                    @Override
                    public void call(Bitmap bitmap) {
                        if (bitmap != null) {
                            // Calls the superclass directly because this class's setImageBitmap
                            // would cancel the very load delivering the bitmap; a null bitmap
                            // leaves the current image.
                            WearUrlImageView.super.setImageBitmap(bitmap);
                        }
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        throwable.printStackTrace();
                    }
                });
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        cancelLoad();
        super.setImageBitmap(bm);
    }

    /**
     * Clears both fields after cancelling, so a second call does nothing.
     */
    private void cancelLoad() {
        if (mCancel != null) {
            mCancel.cancel();
            mCancel = null;
        }
        if (mLoad != null) {
            mLoad.unsubscribe();
            mLoad = null;
        }
    }
}
