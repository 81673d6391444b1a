/*
 * Stacks a navigation header above a content view in a vertical layout and lets setViews swap both
 * at once.
 */
package com.normetia.viewranger.android.navigationbar;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

import com.normetia.viewranger.ui.utils.ScreenUtils;

public class VRNavContentBaseView extends LinearLayout {

    private LinearLayout pnlHeader;
    private LinearLayout pnlContent;

    private View vContent = null;
    private VRNavHeaderBaseView vHeader = null;
    /**
     * A nonzero value fixes the header panel at this height; 0 makes the header wrap its content
     * instead.
     */
    private int HEADER_HEIGHT = ScreenUtils.dp(90);

    public VRNavContentBaseView(Context context) {
        super(context);
        setOrientation(VERTICAL);
        pnlHeader = new LinearLayout(context);
        pnlContent = new LinearLayout(context);
        this.addView(pnlHeader, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        this.addView(pnlContent, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
    }

    /**
     * Both panels are emptied before the new views are added, so each panel holds only the latest
     * view and repeated calls do not stack children.
     */
    public void setViews(VRNavHeaderBaseView NavHeader, View NavContent) {
        this.vHeader = NavHeader;
        this.vContent = NavContent;

        // Always clear the objects first
        if (pnlHeader.getChildCount() > 0) {
            pnlHeader.removeAllViews();
        }
        if (pnlContent.getChildCount() > 0) {
            pnlContent.removeAllViews();
        }

        // Add objects
        if (HEADER_HEIGHT == 0) {
            pnlHeader.addView(vHeader, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        } else {
            pnlHeader.addView(vHeader, LinearLayout.LayoutParams.MATCH_PARENT, HEADER_HEIGHT);
        }
        pnlContent.addView(vContent, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);

        invalidate();

    }

    public VRNavHeaderBaseView getHeaderView(){
        return vHeader;
    }
}
