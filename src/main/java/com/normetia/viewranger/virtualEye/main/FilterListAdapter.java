/*
 * Backs a list of filter names in which each row shows a name and a tick image, with the tick
 * state taken from a parallel list of booleans supplied through setCheckedItems. getView and
 * getFilterSelection read that list by position. setSelection redraws one row's tick and writes
 * the new state back, so recycled rows redraw the same way.
 */
package com.normetia.viewranger.virtualEye.main;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.normetia.viewranger.android.R;

import java.util.ArrayList;

public class FilterListAdapter extends BaseAdapter{

	Context mContext;
	ArrayList<String> filterlist;
	/**
	 * Parallel to filterlist by index and null until setCheckedItems is called, so that call must
	 * come before any row is drawn, and the list must be at least as long as filterlist.
	 */
	ArrayList<Boolean> checkedItems;
	
	public FilterListAdapter(Context mContext, ArrayList<String> filterlist) {
		this.mContext=mContext;
		this.filterlist=filterlist;
	}
	
	@Override
	public int getCount() {
		return filterlist.size();
	}

	@Override
	public String getItem(int position) {
		return filterlist.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
	    // Rows are recycled, so a fresh view is inflated only when no old one is passed in. It is
	    // not attached to the parent because the list adds the returned view itself.
	    if(convertView==null){
	        LayoutInflater inflater=LayoutInflater.from(mContext);
	        convertView=inflater.inflate(R.layout.listitem_ve_label_filter, parent,false);
	    }

	    TextView txv=(TextView) convertView.findViewById(R.id.filterName);
	    txv.setText(getItem(position));

	    // A recycled row may still show a tick, so the unticked case clears the image explicitly
	    // rather than leaving it as it was.
	    if (getFilterSelection(position)) {
	        ((ImageView) convertView.findViewById(R.id.selectionButton)).setImageResource(R.drawable.ve_filter_tick_active);
	    } else {
	        ((ImageView) convertView.findViewById(R.id.selectionButton)).setImageBitmap(null);
	    }
	    return convertView;

	}
	
	public boolean getFilterSelection(int index) {
	    return checkedItems.get(index);
	}
	
	/**
	 * The view must be a row inflated from the same layout, since it is searched for
	 * selectionButton.
	 */
	public void setSelection(View view, int selectedIndex, boolean isSelected) {
	    if(isSelected) {
	        ((ImageView) view.findViewById(R.id.selectionButton)).setImageResource(R.drawable.ve_filter_tick_active);
	    } else {
	        ((ImageView) view.findViewById(R.id.selectionButton)).setImageBitmap(null);
	    }
	    // Stored so that getView draws this row the same way after it scrolls away and is reused.
	    checkedItems.set(selectedIndex, isSelected);
	}
	
	public void setCheckedItems(ArrayList<Boolean> list) {
	    // Keeps the caller's list itself, so changes made by setSelection are visible to the
	    // caller.
	    this.checkedItems=list;
	    
	}
}
