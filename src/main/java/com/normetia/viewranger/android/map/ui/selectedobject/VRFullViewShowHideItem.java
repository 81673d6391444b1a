/*
 * Builds one row of a list that lets the user show or hide map objects: an icon, a one-line title,
 * a second row for subtitle and distances, and a check mark on the right. loadInfo binds an
 * object, clears the old text, sets the check mark from the object's hidden flag and starts a
 * worker thread that works out the subtitle and icon. The worker posts its result back through
 * mHandler, which applies it only if the row still shows the same object. wasClicked flips the
 * hidden flag, updates the check mark and saves the object on another thread.
 */
package com.normetia.viewranger.android.map.ui.selectedobject;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.normetia.viewranger.VRMapDocument;
import com.normetia.viewranger.android.R;
import com.normetia.viewranger.android.VRBitmapCache;
import com.normetia.viewranger.android.VRBitmapGlobalCache;
import com.normetia.viewranger.android.controls.Draw;
import com.normetia.viewranger.android.controls.VRImageView;
import com.normetia.viewranger.android.utils.VRUtils;
import com.normetia.viewranger.coord.VRUnits;
import com.normetia.viewranger.overlay.VRBaseObject;
import com.normetia.viewranger.overlay.VRBuddy;
import com.normetia.viewranger.overlay.VRObjectEditor;
import com.normetia.viewranger.overlay.VRRoute;
import com.normetia.viewranger.overlay.VRTrack;
import com.normetia.viewranger.overlay.VRUserMarkerPoint;

/**
 * Horizontal LinearLayout (the default orientation) whose children are, in order, the icon, a
 * weighted text column and the check image.
 */
class VRFullViewShowHideItem extends LinearLayout {
    
    private VRFullViewManager.VRFullViewEvents mEventsHandler;
    /**
     * Object currently bound to the row; worker results are compared against it so that results
     * for an object the row no longer shows are dropped.
     */
    private VRBaseObject mItem;
    private int mItemIndex;
    private VRImageView mImageView;
    private TextView mTitle;
    private TextView mSubtitle;
    private TextView mDistanceDiff;
    private TextView mDistance;
    private VRImageView mCheckedImageView;
    /**
     * Last save thread started by wasClicked, kept so that a newer click can interrupt it.
     */
    private Thread mThreadSaveObj = null;
    
