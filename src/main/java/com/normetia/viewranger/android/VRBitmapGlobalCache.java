package com.normetia.viewranger.android;

import android.content.Context;
import android.graphics.Bitmap;

@Deprecated
public class VRBitmapGlobalCache {
    /**
     * Single cache created at class load and shared by every caller of getCache().
     */
    private static VRBitmapCache mBitmapCache = new VRBitmapCache();

    public static VRBitmapCache getCache() {
        return mBitmapCache;
    }

    public static Bitmap getMovePointIcon(Context context) {
        return getCache().getBitmapOnSameThread(context, R.drawable.ic_move_point);
    }
}
