/*
 * Supplies the three track detail tabs (summary, graphs and media), creating each tab's fragment
 * for the track id given at construction. Each position maps to a fixed item id, and
 * getPositionFromId reverses that mapping. The media tab title shows a photo count, which
 * setPhotosCount updates on the main thread before telling the pager that the data changed.
 */
package com.normetia.viewranger.ui.track_details;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.normetia.viewranger.android.R;
import com.normetia.viewranger.android.VRApplication;
import com.normetia.viewranger.ui.track_details.tabs.graphs.TrackDetailsGraphFragment;
import com.normetia.viewranger.ui.track_details.tabs.images.TrackDetailsImagesFragment;
import com.normetia.viewranger.ui.track_details.tabs.summary.TrackDetailsSummaryFragment;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;

public class TrackDetailsPageAdapter extends FragmentPagerAdapter {

    private int trackId;
    private int mPhotosCount =0;

    public TrackDetailsPageAdapter(FragmentManager fm, int trackId) {
        super(fm);
        this.trackId = trackId;
    }

    @Override
    public Fragment getItem(int position) {
        // The pager asks only for positions below getCount, which is 3, so every requested
        // position gets a new fragment for this track.
        if (position == 0)
            return TrackDetailsSummaryFragment.newInstance(trackId);
        else if (position == 1)
            return TrackDetailsGraphFragment.newInstance(trackId);
        else if (position == 2)
            return TrackDetailsImagesFragment.newInstance(trackId);
        return null;
    }


    public int getPositionFromId(int id){
        // Linear search over the three fixed ids; any id other than 631, 633 or 630 returns -1.
        for(int i = 0; i < getCount(); i++){
            if(getItemId(i) == id ){
                return i;
            }
        }
        return -1;
    }

    @Override
    public long getItemId(int position) {
        // FragmentPagerAdapter keys its stored fragments by this id, so these values must stay
        // distinct and stable per position.
        if(position == 0){
            return 631;
        }else if(position == 1){
            return 633;
        }else if(position == 2){
            return 630;
        }
        return 0;
    }

    @Override
    public int getCount() {
        return 3;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        if (position == 0)
            return VRApplication.getAppContext().getString(R.string.trackDetails_tab_summary);
        else if (position == 1)
            return VRApplication.getAppContext().getString(R.string.trackDetails_tab_graphs);
        else if (position == 2) {
            String toret =  VRApplication.getAppContext().getString(R.string.trackDetails_tab_media);
            // With a count of 4, the media title becomes the media string followed by " (4)"; a
            // count of zero or less shows the bare title.
            if(mPhotosCount >0)
            {
                toret += " ("+ mPhotosCount +")";
            }
            return toret;
        }
        return super.getPageTitle(position);
    }


    /**
     * Set the photos count for the tabs
     */
   public void setPhotosCount(int photosCount)
    {
        // Wrapping the value in an Observable delivers it on the main thread, so the field update
        // and notifyDataSetChanged happen there whatever thread the caller is on.
        Observable.just(photosCount).observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<Integer>() {
            @Override
            public void call(Integer count) {
                mPhotosCount = count;
                notifyDataSetChanged();
            }
        });
    }


}