    public VRFullViewShowHideItem(Context context, VRFullViewManager.VRFullViewEvents eventHandler) {
        super(context);
        mEventsHandler = eventHandler;
        // Handler bound to the Looper of the thread running the constructor; worker results and
        // bitmap callbacks are posted through it so that the views are touched only on that
        // thread. It replaces the Handler made by the field initializer, which runs before this
        // body.
        mHandler = new Handler();
        
        int sizeOfText = getResources().getInteger(R.integer.vr_selected_obj_text_size);
        int txt_Color = getResources().getColor(R.color.vr_selected_obj_text_color);
        int sub_txt_Color = getResources().getColor(R.color.vr_selected_obj_subtitle_color);
        
        int txtDefault = Draw.getDefaultTextSize(context);
        setPadding(txtDefault / 2, (txtDefault * 1), txtDefault, txtDefault);
        // Icon and check mark share one square size, converted from a dp resource to pixels.
        int imgWH = Draw.dpToPixel(getResources(), getResources().getInteger(R.integer.vr_selected_obj_lists_img_wh_dp));
        
        //image
        {
            mImageView = new VRImageView(context);
            addView(mImageView, imgWH, imgWH);
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)mImageView.getLayoutParams();
            lp.gravity = Gravity.CENTER_VERTICAL;
            // Gap between icon and text is a quarter of the icon size, e.g. 12 px for a 48 px
            // icon.
            lp.rightMargin = imgWH / 4;
        }
        
        
        //title in top line
        //subtitle in 2-nd line with distances
        {
            LinearLayout columnV = new LinearLayout(context);
            columnV.setOrientation(LinearLayout.VERTICAL);
            addView(columnV, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)columnV.getLayoutParams();
            // Zero width with weight 1 lets the text column take all the width left after the icon
            // and check image are measured.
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
                mSubtitle.setTextSize(sizeOfText * 1.1f);
                mSubtitle.setSingleLine();
                mSubtitle.setEllipsize(TextUtils.TruncateAt.END);
                mSubtitle.setPadding(0, 0, txtDefault, 0);
                row2.addView(mSubtitle, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            
            
            TextView space = new TextView(context);
            row2.addView(space);
            LinearLayout.LayoutParams spaceLp = (LinearLayout.LayoutParams)space.getLayoutParams();
            // Weighted empty spacer pushes the two distance labels to the right end of the second
            // row, while the subtitle keeps its natural width on the left.
            spaceLp.width = 0;
            spaceLp.weight = 1;
            
                mDistanceDiff = new TextView(getContext());
                mDistanceDiff.setTextColor(sub_txt_Color);
                mDistanceDiff.setTextSize(sizeOfText * 0.85f);
                mDistanceDiff.setSingleLine();
                mDistanceDiff.setEllipsize(TextUtils.TruncateAt.END);
                mDistanceDiff.setPadding(txtDefault, 0, 0, 0);
                row2.addView(mDistanceDiff, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                
                
                mDistance = new TextView(getContext());
                mDistance.setTextColor(txt_Color);
                mDistance.setTextSize(sizeOfText);
                mDistance.setSingleLine();
                mDistance.setEllipsize(TextUtils.TruncateAt.END);
                mDistance.setPadding(txtDefault, 0, 0, 0);
                row2.addView(mDistance, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        }
        
        //check image view
        {
            mCheckedImageView = new VRImageView(context);
            addView(mCheckedImageView, imgWH, imgWH);
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)mCheckedImageView.getLayoutParams();
            lp.gravity = Gravity.CENTER_VERTICAL;
            lp.leftMargin = txtDefault / 2;
            lp.rightMargin = txtDefault / 2;
            
        }
    }
    
    public VRBaseObject getVRItem() {
        return mItem;
    }
    
    public int getItemIndex() {
        return mItemIndex;
    }
    
    /**
     * Shows the white check icon when val is true and a cache exists; otherwise it clears the
     * image at once. The icon arrives through a promise that may fire on a background thread, so
     * setImage is routed to the UI thread through mHandler.
     */
    private void setChecked(boolean val) {
        final VRBitmapCache cache = mEventsHandler.getBitmapCache();
        if (val && cache != null)
            cache.getBitmap(getContext(), R.drawable.ic_check_white, new VRBitmapCache.BitmapPromise() {
                public void gotBitmapInBackground(final Bitmap bitmap) {
                    VRUtils.runOnUIThreadOrPost(mHandler, new Runnable() {
                        public void run() {
                            mCheckedImageView.setImage(bitmap);
                        }
                    });
                }
            });
        else
            mCheckedImageView.setImage(null);
    }
    
    /**
     * Binds obj at a list position, so one view can be reused for many positions. Text is cleared
     * first so that a reused row does not show the previous object's subtitle while the worker
     * runs; a checked mark means the object is visible.
     */
    public void loadInfo(VRBaseObject obj, int position) {
        mItem = obj;
        mItemIndex = position;
        
        mDistanceDiff.setText(null);
        mDistance.setText(null);
        mSubtitle.setText(null);
        mTitle.setText(mItem.getName());
        
        setChecked(!mItem.isHidden());
        
        // Each call starts a new thread; earlier threads keep running, but their results are
        // dropped by the mItem check.
        ThreadCalculateLongInfo t = new ThreadCalculateLongInfo(mItem);
        t.start();
        
        requestLayout();
    }
    
    private Handler mHandler = new Handler();
    
    private class ThreadCalculateLongInfo extends Thread {
        
        VRBaseObject threadItem = null;
        public ThreadCalculateLongInfo(VRBaseObject obj) {
            threadItem = obj;
        }
        
        @Override
        public void run() {
            String lbl = null;
            // Routes and user markers show their description cut to 200 characters and stripped of
            // HTML; buddies show the raw description; tracks show their length in the document's
            // length unit; any other type gets a null subtitle.
            if (threadItem instanceof VRRoute) {
                lbl = VRUtils.getTextOnlyFromHTML(VRUtils.stringMaxLength(threadItem.getDescription(), 200));
            } else if (threadItem instanceof VRBuddy) {
                lbl = threadItem.getDescription();
            } else if (threadItem instanceof VRTrack) {
                lbl = VRUnits.writeLengthToString(((VRTrack)threadItem).getLength(), VRMapDocument.getDocument().getLengthType(), true);
            } else if (threadItem instanceof VRUserMarkerPoint) {
                lbl = VRUtils.getTextOnlyFromHTML(VRUtils.stringMaxLength(threadItem.getDescription(), 200));
            }
            final String flbl = lbl;
            
            //download image if need
            Bitmap bitmap = null;
            VRBitmapCache cache = mEventsHandler.getBitmapCache();
            if (cache != null) {
                // If the cache returns no icon, a transparent bitmap is used, so the previous icon
                // is overwritten rather than left in place; with no cache at all, the image is set
                // to null.
                bitmap = cache.getVRIconAndCache(getContext(), threadItem.getIconName(), 1, true, false, true);
                if (bitmap == null)
                    bitmap = VRBitmapGlobalCache.getTransparent(getContext());
            }
            final Bitmap fbitmap = bitmap;
            
            //update UI if the item was not replaced meanwhile
            mHandler.postDelayed(new Runnable() {
                public void run() {
                    if (mItem == threadItem) {
                        mSubtitle.setText(flbl == null ? null : flbl.trim());
                        mImageView.setImage(fbitmap);
                    }
                }
            }, 1);
        }
    }
    
    /**
     * Toggles the visibility of the bound object: the flag and the check mark change at once,
     * while saving runs on a background thread so the click does not wait on storage. Does nothing
     * when no object is bound.
     */
    public void wasClicked() {
        if(mItem != null){
            final boolean hidden = !mItem.isHidden();
            mItem.setHidden(hidden);
            setChecked(!hidden);
            
            final VRBaseObject fItem = mItem;
            Thread t = new Thread(new Runnable() {
                public void run() {
                    // Any exception from the save is swallowed, so a save that throws leaves the
                    // in-memory flag changed without being stored.
                    try {//we don't need exceptions in a simple save,
                        if (!Thread.currentThread().isInterrupted()) {
                            VRObjectEditor.saveObject(fItem);
                        }
                    } catch (Exception e) {
                    }
                }
            });
            
            // Interrupting the previous save only stops it if that thread has not yet passed its
            // isInterrupted check; a save already underway runs to completion.
            if (mThreadSaveObj != null)
                mThreadSaveObj.interrupt();
            t.start();
            mThreadSaveObj = t;
        }
        
    }
} // End of VRFullViewShowHideItem
