/*
 * Shows the picker's tabs as pages of a VRTabContainer, one page per VRPickerOneTab, and hides the
 * tab strip when there is at most one. Page views come from each tab's cached getTabView, and the
 * adapter tracks them while they are instantiated. showTypeId uses that tracking to switch to the
 * right tab and then, after a short delay, asks the live tab views to scroll to a type id.
 */
package com.normetia.viewranger.android.tripview.picker;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.normetia.viewranger.android.VRBitmapCache;
import com.normetia.viewranger.android.controls.VRTabContainer;
import com.normetia.viewranger.ui.utils.ScreenUtils;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class VRPickerMobileLayout extends VRTabContainer {
    /**
     * Handed unchanged, with the listener and cache, to each tab view that is built.
     */
    private Runnable mToClose = null;
    private VRTripViewPickerListener mListener = null;
    private VRBitmapCache mBitmapCache = null;
    private List<VRPickerTabs.VRPickerOneTab> mTabs = null;
    private MyAdapter mAdapter = null;

    public VRPickerMobileLayout(Context context,
                                VRTripViewPickerListener listener,
                                VRBitmapCache bitmapCache,
                                Runnable toClose,
                                List<VRPickerTabs.VRPickerOneTab> tabs) {
        super(context);
        mListener = listener;
        mBitmapCache = bitmapCache;
        mToClose = toClose;
        mTabs = tabs;
        // A 2dp green divider under the tab strip.
        setDividerBeloawTabs(ScreenUtils.dp(2.0f), new ColorDrawable(0xff008800));
        mAdapter = new MyAdapter();
        setAdapter(mAdapter);
        if (mTabs.size() <= 1) {
            hideTabs();
        }
    }

    /**
     * Chooses the tab that holds the listener's currently selected type, not the id passed in; id
     * is used only for the scroll. If no tab holds the selected type, nothing changes.
     */
    public void showTypeId(final int id) {
        int type = mListener.getSelectedTypeId();
        for (VRPickerTabs.VRPickerOneTab tab : mTabs) {
            if (tab.hasTypeId(type)) {
                setCurrentItem(mTabs.indexOf(tab));
                // Runs the scroll 100 ms after setCurrentItem, as a later message on the handler's
                // thread instead of within the page switch.
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mAdapter.findTabAndScrollToTypeId(id);
                    }
                }, 100);
                break;
            }
        }
    }


    /**
     * Created with the constructing thread's Looper, so posted runnables run on that thread.
     */
    private Handler mHandler = new Handler();

    private class MyAdapter extends PagerAdapter {

        /**
         * Views instantiated and not yet destroyed; findTabAndScrollToTypeId searches only these.
         */
        private Set<View> mTabViews = new HashSet<>();

        public MyAdapter() {
        }

        @Override
        public int getCount() {
            return mTabs.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Object instantiateItem(View container, int position) {
            // An out-of-range position gives a null tab and therefore a null view.
            VRPickerTabs.VRPickerOneTab tab = position < mTabs.size() ? mTabs.get(position) : null;
            View view = tab != null ? tab.getTabView(getContext(), mListener, mBitmapCache, mToClose) : null;

            if (container instanceof ViewGroup) {
                ((ViewGroup) container).addView(view);
            }

            if (view != null) {
                mTabViews.add(view);
            }
            return view;
        }

        @Override
        public void destroyItem(View container, int position, Object object) {
            VRPickerTabs.VRPickerOneTab tab = position < mTabs.size() ? mTabs.get(position) : null;
            if (tab != null) {
                // Drops the tab's cached view, so the next instantiateItem for this position
                // builds a fresh one.
                tab.clearView();
            }
            mTabViews.remove((View) object);
            ((ViewPager) container).removeView((View) object);
        }

        @Override
        public void startUpdate(View container) {
        }

        @Override
        public void finishUpdate(View container) {
        }


        @Override
        public Parcelable saveState() {
            // No pager state is kept, and restoreState ignores whatever it is given.
            return null;
        }

        @Override
        public void restoreState(Parcelable state, ClassLoader loader) {
        }

        @Override
        public String getPageTitle(int position) {
            return position < mTabs.size() ? mTabs.get(position).getTitle() : null;
        }

        void findTabAndScrollToTypeId(int typeId) {
            // Iterates a copy of the set and stops at the first view that reports it made the id
            // visible. HashSet order is not fixed, so when several views match, which one scrolls
            // is not fixed either.
            Set<View> views = new HashSet<>();
            views.addAll(mTabViews);
            for (View view : views) {
                if (view instanceof VRTripViewPickerTabView) {
                    if (((VRTripViewPickerTabView) view).makeTypeIdVisible(typeId)) {
                        break;
                    }
                }
            }
        }

    }
}
