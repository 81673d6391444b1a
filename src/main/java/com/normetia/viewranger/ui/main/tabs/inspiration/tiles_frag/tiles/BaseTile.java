/*
 * Base for the tile view holders, which keeps the item view's context and gives subclasses a hook
 * for configuration changes that does nothing unless they override it.
 */
package com.normetia.viewranger.ui.main.tabs.inspiration.tiles_frag.tiles;

import android.content.Context;
import android.content.res.Configuration;
import android.view.View;

import com.normetia.viewranger.ui.misc.GenericHolder;

public abstract class BaseTile extends GenericHolder
{
    private Context mContext;

    public BaseTile(final View itemView)
    {
        super(itemView);
        // The context is taken once from the item view, so getContext() returns that view's
        // context for the holder's whole lifetime.
        this.mContext = itemView.getContext();
    }

    public Context getContext()
    {
        return mContext;
    }

    /**
     * Does nothing by default; TileAds overrides it to rebuild its layout when the orientation
     * changes.
     */
    public void onConfigurationChanged(Configuration newConfig)
    {

    }
}
