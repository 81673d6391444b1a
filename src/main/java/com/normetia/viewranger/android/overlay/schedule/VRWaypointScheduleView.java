/*
 * Builds one horizontal row of a waypoint schedule: a time label, a 30dp icon box, a weighted
 * column holding the waypoint name and an optional expected-time line, and a 100dp alarm area with
 * a clock icon and text. The constructor creates every child once and keeps references to them in
 * fields. The public setters then only change text, colours, visibility and the icon, so callers
 * fill a row by calling them after construction. Colours come from Style, and the MODE_ values
 * pick the colour of the expected-time line.
 */
package com.normetia.viewranger.android.overlay.schedule;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.text.TextUtils;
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

public class VRWaypointScheduleView extends LinearLayout {
	
	/**
	 * Row background, coloured for the not-passed state, with a 1dp border and a bottom splitter
	 * line inset 12dp on each side.
	 */
	VROneStateDrawable mBgNormal;
	VRBitmapCache mBitmapCache;
	
	TextView time, name, time_expected, alarmText;
	VRImageView image;
	LinearLayout alarm;
	VRImageView phone;
	/**
	 * Modes taken by setTimeExpectedText; any value other than MODE_ON_TIME or MODE_NOT_ON_TIME
	 * gets the passed colour.
	 */
	public static int MODE_ON_TIME = 0;
	public static int MODE_PAST_TIME = 1;
	public static int MODE_NOT_ON_TIME = 2;

