/*
 * Shows a bar with a photo and a name label in a tappable info area that takes the spare width.
 * Beside it sits a fixed edit area with a separator and an icon, and a 2 dp shadow runs beneath
 * both. Each area forwards its tap to AccountBarEventListener. While attached, the bar is
 * registered with VRAccountListeners. reloadInfo runs on attach and on every sign-in status
 * change, reading the name and photo from VRMapDocument.
 */
package com.normetia.viewranger.android.appbase;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.normetia.viewranger.VRAccountListeners;
import com.normetia.viewranger.VRMapDocument;
import com.normetia.viewranger.android.R;
import com.normetia.viewranger.android.VRAndroidMapDocument;
import com.normetia.viewranger.android.VRBitmapCache;
import com.normetia.viewranger.android.controls.Draw;
import com.normetia.viewranger.android.controls.Shadows;
import com.normetia.viewranger.android.controls.VRImageView;
import com.normetia.viewranger.android.controls.VROneStateDrawable;
import com.normetia.viewranger.android.controls.VRSeparatorView;
import com.normetia.viewranger.utils.MiscUtils;

class VRAccountBarUI extends LinearLayout implements VRAccountListeners.VRAccountListener
{
    private TextView mLabel;
    private VRImageView mPhoto;
    private VRBitmapCache mBitmapCache;
    private AccountBarEventListener mListener;

    public interface AccountBarEventListener
    {
        void accountInfoClicked();
        
        void accountEditClicked();
    }

