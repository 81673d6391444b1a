/*
 * Scroll-view version of the placeholder fragment: it reports scroll deltas to its listener and
 * moves or resizes the header placeholder when the parent FragmentWithHeader asks it to line up
 * with the sticky header.
 */
package com.normetia.viewranger.ui.frag_with_header;

import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.normetia.viewranger.android.R;
import com.normetia.viewranger.ui.views.ObservableScrollView;

public class ScrollFragmentWithPlaceholder extends FragmentWithPlaceholder implements ObservableScrollView.ScrollViewListener {

    /**
     * The last scroll Y seen, so each callback reports the change since the previous one.
     */
    private int mOldTop;
    //Scroll view, musí být vždy uchován jako proměnná fragmentu s přístupem podřízených tříd, aby bylo možné na něj přidat posluchače na změnu scrollu
    protected ObservableScrollView mScrollView;

    @Override
    public void adjustScrolling(int adjust){
        if (mScrollView==null)
            return;
        int placeHolderTop = getPlaceHolderPosition();

        if (placeHolderTop>mHeaderImageHeight)
            return;
        // Scrolls until scrollY equals -adjust: a header top of -40 with scrollY 10 scrolls by 30
        // to reach 40. This is skipped when the view is already scrolled past the header height.
        mScrollView.scrollBy(0, -adjust - placeHolderTop);
    }

    @Override
    public void resizePlaceholder(int size){
        View placeHolder = mView.findViewById(R.id.header_placeholder);
        // A hidden placeholder keeps its size; the params cast expects the placeholder to sit in a
        // LinearLayout.
        if(placeHolder.getVisibility()== View.GONE)
            return;
        LinearLayout.LayoutParams layoutParams = null;
        if (placeHolder.getLayoutParams()!=null){
            layoutParams = (LinearLayout.LayoutParams) placeHolder.getLayoutParams();
            layoutParams.height = size;
        }
        else
            layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,size);
        placeHolder.setLayoutParams(layoutParams);
    }

    @Override
    public int getPlaceHolderSize() {
        View view = mView.findViewById(R.id.header_placeholder);
        return view.getHeight();
    }
    @Override
    public int getPlaceHolderPosition(){
        return mScrollView!=null ? mScrollView.getScrollY() : 0;
    }

    @Override
    public void onScrollChanged(ScrollView v, int l, int t, int oldl, int oldt) {
        if(mListener==null) return;

        // For example, a move from scroll Y 120 to 150 reports 30.
        mListener.onScrolled(this,t-mOldTop);
        mOldTop = t;
    }

    /**
     * Nastavuje minimum věcví layoutu ve scroll view,
     * První prvek ve scroll view musí mít ID = scroll_layout
     * @param height
     */
    public void setMinimumHeight(int height) {
        if (mScrollView == null)
            return;
        if (mScrollView.findViewById(R.id.scroll_layout)==null) {
            throw new RuntimeException("The first layout in the scrollView must have id scroll_layout");
        }
        // For example, height 500 with a 200 placeholder sets a minimum of 700.
        mScrollView.findViewById(R.id.scroll_layout).setMinimumHeight(height+mPlaceholderHeight);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registers again on each resume, so a parent fragment that implements OnScrollListener,
        // such as FragmentWithHeader, receives the scroll callbacks.
        if (getParentFragment()!=null && getParentFragment() instanceof OnScrollListener)
            setScrollListener((OnScrollListener)getParentFragment());
    }
}
