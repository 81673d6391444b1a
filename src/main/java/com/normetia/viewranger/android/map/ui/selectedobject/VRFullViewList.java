/*
 * One tab of the full view: a vertical list of objects of one kind, picked from a shared list by a
 * ListItemsType. The owner calls reloadItemsFromAllList to replace the items, then
 * contentsHaveChanged to redraw the ListView. Rows depend on the mode. ONLY_THE_VISIBLE rows
 * report a click and un-hide the object first if needed; show/hide rows toggle themselves and
 * report a visibility change.
 */
package com.normetia.viewranger.android.map.ui.selectedobject;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.normetia.viewranger.android.R;
import com.normetia.viewranger.overlay.VRBaseObject;
import com.normetia.viewranger.overlay.VRBuddy;
import com.normetia.viewranger.overlay.VRMarker;
import com.normetia.viewranger.overlay.VRRoute;
import com.normetia.viewranger.overlay.VRTrack;

import java.util.ArrayList;
import java.util.List;

class VRFullViewList extends LinearLayout 
{
	private VRFullViewManager.VRFullViewEvents		mFullViewCtrlHandler;
	private List<VRBaseObject> 			mList = new ArrayList<VRBaseObject>();
	private ContentAdapter 				mListAdapter;
	private ListView 					mListView;
	private VRFullView.Mode				mMode;
	private String						mTitle;
	private ListItemsType				mItemsType;
	
	
	/**
	 * Wraps an integer kind code; tabs compare kinds by myType, not by instance.
	 */
	public static class ListItemsType
	{
	    public static final int TYPE_TRACKS = 0;
	    public static final int TYPE_ROUTES = 1; 
	    public static final int TYPE_POI = 2;
	    public static final int TYPE_BUDDIES = 4;
	    public static final int TYPE_POI_SEARCHRESULTS = 5;
	    
	    public final int myType;
		
		public ListItemsType( int TYPE ) 	{ myType = TYPE;}
		
		
		/**
		 * Markers are split by isASearchResult, so a marker lands in exactly one of the POI and
		 * search-results kinds. A null object fails every instanceof test and belongs nowhere, as
		 * does any object under an unknown code.
		 */
		public boolean objctBelongsToMe(VRBaseObject obj)
		{
			boolean idMine = true;
			switch (myType)
			{
			case TYPE_TRACKS: 
				idMine = obj instanceof VRTrack;
				break;
			case TYPE_POI: 
			    if (obj instanceof VRMarker)
			        idMine = !((VRMarker)obj).isASearchResult();
			    else
			        idMine = false;
			    break;
			case TYPE_POI_SEARCHRESULTS:
			    if (obj instanceof VRMarker)
			        idMine = ((VRMarker)obj).isASearchResult();
			    else
			        idMine = false;
			    break;
			case TYPE_BUDDIES: 
				idMine = obj instanceof VRBuddy;
				break;
			case TYPE_ROUTES: 
				idMine = obj instanceof VRRoute;
				break;
			default:
				idMine=false;
				break;
				
			}
			return idMine;
		}

        /**
         * Buddies and search results have no message and get null.
         */
        public String getEmptyMessage() {
            if (myType == TYPE_POI) 
                return "No POI on the map";
            else if (myType == TYPE_ROUTES) {
                return "No routes on the map";
            } else if (myType == TYPE_TRACKS) {
                return "No tracs on the map";
            }            
            return null;
        }
	}

	

