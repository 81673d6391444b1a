/*
 * Shows one page per trip profile from the VRTripProfilesMgr singleton, and reports page selection
 * to an OnPageSelected callback. The inner adapter reads the count and items from the manager on
 * every call. It caches each VRTripProfileView it builds in an identity map keyed by the settings
 * object, and destroyItem drops that entry again. Selection reaches the callback from swipes,
 * through an internal page change listener, and from setCurrentItem. profilesChanged empties the
 * cache and notifies the adapter. Because getItemPosition answers POSITION_NONE, every page is
 * then rebuilt from the manager's current list.
 */
package com.normetia.viewranger.android.tripview;

import android.content.Context;
import android.os.Parcelable;
import android.view.View;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.Map;

public class VRTripProfileViewPager extends ViewPager {

	private OnPageSelected mPageChangeListener = null;
	private ViewPager.OnPageChangeListener mStdPageListener;
	private ProfileCreationListener mProfileCreationListener = null;
	
	/**
	 * Guards init so the adapter and the internal listener are installed only once.
	 */
	private boolean initialised = false;
	public VRTripProfileViewPager(Context context) {
		super(context);
		init();
	}
	
	/**
	 * Keys are compared by reference, so a lookup needs the exact settings instance the manager
	 * returns. Two settings objects that are equal by equals() still get separate views.
	 */
	private Map<VRTripViewProfileSettings, VRTripProfileView> mCachedViews = new IdentityHashMap<VRTripViewProfileSettings, VRTripProfileView>();
	
	private void init(){
		if (initialised){
			return;
		}
		initialised=true;		
		this.setAdapter(new TripProfileAdapter());
		// Relays swipe-driven selection to the OnPageSelected callback. Scroll events are ignored.
		super.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			public void onPageSelected(int position) {
				if (mPageChangeListener!=null){
					mPageChangeListener.selectedPageChanged(position);
				}
			}			
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}			
			public void onPageScrollStateChanged(int state) {
			}
		});
	}

	@Override
	public void setCurrentItem(int item) {
		super.setCurrentItem(item);
		// The callback receives item exactly as passed in, after the super call has moved the
		// pager.
		if (mPageChangeListener!=null){
			mPageChangeListener.selectedPageChanged(item);
		}	
	}

	public void setOnPageSelected(OnPageSelected callback) {
		mPageChangeListener = callback;
	}
	
	@Override
	public void setOnPageChangeListener(OnPageChangeListener listener) {
		// Uses addOnPageChangeListener rather than the replacing setter, so the internal selection
		// listener stays registered alongside this one.
		super.addOnPageChangeListener(listener);
		mStdPageListener = listener;
	}
	
	public void setProfileCreationListener(ProfileCreationListener listener){
		mProfileCreationListener = listener;
	}

	private class TripProfileAdapter extends PagerAdapter {

		public TripProfileAdapter() {
		}
		@Override
		public int getCount() {
			// The count is read live from the manager. After the list changes, profilesChanged
			// must be called, because ViewPager rejects a count change made without
			// notifyDataSetChanged.
			return VRTripProfilesMgr.getInstance().getProfiles().size();
		}
		@Override
		public void finishUpdate(View arg0) {
		}
		@Override
		public Object instantiateItem(View collection, int position) {
			VRTripViewProfileSettings p = VRTripProfilesMgr.getInstance().getItem(position);
			// getItem yields null for an out-of-range position, and then no page object is
			// produced.
			if (p==null){
				return null;
			}
			
			// A view already built for this exact settings instance is reused instead of being
			// added to the pager a second time.
			VRTripProfileView rv = mCachedViews.get(p);    
			if (rv==null){
				rv = new VRTripProfileView(collection.getContext(), p);
				((ViewPager) collection).addView(rv);
				((VRTripProfileViewPager) collection).mProfileCreationListener.onProfileCreated(rv);
				mCachedViews.put(p, rv);
			}
			return rv;
		}

		@Override
		public void destroyItem(View collection, int position, Object object) {
			VRTripProfileView vw = (VRTripProfileView)object;
			// Drops the cache entry so a later instantiateItem for this profile builds a fresh
			// view.
			mCachedViews.remove(vw.getProfile());
			
			((ViewPager) collection).removeView(vw);
		}
		@Override
		public boolean isViewFromObject(View view, Object object) {
			// The page object is the view itself.
			return view == object;
		}
		
		@Override
		public int getItemPosition(Object object) {
			// Pages are rebuilt from the manager's list whenever the adapter is notified.
			return POSITION_NONE;
		}
		
		@Override
		public void restoreState(Parcelable arg0, ClassLoader arg1) {
		}
		
		@Override
		public Parcelable saveState() {
			// Nothing is saved, so pages are rebuilt from the manager after a restore.
			return null;
		}
		@Override
		public void startUpdate(View arg0) {	
		}

		@Override
		public String getPageTitle(int position) {
			VRTripViewProfileSettings p = VRTripProfilesMgr.getInstance().getItem(position);
			if (p!=null){
				return p.getName();
			}
			// An out-of-range position gets an empty title.
			return "";
		}
		
	}
	
	public void setTabTitles(TabLayout tabLayout){
		
	}

	public interface ProfileCreationListener{
		public void onProfileCreated(VRTripProfileView tripV);
	}
	
	public interface OnPageSelected{
		public void selectedPageChanged(int index);
	}
	
	public VRTripViewProfileSettings getCurrentProfile(){
		// Maps the pager's current index to the manager's list. The result is null when the index
		// is outside that list.
		return VRTripProfilesMgr.getInstance().getItem(getCurrentItem());
	}
	
	public VRTripProfileView getCurrentProfileView(){
		VRTripViewProfileSettings p = getCurrentProfile();
		if (p!=null){
			// Only views the adapter currently holds are cached, so this can return null even when
			// a profile exists.
			return mCachedViews.get(p);
		}
		return null;
	}

	public void profilesChanged() {		
		// Clearing before the notify forces the rebuilt pages to create new views rather than
		// reuse stale ones.
		mCachedViews.clear();
		
		this.getCurrentItem();
		
		getAdapter().notifyDataSetChanged();
	}
	
	public Collection<VRTripProfileView> getTripViews(){
		// A live view of the cache values, so it changes as pages are created and destroyed.
		return mCachedViews.values();
	}
}
