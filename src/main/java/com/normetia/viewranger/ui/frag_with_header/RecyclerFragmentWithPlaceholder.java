package com.normetia.viewranger.ui.frag_with_header;

import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.normetia.viewranger.ui.views.ObservableRecyclerView;

/**
 * Vlastnosti:  využívá třídu ObservableRecyclerView pro poskytnutí posluchače na scrollování.
 *              RecyclerView - musí být jak promenná class.
 */

public class RecyclerFragmentWithPlaceholder extends FragmentWithPlaceholder
        implements ObservableRecyclerView.OnScrollListener {

    //z důvodů využití posluchače na scrollování musí být tato proměnná class protected pro využití v podřízených class
    protected ObservableRecyclerView mRecyclerView;


    @Override
    public void adjustScrolling(int adjust){
        //scrolluje jen pokud má placeholder plnou velikost mPlaceholderHeight
        View placeHolder = getPlaceholder();
        int scrolledOffset = 0;
        if (placeHolder != null)
            scrolledOffset = Math.min(mHeaderImageHeight, -placeHolder.getTop());
        if (placeHolder != null && scrolledOffset <= mHeaderImageHeight) {
            // Scrolls only when the placeholder has full height. With header top -80 and 120
            // scrolled, it scrolls by 80 - 120 = -40.
            if (mPlaceholderHeight == getPlaceHolderSize())
                mRecyclerView.scrollBy(0, -adjust - scrolledOffset);
        }
    }

    @Override
    public void resizePlaceholder(int size){
        View placeHolder = getPlaceholder();

        if(placeHolder == null)
            return;

        RecyclerView.LayoutParams layoutParams = null;
        if (placeHolder.getLayoutParams()!=null){
            // The cast requires the placeholder to be a direct child of the RecyclerView.
            layoutParams = (RecyclerView.LayoutParams) placeHolder.getLayoutParams();
            layoutParams.height = size;
        }
        else
            layoutParams = new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,size);

        placeHolder.setLayoutParams(layoutParams);
        // The adapter must be set, or this throws.
        mRecyclerView.getAdapter().notifyDataSetChanged();
    }

    @Override
    public int getPlaceHolderSize() {
        // A placeholder that is not laid out reports full height.
        View placeHolder = getPlaceholder();
        if (placeHolder==null)
            return mPlaceholderHeight;
        return placeHolder.getHeight();

    }
    @Override
    public int getPlaceHolderPosition() {
        View item = getPlaceholder();
        // The placeholder has been recycled away. The position is 0 while the first item (or none)
        // is visible, otherwise the full header height.
        if (item == null && mRecyclerView!=null){
            //pokud není placeholder a existuje recyclerview najdi první viditelnou a podle toho urči pozici placeholderu
            RecyclerView.LayoutManager manager = mRecyclerView.getLayoutManager();
            if (manager instanceof  LinearLayoutManager)
                if (((LinearLayoutManager) manager).findFirstVisibleItemPosition()<1)
                    return 0;
            return mHeaderImageHeight;
        }
        int pos = 0; //value to return
        if(item!=null)
            pos = Math.min(mHeaderImageHeight, -item.getTop());
        else
            pos = mHeaderImageHeight;
        return  pos;
    }


    /**
     * Posluchač na scrolování,
     */
    @Override
    public void onScrollChanged(int scrollY) {
        if (mListener==null)
            return;
        mListener.onScrolled(this, scrollY);
    }

    private View getPlaceholder(){
        return mRecyclerView==null ? null : mRecyclerView.findViewWithTag(TAG_PLACEHOLDER);
    }
}
