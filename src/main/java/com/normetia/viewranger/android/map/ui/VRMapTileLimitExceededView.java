/*
 * A full-size, clickable dark panel with one centred message. updateText says either that a
 * layer's subscription has expired or how many tiles of the layer are over the saved-tile limit. A
 * click is passed to the listener set through setEventListener, which is asked to show the limit
 * dialog.
 */
package com.normetia.viewranger.android.map.ui;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.normetia.viewranger.android.R;
import com.normetia.viewranger.android.map.VRMapUIActionsListener;
import com.normetia.viewranger.ui.utils.ScreenUtils;
import com.normetia.viewranger.utils.MiscUtils;

public class VRMapTileLimitExceededView extends FrameLayout implements View.OnClickListener{

	private TextView mTextview;
	private VRMapUIActionsListener mActionsListener = null;
	
	public VRMapTileLimitExceededView(Context context){
		super(context);
		
        // API 16 and later use setBackground; older levels use setBackgroundDrawable. Both get the
        // same state list, built from the dark translucent drawable and a second colour.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
        	this.setBackground(MiscUtils.getStateListDrawable(
                    new ColorDrawable(0xee222222),
                    0xf5223f22));
        } else {
        	this.setBackgroundDrawable(MiscUtils.getStateListDrawable(
                    new ColorDrawable(0xee222222),
                    0xf5223f22));
        }
        
        int padding = ScreenUtils.dp(15);
        setPadding(padding, padding, padding, padding);
        
		mTextview = new TextView(context);
		mTextview.setTextSize(17);
		mTextview.setTextColor(0xfff7f7f7);
		mTextview.setGravity(Gravity.CENTER);
		addView(mTextview, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		
		// The whole panel, label included, is a single click target.
		this.setOnClickListener(this);
	}
	
	/**
	 * An expired subscription is told first; otherwise how many tiles of the layer are over the
	 * limit.
	 */
	public void updateText(boolean hasExpired, int tilesOver, String layerName){
		if (hasExpired) {
			mTextview.setText(layerName + "\n" + getContext().getString(R.string.vr_online_maps_subscription_expired));
		} else {
			// The tile count is passed to the format string as text, together with the layer name.
			mTextview.setText(getContext().getString(R.string.vr_online_maps_apply_limit_max_saved_tiles_summary, String.valueOf(tilesOver), layerName));
		}
	}

	public void setEventListener(VRMapUIActionsListener eventListener){
		mActionsListener = eventListener;
	}

	@Override
	public void onClick(View v) {
		// Clicks that arrive before any listener is set are ignored.
		if (mActionsListener != null) {
			mActionsListener.action_showMapTileLimitExceededDialog();
		}
	}
}
