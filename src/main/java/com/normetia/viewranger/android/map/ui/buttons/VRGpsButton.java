/*
 * Draws the my-location button: a blue icon when there is a GPS fix and a grey one otherwise, over
 * a rounded translucent backing, with a bordered icon square that switches to focus colors while
 * touched. The outer view paints only its inner view, translated to the inner view's position.
 * refresh(hasFix) loads the matching icon through the button's own bitmap cache and invalidates
 * the outer view once the bitmap arrives.
 */
package com.normetia.viewranger.android.map.ui.buttons;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.widget.FrameLayout;

import com.normetia.viewranger.android.R;
import com.normetia.viewranger.android.VRBitmapCache;
import com.normetia.viewranger.android.controls.Draw;
import com.normetia.viewranger.android.controls.VRImageView;
import com.normetia.viewranger.android.controls.VROneStateDrawable;
import com.normetia.viewranger.android.controls.gestureshortcuts.VRGestureShortcutsTriggerView;
import com.normetia.viewranger.utils.MiscUtils;

public class VRGpsButton extends VRGestureShortcutsTriggerView {

    private VRBitmapCache mBitmapCache;
    private InnerView mInnerView;

    public VRGpsButton(Context context, int padding) {
        super(context);

        // Each button creates its own cache instead of sharing one passed in.
        mBitmapCache = new VRBitmapCache();

        MiscUtils.prepareViewForDrawing(this);

        setPadding(padding, padding, padding, padding);
        mInnerView = new InnerView(context);
        addView(mInnerView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }

    public void refresh(boolean hasFix) {
        mInnerView.refresh(hasFix);
    }

    @Override
    public void draw(Canvas canvas) {
        // super.draw is skipped, so only the inner view is painted, and the padding around it
        // stays empty.
        canvas.save();
        canvas.translate(mInnerView.getLeft(), mInnerView.getTop());
        mInnerView.draw(canvas);
        canvas.restore();
    }

    private class InnerView extends FrameLayout {
        private VRImageView mImgView;
        private Drawable mDrawableBack = null;
        private Drawable mDrawableImgNormal = null;
        private Drawable mDrawableImgFocused = null;

        public InnerView(Context context) {
            super(context);

            int p = Draw.dp(3);
            setPadding(p, p, p, p);

            mImgView = new VRImageView(context);
            p = Draw.dp(4);
            mImgView.setPadding(p, p, p, p);
            mImgView.setDuplicateParentStateEnabled(true);
            mImgView.setOverlayColorStandard(VRStyle.getTextAndImageColor());
            addView(mImgView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            // Starts with the grey, no-fix icon until refresh(true) is called.
            refresh(false);

            //back

            VROneStateDrawable bg = new VROneStateDrawable();
            bg.setView(this);
            bg.setCornersAutoset(VROneStateDrawable.CornersAutoSet.ToShortestDimension);
            bg.getColors().set(VRStyle.getBackTransparent());
            bg.setBorderWidth(Draw.dp(1));
            mDrawableBack = bg;

            //normal
            VROneStateDrawable br1 = new VROneStateDrawable();
            br1.setView(mImgView);
            br1.setCornersAutoset(VROneStateDrawable.CornersAutoSet.TopBottom);
            br1.setBorderWidth(Draw.dp(1.5f));
            VRStyle.setColorsForNormal(br1);
            mDrawableImgNormal = br1;

            //focused
            VROneStateDrawable br2 = new VROneStateDrawable();
            br2.setView(mImgView);
            br2.setCornersAutoset(VROneStateDrawable.CornersAutoSet.TopBottom);
            br2.setBorderWidth(Draw.dp(1.5f));
            VRStyle.setColorsForFocus(br2);
            mDrawableImgFocused = br2;

        }

        public void refresh(boolean hasFix) {
            int resImg = hasFix ? R.drawable.ic_mylocation_blue : R.drawable.ic_mylocation_grey;
            mBitmapCache.getBitmap(getContext(), resImg, new VRBitmapCache.BitmapPromise() {
                @Override
                public void gotBitmapInBackground(Bitmap bitmap) {
                    mImgView.setImage(bitmap);
                    // The outer view is invalidated because its draw is what paints this inner
                    // view; postInvalidate may be called off the UI thread.
                    VRGpsButton.this.postInvalidate();
                }
            });
        }

        @Override
        public void draw(Canvas canvas) {
            // Until the backing is set, default drawing is used; once set, the backing, the state
            // border and the icon are painted by hand in that order.
            if (mDrawableBack == null) {
                super.draw(canvas);
            } else {
                mDrawableBack.draw(canvas);
                canvas.save();
                canvas.translate(mImgView.getLeft(), mImgView.getTop());
                // The inherited touch state picks the focused border; otherwise the normal one is
                // drawn.
                if (isTouched()) {
                    mDrawableImgFocused.draw(canvas);
                } else {
                    mDrawableImgNormal.draw(canvas);
                }
                mImgView.draw(canvas);
                canvas.restore();
            }
        }
    }

}
