/*
 * Builds one row of an organizer list: a card holding a left icon, a title and caption column, an
 * optional buddy watch toggle and a tappable right-hand image. The constructor creates the whole
 * view tree once. setHolder copies the child views into a VROrganizerActivity.ViewHolder, and
 * loadInfo then fills that holder's views for an item type and object, so setHolder must run on a
 * holder before loadInfo uses it. setPosition changes the corners, the outer padding and the
 * splitter line depending on whether the row is first or last. The stateCheck and rightListener
 * fields are shared between loadInfo and the click handlers it installs.
 */
package com.normetia.viewranger.android.organizer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.normetia.viewranger.VROrganizerUtils;
import com.normetia.viewranger.android.R;
import com.normetia.viewranger.android.VRApplication;
import com.normetia.viewranger.android.VRBitmapCache;
import com.normetia.viewranger.android.controls.VRImageView;
import com.normetia.viewranger.android.controls.VROneStateDrawable;
import com.normetia.viewranger.android.settings.Style;
import com.normetia.viewranger.buddybeacon.BuddyManager;
import com.normetia.viewranger.map.VRMapController;
import com.normetia.viewranger.overlay.VRBaseObject;
import com.normetia.viewranger.overlay.VRBuddy;
import com.normetia.viewranger.overlay.VRTrack;
import com.normetia.viewranger.ui.utils.ScreenUtils;
import com.normetia.viewranger.utils.MiscUtils;

@Deprecated
public class VROrganizerListItemView extends FrameLayout{

	private TextView mName;
	private TextView mSubName;
	private VRImageView mImgLeft;
	private VRImageView mImgRight;
	private VRImageView mSubImage;
	private LinearLayout rightImageLayout;
	private VRImageView mImgOverlay;
	private FrameLayout buddyCheckPanel;
	LinearLayout back;
	private LinearLayout updatedV;
	private TextView updatedText;
	
	/**
	 * Checkbox state of the bound buddy, read in loadInfo and flipped by the buddy panel's click
	 * handler.
	 */
	boolean stateCheck;
	/**
	 * Called by the right image area's click handler with no null check, so it must be set before
	 * that area can be tapped.
	 */
	Listener rightListener;
	private VRBitmapCache mBitmapCache;
	
	/**
	 * Background for the normal state; setPosition sets the corners of this and mBgFocused
	 * together.
	 */
	private VROneStateDrawable mBgNormal;
	private VROneStateDrawable mBgFocused;
	