    public VRAccountBarUI(Context context, AccountBarEventListener listener, final VRBitmapCache bitmapCache)
    {
        super(context);
        
        mBitmapCache = bitmapCache;
        mListener = listener;

        // In dp, used only as the edit area's minimum height.
        final int HEIGHT = 50;
        
        this.setOrientation(LinearLayout.VERTICAL);
        
        LinearLayout backH = new LinearLayout(context);
        backH.setOrientation(LinearLayout.HORIZONTAL);
        addView(backH, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        
        VROneStateDrawable std = new VROneStateDrawable();
        std.setView(this);
        std.getColors().set(VRStyle.userBarBackTop(), VRStyle.userBarBackBottom());
        
        // add shadow
        View shadow = Shadows.getShadowView(150, context);
        // The shadow is added after backH in the vertical layout, so it sits directly under the
        // bar row.
        addView(shadow, LayoutParams.MATCH_PARENT, Draw.dp(2));
        
        // Both tap areas share these two drawables as their unpressed and focus states.
        ColorDrawable empty = new ColorDrawable(0);
        ColorDrawable focus = new ColorDrawable(VRStyle.buttonsFocus());

        LinearLayout backInfo = new LinearLayout(context);
        backInfo.setOrientation(LinearLayout.HORIZONTAL);
        backInfo.setGravity(Gravity.CENTER_VERTICAL);
        backInfo.setPadding(Draw.dp(10), Draw.dp(8), Draw.dp(10), Draw.dp(8));
        backInfo.setBackgroundDrawable(MiscUtils.getStateListDrawable(empty, focus));
        // WRAP_CONTENT width with weight 1 lets the info area take whatever width the edit area
        // does not use.
        backH.addView(backInfo, LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
        ((LinearLayout.LayoutParams)backInfo.getLayoutParams()).weight = 1;
        
        mPhoto = new VRImageView(context);
        int borderWidth = Draw.dp(1);
        // The 1 dp padding leaves the background colour showing around the image as a border.
        mPhoto.setPadding(borderWidth, borderWidth, borderWidth, borderWidth);
        mPhoto.bg().colorsNormal().set(VRStyle.userBarPhotoBorder());
        int photoWH = Draw.dp(30);
        backInfo.addView(mPhoto, photoWH, photoWH);
        
        mLabel = new TextView(context);
        mLabel.setTextSize(15);
        mLabel.setSingleLine();
        mLabel.setGravity(Gravity.LEFT);
        mLabel.setTextColor(VRStyle.userBarText());
        mLabel.setEllipsize(TextUtils.TruncateAt.END);
        // Width 0 with weight 1 confines the label to the space left after the photo, so long
        // names are cut with an ellipsis at the end.
        backInfo.addView(mLabel, 0, LayoutParams.WRAP_CONTENT);
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)mLabel.getLayoutParams();
        lp.weight = 1;
        lp.leftMargin = Draw.dp(10);

        backInfo.setOnClickListener(new OnClickListener(){
            @Override
            public void onClick(View v)
            {
                mListener.accountInfoClicked();
            }});

        LinearLayout backEdit = new LinearLayout(context);
        // backH wraps its content and backInfo matches its height, so this minimum also sets the
        // height of the info area.
        backEdit.setMinimumHeight(Draw.dp(HEIGHT));
        backEdit.setOrientation(LinearLayout.HORIZONTAL);
        backEdit.setGravity(Gravity.CENTER_VERTICAL);
        backEdit.setBackgroundDrawable(MiscUtils.getStateListDrawable(empty, focus));
        backH.addView(backEdit, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        
        VRSeparatorView separator = new VRSeparatorView(context);
        separator.drawSpace = Draw.dp(1);
        separator.firstClr = 0x77000000;
        separator.secondClr = 0x77999999;
        backEdit.addView(separator, Draw.dp(2), LayoutParams.MATCH_PARENT);
        
		VRImageView icon = new VRImageView(context);
		icon.setOverlayColorStandard(VRStyle.userBarImages());
		int wh = Draw.dp(20);
		icon.setImage(R.drawable.ab_edit, bitmapCache);
		backEdit.addView(icon, wh, wh);
		((LinearLayout.LayoutParams)icon.getLayoutParams()).leftMargin = Draw.dp(12);
		((LinearLayout.LayoutParams)icon.getLayoutParams()).rightMargin = Draw.dp(12);
		
		backEdit.setOnClickListener(new OnClickListener(){
		    @Override
		    public void onClick(View v)
		    {
		        mListener.accountEditClicked();
		    }});
    }
    
    private void reloadInfo()
    {
        VRMapDocument doc = VRMapDocument.getDocument();
        String descr;
        // The name is first name, then a space and the last name, then trimmed. The last name is
        // ignored when the first name is null. For example, first "X" and last "Y" give "X Y". A
        // first name of " " with an empty last name trims to "", so the username is shown instead.
        if (doc.getUserLoggedIn())
        {
            descr = doc.getUserFirstName();
            if (descr != null)
            {
                String last = doc.getUserLastName();
                if (last != null)
                    descr += " " + last;
            }
            if (descr != null)
                descr = descr.trim();
            if (descr == null || descr.length() == 0)
                descr = doc.getUsername();        
            // The photo is requested only from an Android document. For any other document the
            // label is updated but the previous image stays.
            if (doc instanceof VRAndroidMapDocument)
            {
                VRAndroidMapDocument adoc = (VRAndroidMapDocument)doc;
                adoc.getUsersPhoto(Draw.dp(20), mBitmapCache, new VRBitmapCache.BitmapPromise() {
                    @Override public void gotBitmapInBackground(Bitmap bitmap) {
                        // A missing photo falls back to the placeholder. A real photo has its
                        // colour filter cleared first, because the placeholder path applies an
                        // overlay colour to the same view.
                        if (bitmap == null)
                            setEmptyUserImage();
                        else {
                            mPhoto.clearColorFilter();
                            mPhoto.setImage(bitmap);
                        }                
                    }});
            }
        } else {
            // When signed out, the label becomes the sign-in prompt and the photo becomes the
            // placeholder.
            descr = getContext().getString(R.string.VRSignIn);
            setEmptyUserImage();
        }

        mLabel.setText(descr);
    }

    /**
     * The placeholder is fetched through the cache and tinted with the bar's image colour once it
     * arrives.
     */
    private void setEmptyUserImage()
    {
        mBitmapCache.getBitmap(this.getContext(), R.drawable.user_no_photo, new VRBitmapCache.BitmapPromise() {
            @Override public void gotBitmapInBackground(Bitmap bitmap) {
                mPhoto.setImage(bitmap);
                mPhoto.setOverlayColorStandard(VRStyle.userBarImages());
            }});
    }

    @Override
    public void onSignedInStatusChanged(boolean loggedIn)
    {
        // The loggedIn argument is not used. reloadInfo reads the current state from the document
        // instead.
        reloadInfo();
    }
    
    @Override
    protected void onAttachedToWindow()
    {
        super.onAttachedToWindow();
        // Registering here and removing in onDetachedFromWindow means only attached bars get
        // status callbacks. The reload catches any change made while detached.
        VRAccountListeners.getInstance().addListener(this);
        reloadInfo();        
    }

    @Override
    protected void onDetachedFromWindow()
    {
        // Removed before calling super, so no status callback reaches the bar during detachment.
        VRAccountListeners.getInstance().removeListener(this);
        super.onDetachedFromWindow();
    }
}
