/*
 * Base drawer that holds a context and the root view group the drawer lives in. dismiss() hides
 * the root, and isVisible() is true only while a non-null root is VISIBLE. Subclasses supply
 * init() and update(), and setScreenOrientation does nothing here.
 */
package com.normetia.viewranger.virtualEye.main.drawer;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.normetia.viewranger.VRCoordinate;
import com.normetia.viewranger.overlay.VRBaseObject;

public class VEDrawer {

    protected Context mContext;
    protected ViewGroup mRoot;

    public VEDrawer(Context context, ViewGroup root) {
        mContext = context;
        mRoot = root;
    }

    public void init(VRBaseObject target) {
        throw null;
    }

    public void dismiss() {
        mRoot.setVisibility(View.GONE);
    }

    public boolean isVisible() {
        return mRoot != null && mRoot.getVisibility() == View.VISIBLE;
    }

    public void update(VRCoordinate middleCoord, VRBaseObject target, boolean updateTitle) {
        throw null;
    }

    public void setScreenOrientation(int orientation){
    }

}
