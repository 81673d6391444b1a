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

    private static Bitmap sTransparent = null;

    /**
     * A 1x1 fully transparent bitmap, for image views that must show nothing but keep their size.
     */
    public static synchronized Bitmap getTransparent(Context context) {
        if (sTransparent == null) {
            sTransparent = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        }
        return sTransparent;
    }

    /**
     * The white pattern used as a tiled background.
     */
    public static Bitmap getWhiteTileable(Context context) {
        return getCache().getBitmapOnSameThread(context, R.raw.diag_white);
    }
}