	public VRWaypointScheduleView(Context context, VRBitmapCache bitmapCache){
		super(context);
		mBitmapCache = bitmapCache;
		setOrientation(HORIZONTAL);
		setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
		setPadding(Draw.dp(10), 0, 0, 0);
		mBgNormal = new VROneStateDrawable();
		mBgNormal.getColors().set(Style.WPViewBackNoPassed ());
		mBgNormal.setBorderWidth (Draw.dp(1));
		mBgNormal.setView(this);
		mBgNormal.setBottomLinePaddingLR(Draw.dp(12));
		mBgNormal.setBottomLineColor (com.normetia.viewranger.android.settings.Style.itemSplitterColor ());
		setBackgroundDrawable(mBgNormal);
		time = new TextView(getContext());
		time.setTextSize(15);
		time.setTextColor(Style.TextColorWaypoints());
		addView(time, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		//image
		LinearLayout imageBg = new LinearLayout(getContext());		
		addView(imageBg, Draw.dp(30),Draw.dp(30));
		imageBg.setGravity(Gravity.CENTER);
		// addView created LinearLayout params for imageBg, so the cast holds and the 5dp side
		// margins apply to the box.
		LayoutParams lp = (LayoutParams)imageBg.getLayoutParams();
		lp.setMargins(Draw.dp(5), 0, Draw.dp(5), 0);
		image = new VRImageView(getContext());
		image.setImage(R.drawable.wp_icon, mBitmapCache);
		imageBg.addView(image, Draw.dp(30), Draw.dp(30));
		//waypoint name
		LinearLayout title = new LinearLayout(context);
		title.setOrientation(LinearLayout.VERTICAL);
		// Width 0 with weight 1 gives this column all the width left after the time label, icon
		// box and 100dp alarm area. Long names are therefore ellipsized instead of pushing the
		// alarm area off the row.
		addView(title, 0, LayoutParams.WRAP_CONTENT);
		
		lp = (LayoutParams)title.getLayoutParams();
		lp.weight = 1;
		lp.width = 0;
		
		name = new TextView(getContext());
		name.setTextSize(15);
		name.setTextColor(Style.TextColorWaypoints());
		name.setSingleLine(true);
		name.setEllipsize(TextUtils.TruncateAt.END);
		name.setTypeface(null, Typeface.BOLD);
		title.addView(this.name, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

		time_expected = new TextView(getContext());
		time_expected.setTextSize(12);
		time_expected.setTextColor(Style.TextColorWaypoints());
		time_expected.setSingleLine(true);
		time_expected.setEllipsize(TextUtils.TruncateAt.END);
		time_expected.setTypeface(null, Typeface.ITALIC);
		// Stays hidden until setTimeExpectedText gets non-empty text.
		time_expected.setVisibility(View.GONE);
		title.addView(time_expected, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		//alarm
		alarm = new LinearLayout(getContext());
		alarm.setOrientation(HORIZONTAL);
		alarm.setGravity(Gravity.CENTER);
		alarm.setPadding(Draw.dp(10), 0, Draw.dp(5), 0);
		addView(alarm,Draw.dp(100), LayoutParams.MATCH_PARENT);
		
		phone = new VRImageView(getContext());
		
		phone.setOverlayColorStandard(Style.NavigationBarImageNormal());
		phone.setImage(R.drawable.alarmclock, mBitmapCache);
		alarm.addView(phone, Draw.dp(30), Draw.dp(30));
		alarmText = new TextView(getContext());
		alarmText.setTextSize(13);
		alarmText.setSingleLine(true);
		alarm.addView(alarmText, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		
		// A local drawable, separate from the row background field, used only for the alarm area.
		VROneStateDrawable mBgNormal = new VROneStateDrawable();
		mBgNormal.getColors().set(0);
		mBgNormal.setView(alarm);
		VROneStateDrawable mBgFocused= new VROneStateDrawable();
		mBgFocused.getColors().set(0xFF2BC44B);
		mBgFocused.setView(alarm);
		
		// The transparent (colour 0) and green drawables are combined into the alarm area's
		// background.
		alarm.setBackgroundDrawable(MiscUtils.getStateListDrawable(mBgNormal, mBgFocused));
	}
	
	/**
	 * INVISIBLE rather than GONE keeps the 100dp alarm area in the layout, so the name column
	 * keeps the same width.
	 */
	public void hideAlarm(){
		alarm.setVisibility(View.INVISIBLE);
	}
	/**
	 * Also makes the alarm area visible again after hideAlarm. A null timer shows the no_alarm
	 * string in the deactivated colour; any non-null string, even an empty one, is shown as it is
	 * in the activated colour.
	 */
	public void setAlarmEnabled(String timer){
		alarm.setVisibility(View.VISIBLE);
		phone.setOverlayColorStandard(timer != null ? Style.OverlowImageAlarmActivated() : Style.OverlowImageAlarmDesactivated ());
		alarmText.setTextColor(timer != null ? Style.OverlowImageAlarmActivated () : Style.OverlowImageAlarmDesactivated ());
		alarmText.setText(timer == null ? getResources().getString(R.string.no_alarm) : timer);
	}
	
	/**
	 * Null or empty text hides the line. Otherwise mode picks the colour: MODE_PAST_TIME (1) and
	 * an unknown value such as 7 both fall through to the passed colour.
	 */
	public void setTimeExpectedText (String text, int mode)
	{
		if (text == null || text.length() == 0)
		{
			time_expected.setVisibility(View.GONE);
		}
		else
		{
			time_expected.setVisibility(View.VISIBLE);
			time_expected.setText(text);
			
			// set color 
			if (mode == MODE_ON_TIME)
				time_expected.setTextColor(Style.TextColorOnTime());
			else if (mode == MODE_NOT_ON_TIME)
				time_expected.setTextColor(Style.TextColorNotOnTime());
			else
				time_expected.setTextColor(Style.TextColorWaypointsPassed());
		}
	}
	
	/**
	 * Picks the last-waypoint icon when last is true and the regular schedule icon otherwise,
	 * tinted with the waypoint overlay colour at 30dp.
	 */
	public void  setDefaultImage(boolean last){
		int imgId;
		if (last)
			imgId = R.drawable.lastwaypoint_30;
		else
			imgId = R.drawable.ic_schedule_waypoint;
		
		image.setOverlayColorStandard(Style.OverlowImageWaypoint());
		image.setImage(imgId, mBitmapCache);
		
		// These new params replace the ones set at construction; they are LinearLayout params,
		// matching the icon's LinearLayout parent.
		LayoutParams lp = new LayoutParams(Draw.dp(30), Draw.dp(30));
		image.setLayoutParams(lp);
	}

	/**
	 * Sets the overlay colour to 0 instead of the waypoint tint and draws the bitmap at 15dp,
	 * centred inside the fixed 30dp box.
	 */
	public void setImage(Bitmap bm){
		image.setOverlayColorStandard(0);
		image.setImage(bm);
		
		LayoutParams lp = new LayoutParams(Draw.dp(15), Draw.dp(15));
		image.setLayoutParams(lp);
	}
	
	public void setStartLocationImage(){
		image.setOverlayColorStandard(Style.OverlowImageWaypoint());
		image.setImage(R.drawable.start_30, mBitmapCache);
		
		LayoutParams lp = new LayoutParams(Draw.dp(30), Draw.dp(30));
		image.setLayoutParams(lp);
	}
	
	/**
	 * Only the name changes colour; the time and expected-time labels keep theirs.
	 */
	public void setPassed(boolean pass)
	{
		name.setTextColor(pass ? Style.TextColorWaypointsPassed() : Style.TextColorWaypoints());
	}
}