	public VROrganizerListItemView(Context context, VRBitmapCache cache) {
		
		super(context);
		mBitmapCache = cache;
		
		// Transparent outer frame, so only back's state-list background and the frame padding
		// show.
		setBackgroundColor(0);
		back=new LinearLayout(context);
		back.setPadding(ScreenUtils.dp(10), 0, ScreenUtils.dp(10), 0);
		back.setMinimumHeight(ScreenUtils.dp(60));
		// Lets back take press events so its state-list background can switch between mBgNormal
		// and mBgFocused.
		back.setClickable(true);
		addView(back, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		((FrameLayout.LayoutParams)back.getLayoutParams()).gravity=Gravity.CENTER;
		setPadding(ScreenUtils.dp(10), 0, ScreenUtils.dp(10), 0);
		
		mBgNormal = new VROneStateDrawable();
		mBgNormal.getColors().set(Style.itemBackColor());
		mBgNormal.setBorderWidth(ScreenUtils.dp(1));
		mBgNormal.setView(back);
		// Only the normal background draws the bottom splitter line; setPosition sets its width to
		// zero for the last row.
		mBgNormal.setBottomLinePaddingLR(ScreenUtils.dp(0));
		mBgNormal.setBottomLineColor(Style.itemSplitterColor());
		
		mBgFocused = new VROneStateDrawable();
		mBgFocused.getColors().set(Style.itemFocusColor());
		mBgFocused.setBorderWidth(ScreenUtils.dp(1));
		mBgFocused.setView(back);
		
		back.setBackgroundDrawable(MiscUtils.getStateListDrawable(mBgNormal, mBgFocused));
		
		mImgLeft = new VRImageView(context);
		// Sets the left icon slot to 32dp; loadInfo replaces these params with 20dp or 22dp ones,
		// depending on the item type.
		int size=ScreenUtils.dp(32);
		back.addView(mImgLeft, size, size);
		LinearLayout.LayoutParams lp=(LinearLayout.LayoutParams)mImgLeft.getLayoutParams();
		lp.gravity=Gravity.CENTER_VERTICAL;
		lp.rightMargin=ScreenUtils.dp(10);
		
		//placeholder for name and details
		LinearLayout placeHolder=new LinearLayout(context);
		placeHolder.setOrientation(LinearLayout.VERTICAL);
		back.addView(placeHolder, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		lp=(LinearLayout.LayoutParams)placeHolder.getLayoutParams();
		lp.gravity=Gravity.CENTER_VERTICAL;
		// Weight 1 gives the text column the width left over by the fixed-size icons, so a long
		// single-line title is cut with an ellipsis.
		lp.weight=1.0f;
		lp.leftMargin=ScreenUtils.dp(5);
		lp.topMargin=lp.bottomMargin=ScreenUtils.dp(10);
		
		//buddy check panel
		buddyCheckPanel = new FrameLayout(context);
		// Holds the watch icon with a small status overlay; it starts GONE and loadInfo shows it
		// only for checkbox items.
		back.addView(buddyCheckPanel, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
		
		FrameLayout ff = new FrameLayout(getContext());
		ff.setDuplicateParentStateEnabled(true);
		buddyCheckPanel.addView(ff, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		((FrameLayout.LayoutParams)ff.getLayoutParams()).gravity=Gravity.CENTER;
		
		VRImageView img = new VRImageView(getContext());
		img.setDuplicateParentStateEnabled(true);
		img.setImage(R.drawable.ic_buddy_watch, mBitmapCache);
		ff.addView(img, ScreenUtils.dp(32), ScreenUtils.dp(32));
		
		mImgOverlay = new VRImageView(getContext()); 
		int images = ScreenUtils.dp(32);
		mImgOverlay.setImage(R.drawable.ic_cancel_red, mBitmapCache);
		// Makes the overlay 35% of the 32dp icon size, truncated to whole pixels; with 64px for
		// 32dp, 64 * 0.35 = 22.4 gives 22px.
		int overlayvalue=(int)(images*0.35f);
		buddyCheckPanel.addView(mImgOverlay, overlayvalue, overlayvalue);
		FrameLayout.LayoutParams flp=(FrameLayout.LayoutParams)mImgOverlay.getLayoutParams();
		// Pins the overlay to the panel's right edge and moves it 9dp below the vertical centre.
		flp.gravity=Gravity.RIGHT | Gravity.CENTER_VERTICAL;
		flp.setMargins(0, ScreenUtils.dp(9), 0, 0);
		
		lp=(LinearLayout.LayoutParams)buddyCheckPanel.getLayoutParams();
		lp.gravity = Gravity.CENTER_VERTICAL;
		lp.leftMargin=lp.rightMargin=ScreenUtils.dp(5);
		buddyCheckPanel.setVisibility(View.GONE);
		
		//right image
		rightImageLayout = new LinearLayout(context);
		rightImageLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v)
			{
				rightListener.onClickRightImage(v);
			}
		});
		size = ScreenUtils.dp(32);
		// Fixed 32dp width at full row height, so a tap anywhere in that column reaches
		// rightListener.
		back.addView(rightImageLayout, size, LinearLayout.LayoutParams.MATCH_PARENT);
		lp=(LinearLayout.LayoutParams)rightImageLayout.getLayoutParams();
		lp.gravity=Gravity.CENTER_VERTICAL;
		lp.leftMargin=lp.rightMargin=ScreenUtils.dp(10);
		
		mImgRight = new VRImageView(context);
		rightImageLayout.addView(mImgRight, size, size);
		lp=(LinearLayout.LayoutParams)mImgRight.getLayoutParams();
		lp.gravity=Gravity.CENTER_VERTICAL;
		lp.leftMargin=lp.rightMargin=ScreenUtils.dp(10);
		
		//texts
		mName = new TextView(context);
		mName.setTextSize(context.getResources().getDimension(R.dimen.organizer_text_size_big));
		mName.setSingleLine(true);
		mName.setEllipsize(TextUtils.TruncateAt.END);
		mName.setTypeface(Typeface.DEFAULT);
		mName.setTextColor(Style.itemNameColor());
		mName.setGravity(Gravity.LEFT);
		
		placeHolder.addView(mName, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		
		LinearLayout subHolder = new LinearLayout(context);
		subHolder.setOrientation(LinearLayout.HORIZONTAL);
		subHolder.setGravity(Gravity.CENTER_VERTICAL|Gravity.LEFT);
		placeHolder.addView(subHolder, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		
		mSubName = new TextView(context);
		mSubName.setTextSize(context.getResources().getDimension(R.dimen.organizer_text_size_medium));
		mSubName.setSingleLine(true);
		mSubName.setEllipsize(TextUtils.TruncateAt.END);
		mSubName.setDuplicateParentStateEnabled(true);
		// The caption colour follows subHolder's state because duplicate parent state is enabled
		// on mSubName.
		mSubName.setTextColor(MiscUtils.getStateListColors(Style.itemCaptionColor(), Style.itemCaptionFocusColor()));
		mSubName.setGravity(Gravity.LEFT);
		
		subHolder.addView(mSubName, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		
		updatedV = new LinearLayout(context);
		// Orange badge that starts GONE; loadInfo hides it again at every bind.
		updatedV.setBackgroundColor(0xFFF87217);
		updatedV.setGravity(Gravity.CENTER);
		subHolder.addView(updatedV, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		lp=(LinearLayout.LayoutParams)updatedV.getLayoutParams();
		lp.leftMargin=ScreenUtils.dp(5);
		
		updatedText = new TextView(context);
		updatedText.setTextSize(context.getResources().getDimension(R.dimen.organizer_text_size_small));
		updatedText.setMinLines(1);
		updatedText.setPadding(ScreenUtils.dp(2), 0, ScreenUtils.dp(2), 0);
		updatedText.setDuplicateParentStateEnabled(true);
		updatedText.setTextColor(0xFFFFFFFF); 
		updatedText.setGravity(Gravity.LEFT| Gravity.CENTER_VERTICAL);
		updatedV.addView(updatedText, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		updatedV.setVisibility(View.GONE);

		mSubImage = new VRImageView(context);
		mSubImage.setOverlayColorStandard(0xFFC6C5C6); //sort of gray
		subHolder.addView(mSubImage, ScreenUtils.dp(12), ScreenUtils.dp(12));
		lp=(LinearLayout.LayoutParams)mSubImage.getLayoutParams();
		lp.leftMargin=ScreenUtils.dp(5);
		
	}
	
	/**
	 * Fills the holder's views for one item. A null object returns at once and leaves the views
	 * unchanged. Each view it changes is reset first, so nothing from an earlier item is left
	 * over. Types 12 and 6 get a 20dp left icon and the overflow image on the right. Type 4 gets a
	 * 22dp left icon and the overflow image. Every other type hides the left icon and the right
	 * area.
	 */
	public void loadInfo(int type, Object object, final VROrganizerActivity.ViewHolder holder)
	{
		if (object == null)
			return;

		holder.updatedV.setVisibility(View.GONE);
		// Puts the caption back to wrap content with no weight.
		LinearLayout.LayoutParams lparam = (LinearLayout.LayoutParams) holder.mSubName.getLayoutParams();
		lparam.weight=0.0f;
		lparam.width = LinearLayout.LayoutParams.WRAP_CONTENT;
		holder.mName.setText(VROrganizerUtils.getListItemTitle(type, object));
		VRMapController controller = ((VRApplication)getContext().getApplicationContext()).getMapController();
		LinearLayout.LayoutParams lp;
		holder.imageCategory.setImage(null);
		holder.imageCategory.setVisibility(View.GONE);
		if (object instanceof VRTrack) {
			VRTrack track = (VRTrack)object;
			// Loads the point data before containsHRData is read; tracks with heart-rate data then
			// show the heart icon beside the caption.
			track.loadPointDataIfNecessary();
			if (track.containsHRData()) {
				holder.imageCategory.setImage(R.drawable.ic_heart, mBitmapCache);
				holder.imageCategory.setOverlayColorFocused(0xFFC6C5C6); //sort of gray
				holder.imageCategory.setVisibility(View.VISIBLE);
			}

		}
		String subName = VROrganizerUtils.getListItemCaption(type, object, controller);
		// Only a caption of exactly one space counts as empty and hides the view; an empty string
		// still leaves it visible.
		if(subName.equals(" ")){
			holder.mSubName.setVisibility(View.GONE);
		}
		else {
			holder.mSubName.setVisibility(View.VISIBLE);
		}
		holder.mSubName.setText(subName);

		holder.mImgLeft.setImage(null);
		VROrganizerUtils.getIconName(type, object);
		// Tries the item's own icon name, then the fallback name for a VRBaseObject. If no bitmap
		// is found, the icon is made INVISIBLE so its space is kept, while other types use GONE.
		if ((type == 12) || (type == 6)) {
			String iconName = VROrganizerUtils.getIconName(type, object);
			Bitmap bit = null;
			if (iconName != null)
				bit = mBitmapCache.getVRIconAndCache(getContext(), iconName, ScreenUtils.dp(20),  false, false, true);
			if ((bit == null)  && (object instanceof VRBaseObject)) {
				iconName = ((VRBaseObject)object).getFallbackIconName();
				if (iconName != null)
					bit = mBitmapCache.getVRIconAndCache(getContext(), iconName, ScreenUtils.dp(20), false, false, true);
			}
			if (bit != null){

				// New 20dp params with 5dp side margins replace the 32dp params set in the
				// constructor.
				lp = new LinearLayout.LayoutParams(ScreenUtils.dp(20), ScreenUtils.dp(20));
				lp.gravity = Gravity.CENTER_VERTICAL;
				lp.leftMargin = lp.rightMargin = ScreenUtils.dp(5);
				
				holder.mImgLeft.setLayoutParams(lp);
				
				holder.mImgLeft.setImage(bit);
				holder.mImgLeft.setVisibility(View.VISIBLE);
			}
			else
				holder.mImgLeft.setVisibility(View.INVISIBLE);

		} else
			holder.mImgLeft.setVisibility(View.GONE);

		holder.mImgRight.setImage(null);
		boolean bShow = false;
		
		if ((type == 12) || (type == 6)) {
			bShow = true;
			lp = new LinearLayout.LayoutParams(ScreenUtils.dp(22),  ScreenUtils.dp(22));
			lp.gravity = Gravity.CENTER_VERTICAL;		
			lp.leftMargin = ScreenUtils.dp(5);
			// Removes back's right padding for these types; this method does not set it back for
			// other types.
			back.setPadding(ScreenUtils.dp(10), 0, 0, 0);			
			
			holder.mImgRight.setLayoutParams(lp);			
			holder.rightImageLayout.setVisibility(View.VISIBLE);
			holder.mImgRight.setOverlayColorStandard(Style.itemNameColor());
			holder.mImgRight.setImage(R.drawable.ic_menu_moreoverflow_normal_holo_light, mBitmapCache);
			
		} else if (type == 4) {
			bShow = true;
			lp = new LinearLayout.LayoutParams(ScreenUtils.dp(22),  ScreenUtils.dp(22));
			lp.gravity = Gravity.CENTER_VERTICAL;
			lp.leftMargin = lp.rightMargin = ScreenUtils.dp(10);
			holder.mImgRight.setLayoutParams(lp);	
			holder.mImgRight.setImage(R.drawable.ic_menu_moreoverflow_normal_holo_light, mBitmapCache);
			holder.rightImageLayout.setVisibility(View.VISIBLE);
			
			String iconName = VROrganizerUtils.getIconName(type, object);
			Bitmap bit = mBitmapCache.getVRIconAndCache(getContext(), iconName, ScreenUtils.dp(22), false, false, true);			
			if (bit == null  && (object instanceof VRBaseObject)) {
				iconName = ((VRBaseObject)object).getFallbackIconName();
				if (iconName != null)
					bit = mBitmapCache.getVRIconAndCache(getContext(), iconName, ScreenUtils.dp(22), false, false, true);
			}
			if (bit != null) {
				// This is the same lp object given to mImgRight, so both icons share the 22dp size
				// and 10dp side margins.
				holder.mImgLeft.setLayoutParams(lp);
				holder.mImgLeft.setImage(bit);
				holder.mImgLeft.setVisibility(View.VISIBLE);
				// A non-clickable icon does not take the tap, so the touch goes on to the row.
				holder.mImgLeft.setClickable(false);
			} else
				holder.mImgLeft.setVisibility(View.INVISIBLE);
		}
		
		// Any type other than 12, 6 or 4 removes the right area from the layout.
		if (!bShow) {
			holder.rightImageLayout.setVisibility(View.GONE);
		}
		if (VROrganizerUtils.usesCheckbox(type, object)) {
			stateCheck = VROrganizerUtils.getCheckboxState(type, object);
			holder.mImgOverlay.setImage(stateCheck ? R.drawable.ic_done_green : R.drawable.ic_cancel_red, 
					mBitmapCache);
			holder.buddyCheckPanel.setVisibility(View.VISIBLE);
			// This cast needs usesCheckbox to be true only for VRBuddy objects; any other object
			// throws ClassCastException here.
			final VRBuddy buddy = ((VRBuddy)object);
			holder.buddyCheckPanel.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// Flips the row's state, stores it on the buddy, saves through BuddyManager
					// and then swaps the overlay icon between the green done and red cancel
					// images.
					stateCheck = !stateCheck;
					buddy.setOn(stateCheck);
					BuddyManager.getInstance().save();
					holder.mImgOverlay.setImage(stateCheck ? R.drawable.ic_done_green : R.drawable.ic_cancel_red, 
							mBitmapCache);
					
				}
			});
		} else {
			holder.buddyCheckPanel.setVisibility(View.GONE);
		}
	}
	/**
	 * Rounds only the outer corners of a group and sets the gap around it. With 2px per dp, c = 20
	 * and c1 = 60. A row that is both first and last gets 20px top and bottom corners, padding of
	 * 30, 60, 30, 60 and no splitter line. A middle row gets square corners, padding of 30, 0, 30,
	 * 0 and a 2px line. This replaces the 10dp side padding set in the constructor.
	 */
	public void setPosition(boolean first, boolean last)
	{
		int c=ScreenUtils.dp(10);
		int c1=ScreenUtils.dp(30);
		
		mBgNormal.getCorners().setTopBtm(first?c:0, last?c:0);
		mBgFocused.getCorners().setTopBtm(first?c:0, last?c:0);
		
		setPadding(c1/2, first?c1:0, c1/2, last?c1:0);
		
		int c2=ScreenUtils.dp(1);
		mBgNormal.setBottomLineWidth(last?0:c2);
	}
	
	/**
	 * Takes p in dp and sets it as back's left and right margins inside the frame, not as padding;
	 * for example p = 4 gives dp(4) on each side and no vertical margin.
	 */
	public void setPadding(int p)
	{
		FrameLayout.LayoutParams lp=(FrameLayout.LayoutParams)back.getLayoutParams();
		lp.setMargins(ScreenUtils.dp(p), 0, ScreenUtils.dp(p), 0);
	}
	/**
	 * Copies the references to this row's views into the holder; loadInfo reaches these views only
	 * through the holder, so this must come first.
	 */
	public void setHolder(final VROrganizerActivity.ViewHolder holder) {
		holder.mName = mName;
		holder.mImgLeft = mImgLeft;
		holder.mImgRight = mImgRight;
		holder.back = back;
		holder.mSubName = mSubName;
		holder.buddyCheckPanel = buddyCheckPanel;
		holder.rightImageLayout = rightImageLayout;
		holder.updatedText = updatedText;
		holder.mImgOverlay = mImgOverlay;
		holder.updatedV = updatedV;
		holder.imageCategory = mSubImage;
	}
}
