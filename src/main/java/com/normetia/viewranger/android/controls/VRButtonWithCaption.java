/*
 * Builds a captioned button: a vertical panel stacks an image area, a two-pixel separator and a
 * single-line bold caption. The panel's background is a VRBackground, which setColors configures.
 * Clicks go to the inner panel rather than to this outer frame. An image comes either from a
 * resource or from a bitmap, whose size defaults to a 32dp square. The bitmap path hands every
 * view change to mHandler through MiscUtils.runOnUIThreadOrPost and then queues a separate
 * invalidate, so callers may set images from a worker thread.
 */
package com.normetia.viewranger.android.controls;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.normetia.viewranger.ui.utils.ScreenUtils;
import com.normetia.viewranger.utils.MiscUtils;

public class VRButtonWithCaption extends FrameLayout {
    
    private FrameLayout mImgPanel;
    private LinearLayout mBackPanel;
    private ImageView mImageView;
    private TextView mTextView;
    private VRSeparatorView mSplitter;
    private VRBackground mBackground;
    /**
     * Edge length in pixels used by setImage(Bitmap). It starts at 32dp, and setStandardImageWH
     * only affects images set after the call.
     */
    private int _standard_image_wh=0;
    
    public VRButtonWithCaption(Context context_) {
        this(context_, 0);
    }

    public VRButtonWithCaption(Context context_, int orientation) {
        super(context_,null,orientation);
        
        _standard_image_wh = ScreenUtils.dp(32);
        
        mBackPanel = new LinearLayout(getContext());
        mBackPanel.setOrientation(LinearLayout.VERTICAL);
        // The back panel wraps its content, so its size follows the image area and the caption.
        addView(mBackPanel,LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
        
        // The background is built for the panel it decorates and installed on that panel, so
        // colours and corners set through setColors or bg() paint the panel, not the outer frame.
        mBackground = new VRBackground(mBackPanel);
        mBackPanel.setBackgroundDrawable(mBackground);
        
        mImgPanel = new FrameLayout(getContext());
        mBackPanel.addView(mImgPanel,LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
        
        mImageView = new ImageView(getContext());
        mImgPanel.addView(mImageView,LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
        
        mSplitter = new VRSeparatorView(getContext());
        mSplitter.firstClr=0xffbbbbbb;
        mSplitter.secondClr=0xfffafafa;
        mSplitter.drawSpace=ScreenUtils.dp(8);
        mBackPanel.addView(mSplitter, LayoutParams.MATCH_PARENT,2);
        // The cast holds only because adding the view to a LinearLayout has just given it
        // LinearLayout params.
        LinearLayout.LayoutParams params=(LinearLayout.LayoutParams)mSplitter.getLayoutParams();
        params.gravity = Gravity.CENTER_HORIZONTAL;
                
        mTextView = new TextView(getContext());
        mTextView.setGravity(Gravity.CENTER);
        // This call must come after mTextView is created, since it dereferences it.
        setNoOfLines(1);
        mTextView.setEllipsize(TextUtils.TruncateAt.END);
        int d = ScreenUtils.dp(1);
        // With d as one dp, the caption gets 3dp on each side, 2dp above and 4dp below; where
        // dp(1) is 2, that is 6, 4, 6 and 8 pixels.
        mTextView.setPadding(3*d, 2*d, 3*d, 4*d);
        mTextView.setTextSize(9);
        mTextView.setTypeface(Typeface.DEFAULT_BOLD);
        mTextView.setGravity(Gravity.CENTER);
        
        mBackPanel.addView(mTextView, LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);
    }
    
    /**
     * Setting both max and min fixes the caption height at exactly lines_ lines, even for empty
     * text, so buttons in a row keep equal heights; longer text is cut with an end ellipsis.
     */
    public void setNoOfLines(int lines_) {
    	mTextView.setMaxLines(lines_);
    	mTextView.setMinLines(lines_);
    }
    
    public VRBackground bg() {
        return mBackground;
    }
    
    public void setText(String text_) {
        mTextView.setText(text_);
    }
    
    public String getText() {
        return mTextView.getText().toString();
    }

    /**
     * Rounded background from top to bottom colour; touched and focused show it reversed.
     */
    public void setColors(int radius, boolean aqua, int topColor, int btmColor, int textColor, int imagePadding) {
        mBackground.getCorners().setAll(radius);
        mBackground.aqua = aqua;
        // The third colour is derived from the bottom colour, darkened with a factor of 0.85.
        mBackground.colorsNormal().set(topColor, btmColor, Draw.getDarkerColor(btmColor, 0.85f));
        mBackground.borderWidth = ScreenUtils.dp(1);
        // This runs after colorsNormal().set, so the reversal starts from the new colours.
        mBackground.setColorFocusReverseOfNormal();
        mTextView.setTextColor(textColor);
        // The same padding goes on all four sides of the image area.
        setImagePadding(imagePadding, imagePadding, imagePadding, imagePadding);
    }

    public TextView getTextView() {
        return mTextView;
    }
    
    public ImageView getImageView() {
        return mImageView;
    }
    
    public void setStandardImageWH(int image_wh_) {
        _standard_image_wh = image_wh_;
    }
    
    public void setImage(Bitmap bm) {
        setImage(bm, _standard_image_wh);
    }
    
    public void setImage(int resid) {
        // Only the drawable changes here: size and visibility stay as they are, so an image hidden
        // by a null bitmap stays hidden.
        mImageView.setImageResource(resid);
    }
    
    /**
     * Created with the no-argument constructor during field initialisation, so it is bound to the
     * looper of the thread that constructs this view.
     */
    private Handler mHandler = new Handler();
    /**
     * The bitmap, size and visibility are set through runOnUIThreadOrPost, so the bitmap cache
     * may deliver from its own thread. A null bitmap sets the image to GONE, leaving the
     * separator and caption. wh is in pixels and sets both width and height.
     */
    public void setImage(final Bitmap bm, final int wh) {

        if(bm!=null) {
            MiscUtils.runOnUIThreadOrPost(mHandler,new Runnable(){
                public void run() {
                    mImageView.setImageBitmap(bm);
                    FrameLayout.LayoutParams params = (LayoutParams) mImageView.getLayoutParams();
                    // Width and height both take wh, so a 64-pixel request gives a 64 by 64 image.
                    params.height = params.width = wh;
                    mImageView.setVisibility(VISIBLE);
                }
            });
        } else {
            MiscUtils.runOnUIThreadOrPost(mHandler,new Runnable(){
                public void run() {
                    mImageView.setImageBitmap(null);
                    FrameLayout.LayoutParams params = (LayoutParams) mImageView.getLayoutParams();
                    // Only the margins are reset; the stored width and height stay for the next
                    // bitmap.
                    params.setMargins(0, 0, 0, 0);
                    mImageView.setVisibility(View.GONE);
                }
            });
                       
        }

        // This redraw is posted as its own task after the image change has been queued.
        MiscUtils.runOnUIThreadOrPost(mHandler,new Runnable(){
            public void run() {
                invalidate();
            }
        });
    }
    
    /**
     * Listeners go to the back panel, which also carries the visible background, so taps anywhere
     * on the image or caption area reach it.
     */
    public void setOnClickListener(View.OnClickListener listener_) {
        mBackPanel.setOnClickListener(listener_);
    }
    
    public VRSeparatorView getSeparator() {
        return mSplitter;
    }

    public void setImagePadding(int left, int top, int right, int bottom) {
        mImgPanel.setPadding(left, top, right, bottom);
    }
}
