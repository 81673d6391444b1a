/*
 * Lays out six icon-and-label navigation buttons in three rows of two, with one of them
 * highlighted as the current screen. Every button shares the single onClick. For the map,
 * organizer, trip, shop and friends buttons, it asks the ActionsHandler to launch that screen only
 * when it differs from mCurrentScreen. It then closes the bar on every click. setCurrentScreen
 * keeps mCurrentScreen and the highlight in step, and it must run at least once before the buttons
 * have any background.
 */
package com.normetia.viewranger.android.appbase;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.normetia.viewranger.android.R;
import com.normetia.viewranger.android.VRBitmapCache;
import com.normetia.viewranger.android.controls.Draw;
import com.normetia.viewranger.android.controls.VRImageView;
import com.normetia.viewranger.android.controls.VROneStateDrawable;
import com.normetia.viewranger.utils.MiscUtils;

public class MainButtons extends LinearLayout implements View.OnClickListener
{	
	/**
	 * Callbacks owned by the host. A launch method is called when a different screen is tapped,
	 * and closeBar(true) follows every click.
	 */
	public interface ActionsHandler
	{
		void closeBar(boolean animate);
		
		void launchMap();
		void launchTrip();
		void launchShop();
		void launchOrganizer();
		void launchFriends();
	}
	
	/**
	 * Compared in onClick so that tapping the screen already shown does not launch it again.
	 */
	private VRScreens.Screen mCurrentScreen = VRScreens.Screen.Map;
	
	private OneButton mMap, mRoutes, mOrganizer, mTrip, mShop, mFriends;

	private ActionsHandler mActions;

	public MainButtons(Context context, VRBitmapCache bitmapCache, ActionsHandler actions)
	{
		super(context);
		mActions = actions;
	    setOrientation(LinearLayout.VERTICAL);
	    setPadding(0, Draw.dp(20), 0, 0);
	    
	    // create
	    mMap = new OneButton(context);
	    mMap.setOnClickListener(this);
	    mMap.setIconAndText(bitmapCache, R.drawable.menu_map, R.string.VRMap);
	    
	    mRoutes = new OneButton(context);
	    mRoutes.setOnClickListener(this);
	    mRoutes.setIconAndText(bitmapCache, R.drawable.menu_trip_planner, R.string.VRTripPlanner);
	   
	    mOrganizer = new OneButton(context);
	    mOrganizer.setOnClickListener(this);
	    mOrganizer.setIconAndText(bitmapCache, R.drawable.menu_my_organizer, R.string.VRMyOrganiser);
	   
	    mTrip = new OneButton(context);
	    mTrip.setOnClickListener(this);
	    mTrip.setIconAndText(bitmapCache, R.drawable.menu_record_trip, R.string.VRRecordTrip);

	    mShop = new OneButton(context);
	    mShop.setOnClickListener(this);
	    mShop.setIconAndText(bitmapCache, R.drawable.menu_shop, R.string.VRShop);

	    mFriends = new OneButton(context);
	    mFriends.setOnClickListener(this);
	    mFriends.setIconAndText(bitmapCache, R.drawable.menu_find_friends, R.string.VRFindFriends);

	    // The same 2 dp value is used both as the gap between the two columns and as the bottom
	    // padding under each row.
	    int space = Draw.dp(2);
	    
	    // The call order fixes the grid as Map|Friends, Trip|Routes, Organizer|Shop.
	    addTwoInARow(this, mMap, mFriends, space);
	    addTwoInARow(this, mTrip, mRoutes, space);
	    addTwoInARow(this, mOrganizer, mShop, space);
		
	    // This call builds each button's background drawables for the first time. Without it the
	    // buttons would have none.
	    setCurrentScreen(VRScreens.Screen.Map);
	}

