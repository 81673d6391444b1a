/*
 * Builds one row of an organizer list in code: a padded container holding a left icon, a name, a
 * sub-line with a category icon, difficulty text and an "updated" badge, a right overflow button,
 * and a right-aligned bottom text. setHolder copies the child views into a ViewHolder, and
 * loadInfo then fills that holder for either a String header row or a VRRoute row. For route rows,
 * loadInfo starts a category lookup and a LoadFilter task; their UI-thread callbacks write to the
 * holder only while holder.position still equals the position they were started for. setPosition
 * shapes the three background drawables and the outer padding according to whether the row is
 * first or last in its group.
 */
package com.normetia.viewranger.android.organizer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.text.TextUtils.TruncateAt;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.normetia.util.VRGPSPosition;
import com.normetia.viewranger.VRIntegerPoint;
import com.normetia.viewranger.VRMapDocument;
import com.normetia.viewranger.VROrganizerUtils;
import com.normetia.viewranger.VRRouteDifficulty;
import com.normetia.viewranger.android.R;
import com.normetia.viewranger.android.VRBitmapCache;
import com.normetia.viewranger.android.appbase.VRStyle;
import com.normetia.viewranger.android.controls.Draw;
import com.normetia.viewranger.android.controls.VRImageView;
import com.normetia.viewranger.android.controls.VROneStateDrawable;
import com.normetia.viewranger.android.overlay.VRRouteCategoriesMgr;
import com.normetia.viewranger.android.settings.Style;
import com.normetia.viewranger.android.utils.VRUtils;
import com.normetia.viewranger.coord.VRUnits;
import com.normetia.viewranger.overlay.VRRoute;
import com.normetia.viewranger.overlay.VRRouteCategory;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class OrganizerListRouteItemView extends FrameLayout {

	private Context mContext;
	
	/**
	 * The id given to rightImageLayout, so that the LEFT_OF rule on leftV inside topV can refer to
	 * it.
	 */
	private static final int IMAGE_LAYOUT_ID = 1;
	/**
	 * All three are drawn on back. loadInfo pairs them in state lists: normal and focused for
	 * routes, focused and focusedSpecial for headers. setPosition sets the corners of all three.
	 */
	private VROneStateDrawable mBgNormal, mBgFocused, mBgFocusedSpecial;
	private VRImageView mImgLeft, imageCategory;
	private VRImageView mImgRight;
	private TextView mName, mSubName, filterText;
	private LinearLayout subInfo, updatedV, rightImageLayout, leftV;
	String filterString = "";
	private VRBitmapCache mBitmapCache;
	LinearLayout back;
	boolean stateCheck;
	/**
	 * Receives taps on the right overflow area. The click handler calls it directly, so it must be
	 * set before the row can be clicked.
	 */
	Listener rightListener;
	
	public OrganizerListRouteItemView(Context context,VRBitmapCache bitmapCache) {
		super(context);
		mContext = context;
		mBitmapCache = bitmapCache;
		
		// A transparent frame means only back's drawable shows, inside the padding that
		// setPosition applies.
		setBackgroundColor(0);
		back = new LinearLayout(context);
		back.setPadding(dp(10), 0, dp(10), 0);
		back.setMinimumHeight(dp(60));
		addView(back, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		((FrameLayout.LayoutParams)back.getLayoutParams()).gravity = Gravity.CENTER;
		
		
		mBgNormal = new VROneStateDrawable();
		mBgNormal.getColors().set(Style.itemBackColor());
		mBgNormal.setBorderWidth(dp(1));
		mBgNormal.setView(back);
		// The bottom splitter line is inset 12dp on each side; setPosition sets its width.
		mBgNormal.setBottomLinePaddingLR(dp(12));
		mBgNormal.setBottomLineColor(Style.itemSplitterColor());
		
		mBgFocused = new VROneStateDrawable();
		mBgFocused.getColors().set(Style.itemFocusColor());
		mBgFocused.setBorderWidth(dp(1));
		mBgFocused.setView(back);
		
		mBgFocusedSpecial = new VROneStateDrawable();
		mBgFocusedSpecial.getColors().set(0x33000000);
		mBgFocusedSpecial.setBorderWidth(dp(1));
		mBgFocusedSpecial.setView(back);
		
		mImgLeft = new VRImageView(context);
		int imgLeftWH = dp(32); 
		back.addView(mImgLeft, imgLeftWH, imgLeftWH);
		((LinearLayout.LayoutParams)mImgLeft.getLayoutParams()).gravity = Gravity.CENTER_VERTICAL;
		// This is a placeholder icon only; loadInfo replaces it for every bound row.
		int leftImageRes = R.drawable.ic_sync;
		mImgLeft.setVisibility(VISIBLE);
		mImgLeft.setImage(leftImageRes, mBitmapCache);
		
		
		
		
		LinearLayout allV = new LinearLayout(context);
		allV.setOrientation(LinearLayout.VERTICAL);
		back.addView(allV, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		LinearLayout.LayoutParams lp = ((LinearLayout.LayoutParams)allV.getLayoutParams());
		lp.gravity = Gravity.CENTER_VERTICAL;
		// Weight 1 lets allV take all the width left after the 32dp left icon.
		lp.weight = 1;
		
		RelativeLayout topV = new RelativeLayout(context);
		allV.addView(topV, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		LinearLayout.LayoutParams lp1 = ((LinearLayout.LayoutParams)topV.getLayoutParams());
		lp1.gravity = Gravity.CENTER_VERTICAL;
		lp1.weight = 1;
		
		leftV = new LinearLayout(context);
		leftV.setOrientation(LinearLayout.VERTICAL);
		topV.addView(leftV, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		RelativeLayout.LayoutParams lp2 = ((RelativeLayout.LayoutParams)leftV.getLayoutParams());
		lp2.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		lp2.leftMargin =  lp2.bottomMargin = dp(10);
		lp2.topMargin = dp(5);
		// This rule keeps the name column from running under the right button. It depends on
		// rightImageLayout getting IMAGE_LAYOUT_ID before layout.
		lp2.addRule(RelativeLayout.LEFT_OF, IMAGE_LAYOUT_ID);
		
		mName = new TextView(context);
		mName.setTextSize(18f);
		mName.setSingleLine(true);
		mName.setEllipsize(TruncateAt.END);
		mName.setTypeface(Typeface.DEFAULT);
		mName.setTextColor(Style.itemNameColor());
		mName.setGravity(Gravity.LEFT);
		leftV.addView(mName, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		
		subInfo = new LinearLayout(context);
		subInfo.setOrientation(LinearLayout.HORIZONTAL);
		subInfo.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
		leftV.addView(subInfo, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		
		imageCategory = new VRImageView(context);
		subInfo.addView(imageCategory, dp(16),dp(16));
		LinearLayout.LayoutParams lp3 = ((LinearLayout.LayoutParams)imageCategory.getLayoutParams());
		lp3.gravity = Gravity.CENTER_VERTICAL;
		lp3.rightMargin = dp(5);
		imageCategory.setOverlayColorStandard(Style.itemNameColor());
		
		mSubName = new TextView(context);
		mSubName.setTextSize(13f);
		mSubName.setSingleLine(true);
		mSubName.setEllipsize(TruncateAt.END);
		// Duplicating the parent state lets the state-list text colour follow the pressed or
		// focused state of the row.
		mSubName.setDuplicateParentStateEnabled(true);
		mSubName.setTextColor(VRUtils.getStateListColors(Style.itemCaptionColor(), Style.itemCaptionFocusColor()));
		mSubName.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
		subInfo.addView(mSubName, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		
		updatedV = new LinearLayout(context);
		updatedV.setBackgroundColor(Style.itemFocusColor());
		updatedV.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
		subInfo.addView(updatedV, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		
		LinearLayout.LayoutParams lp4 = ((LinearLayout.LayoutParams) updatedV.getLayoutParams());
		lp4.leftMargin = dp(5);
		
		TextView updatedText = new TextView(context);
		updatedText.setTextSize(10f);
		updatedText.setMinLines(1);
		updatedText.setText(mContext.getString(R.string.updated).toUpperCase());
		updatedText.setPadding(dp(2), 0, dp(2), 0);
		updatedText.setDuplicateParentStateEnabled(true);
		updatedText.setTextColor(Color.WHITE);
		updatedText.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
		updatedV.addView(updatedText, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		
		
		rightImageLayout = new LinearLayout(context);		
		rightImageLayout.setId(IMAGE_LAYOUT_ID);
		
		
		mImgRight = new VRImageView(context);
		int rightImageRes = R.drawable.abs__ic_menu_moreoverflow_normal_holo_light;
		mImgRight.setOverlayColorStandard(Style.itemNameColor());
		mImgRight.setImage(rightImageRes, mBitmapCache);
		rightImageLayout.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				rightListener.onClickRightImage(v);
				
			}
		});
		int imgWH = dp(26);
		
		
		topV.addView(rightImageLayout, dp(28), imgWH);
		// These params replace the 28x26dp size passed to addView, so the button ends up 26x26dp,
		// right-aligned, with 5dp top and left margins.
		RelativeLayout.LayoutParams lp5 = new RelativeLayout.LayoutParams(imgWH,imgWH);
		lp5.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		lp5.topMargin = lp5.leftMargin = dp(5);
		rightImageLayout.setLayoutParams(lp5);
		// The 22dp icon sits inside the 26dp touch area.
		rightImageLayout.addView(mImgRight, dp(22), dp(22));
		
		
		
		RelativeLayout bottomV = new RelativeLayout(context);
		bottomV.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
		allV.addView(bottomV, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		// Holds the date or distance text that LoadFilter fills in, aligned to the bottom right.
		filterText = new TextView(context);
		filterText.setTextSize(13f);
		filterText.setMinLines(1);
		filterText.setDuplicateParentStateEnabled(true);
		filterText.setTextColor(VRUtils.getStateListColors(Style.itemCaptionColor(), Style.itemCaptionFocusColor()));
		filterText.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
		bottomV.addView(filterText, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		RelativeLayout.LayoutParams lp6 = ((RelativeLayout.LayoutParams)filterText.getLayoutParams());
		lp6.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		lp6.bottomMargin = dp(5);
	}
	
	/**
	 * Converts a dp value to pixels using this view's resources; every size in the layout goes
	 * through it.
	 */
	int dp(int dpPixels) {
		return Draw.dpToPixel(getResources(), dpPixels);
	}

	/**
	 * A String field is treated as a group header; any other field is cast to VRRoute further
	 * down. getPosition is the adapter position that the async callbacks compare against
	 * holder.position. The holder must already have been filled by setHolder.
	 */
	public void loadInfo(int listType, Object field, VROrganizerActivity.ViewHolder holder, int sortby, VRGPSPosition gpsPosition,
			VRIntegerPoint mp, int getPosition) {
		if(field==null ||holder==null)
			return;
		
		holder.mName.setText(VROrganizerUtils.getListItemTitle(listType, field));
		
		//*************** set left image
		
		if(field instanceof String){
			//*************header
			holder.mName.setTextSize(16);
			holder.mName.setTextColor(Color.WHITE);
			int imageLeft = R.drawable.ic_store;
			holder.mImgLeft.setImage(imageLeft, mBitmapCache);
			holder.mImgLeft.setOverlayColorStandard(VRStyle.topBarColorImages(getContext()));

			
			// Holder views are recycled, so the header branch hides the route-only parts and the
			// route branch shows them again.
			holder.rightImageLayout.setVisibility(GONE);
			holder.subInfo.setVisibility(GONE);
			holder.filterText.setVisibility(GONE);
			holder.back.setBackgroundDrawable(VRUtils.getStateListDrawable(mBgFocused, mBgFocusedSpecial));
		}
		else{
			holder.rightImageLayout.setVisibility(VISIBLE);
			holder.subInfo.setVisibility(VISIBLE);
			holder.filterText.setVisibility(VISIBLE);
			
			holder.mName.setTextSize(18);
			holder.mName.setTextColor(Style.itemNameColor());
			// Clears the tint that the header branch may have left on a recycled icon view.
			holder.mImgLeft.setOverlayColorStandard(Color.TRANSPARENT);
			Bitmap bitmap = null;
			String iconName = VROrganizerUtils.getIconName(listType, field);
			// The icon lookup first tries the field's own icon, then falls back to "def-user". If
			// both return null, the left image is hidden.
			bitmap = mBitmapCache.getVRIconAndCache(mContext, iconName, 0, true, false, true);
			if (bitmap != null) {
				holder.mImgLeft.setImage(bitmap);
			} else {
				iconName = "def-user";
				bitmap = mBitmapCache.getVRIconAndCache(mContext, iconName, 0, true, false, true);

				if (bitmap != null) {
					holder.mImgLeft.setImage(bitmap);
				} else {
					holder.mImgLeft.setVisibility(GONE);
				}
			}
			
			// showNewIcon decides whether the "updated" badge is shown.
			if(VROrganizerUtils.showNewIcon(listType, field)){
				holder.updatedV.setVisibility(VISIBLE);
			}
			else{
				//leave space that it should not move
				holder.updatedV.setVisibility(INVISIBLE);
			}
			
			VRRoute route = (VRRoute)field;
			
			// The receiver may be called off the UI thread, so the result is posted with
			// runOnUiThread. This needs mContext to be a VROrganizerActivity.
			VRRouteCategoriesMgr.getInstance().getCategoryForId(route.getRouteCategory(), new VRRouteCategoriesMgr.VRRouteCategoryReceiver() {
				
				//from background...
				@Override
				public void categoryFoundInBackground(final VRRouteCategory category) {
					((VROrganizerActivity)mContext).runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							// Drops a stale result: if the lookup was started for position 5 and
							// the holder has since been rebound to position 12, nothing is
							// changed.
							if(holder.position != getPosition)
								return;
							if(category==null){
								holder.imageCategory.setVisibility(View.GONE);
							}
							else{
								holder.imageCategory.setVisibility(View.VISIBLE);
								holder.imageCategory.setImageWithUrl(category.getIconUrl(), mBitmapCache);
							}
							
						}
					});

				}
			});
			
			
			VRRouteDifficulty diffuculty = ((VRRoute)field).getRouteDifficultyElement();
			
			// Unrated routes hide the difficulty line. Otherwise it shows the difficulty name in
			// its own colour followed by the lowercased "difficulty" string.
			if(diffuculty.isUnrated()){
				holder.mSubName.setVisibility(GONE);
			}
			else{
				holder.mSubName.setVisibility(VISIBLE);
				holder.mSubName.setTextColor(diffuculty.getMy_color());
				holder.mSubName.setText(mContext.getString(diffuculty.getMy_name())+" "+mContext.getString(R.string.q_difficulty).toLowerCase());
			}
			
			
			// Hides the bottom text until LoadFilter has finished, so a recycled row does not show
			// the previous route's value.
			holder.filterText.setVisibility(GONE);
			// The argument order (field, holder, sortby, position) must match the indexes read in
			// doInBackground.
			new LoadFilter().execute(field, holder, sortby, getPosition);
			
			holder.back.setBackgroundDrawable(VRUtils.getStateListDrawable(mBgNormal, mBgFocused));
			
		}
		
		
	}

	/**
	 * Works out the bottom-right text off the UI thread. The text is kept in its own filterString
	 * field rather than returned as the task result.
	 */
	class LoadFilter extends AsyncTask<Object, Object, String>{
		private Object field;
		private VROrganizerActivity.ViewHolder holder;
		private int position, sortby;
		private String filterString;
		@Override
		protected String doInBackground(Object... params) {
			field = params[0];
			holder = (VROrganizerActivity.ViewHolder) params[1];
			sortby = (Integer)params[2];
			position = (Integer)params[3];
			
			// Both update sorts and any unlisted sort show the modification date. Both nearby
			// sorts show the absolute distance to GPS in the document's length units.
			if(sortby==VROrganizerActivity.SORT_UPDATE_DOWN || sortby==VROrganizerActivity.SORT_UPDATE_UP)
				filterString = getDateFromRoute(((VRRoute)field).getLastModifiedTime());
			else if(sortby==VROrganizerActivity.SORT_NEARBY_DOWN || sortby==VROrganizerActivity.SORT_NEARBY_UP){
				filterString = VRUnits.writeLengthToString(Math.abs(((VRRoute)field).getDistanceToGPS()), 
						VRMapDocument.getDocument().getLengthType(),true);
			}
			else
				filterString = getDateFromRoute(((VRRoute) field).getLastModifiedTime());
			return null;
		}
		
		@Override
		protected void onPostExecute(String result) {
			
			((VROrganizerActivity)mContext).runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					// The text is shown only if it is not a single space and the holder is still
					// bound to the position the task was started with.
					if(!filterString.equals(" ") && holder.position == position){
						holder.filterText.setVisibility(VISIBLE);
						holder.filterText.setText(filterString);
					}else{
						holder.filterText.setVisibility(GONE);
					}
					
				}
			});
			
		}
		
	}  

	/**
	 * The result is "HH:mm" for today (for example 14:05), the localized "yesterday" string for
	 * the previous calendar day, and "dd/MM/yyyy" otherwise. The Calendars and formats use the
	 * default time zone and locale.
	 */
	private String getDateFromRoute(long lastModifiedTime) {
		Calendar date = Calendar.getInstance();
		date.setTimeInMillis(lastModifiedTime);

		Calendar today = Calendar.getInstance();

		
		if (date.get(Calendar.YEAR) == today.get(Calendar.YEAR)
				&& date.get(Calendar.DAY_OF_YEAR) == today.get(Calendar.DAY_OF_YEAR)) {
			SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
			return sdf.format(new Date(lastModifiedTime));
		} else {
			// Calendar.add rolls over the year, so on 1 January a time from 31 December of the
			// previous year still counts as yesterday.
			today.add(Calendar.DAY_OF_YEAR, -1);

			if (date.get(Calendar.YEAR) == today.get(Calendar.YEAR)
					&& date.get(Calendar.DAY_OF_YEAR) == today.get(Calendar.DAY_OF_YEAR)) {
				return mContext.getString(R.string.q_yesterday_capitals);
			} else {
				SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
				return sdf.format(new Date(lastModifiedTime));
			}
		}
	}

	/**
	 * For a row that is both first and last with lastpading set, the result is 10dp rounded top
	 * and bottom corners, 15dp side padding, and 30dp top and bottom padding. A middle row gets
	 * square corners, no vertical padding and a 1dp splitter line. The last row never shows the
	 * splitter.
	 */
	public void setPosition(boolean first, boolean lastposition, boolean lastpading) {
		int r = dp(10);
		int padding = dp(30);
		mBgNormal.getCorners().setTopBtm(first ? r : 0,lastposition? r:0);
		mBgFocused.getCorners().setTopBtm(first ? r : 0,lastposition? r:0);
		mBgFocusedSpecial.getCorners().setTopBtm(first ? r : 0,lastposition? r:0);
		setPadding(padding / 2, first ? padding : 0, padding / 2, lastposition && lastpading ? padding : 0);
		boolean showSplitter = !lastposition;
		mBgNormal.setBottomLineWidth(showSplitter?dp(1):0);
	}

	/**
	 * This must be called with the same holder before loadInfo, since loadInfo reads and writes
	 * only the holder's views.
	 */
	public void setHolder(VROrganizerActivity.ViewHolder holder) {
		holder.mName = mName;
		holder.mImgLeft = mImgLeft;
		holder.mImgRight = mImgRight;
		holder.subInfo = subInfo;
		holder.filterText = filterText;
		holder.back = back;
		holder.mSubName = mSubName;
		holder.updatedV = updatedV;
		holder.imageCategory = imageCategory;
		holder.rightImageLayout = rightImageLayout;
		
	}
	
	
}
