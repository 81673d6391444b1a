/*
 * Shows map objects as swipeable tabs for tracks, routes, points of interest, buddies and
 * point-of-interest search results, each tab a VRFullViewList filtered from one shared object
 * list. resetControl fetches either the visible objects or all objects from the events handler,
 * depending on the mode. It passes that list to the pager adapter, which lets every tab pick its
 * own items and drops the search-results tab when it comes out empty. In SHOW_HIDE_ITEMS mode a
 * top bar sets the hidden flag on every object in the current tab; that work runs on a background
 * thread and the UI refresh is posted back to the view.
 */
package com.normetia.viewranger.android.map.ui.selectedobject;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.normetia.viewranger.android.R;
import com.normetia.viewranger.android.VRBitmapCache;
import com.normetia.viewranger.android.VRViewPager;
import com.normetia.viewranger.android.controls.Draw;
import com.normetia.viewranger.android.controls.VRBackground;
import com.normetia.viewranger.android.controls.VRImageView;
import com.normetia.viewranger.android.tripview.VRTripViewStyle;
import com.normetia.viewranger.android.utils.VRUtils;
import com.normetia.viewranger.overlay.VRBaseObject;
import com.normetia.viewranger.overlay.VRObjectEditor;
import com.viewpagerindicator.TitlePageIndicator;
import com.viewpagerindicator.TitleProvider;

import java.util.ArrayList;
import java.util.List;

public class VRFullView extends LinearLayout 
{
	/**
	 * Two identity-compared singletons used as a two-value mode; callers compare them with ==.
	 */
	public static class Mode
	{
		public static final Mode ONLY_THE_VISIBLE   = new Mode();	
		public static final Mode SHOW_HIDE_ITEMS	= new Mode();
		
		/**
		 * Flips between the two modes; SHOW_HIDE_ITEMS or null both give ONLY_THE_VISIBLE.
		 */
		public static Mode getNext( Mode e )
		{
			return ONLY_THE_VISIBLE == e ? SHOW_HIDE_ITEMS : ONLY_THE_VISIBLE; 
		}
		/**
		 * Private so these two constants are the only instances and == comparisons hold.
		 */
		private Mode(){						;}
	}
	private VRViewPager 			mUI_viewPager;
	private Adapter 				mAdapter;
	private TitlePageIndicator 		mPageIndicator;
	private VRFullViewManager.VRFullViewEvents	mFullViewHandler;
	/**
	 * Replaced by resetControl with the list fetched from the handler; empty until the first
	 * reset.
	 */
	private List<VRBaseObject> 		mList = new ArrayList<VRBaseObject>();
	/**
	 * Created on the constructing thread and used to hand the icon bitmap back from the cache
	 * callback.
	 */
	private Handler					mHandler;
	private Mode					mMode = Mode.ONLY_THE_VISIBLE;
	/**
	 * Serialises the tab lookup and thread start in makeAllObjectsHiddenForSelectedTab; the
	 * background loop itself runs outside it.
	 */
	private final Object 			lock = new Object();
	private TopBar					mTopBar;
	
