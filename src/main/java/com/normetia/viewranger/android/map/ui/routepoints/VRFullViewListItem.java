/*
 * One row of the route points list: an icon, a title, and a second line holding the description,
 * the leg distance and the distance from the start. The constructor builds the view tree once,
 * with colours chosen by the document's night mode; loadInfo fills it for a point and its list
 * position. loadInfo also keeps the point and position so the list's click listener can read them
 * back through getItem and getItemsIndex. Text and icon are updated only when the point belongs to
 * a route.
 */
package com.normetia.viewranger.android.map.ui.routepoints;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.normetia.viewranger.VRMapDocument;
import com.normetia.viewranger.android.R;
import com.normetia.viewranger.android.controls.Draw;
import com.normetia.viewranger.android.controls.VRImageView;
import com.normetia.viewranger.android.map.ui.VRPopupSelectedObjectCommon;
import com.normetia.viewranger.android.utils.VRUtils;
import com.normetia.viewranger.coord.VRUnits;
import com.normetia.viewranger.overlay.VRRoute;
import com.normetia.viewranger.overlay.VRUserMarkerPoint;

class VRFullViewListItem extends LinearLayout {

	private VRImageView mImageView;
	private TextView mTitle;
	private TextView mSubtitle;
	private TextView mDistanceDiff;
	private TextView mDistance;

	/**
	 * Set by loadInfo and read by the list's item-click listener.
	 */
	private VRUserMarkerPoint mItem;
	/**
	 * The list position given to loadInfo, used both for the distance lookups and for the click
	 * report.
	 */
	private int mItemIndex;
	private VRWaypointPopup.EventHandler mEventHandler;

