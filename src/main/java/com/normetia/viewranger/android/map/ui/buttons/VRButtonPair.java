/*
 * Builds a pair of square map buttons inside a translucent rounded container, laid out side by
 * side or stacked. Each Button shows an icon and, except on small phones, an optional caption
 * below it. All sizes scale by getSizeFactor. Button backgrounds switch between normal and focus
 * drawables whose colors come from VRStyle. Callers reach the buttons through getButtonFirst and
 * getButtonSecond and pick the layout with setLayoutOrientation.
 */
package com.normetia.viewranger.android.map.ui.buttons;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.normetia.viewranger.android.VRBitmapCache;
import com.normetia.viewranger.android.VRDeviceSize;
import com.normetia.viewranger.android.controls.Draw;
import com.normetia.viewranger.android.controls.VRImageView;
import com.normetia.viewranger.android.controls.VROneStateDrawable;
import com.normetia.viewranger.utils.MiscUtils;

public class VRButtonPair extends LinearLayout {

    public enum PairOrientation {
        Vertical,
        Horizontal,
    }

    /**
     * One square button with a bordered, state-dependent background, a centered icon and an
     * optional bottom caption.
     */
    public class Button extends FrameLayout {
        private VRImageView mImg;
        private TextView mLbl = null;

        public Button(Context context) {
            super(context);

            // Sizes scale with the device factor; on a tablet (1.2) the padding is 7.2 dp, the
            // icon 39.6 dp and the label 34.8 dp before conversion by Draw.dp.
            float f = getSizeFactor();
            int p = Draw.dp(6 * f);
            setPadding(p, p, p, p);

            int imgP = Draw.dp(3 * f);
            int imgWH = Draw.dp(33 * f);
            int lblW = Draw.dp(29 * f);

            mImg = new VRImageView(context);
            mImg.setPadding(imgP, imgP, imgP, imgP);
            mImg.setOverlayColorStandard(VRStyle.getTextAndImageColor());
            addView(mImg, imgWH, imgWH);
            ((LayoutParams) mImg.getLayoutParams()).gravity = Gravity.CENTER;

            // Small phones get no label at all; mLbl stays null and both setText methods then do
            // nothing.
            if (!VRDeviceSize.isSmallPhone()) {
                mLbl = new TextView(context);
                // The label stays hidden until setText gives it non-null text.
                mLbl.setVisibility(View.GONE);
                mLbl.setTextSize(TypedValue.COMPLEX_UNIT_DIP, VRDeviceSize.isTablet() ? 9 : 7);
                mLbl.setGravity(Gravity.CENTER);
                mLbl.setSingleLine();
                mLbl.setEllipsize(TextUtils.TruncateAt.END);
                mLbl.setTextColor(VRStyle.getTextAndImageColor());
                // The label is narrower than the icon box and anchored to the bottom center, so it
                // sits over the lower part of the button.
                addView(mLbl, lblW, LayoutParams.WRAP_CONTENT);
                ((LayoutParams) mLbl.getLayoutParams()).gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
            }

            //normal state
            VROneStateDrawable normal = new VROneStateDrawable();
            normal.setView(this);
            normal.setCornersAutoset(VROneStateDrawable.CornersAutoSet.TopBottom);
            normal.setBorderWidth(Draw.dp(1.5f));
            // Colors are read from VRStyle once here, so a later night-mode change does not
            // recolor a button already built.
            VRStyle.setColorsForNormal(normal);

            //focus state
            VROneStateDrawable focus = new VROneStateDrawable();
            focus.setView(this);
            focus.setCornersAutoset(VROneStateDrawable.CornersAutoSet.TopBottom);
            focus.setBorderWidth(Draw.dp(1.5f));
            VRStyle.setColorsForFocus(focus);

            // The normal and focus drawables are combined into one state-dependent background.
            setBackgroundDrawable(MiscUtils.getStateListDrawable(normal, focus));
        }

        public void setImage(Bitmap bitmap) {
            mImg.setImage(bitmap);
        }

        /**
         * Loads asynchronously through the given cache; the icon is set when the bitmap arrives.
         */
        public void setImage(int resource, VRBitmapCache mBitmapCache) {
            mBitmapCache.getBitmap(getContext(), resource, new VRBitmapCache.BitmapPromise() {
                @Override
                public void gotBitmapInBackground(Bitmap bitmap) {
                    setImage(bitmap);
                }
            });
        }

        public void setText(String text) {
            if (mLbl != null) {
                mLbl.setText(text);
                // Null hides the label; any other string, even an empty one, makes it visible.
                mLbl.setVisibility(text == null ? View.GONE : View.VISIBLE);
            }
        }

        public void setText(int resource) {
            String s = getResources().getString(resource);
            setText(s);
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            super.onLayout(changed, l, t, r, b);
            makeMeRound();
        }

        private void makeMeRound() {
        }
    }

    private Button mBtn1;
    private Button mBtn2;

    public VRButtonPair(Context context) {
        super(context);

        int p = Draw.dp(2);
        // The top padding is one pixel larger than the other sides.
        setPadding(p, p + 1, p, p);

        mBtn1 = new Button(context);
        mBtn2 = new Button(context);
        addView(mBtn1, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        addView(mBtn2, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // An empty listener makes the container clickable, so taps on the gaps between buttons are
        // consumed rather than reaching views underneath.
        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //do nothing
            }
        });
        VROneStateDrawable bg = new VROneStateDrawable();
        bg.setView(this);
        bg.setCornersAutoset(VROneStateDrawable.CornersAutoSet.ToShortestDimension);
        // The same translucent value that VRStyle.getBackTransparent returns.
        bg.getColors().set(0x88202020);
        bg.setBorderWidth(Draw.dp(1));
        setBackgroundDrawable(bg);
    }

    public void setLayoutOrientation(PairOrientation o) {
        // Only the second button's margins change, opening a gap before it along the chosen axis;
        // the cast holds because both buttons were added to this LinearLayout.
        LayoutParams lp = (LayoutParams) mBtn2.getLayoutParams();

        // The gap is 15 dp times the size factor, e.g. 12 dp on a small phone and 18 dp on a
        // tablet.
        int space = Draw.dp(15 * getSizeFactor());
        if (o == PairOrientation.Vertical) {
            setOrientation(VERTICAL);
            lp.leftMargin = 0;
            lp.topMargin = space;
        } else {
            setOrientation(HORIZONTAL);
            lp.leftMargin = space;
            lp.topMargin = 0;
        }
    }

    public Button getButtonFirst() {
        return mBtn1;
    }

    public Button getButtonSecond() {
        return mBtn2;
    }

    /**
     * 0.8 on small phones, 1.2 on tablets, 1 otherwise; the small-phone check comes first.
     */
    public static float getSizeFactor() {
        return VRDeviceSize.isSmallPhone() ? 0.8f : VRDeviceSize.isTablet() ? 1.2f : 1f;
    }

}
