/*
 * Base for list adapters that also supply one header view: subclasses implement getHeaderView and
 * may react in onHeaderIsSticky, and notifyDataSetChanged throws an Error off the main thread.
 */
package com.normetia.viewranger.android.wizard.followroute;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

public abstract class OneStickyListHeaderAdapter extends BaseAdapter {
	
	public void onHeaderIsSticky(boolean isSticky) {}
	
	@Override
	public void notifyDataSetChanged() {
		if (Looper.myLooper()!=Looper.getMainLooper()) {
			throw new Error("OneStickyListHeadersAdapter: not running on ui thread");
		}
		super.notifyDataSetChanged();
	}
	
	public abstract View getHeaderView(View convertView, ViewGroup parent);
}
