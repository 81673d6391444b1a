// Stand-in for android.support.wearable.view.FragmentGridPagerAdapter (wear support library, not
// served): each page is a platform Fragment, added to the pager's container by tag.
package android.support.wearable.view;

import android.app.Fragment;
import android.app.FragmentManager;
import android.view.View;
import android.view.ViewGroup;

/**
 * Pages are Fragments tagged by container id, row and column, each added or removed in a
 * transaction of its own. A container without an id gets a generated one first.
 */
public abstract class FragmentGridPagerAdapter extends GridPagerAdapter {

    private final FragmentManager mFragmentManager;

    public FragmentGridPagerAdapter(FragmentManager fm) {
        mFragmentManager = fm;
    }

    public abstract Fragment getFragment(int row, int col);

    @Override
    protected Object instantiateItem(ViewGroup container, int row, int col) {
        if (container.getId() == View.NO_ID) {
            container.setId(View.generateViewId());
        }
        String tag = "grid:" + container.getId() + ":" + row + ":" + col;
        Fragment fragment = mFragmentManager.findFragmentByTag(tag);
        if (fragment == null) {
            fragment = getFragment(row, col);
            if (fragment == null) {
                return null;
            }
            mFragmentManager.beginTransaction().add(container.getId(), fragment, tag).commitAllowingStateLoss();
        }
        return fragment;
    }

    @Override
    protected void destroyItem(ViewGroup container, int row, int col, Object object) {
        if (object instanceof Fragment) {
            mFragmentManager.beginTransaction().remove((Fragment) object).commitAllowingStateLoss();
        }
    }
}
