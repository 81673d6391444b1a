/*
 * Lays out the main map tip panel: a title and message block, then a tap-to-continue prompt. In
 * portrait the two parts stack vertically and centred. In landscape they sit in a row centred
 * vertically, with a left margin before the prompt. The text block is 80% of the shorter screen
 * side, and the prompt's icon comes from the caller's bitmap cache. For the USA build with an
 * English default locale, the message is replaced by a fixed English sentence.
 */
package com.normetia.viewranger.android.controls.tip;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.normetia.viewranger.VRConfigure;
import com.normetia.viewranger.android.R;
import com.normetia.viewranger.android.VRBitmapCache;
import com.normetia.viewranger.android.controls.Draw;
import com.normetia.viewranger.android.controls.VRImageView;
import com.normetia.viewranger.android.utils.VRUtils;

import java.util.Locale;

class VRTipMapMain extends LinearLayout
{
	public VRTipMapMain( Context context, VRBitmapCache bitmapCache )
	{
		super( context );

		boolean landscape = VRUtils.isInLandScape( context );

		// LinearLayout defaults to horizontal, so landscape keeps a row and only centres its
		// children vertically.
		if( !landscape )
		{
			setOrientation( LinearLayout.VERTICAL );
			setGravity( Gravity.CENTER_HORIZONTAL );
		}
		else
		{
			setGravity( Gravity.CENTER_VERTICAL );
		}

		final int txtDef = Draw.getDefaultTextSize( context );
		final int titleColor = VRTip.getHighLightColor( context );
		// The title uses the context-based highlight colour, while the message uses a second
		// highlight colour that takes no context.
		final int messageColor = VRTip.getSecondHighLightColor(  );

		DisplayMetrics dm = getResources().getDisplayMetrics();
		// The shorter screen side is used so the text block has the same width in either
		// orientation.
		int minScreenWidth = Math.min( dm.heightPixels, dm.widthPixels );

		LinearLayout pnlTop = new LinearLayout( context );
		pnlTop.setOrientation( LinearLayout.VERTICAL );
		// For example, a 1080×1920 px screen gives a shorter side of 1080 and a text width of 864
		// px.
		final int lblsWidth = (int) ( minScreenWidth * 0.8 );
		addView( pnlTop, lblsWidth, LinearLayout.LayoutParams.WRAP_CONTENT );
		( (LinearLayout.LayoutParams) pnlTop.getLayoutParams() ).gravity = Gravity.CENTER_HORIZONTAL;

		TextView lbl = new TextView( context );
		lbl.setTextSize( 18 );
		lbl.setTextColor( titleColor );
		lbl.setText( getResources().getString( R.string.q_tips_map_title ) );
		// Both labels fill the text block's width, so long strings wrap inside the 80% width.
		pnlTop.addView( lbl, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT );

		TextView lblMsg = new TextView( context );
		lblMsg.setTextSize( 16 );
		lblMsg.setTextColor( messageColor );
		lblMsg.setText( getResources().getString( R.string.q_tips_map_msg ) );
		pnlTop.addView( lblMsg, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT );

		try
		{
			// The resource message is overridden only for the USA build when the default locale's
			// language is English. Any exception from these checks is caught, leaving the resource
			// text in place.
			if( VRConfigure.isUsaVersion() &&
			    Locale.getDefault().getLanguage().equals( "en" ) )
			{
				lblMsg.setText( "You can choose between two USA maps or use free open maps" );
			}
		}
		catch( Exception ex )
		{
		}

		{
			VRTapToContinue tapToContinue = new VRTapToContinue( context, bitmapCache );
			addView( tapToContinue, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT );

			// Portrait puts three default text sizes of space above the prompt and landscape puts
			// it on the left. At 20 px text that is 60 px.
			if( !landscape )
			{
				( (LinearLayout.LayoutParams) tapToContinue.getLayoutParams() ).topMargin = txtDef * 3;
				( (LinearLayout.LayoutParams) tapToContinue.getLayoutParams() ).gravity = Gravity.CENTER_HORIZONTAL;
			}
			else
			{
				( (LinearLayout.LayoutParams) tapToContinue.getLayoutParams() ).leftMargin = txtDef * 3;
				( (LinearLayout.LayoutParams) tapToContinue.getLayoutParams() ).gravity = Gravity.CENTER_HORIZONTAL;
			}
		}
	}

	/**
	 * This private tap prompt is used only by this panel. It has the same icon-over-label layout
	 * as Controls.VRTapToContinue, but with a 13 sp label.
	 */
	private static class VRTapToContinue extends LinearLayout
	{
		public VRTapToContinue( Context context, VRBitmapCache bitmapCache )
		{
			super( context );

			setOrientation( LinearLayout.VERTICAL );
			setGravity( Gravity.CENTER_HORIZONTAL );

			final int txtDef = Draw.getDefaultTextSize( context );
			final int color = VRTip.getHighLightColor( context );

			VRImageView im = new VRImageView( context );
			im.setImage( bitmapCache.getBitmapOnSameThread( context, R.drawable.ic_gesture_tap ) );
			im.setOverlayColorStandard( color );

			// The icon box is a square four default text sizes wide, so 20 px text gives 80×80 px.
			final int imgWH = txtDef * 4;
			addView( im, imgWH, imgWH );
			// The cast holds because addView on a LinearLayout attaches LinearLayout.LayoutParams
			// to the child.
			LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) im.getLayoutParams();
			lp.gravity = Gravity.CENTER_HORIZONTAL;

			TextView lbl = new TextView( context );
			lbl.setTextSize( 13 );
			lbl.setTextColor( color );
			lbl.setText( getResources().getString( R.string.q_tap_to_continue ) );
			lbl.setGravity( Gravity.CENTER );
			addView( lbl, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT );
		}
	}

}
