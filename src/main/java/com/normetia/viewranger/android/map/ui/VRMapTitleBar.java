/*
 * Builds the map title bar, with a trip field on the right and, in the center, a screens button
 * followed by an info view that fills the remaining width. Night mode swaps in darker background
 * colors and a night icon tint. Taps on the screens button and on the left side go to the UI
 * actions listener when one is set. A long press on the left gives haptic feedback and goes
 * straight to the trip field.
 */
package com.normetia.viewranger.android.map.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.normetia.viewranger.R;
import com.normetia.viewranger.VRMapDocument;
import com.normetia.viewranger.android.VRBitmapCache;
import com.normetia.viewranger.android.controls.Draw;
import com.normetia.viewranger.android.controls.VRImageView;
import com.normetia.viewranger.android.controls.VROneStateDrawable;
import com.normetia.viewranger.android.map.VRMapUIActionsListener;
import com.normetia.viewranger.utils.MiscUtils;

public class VRMapTitleBar extends VRMapTitleBarBase {

    private VRMapUIActionsListener mListener = null;
    private ScreensButton mScreensButton;
    private VRMapTitleBarTripField mTrackView;
    private VRMapTitleBarInfoView mInfoView;
    private FrameLayout mCenterPanel;

    public VRMapTitleBar(Context context, final VRBitmapCache bitmapCache) {
        super(context);

        setBottomLineMoveByAngle(0);

        // Night mode only overrides colors; without it the colors stay as the base class set them.
        boolean nighmode = VRMapDocument.getDocument().isNightMode();
        if (nighmode) {
            setColorBackTop(0xff111111);
            setColorBackBottom(0xff000000);
            setColorFocusBackTop(0xff111111);
            setColorFocusBackBottom(0xff222222);
        }

        mTrackView = new VRMapTitleBarTripField(context, bitmapCache);
        setRightView(mTrackView, Draw.dp(4));

        LinearLayout centerPanel = getCenterPanel();
        centerPanel.setOrientation(LinearLayout.HORIZONTAL);
        centerPanel.setGravity(Gravity.CENTER_VERTICAL);
        centerPanel.setMinimumHeight(Draw.dp(48));
        mScreensButton = new ScreensButton(context, bitmapCache);
        centerPanel.addView(mScreensButton, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);

        mCenterPanel = new FrameLayout(context);
        mCenterPanel.setPadding(Draw.dp(3), 0, 0, 0);
        // This overload takes width and height, so the panel gets a width of 1. The weight of 1
        // set next then lets it take whatever width the screens button leaves.
        centerPanel.addView(mCenterPanel, 1, ViewGroup.LayoutParams.WRAP_CONTENT);
        ((LinearLayout.LayoutParams) mCenterPanel.getLayoutParams()).weight = 1;

        mInfoView = new VRMapTitleBarInfoView(context, bitmapCache);
        mCenterPanel.addView(mInfoView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) mInfoView.getLayoutParams();
        lp.gravity = Gravity.CENTER_VERTICAL;

        mScreensButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps that arrive before setListener is called are ignored.
                if (mListener != null) {
                    mListener.actionsTitleBarScreensBtnClicked();
                }
            }
        });
        
        
        setLeftOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(mListener != null)
					mListener.actionsShowTripview();
			}
		});
        
        setLeftOnLongClickListener(new View.OnLongClickListener() {
			
			@Override
			public boolean onLongClick(View v) {
				// Unlike the tap, the long press does not need the listener: it goes straight to
				// the trip field and consumes the event by returning true.
				MiscUtils.hapticFeedback(v);
				mTrackView.longClicked();
				return true;
			}
		});
    }
    
    public void setListener(VRMapUIActionsListener listener) {
        mListener = listener;
    }

    public View getHomeMenuBtn() {
        return mScreensButton;
    }

    private class ScreensButton extends LinearLayout {

        public ScreensButton(Context context, VRBitmapCache bitmapCache) {
            super(context);
            // Light grey icon tint by default; night mode takes the tint from the night icon color
            // resource instead.
            int color = 0xffeeeeee;
            boolean nightMode = VRMapDocument.getDocument().isNightMode();
            if (nightMode) {
                color = getResources().getColor(R.color.vr_title_bar_night_icon);
            }
            setPadding(Draw.dp(15), Draw.dp(2), Draw.dp(15), Draw.dp(2));
            VRImageView img = new VRImageView(context);
            int wh = Draw.dp(24);
            addView(img, wh, wh);
            ((LinearLayout.LayoutParams) img.getLayoutParams()).gravity = Gravity.CENTER;
            // The second state drawable, named focused, covers the button with translucent black,
            // while the first keeps the background transparent.
            VROneStateDrawable focused = new VROneStateDrawable();
            focused.setView(this);
            focused.getColors().set(0x33000000);
            setBackgroundDrawable(MiscUtils.getStateListDrawable(new ColorDrawable(Color.TRANSPARENT), focused));
            img.setOverlayColorStandard(color);
            img.setImage(R.drawable.ic_screens_menu, bitmapCache);
        }
    }
}
