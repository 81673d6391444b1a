// Stand-in for android.support.wearable.view.GridViewPager (wear support library, not served): a
// FrameLayout that shows the adapter's first page. Swipe paging between pages is not rebuilt.
package android.support.wearable.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * setAdapter and each data change destroy the held page and instantiate the one at row 0, column 0
 * again, and mRow and mCol never move.
 */
public class GridViewPager extends FrameLayout {

    private GridPagerAdapter mAdapter;
    private Object mPage;
    private int mRow;
    private int mCol;

    public GridViewPager(Context context) {
        super(context);
    }

    public GridViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GridViewPager(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setAdapter(GridPagerAdapter adapter) {
        removePage();
        if (mAdapter != null) {
            mAdapter.setPager(null);
        }
        mAdapter = adapter;
        mRow = 0;
        mCol = 0;
        if (adapter != null) {
            adapter.setPager(this);
            showPage();
        }
    }

    void onDataSetChanged() {
        removePage();
        showPage();
    }

    private void showPage() {
        if (mAdapter != null && mRow < mAdapter.getRowCount() && mCol < mAdapter.getColumnCount(mRow)) {
            mPage = mAdapter.instantiateItem(this, mRow, mCol);
        }
    }

    private void removePage() {
        if (mAdapter != null && mPage != null) {
            mAdapter.destroyItem(this, mRow, mCol, mPage);
        }
        mPage = null;
    }
}