	public VRFullViewList(Context context, VRFullViewManager.VRFullViewEvents fullViewCtrlHandler, ListItemsType itemsType, String title, VRFullView.Mode mode)
	{
		super(context);
		mFullViewCtrlHandler = fullViewCtrlHandler;
		mMode = mode;
		mItemsType = itemsType;
		mTitle = title;
		
		this.setOrientation(LinearLayout.VERTICAL);
		
		mListView = new ListView(getContext());
		// A transparent cache hint, background and selector let the parent background show and
		// leave no tap highlight.
		mListView.setCacheColorHint(Color.argb(0, 0, 0, 0));
		mListView.setBackgroundColor(Color.argb(0, 0, 0, 0));
		mListView.setSelector(new ColorDrawable(0));
		mListView.setDivider(new ColorDrawable(getResources().getColor(R.color.vr_selected_obj_list_divider)));
		mListView.setDividerHeight(1);
		mListView.setFadingEdgeLength(0);
		mListView.setPadding(2, 2, 2, 2);
		addView(mListView,LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT);
		((android.widget.LinearLayout.LayoutParams)mListView.getLayoutParams()).height = 0;
		((android.widget.LinearLayout.LayoutParams)mListView.getLayoutParams()).weight = 1;
		
		mListAdapter = new ContentAdapter();
		mListView.setAdapter(mListAdapter);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View v, int position, long id) 
			{
				if (mFullViewCtrlHandler != null && null != v)
				{
					if (v instanceof VRFullViewVisibleOnlyItem)
					{
					    VRBaseObject item = ((VRFullViewVisibleOnlyItem)v).getVRItem();
					    // A hidden object is un-hidden both on the object and through the handler
					    // before the click is reported.
					    if (item.isHidden())
					    {
					        item.setHidden(false);
					        mFullViewCtrlHandler.setHidden(item,false);
					    }
						mFullViewCtrlHandler.objectClickedOnVisibleOnlyList(item);
					}
					else if (v instanceof VRFullViewShowHideItem)
					{
						((VRFullViewShowHideItem)v).wasClicked();
						if (mFullViewCtrlHandler != null)
							mFullViewCtrlHandler.visibleObjectsDidChange();
					}
				}					
			}});

	}
	public ListItemsType getItemsType(){ return mItemsType;  }

	/**
	 * Returns the live list reference; a reload replaces it rather than changing it.
	 */
	List<VRBaseObject> getItems(){ return mList; }
	
	private class ContentAdapter extends BaseAdapter
	{

		@Override
		public int getCount() { return mList.size();}

		@Override
		public Object getItem(int position) { return mList.get(position); }

		@Override
		public long getItemId(int position) { return position;  }

		/**
		 * convertView is reused only when it is the row class for the current mode. If position no
		 * longer fits mList, the lookup failure is swallowed and no view is produced.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) 
		{
			VRBaseObject obj = null;
			try
			{
				obj = mList.get(position);
			}
			catch (Exception e) {	}
				
			
			View v = null;
			if (obj != null)
			{
			    if( mMode == VRFullView.Mode.ONLY_THE_VISIBLE ) {
	                VRFullViewVisibleOnlyItem item = (convertView != null && convertView instanceof VRFullViewVisibleOnlyItem) ? (VRFullViewVisibleOnlyItem)convertView : null;
	                v = item;
	                if (v == null)
	                    v = item = new VRFullViewVisibleOnlyItem(getContext(),mFullViewCtrlHandler,mItemsType);
	                item.loadInfo(obj,position);
			    }
			    else
			    {
		            VRFullViewShowHideItem item = (convertView != null && convertView instanceof VRFullViewShowHideItem) ? (VRFullViewShowHideItem)convertView : null;
		                    v = item;
		            if (v == null)
		            {
		                v = item = new VRFullViewShowHideItem(getContext(),mFullViewCtrlHandler);
		            }
		            item.loadInfo(obj,position);		            
			    }
			}
			
			return v; 
		}
		
	}




	public String getTitle() 
	{
		return mTitle;
	}
	
	/**
	 * A null list is treated as empty. The new list is built aside and swapped in at the end, and
	 * the adapter shows it after contentsHaveChanged.
	 */
	public void reloadItemsFromAllList(List<VRBaseObject> all)
	{
		List<VRBaseObject> myobjects = new ArrayList<VRBaseObject>();
		if (null == all)
			all = new ArrayList<VRBaseObject>();
		
		for( VRBaseObject one : all )
		{
			if (mItemsType.objctBelongsToMe(one))
			{
				myobjects.add(one);
			}
		}
		mList = myobjects;
	}




	public void contentsHaveChanged() 
	{
		if (mListAdapter != null)
			mListAdapter.notifyDataSetChanged();		
	}




	public void scrollToObjectIfItsInYourList(VRBaseObject obj)
	{
		int idx = mList.indexOf(obj);
		if (idx >= 0)
		{
			// Places the row a third of the screen height below the top; on a 1920px-high display
			// that is 640px.
			mListView.setSelectionFromTop(idx, this.getResources().getDisplayMetrics().heightPixels / 3 );
		}
	}




    /**
     * Any exception from setSelection is ignored.
     */
    public void setCurrent(int mCurrentPosition) {
        try {
            mListView.setSelection(mCurrentPosition);
        }
        catch (Exception e) {
        }
    }
    
    public boolean hasData() {
        return !mList.isEmpty();
    }

}
