/*
 * Joins several single-section adapters into one list for a sticky-header list view, each
 * sub-adapter forming one section with its own header. A running total of sub-adapter counts,
 * rebuilt in notifyDataSetChanged, maps a flat list position to the sub-adapter that owns it and
 * to that adapter's local position. Data changes in any sub-adapter are forwarded through one
 * shared observer, and header stickiness is reported back to each sub-adapter.
 */
package com.normetia.viewranger.android.wizard.followroute;

import android.content.Context;
import android.database.DataSetObserver;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class VRStickyListHeadersAdapter extends BaseAdapter implements StickyListHeadersAdapter {

    Context mContext;

    OneStickyListHeaderAdapter[] mAdapters;

    /**
     * Entry i holds the total item count of sub-adapters 0 to i, which is the exclusive end of
     * section i; it is valid only after notifyDataSetChanged has run.
     */
    int[] mAdapterOffsets;

    /**
     * Registered with every sub-adapter, so any change in one of them recomputes the offsets and
     * refreshes this list.
     */
    DataSetObserver mDataSetObserver = new DataSetObserver()
    {
        @Override
        public void onChanged() {
            VRStickyListHeadersAdapter.this.notifyDataSetChanged();
        }
    };


    public VRStickyListHeadersAdapter(Context context, final OneStickyListHeaderAdapter [] adapters){
        mContext = context;
        setAdapters( adapters);
    }

    public void setAdapters(final OneStickyListHeaderAdapter [] adapterss){
        // Unregister previous observers
        if(mAdapters!=null){
            // Unregistering the old set stops a replaced adapter from still triggering refreshes
            // here.
            for(int xx=0; xx<mAdapters.length; xx+=1){
                mAdapters[xx].unregisterDataSetObserver(mDataSetObserver);
            }
        }

        if(adapterss!=null && adapterss.length>0) {
            mAdapters = adapterss;
            mAdapterOffsets = new int[adapterss.length];
            for (int xx = 0; xx < adapterss.length; xx += 1) {
                adapterss[xx].registerDataSetObserver(mDataSetObserver);
            }
        }
        else{
            // Null or empty input leaves empty arrays rather than null, so getCount returns 0.
            mAdapterOffsets = new int[0];
            mAdapters = new OneStickyListHeaderAdapter[0];
        }

        // Because notifyDataSetChanged throws off the main thread, the constructor and setAdapters
        // must run on it.
        notifyDataSetChanged();
    }

    /**
     *  Tells each sub-adapter whether its header is currently the sticky one.
     * @param listView
     */
    public void registerOnStickyHeaderChangedListener(StickyListHeadersListView listView){
        listView.setOnStickyHeaderChangedListener(new StickyListHeadersListView.OnStickyHeaderChangedListener() {
            @Override
            public void onStickyHeaderChanged(StickyListHeadersListView l, View header, int itemPosition, long headerId) {
                if(mAdapters!=null){
                    // Only the section owning the top position is told its header is sticky; for
                    // an out-of-range position getAdapterForPos returns -1 and every sub-adapter
                    // is told false.
                    int stickyAdapterId = getAdapterForPos(itemPosition);
                    for(int xx=0; xx<mAdapters.length; xx+=1){
                        mAdapters[xx].onHeaderIsSticky(stickyAdapterId==xx);
                    }
                }
            }
        });
    }

    @Override
    public void notifyDataSetChanged() {
        // Offsets are rebuilt here without locking, so all refreshes are confined to the UI
        // thread.
        if(Looper.myLooper()!=Looper.getMainLooper()){
            throw new Error("VRStickyListHeadersAdapter: not running on ui thread");
        }

        if(mAdapters==null || mAdapters.length==0) {
            super.notifyDataSetChanged();
            return;
        }

        int offset = 0;
        // Counts 3, 0, 5 give offsets 3, 3, 8: position 4 is not below 3 but is below 8, so it
        // maps to adapter 2 at local position 4-3 = 1, and the empty adapter 1 never matches.
        for(int xx=0; xx<mAdapters.length; xx+=1){
            offset+=mAdapters[xx].getCount();
            mAdapterOffsets[xx] = offset;
        }

        super.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        if(mAdapters==null || mAdapters.length==0)
            return 0;

        // All entries of all adapters together
        return mAdapterOffsets[mAdapterOffsets.length-1];
    }

    @Override
    public Object getItem(int pos) {
        int adapterPos = getAdapterForPos(pos);
        if(adapterPos==-1)
            return null;
        pos = posToAdapterPos(adapterPos, pos);

        return mAdapters[adapterPos].getItem(pos);
    }

    /**
     * Linear scan for the first section whose end exceeds pos; returns -1 when there are no
     * adapters or pos is at or beyond the total.
     */
    private int getAdapterForPos(int pos){
        if(mAdapters==null || mAdapters.length==0)
            return -1;

        for(int xx=0; xx<mAdapters.length; xx+=1){
            if(pos<mAdapterOffsets[xx]){
                return xx;
            }
        }

        return -1;
    }

    /**
     * Subtracts the previous section's end, since section 0 starts at 0.
     */
    private int posToAdapterPos(int adapterPos, int pos){
        if(adapterPos==0)
            return pos;

       return pos-mAdapterOffsets[adapterPos-1];
    }

    @Override
    public long getItemId(int position) {
        // Ids are flat positions, so they shift whenever an earlier section changes size.
        return position;
    }

    @Override
    public View getView(int pos, View convertView, ViewGroup parent) {
        int adapterPos = getAdapterForPos(pos);
        if(adapterPos==-1)
            return null;
        pos = posToAdapterPos(adapterPos, pos);

        // The recycled view is not handed down, so the sub-adapter builds a fresh view each time.
        return mAdapters[adapterPos].getView(pos, null, parent);
    }

    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        int adapterPos = getAdapterForPos(position);
        if(adapterPos==-1)
            return new View(mContext); // Just avoid NPE.


        return mAdapters[adapterPos].getHeaderView(null, parent);
    }

    @Override
    public long getHeaderId(int position) {
        // The header id is the section index, so all rows of one sub-adapter share one header;
        // out-of-range positions get -1.
        return getAdapterForPos(position);
    }
}