	/**
	 * Both views get width 0 and weight 1, so they split whatever the fixed spacer leaves. For
	 * example, a 300 px row with a 4 px space gives each button 148 px.
	 */
	private static void addTwoInARow(LinearLayout pnl, View v1, View v2, int space)
	{
		LinearLayout pnlH = new LinearLayout(pnl.getContext());
		pnlH.setOrientation(LinearLayout.HORIZONTAL);
		pnlH.setPadding(0, 0, 0, space);
		pnl.addView(pnlH, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				
		pnlH.addView(v1, 0, LinearLayout.LayoutParams.WRAP_CONTENT);
		((LinearLayout.LayoutParams)v1.getLayoutParams()).weight = 1;
		
		// An empty view of fixed width acts as the horizontal gap between the two buttons.
		View v = new View(pnl.getContext());
		pnlH.addView(v, space, LinearLayout.LayoutParams.WRAP_CONTENT);
		
		pnlH.addView(v2, 0, LinearLayout.LayoutParams.WRAP_CONTENT);
		((LinearLayout.LayoutParams)v2.getLayoutParams()).weight = 1;
	}

	/**
	 * Only the button matching the screen gets its indicator. Every button's drawables are rebuilt
	 * on each call.
	 */
	public void setCurrentScreen(VRScreens.Screen screen)
	{
		mCurrentScreen = screen;
		
		mMap.setColors(screen == VRScreens.Screen.Map);
		mRoutes.setColors(screen == VRScreens.Screen.Routes);
		mOrganizer.setColors(screen == VRScreens.Screen.Organizer);
		mTrip.setColors(screen == VRScreens.Screen.Trip);
		mShop.setColors(screen == VRScreens.Screen.Shop);
		mFriends.setColors(screen == VRScreens.Screen.Friends);
	}
		
	@Override
	public void onClick(View v)
	{
		if (v == mMap)
		{
			// Re-tapping the current screen skips the launch, but the bar is still closed below.
			if (mCurrentScreen != VRScreens.Screen.Map)
				mActions.launchMap();
		}
		else if (v == mOrganizer)
		{
			if (mCurrentScreen != VRScreens.Screen.Organizer)
				mActions.launchOrganizer();
		}
		else if (v == mTrip)
		{
			if (mCurrentScreen != VRScreens.Screen.Trip)
				mActions.launchTrip();
		}
		else if (v == mShop) 
			{ if (mCurrentScreen != VRScreens.Screen.Shop) mActions.launchShop(); }
		else if (v == mFriends)
		{
			if (mCurrentScreen != VRScreens.Screen.Friends)
				mActions.launchFriends();
		}
		
		// Runs for every click, including those that launch nothing.
		mActions.closeBar(true);
	}
	
	/**
	 * A vertical stack of a 37 dp tinted icon, a label, and a 6 dp indicator strip shown only when
	 * selected.
	 */
	private class OneButton extends LinearLayout
	{
		private VRImageView mImg;
		private TextView mLbl;
		private View mSelectedIndicator;

		public OneButton(Context context)
		{
			super(context);
			setPadding(Draw.dp(8), Draw.dp(8), Draw.dp(8), 0);
			int imgWH = Draw.dp(37);
		    setOrientation(LinearLayout.VERTICAL);
		    this.setGravity(Gravity.CENTER_HORIZONTAL);


			mImg = new VRImageView(context);
			mImg.setOverlayColorStandard(VRStyle.buttonsText());
			
			this.addView(mImg, imgWH, imgWH);
			mLbl = new TextView(context);
			mLbl.setTextSize(12);
			// Setting both min and max lines to 2 makes every label take exactly two lines, so
			// buttons in a row keep equal height whatever the text length.
			mLbl.setMaxLines(2);
			mLbl.setMinLines(2);

			mLbl.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
			mLbl.setTextColor(VRStyle.buttonsText());
			this.addView(mLbl, LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
	    
		    mSelectedIndicator = new View(context);
		    this.addView(mSelectedIndicator, LayoutParams.MATCH_PARENT, Draw.dp(6));
		    LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) mSelectedIndicator.getLayoutParams();
		    lp.topMargin = Draw.dp(1);
		    lp.bottomMargin = Draw.dp(7);
		    // The indicator is inset 15 dp on each side, so it is narrower than the button.
		    lp.leftMargin = lp.rightMargin = Draw.dp(15);
		}

		void setColors(boolean asSelected)
		{
			// A selected button gets a rounded 3 dp strip in the selected colour. Otherwise the
			// background is cleared, which hides the strip but keeps its space so the layout does
			// not shift.
			if (asSelected)
			{
				VROneStateDrawable normal = new VROneStateDrawable();
				normal.setView(mSelectedIndicator);
				normal.getCorners().setAll(Draw.dp(3));
				normal.getColors().set(VRStyle.buttonsSelectedIndicator());
				mSelectedIndicator.setBackgroundDrawable(normal);
			}
			else
				mSelectedIndicator.setBackgroundDrawable(null);
			
			// The normal and focused states are separate drawables combined by
			// MiscUtils.getStateListDrawable. The focused one adds a 1 dp border and a shade with
			// colour stops at 0, 0.73 and 1.
			VROneStateDrawable normal = new VROneStateDrawable();
			normal.setView(this);
			normal.getColors().set(VRStyle.buttonsBack());
			normal.setShadeColors(0x3A000000,Color.TRANSPARENT);

			VROneStateDrawable focused = new VROneStateDrawable();
			focused.setView(this);
			focused.getColors().set(VRStyle.buttonsFocus());
			focused.getColors().borderColor = VRStyle.buttonsFocusBorder();
			focused.setBorderWidth(Draw.dp(1));
			focused.setShadeColors(new int[] { Color.TRANSPARENT, Color.TRANSPARENT, 0x55000000 }, new float[] { 0, 0.73f, 1f });

			this.setBackgroundDrawable(MiscUtils.getStateListDrawable(normal, focused));
		}
		
		public void setIconAndText(VRBitmapCache bitmapCache, int icon, int text)
		{
			mLbl.setText(this.getResources().getString(text));
			// The label is set at once, while the icon is set later in the cache's callback, so
			// the icon can appear after the text.
			bitmapCache.getBitmap(this.getContext(), icon, new VRBitmapCache.BitmapPromise() {
						@Override public void gotBitmapInBackground(Bitmap bitmap) {
							mImg.setImage(bitmap);
						}
			});
		}
	}

	/**
	 * Exposes the record-trip button view to callers.
	 */
	public View getMenuTrackButton()
	{
		return mTrip;
	}
}
