/*
 * Builds one row of a list of map objects that shows an icon, a title and a subtitle, and
 * highlights the row of the currently selected object. The list type given to the constructor
 * fixes the icon size, and night mode is read from the document to pick colors. loadInfo binds an
 * object, sets the background from the current selection, clears the old icon and subtitle and
 * starts a worker thread that computes them and posts the result to the main thread.
 */
package com.normetia.viewranger.android.map.ui.selectedobject;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.normetia.viewranger.VRMapDocument;
import com.normetia.viewranger.android.R;
import com.normetia.viewranger.android.VRBitmapCache;
import com.normetia.viewranger.android.controls.Draw;
import com.normetia.viewranger.android.controls.VRImageView;
import com.normetia.viewranger.android.utils.VRUtils;
import com.normetia.viewranger.coord.VRUnits;
import com.normetia.viewranger.overlay.VRBaseObject;
import com.normetia.viewranger.overlay.VRBuddy;
import com.normetia.viewranger.overlay.VRRoute;
import com.normetia.viewranger.overlay.VRTrack;
import com.normetia.viewranger.overlay.VRUserMarkerPoint;

class VRFullViewVisibleOnlyItem extends LinearLayout {
	
	private VRFullViewManager.VRFullViewEvents mEventsHandler;
    /**
     * Only myType is read here: it decides whether the icon keeps its full size.
     */
    private VRFullViewList.ListItemsType mListItemsType;
    private VRBaseObject mItem;
    private int mItemIndex;
    private VRImageView mImageView;
    private TextView mTitle;
    private TextView mSubtitle;
    /**
     * Focus background, built on the first loadInfo and then reused for every later binding of
     * this row.
     */
    private ColorDrawable mFocusDrawable = null;
    
