// Stand-in for android.support.wearable.view.GridPagerAdapter (wear support library, not served):
// the pages of a GridViewPager, by row and column.
package android.support.wearable.view;

import android.view.ViewGroup;

public abstract class GridPagerAdapter {

    private GridViewPager mPager;

    public abstract int getRowCount();

    public abstract int getColumnCount(int row);

    /** Puts the page at row/col into the container and returns it. */
    protected abstract Object instantiateItem(ViewGroup container, int row, int col);

    /** Takes a page made by instantiateItem out of the container. */
    protected abstract void destroyItem(ViewGroup container, int row, int col, Object object);

    public void notifyDataSetChanged() {
        if (mPager != null) {
            mPager.onDataSetChanged();
        }
    }

    void setPager(GridViewPager pager) {
        mPager = pager;
    }
}