	/**
	 * A right-aligned, rounded, touch-highlighted button with an icon and a label, shown only in
	 * SHOW_HIDE_ITEMS mode.
	 */
	class TopBar extends FrameLayout
	{
		private TextView			txt; 
		private VRImageView			img; 
		/**
		 * True means the next click hides objects, so the button first offers "hide all".
		 */
		private boolean				willHideObjects = true;
		public TopBar(Context context)
		{
			super(context);
		    int textDefault = Draw.getDefaultTextSize(context);
			LinearLayout pnl = new LinearLayout(context);
			// Padding is half the default text size, doubled on the right; with 30px text that is
			// 15px on three sides and 30px on the right.
			int padd = textDefault / 2;
			pnl.setPadding(padd, padd, padd * 2, padd);
			this.addView(pnl,LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
			((FrameLayout.LayoutParams)pnl.getLayoutParams()).gravity = Gravity.CENTER | Gravity.RIGHT;
			VRBackground bg= new VRBackground(pnl);
			pnl.setBackgroundDrawable(bg);
			bg.setColorsForTouchFocus(new VRBackground.Colors(Color.argb(40, 255, 255, 255)));
			bg.getCorners().setAll(textDefault / 3);
			img = new VRImageView(context); 
			int imgWH = textDefault;
			pnl.addView(img, imgWH, imgWH);
			LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)img.getLayoutParams();
			lp.gravity = Gravity.CENTER_VERTICAL;
			lp.rightMargin = textDefault;
			txt = new TextView(getContext());
			txt.setSingleLine();
			txt.setTextColor(Color.WHITE);
			pnl.addView(txt);
			LinearLayout.LayoutParams lp1 = (LinearLayout.LayoutParams)txt.getLayoutParams();
			lp1.gravity = Gravity.CENTER_VERTICAL;
			
			// Applies the current action to the selected tab, then flips the flag and refreshes,
			// so the button offers the opposite action next time.
			pnl.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					makeAllObjectsHiddenForSelectedTab(willHideObjects);
					willHideObjects = !willHideObjects;
					refreshIconAndText();
				}});
			this.refreshIconAndText();
		}
		
		
		/**
		 * The label is set at once and the icon arrives asynchronously from the bitmap cache; with
		 * no cache neither changes.
		 */
		void refreshIconAndText()
		{
			VRBitmapCache c = mFullViewHandler.getBitmapCache();
			if (null != c)
			{
				int imgResource;
				if (willHideObjects)
				{
					txt.setText(getResources().getString(R.string.q_hide_all));
					imgResource = R.drawable.ic_cancel_w;
				}
				else
				{
					txt.setText(getResources().getString(R.string.q_show_all));
					imgResource = R.drawable.ic_check_white;
				}
				
				c.getBitmap(getContext(), imgResource, new VRBitmapCache.BitmapPromise(){
					@Override
					public void gotBitmapInBackground(final Bitmap bitmap) {
						if (null != bitmap)
						{
							// The bitmap is delivered in gotBitmapInBackground, so the image is
							// set through mHandler rather than directly.
							VRUtils.runOnUIThreadOrPost(mHandler, new Runnable(){
								@Override
								public void run() {
									img.setImage(bitmap);								
								}});
						}
					}});
			}
		}
		
	}

	/**
	 * The pages are the tab views themselves, so instantiateItem returns the view and
	 * isViewFromObject is a plain identity test.
	 */
	private class Adapter extends PagerAdapter implements TitleProvider
	{
		/**
		 * Kept in its own field so it can be taken out of and put back into tabs without being
		 * rebuilt.
		 */
		VRFullViewList			      tabPOISearchResults = null;
		List<VRFullViewList>    tabs = new ArrayList<VRFullViewList>();
		/**
		 * Builds five tabs in order: tracks, routes, POI, buddies, search results. It reads
		 * mFullViewHandler and mMode, so these must be set before the adapter is created.
		 */
		public Adapter() 
		{
			String title = VRFullView.this.getResources().getString(R.string.q_tracks);
            VRFullViewList list = new VRFullViewList(getContext(),mFullViewHandler, new VRFullViewList.ListItemsType(VRFullViewList.ListItemsType.TYPE_TRACKS),title,mMode);
			tabs.add(list);
			title = VRFullView.this.getResources().getString(R.string.q_routes);
			list = new VRFullViewList(getContext(),mFullViewHandler, new VRFullViewList.ListItemsType(VRFullViewList.ListItemsType.TYPE_ROUTES),title,mMode);
			tabs.add(list);
			title = VRFullView.this.getResources().getString(R.string.q_poi);
			list = new VRFullViewList(getContext(),mFullViewHandler, new VRFullViewList.ListItemsType(VRFullViewList.ListItemsType.TYPE_POI),title,mMode);
			tabs.add(list);
			title = VRFullView.this.getResources().getString(R.string.q_buddies);
			list = new VRFullViewList(getContext(),mFullViewHandler, new VRFullViewList.ListItemsType(VRFullViewList.ListItemsType.TYPE_BUDDIES),title,mMode);
			tabs.add(list);
			
			title = VRFullView.this.getResources().getString(R.string.q_poi_search_results);
			tabPOISearchResults =  new VRFullViewList(getContext(),mFullViewHandler, new VRFullViewList.ListItemsType(VRFullViewList.ListItemsType.TYPE_POI_SEARCHRESULTS), title,mMode);
			tabs.add(tabPOISearchResults);
	    }
		
		public void reloadTabs(List<VRBaseObject> allObjects){
		    // remove empty tabs with search results and put it back if it is not empty
		    if (!tabs.contains(tabPOISearchResults)) {
		        tabs.add(tabPOISearchResults);
		    }
		    for( VRFullViewList oneTab : tabs )
            {
                oneTab.reloadItemsFromAllList(allObjects);
            }
		    // With no search-result markers the tab count drops from five to four.
		    if (!tabPOISearchResults.hasData()) {
		        tabs.remove(tabPOISearchResults);
		    }
			// Makes the pager re-query getItemPosition, which reports POSITION_NONE for a removed
			// tab.
			this.notifyDataSetChanged();
		}

		public void scrollToObject(VRBaseObject selectedObj) 
		{
			for( VRFullViewList oneTab : tabs )
			{
				oneTab.scrollToObjectIfItsInYourList(selectedObj);
			}
		}


		/**
		 * Returns the first tab whose type claims the object, or 0 for null or no match. A
		 * search-result marker therefore maps to the tracks tab while its own tab is removed.
		 */
		int getTabIndexByObjectInstacnce( VRBaseObject obj )
		{
			if (null != obj)
			{
				for( int tabIndex = 0 ; tabIndex < tabs.size() ; tabIndex++ )
				{
					VRFullViewList oneTab = tabs.get(tabIndex); 
					if ( oneTab.getItemsType().objctBelongsToMe(obj))
						return tabIndex; 
				}
			}
			return 0;
		}

		



		/**
		 * Matches on the myType code rather than the instance; with no match it falls back to 0,
		 * the tracks tab.
		 */
		int getTabIndexByType( VRFullViewList.ListItemsType itemsType )
		{
			if (null != itemsType)
			{
				for( int tabIndex = 0 ; tabIndex < tabs.size() ; tabIndex++ )
				{
					VRFullViewList oneTab = tabs.get(tabIndex);
					if ( oneTab.getItemsType().myType == itemsType.myType)
						return tabIndex; 
				}
			}			return 0;
		}

		
		@Override
		public int getCount() 
		{
			return tabs.size();
		}

		@Override
		public void destroyItem(View container, int position, Object object) 
		{
			((ViewPager)container).removeView((View)object);
		}

		
		@Override
		public void destroyItem(ViewGroup container, int position, Object object) 
		{
			container.removeView((View)object);
		}

		/**
		 * A view no longer in tabs gets POSITION_NONE so the pager removes it; others report their
		 * current index.
		 */
		@Override
		public int getItemPosition(Object object) 
		{
			int index = tabs.indexOf(object);
			return index >= 0 ? index : POSITION_NONE;
		}

		@Override
		public boolean isViewFromObject(View v, Object o) 
		{
			return v == o;
		}
		
		private View getViewForPosition(int pos)
		{
			return tabs.get(pos);
		}

		/**
		 * Older View-container overload; the page is added only when the container is a ViewGroup.
		 */
		@Override
		public Object instantiateItem(View container, int position) 
		{
			View v = getViewForPosition(position);
			if (container instanceof ViewGroup)
			{
				((ViewGroup)container).addView(v,LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT);
			}
			return v;
		}
		
		@Override
		public Object instantiateItem(ViewGroup container, int position) 
		{
			View v = getViewForPosition(position);
			container.addView(v,LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT);
			return v;
		}
		
		
		@Override
		public String getTitle(int pos) 
		{
			return tabs.get(pos).getTitle();
		}

		/**
		 * Only redraws each list; it does not refilter items, which is reloadTabs' job.
		 */
		public void contentsHaveChanged() 
		{
			for( VRFullViewList onelist : tabs )
            {
				onelist.contentsHaveChanged();
            }
		}
	}

	/**
	 * Mode and handler are assigned before TopBar and Adapter are built because both read them
	 * during construction.
	 */
	public VRFullView(Context context, VRFullViewManager.VRFullViewEvents controlHandler, Mode m)
	{
		super(context);
		mMode = m;
		mFullViewHandler = controlHandler;
		mHandler = new Handler();
		
		this.setOrientation(VERTICAL);

		mTopBar = new TopBar(context);
		mTopBar.setVisibility(m == Mode.SHOW_HIDE_ITEMS ? VISIBLE : GONE);
		addView(mTopBar,LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);
		
		mPageIndicator = new TitlePageIndicator(getContext());		
		VRTripViewStyle.styleTitlePageIndicator(mPageIndicator,false);
		addView(mPageIndicator,LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);
		
		mUI_viewPager = new VRViewPager(getContext());
		addView(mUI_viewPager);
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)mUI_viewPager.getLayoutParams();
		lp.width = LayoutParams.MATCH_PARENT;
		// Zero height with weight 1 lets the pager take the space left below the top bar and the
		// indicator.
		lp.height = 0;
		lp.weight = 1;
		mAdapter = new Adapter();
		mUI_viewPager.setAdapter(mAdapter);
		mPageIndicator.setViewPager(mUI_viewPager);
	}

	/**
	 * Refilters the tabs and notifies the pager through reloadTabs, then redraws each list's rows.
	 */
	public void resetControl()
	{
	    if( mMode == Mode.ONLY_THE_VISIBLE )
	        mList = mFullViewHandler.getVisibleObjects();
	    else
            mList = mFullViewHandler.loadAllObjects();

		mAdapter.reloadTabs(mList);			
        mAdapter.contentsHaveChanged();
	}
	

	/**
	 * A type takes priority over an object; if both are null the current tab is left unchanged.
	 */
	public void setCurrentTab( VRFullViewList.ListItemsType type, VRBaseObject objectToSelectInTheTab )
	{
		
		if (null != type)
			mUI_viewPager.setCurrentItem(mAdapter.getTabIndexByType(type));
		else if (null != objectToSelectInTheTab)
		{
			mUI_viewPager.setCurrentItem(mAdapter.getTabIndexByObjectInstacnce(objectToSelectInTheTab));
		}
	}

	public void scrollToObject(VRBaseObject selectedObj) 
	{
		if (mAdapter != null)
			mAdapter.scrollToObject(selectedObj);
	}
	
	public void makeAllObjectsHiddenForSelectedTab(final boolean hidden)
	{
		synchronized (lock)
		{
			VRFullViewList list = null;
			try
			{
				// An index outside tabs throws here; the exception is swallowed, list stays null
				// and nothing happens.
				list = mAdapter.tabs.get(mUI_viewPager.getCurrentItem());
			}
			catch (Exception e) { }
			
			if (null != list)
			{
				// Captures the tab's current list. reloadItemsFromAllList assigns a new list
				// rather than changing this one, so a later reload does not alter what the thread
				// walks.
				final List<VRBaseObject> itemsInList = list.getItems();
				// Shown before the thread starts and hidden in the posted runnable whether or not
				// anything changed.
				mFullViewHandler.showHideProgressIndicator(true);

				Thread t = new Thread(new Runnable(){
					@Override
					public void run() 
					{
						boolean anyChanged = false;
						for( final VRBaseObject one : itemsInList )
						{
							// Only objects whose flag differs are changed and saved. With 3 of 10
							// already hidden, hiding all saves 7.
							final boolean objctChanged = one.isHidden() != hidden;
							if (objctChanged)
							{
								anyChanged = true;
								one.setHidden(hidden);
							    VRObjectEditor.saveObject(one);
							}
						}
						final boolean fAnyChanged = anyChanged;
						
						// Posting to the view runs the listener call and the adapter refresh on
						// the UI thread.
						VRFullView.this.post(new Runnable(){

							@Override
							public void run() {
								
								if (fAnyChanged)
								{

						            if( mFullViewHandler != null )
						                mFullViewHandler.visibleObjectsDidChange();

						            mAdapter.contentsHaveChanged();
								}
								mFullViewHandler.showHideProgressIndicator(false);
							}});
					}
				});
				t.start();
			}
		}
		
	}
	
	
}
