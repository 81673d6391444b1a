/*
 * Builds the "tap to continue" prompt for tips. It is a vertical, horizontally centred stack: a
 * tap-gesture icon tinted with the tip highlight colour, above a label in the same colour. The
 * icon bitmap comes from the caller's VRBitmapCache rather than being loaded here.
 */
package com.normetia.viewranger.android.controls.tip;

import android.content.Context;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.normetia.viewranger.android.R;
import com.normetia.viewranger.android.VRBitmapCache;
import com.normetia.viewranger.android.controls.Draw;
import com.normetia.viewranger.android.controls.VRImageView;

class Controls
{
	static class VRTapToContinue extends LinearLayout
	{
		public VRTapToContinue(Context context, VRBitmapCache bitmapCache)
		{
			super( context );

			setOrientation( LinearLayout.VERTICAL );
			setGravity( Gravity.CENTER_HORIZONTAL );

			final int txtDef = Draw.getDefaultTextSize( context );
			final int color = VRTip.getHighLightColor( context );

			VRImageView im = new VRImageView( context );
			im.setImage( bitmapCache.getBitmapOnSameThread( context, R.drawable.ic_gesture_tap ) );
			im.setOverlayColorStandard( color );

			// The icon box is a square four default text sizes wide, so a default text size of 20
			// px gives an 80×80 px icon.
			final int imgWH = txtDef * 4;
			addView( im, imgWH, imgWH );
			// The cast holds because addView on a LinearLayout attaches LinearLayout.LayoutParams
			// to the child.
			LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) im.getLayoutParams();
			lp.gravity = Gravity.CENTER_HORIZONTAL;

			TextView lbl = new TextView( context );
			// The size is in scaled pixels (sp), the TextView default unit.
			lbl.setTextSize( 12 );
			lbl.setTextColor( color );
			lbl.setText( getResources().getString( R.string.q_tap_to_continue ) );
			lbl.setGravity( Gravity.CENTER );
			addView( lbl, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT );
		}
	}

}
