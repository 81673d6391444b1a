/*
 * Supplies the pages of a single-row wearable grid, whose number and order depend on the mode.
 * Tracking shows track, position and heading pages; navigation shows only the arrow; both show the
 * arrow first, then the three tracking pages. The mode is read and written under one lock, and
 * each lookup returns a new fragment instance.
 */
package com.normetia.viewranger.wearable;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.support.wearable.view.FragmentGridPagerAdapter;

public class DetailsGridPagerAdapter extends FragmentGridPagerAdapter {
	
	public static int MODE_NONE = 0;
	public static int MODE_TRACKING = 1;
	public static int MODE_NAVIGATION = 2;
	public static int MODE_TRACKING_NAVIGATION = 3;
	
	private int mMode = MODE_NONE;
	/**
	 * Shared by getColumnCount, setMode, getMode and getFragment, so a lookup never sees the mode
	 * change halfway through.
	 */
	private Object locker = new Object();
	
	
	public DetailsGridPagerAdapter(Context ctx, FragmentManager fm, int mode) {
        super(fm);
        setMode(mode);
    }


	@Override
	public int getRowCount() {
		return 1;
	}

	@Override
	public int getColumnCount(int row) {
		synchronized (locker) {
			if (mMode==MODE_NONE) {
				return 0;
			} else if (mMode==MODE_TRACKING) {
				return 3;
			} else if (mMode==MODE_NAVIGATION) {
				return 1;
			} if (mMode==MODE_TRACKING_NAVIGATION) {
				return 4;
			}
			// A mode value outside the four constants also gives zero columns.
			return 0;
		}
	}
	
	public void setMode(int mode) {
		synchronized (locker) {
			mMode = mode;
			notifyDataSetChanged();
		}
	}
	
	public int getMode() {
		synchronized (locker) {
			return mMode;
		}
	}

	@Override
	public Fragment getFragment(int row, int col) {
		
		synchronized (locker) {
			
			// Counts down through the page blocks in order; a block returns when the counter
			// reaches zero, otherwise it decrements. For MODE_TRACKING_NAVIGATION with col 2, the
			// arrow block gives 1, the track block gives 0, and the position block returns
			// PositionFragment.
			int colission = col;
			
			//always track, gps, heading
			
			if (mMode==MODE_TRACKING) {

				{
					if (colission==0) {
						return TrackFragment.newInstance();
					} 
					colission--;
				}
				{
					if (colission==0) {
						return PositionFragment.newInstance();
					} 
					colission--;
				}

				{
					if (colission==0) {
						return HeadingFragment.newInstance();
					} 
					colission--;
				}
				
				
			} else if (mMode==MODE_NAVIGATION) {

				{
					if (colission==0) {
						return NavigationArrowFragment.newInstance();
					}
					colission--;
				}
			} else if (mMode==MODE_TRACKING_NAVIGATION) {
				
				{
					if (colission==0) {
						return NavigationArrowFragment.newInstance();
					} 
					colission--;
				}
				
				{
					if (colission==0) {
						return TrackFragment.newInstance();
					} 
					colission--;
				}
				{
					if (colission==0) {
						return PositionFragment.newInstance();
					} 
					colission--;
				}
				{
					if (colission==0) {
						return HeadingFragment.newInstance();
					} 
					colission--;
				}
			}
		}
		
		// Reached for MODE_NONE or any column past the mode's last page.
		return null;
	}
}