    public VRFullViewVisibleOnlyItem(Context context, VRFullViewManager.VRFullViewEvents eventsHandler, VRFullViewList.ListItemsType listItemsType) {
        super(context);
        mEventsHandler = eventsHandler;
        mListItemsType = listItemsType;
        
        int sizeOfText = getResources().getInteger(R.integer.vr_selected_obj_text_size);
        int txt_Color = getResources().getColor(R.color.vr_selected_obj_text_color);
        // Night mode swaps only the title color; the subtitle color stays the same.
        if (VRMapDocument.getDocument().isNightMode())
            txt_Color = getResources().getColor(R.color.vr_night_mode_text);
        int sub_txt_Color = getResources().getColor(R.color.vr_selected_obj_subtitle_color);
        
        int txtDefault = Draw.getDefaultTextSize(context);
        // Top and bottom padding are 0.8 of the default text size, truncated to whole pixels.
        int paddTB = (int)(txtDefault * 0.8);
        setPadding(txtDefault / 2, paddTB, txtDefault, paddTB);
        
        int imgWH = Draw.dpToPixel(getResources(), getResources().getInteger(R.integer.vr_selected_obj_lists_img_wh_dp));
        // The margin is taken before the icon is halved, so a 48 px icon shrunk to 24 px still
        // keeps a 12 px gap.
        int imgRightMargin = imgWH / 4;
        // smaller image for all list types other than 1
        if (mListItemsType.myType != 1)
            imgWH = (int)(imgWH * 0.5f);
        //image
        {
            mImageView = new VRImageView(context);
            addView(mImageView, imgWH, imgWH);
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)mImageView.getLayoutParams();
            lp.gravity = Gravity.CENTER_VERTICAL;
            lp.rightMargin = imgRightMargin;
        }
        
        
        //title in top line
        //subtitle in 2-nd line
        {
            LinearLayout columnV = new LinearLayout(context);
            columnV.setOrientation(LinearLayout.VERTICAL);
            addView(columnV, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)columnV.getLayoutParams();
            // Zero width with weight 1 makes the text column fill the width left over after the
            // icon.
            lp.width = 0;
            lp.weight = 1;
            
            mTitle = new TextView(getContext());
            mTitle.setTextColor(txt_Color);
            mTitle.setTextSize(sizeOfText * 1.3f);
            mTitle.setTypeface(Typeface.DEFAULT);
            mTitle.setGravity(Gravity.LEFT);
            mTitle.setSingleLine();
            mTitle.setEllipsize(TextUtils.TruncateAt.END);
            columnV.addView(mTitle, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            
            
            LinearLayout row2 = new LinearLayout(context);
            row2.setOrientation(LinearLayout.HORIZONTAL);
            columnV.addView(row2, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            
                mSubtitle = new TextView(getContext());
                mSubtitle.setTextColor(sub_txt_Color);
                mSubtitle.setTextSize(sizeOfText * 0.9f);
                mSubtitle.setSingleLine();
                mSubtitle.setEllipsize(TextUtils.TruncateAt.END);
                mSubtitle.setPadding(0, 0, txtDefault, 0);
                row2.addView(mSubtitle, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            
        }
    }
    
    public VRBaseObject getVRItem() {
        return mItem;
    }
    
    public int getItemIndex() {
        return mItemIndex;
    }
    
   
    public void loadInfo(VRBaseObject obj, int position) {
        mItem = obj;
        mItemIndex = position;
        
        mSubtitle.setText(null);
        mTitle.setText(mItem.getName());
        
        // Night mode is checked only when the drawable is first built, so an existing row keeps
        // its first focus color if the mode changes later.
        if (mFocusDrawable == null) {
            int focusColor;
            if (VRMapDocument.getDocument().isNightMode())
                focusColor = getResources().getColor(R.color.vr_night_mode_list_focus_back);
            else
                focusColor = Draw.getDarkerColor(getResources().getColor(R.color.vr_app_color), 0.6f);
            mFocusDrawable = new ColorDrawable(focusColor);
        }
        
        // Identity comparison: the selected object's row passes the focus drawable for both states
        // so it stays highlighted, while other rows pair the popup background with the focus
        // drawable.
        if (mEventsHandler.getSelectedObj() == mItem) {
            setBackgroundDrawable(VRUtils.getStateListDrawable(mFocusDrawable, mFocusDrawable));
        } else {
            int stdColor = getResources().getColor(R.color.vr_selected_obj_popup_back);
            setBackgroundDrawable(VRUtils.getStateListDrawable(new ColorDrawable(stdColor), mFocusDrawable));
        }
        
        mSubtitle.setText(null);
        // Clearing the icon keeps a reused row from showing the previous object's icon until the
        // worker finishes.
        mImageView.setImage(null);
        ThreadCalculateLongInfo t = new ThreadCalculateLongInfo(mItem);
        t.start();
        
        requestLayout();
    }
    
    private class ThreadCalculateLongInfo extends Thread {
        
        VRBaseObject threadItem = null;
        
        public ThreadCalculateLongInfo(VRBaseObject obj) {
            threadItem = obj;
        }
        
        @Override
        public void run() {
            // The worker reads mItem when it starts running rather than the object given to its
            // constructor; if the row was rebound in between, the post below sees a mismatch and
            // changes nothing.
            final VRBaseObject item = mItem;
            if (item == null)
                return;
            
            //detect subtitle label
            String lbl = null;
            if (item instanceof VRRoute) {
                lbl = VRUtils.getTextOnlyFromHTML(VRUtils.stringMaxLength(item.getDescription(), 200));
            } else if (item instanceof VRBuddy) {
                lbl = item.getDescription();
            } else if (item instanceof VRTrack) {
                lbl = VRUnits.writeLengthToString(((VRTrack)item).getLength(), VRMapDocument.getDocument().getLengthType(), true);
            } else if (item instanceof VRUserMarkerPoint) {
                lbl = VRUtils.getTextOnlyFromHTML(VRUtils.stringMaxLength(item.getDescription(), 200));
            }
            final String flbl = lbl;
            
            //download image if need
            Bitmap bitmap = null;
            VRBitmapCache cache = mEventsHandler.getBitmapCache();
            // When the cache returns no icon, the null is passed on and clears the image view.
            if (cache != null) {
                bitmap = cache.getVRIconAndCache(getContext(), item.getIconName(), 1, true, false, true);
            }
            final Bitmap fbitmap = bitmap;
            
            //update UI on the view's thread
            {
                // A Handler on the main Looper is made for each post, so the updates reach the
                // views on the UI thread whichever thread created this row.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    public void run() {
                        if (item != threadItem)
                            return;
                        TextView textview = mSubtitle;
                        VRImageView imageview = mImageView;
                        if (textview != null) {
                            textview.setText(flbl);
                        }
                        if (imageview != null) {
                            imageview.setImage(fbitmap);
                        }
                    }
                });
            }
        }
    }
} // End of VRFullViewVisibleOnlyItem