	public VRFullViewListItem(Context context, VRWaypointPopup.EventHandler eventsHandler) {
		super(context);

		this.mEventHandler = eventsHandler;
		
		int sizeOfText = getResources().getInteger( R.integer.vr_selected_obj_text_size );
		int txt_Color = getResources().getColor( R.color.vr_selected_obj_text_color );
		// Night mode is read once, at construction, so a row keeps the colours it was built with.
		if( VRMapDocument.getDocument().isNightMode() ){
			txt_Color = getResources().getColor( R.color.vr_night_mode_text );
		}
		int sub_txt_Color = getResources().getColor( R.color.vr_selected_obj_subtitle_color );

		int focusColorResource = R.color.vr_selected_obj_lists_focus_color;
		if (VRMapDocument.getDocument().isNightMode())
		{
			focusColorResource = R.color.vr_night_mode_list_focus_back;
		}

		// The row background is a state list drawable built from the focus colour.
		this.setBackgroundDrawable(VRUtils.getStateListDrawable(getResources().getColor(focusColorResource)));		
		
		
		
		int txtDefault = Draw.getDefaultTextSize( context );
		// Top and bottom padding are 0.8 of the default text size, truncated; for example, 20 px
		// text gives 16 px.
		int paddTB = (int) (txtDefault*0.8);
		setPadding( txtDefault/2, paddTB, txtDefault, paddTB );
		
		
		
		// The right margin is a quarter of the full resource size, and the image itself is half of
		// it; for example, 48 px gives a 12 px margin and a 24 by 24 image.
		int imgWH = Draw.dpToPixel(getResources(), getResources().getInteger( R.integer.vr_selected_obj_lists_img_wh_dp) );
		int imgRightMargin = imgWH/4;
		imgWH /= 2;
		
		mImageView = new VRImageView( context );
		this.addView(mImageView, imgWH, imgWH );
		((LinearLayout.LayoutParams)mImageView.getLayoutParams()).gravity = Gravity.CENTER_VERTICAL;
		((LinearLayout.LayoutParams)mImageView.getLayoutParams()).rightMargin = imgRightMargin;
		
		
		LinearLayout columnV = new LinearLayout( context );
		columnV.setOrientation(LinearLayout.VERTICAL );
		// Width 0 with weight 1 lets the text column fill the width to the right of the icon.
		this.addView(columnV, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT );
		((LinearLayout.LayoutParams)columnV.getLayoutParams()).width = 0;
		((LinearLayout.LayoutParams)columnV.getLayoutParams()).weight = 1;			
				
		//text
		mTitle = new TextView( getContext() );
		mTitle.setTextColor( txt_Color );
		mTitle.setTextSize( sizeOfText * 1.3f );
		mTitle.setTypeface(Typeface.DEFAULT);
		mTitle.setGravity(Gravity.LEFT );
		//paddings
		mTitle.setPadding( 0, 0, 0, txtDefault/2 );
		columnV.addView(mTitle, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT );
		
		//bottom
		{
			LinearLayout row2 = new LinearLayout(context);
			row2.setOrientation(LinearLayout.HORIZONTAL);
			columnV.addView(row2, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

			mSubtitle = new TextView( getContext() );
			mSubtitle.setTextColor( sub_txt_Color );
			mSubtitle.setTextSize( sizeOfText * 0.9f );
			mSubtitle.setSingleLine();
			mSubtitle.setEllipsize( TextUtils.TruncateAt.END );
			//set paddings
			mSubtitle.setPadding( 0, 0, txtDefault, 0 );
			row2.addView( mSubtitle, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT );
			
			{
				// An empty weighted spacer pushes the two distance texts to the right end of the
				// second line.
				TextView space = new TextView(context);
				row2.addView(space);
				LinearLayout.LayoutParams lp1 = (LinearLayout.LayoutParams) space.getLayoutParams();
				lp1.width = 0;
				lp1.weight = 1;				
			}
			
			mDistanceDiff = new TextView( getContext() );
			mDistanceDiff.setTextColor( sub_txt_Color );
			mDistanceDiff.setTextSize( sizeOfText * 0.85f );
			mDistanceDiff.setSingleLine();
			mDistanceDiff.setEllipsize( TextUtils.TruncateAt.END );
			//set paddings
			mDistanceDiff.setPadding( txtDefault, 0, 0, 0 );
			row2.addView( mDistanceDiff, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT );

			mDistance = new TextView( getContext() );
			mDistance.setTextColor( txt_Color );
			mDistance.setTextSize( sizeOfText );
			mDistance.setSingleLine();
			mDistance.setEllipsize( TextUtils.TruncateAt.END );
			//set paddings
			mDistance.setPadding( txtDefault, 0, 0, 0 );
			row2.addView( mDistance, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT );
		}
	}

	public VRUserMarkerPoint getItem() {
		return mItem;
	}

	public int getItemsIndex() {
		return mItemIndex;
	}
	
	
	public void loadInfo( VRUserMarkerPoint item, int position ) {
		this.mItem = item;
		this.mItemIndex = position;
		// The route is needed for both distance lookups, so without it no text or icon is updated.
		VRRoute route = item.getRoute();
		if( route != null ) {
			mTitle.setText( VRPopupSelectedObjectCommon.getWaypointDesciption( getContext(), item, position ) );
			//force to process layout again
			requestLayout();
			
			// The first point has no previous leg, so the leg text is cleared and a start label is
			// shown instead of the distance.
			if( position == 0 ) {
				mDistanceDiff.setText( "" );
				mDistance.setText( getResources().getString( R.string.q_start_the ) );
			} else {
				int lengthType = VRMapDocument.getDocument().getLengthType();
				
				// For position 3, the leg shows "+ " and the length between points 2 and 3, and
				// the total shows the length from the start to point 3, both in the document's
				// length unit.
				mDistanceDiff.setText( "+ " + VRUnits.writeLengthToString( route.getLengthBetween( position -1 , position ), lengthType, true ) );
				mDistance.setText( VRUnits.writeLengthToString( route.getLengthFromStart( position ), lengthType, true ) );
			}
			mSubtitle.setText( VRUtils.getTextOnlyFromHTML( VRUtils.stringMaxLength(mItem.getDescription(), 400) ) );
			// The subtitle shows the point's description with HTML markup removed.
			mSubtitle.setText( VRUtils.getTextOnlyFromHTML( item.getDescription() ) );
			
			// The icon is looked up by the point's icon name in the handler's bitmap cache.
			Bitmap bitmap = mEventHandler.getBitmapCache().getVRIconAndCache(getContext(), item.getIconName(), 1, true, false, true);
			mImageView.setImage( bitmap );
		}
	}
	
	
}
