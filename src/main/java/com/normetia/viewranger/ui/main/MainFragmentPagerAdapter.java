/*
 * Supplies the five main tabs to a ViewPager in the fixed order of mFragmentConfig, creating each
 * tab's fragment lazily and caching it by position. getItem creates a fragment only when its cache
 * slot is empty. instantiateItem overwrites the slot with whatever fragment the FragmentManager
 * returns, which after recreation can be a restored instance rather than one getItem built.
 * getItem(Tab) and getPosition let callers address pages by Tab instead of index, and
 * getPageIconResId gives each position its tab-bar icon.
 */
package com.normetia.viewranger.ui.main;

import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.normetia.viewranger.android.R;
import com.normetia.viewranger.ui.main.MainActivity.Tab;
import com.normetia.viewranger.ui.main.map.MainMap;
import com.normetia.viewranger.ui.main.tabs.inspiration.InspirationFragment;
import com.normetia.viewranger.ui.main.tabs.map.MapTabFragment;
import com.normetia.viewranger.ui.main.tabs.misc.MiscTabFragment;
import com.normetia.viewranger.ui.main.tabs.profile.ProfileTabFragment;
import com.normetia.viewranger.ui.main.tabs.search.SearchTabFragment;

public class MainFragmentPagerAdapter extends FragmentPagerAdapter {
    /**
     * Parallel to mFragmentConfig: slot i holds the fragment for mFragmentConfig[i], or null until
     * it is first requested.
     */
    private Fragment[] mFragments;
    /**
     * This order sets page positions (Inspiration 0, Map 1, Profile 2, Search 3, Misc 4); every
     * lookup goes through this array, so reordering it moves fragments and icons together.
     */
    private Tab[] mFragmentConfig = { Tab.Inspiration, Tab.Map, Tab.Profile, Tab.Search, Tab.Misc };


    public MainFragmentPagerAdapter(FragmentManager fragmentManager, MainMap mainMap) {
        super(fragmentManager);

        mFragments = new Fragment[mFragmentConfig.length];
    }


    @Override public CharSequence getPageTitle(int position) {
        return null;
    }


    @Override public int getCount() {
        return mFragmentConfig.length;
    }


    @Override
    public Fragment getItem(int position) {
        Fragment frag = mFragments[position];
        if (frag != null) {
            return frag;
        }

        // Each tab has its own branch; a Tab value with no branch would leave frag null, and null
        // would be cached and returned.
        Tab pageType = mFragmentConfig[position];

        if (pageType == Tab.Inspiration) {
            frag = InspirationFragment.newInstance();
        }
        if (pageType == Tab.Map) {
            frag = MapTabFragment.newInstance();
        }
        if (pageType == Tab.Profile) {
            // The profile tab is created for the "me" identifier.
            frag = ProfileTabFragment.newInstance("me", true, null);
        }
        if (pageType == Tab.Search) {
            frag = SearchTabFragment.newInstance();
        }
        if (pageType == Tab.Misc) {
            frag = MiscTabFragment.newInstance();
        }

        mFragments[position] = frag;


        return frag;
    }


    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // FragmentPagerAdapter reuses a fragment already held by the FragmentManager for this
        // position and calls getItem only when there is none; storing the result keeps mFragments
        // pointing at the fragment actually shown.
        Fragment frag = (Fragment) super.instantiateItem(container, position);
        mFragments[position] = frag;
        return frag;
    }


    /**
     * Returns null for a tab absent from mFragmentConfig; otherwise creates or reuses the fragment
     * as getItem(int) does.
     */
    public Fragment getItem(Tab tab) {
        int pos = getPosition(tab);

        if (pos == -1) {
            return null;
        }

        return getItem(pos);
    }


    /**
     * Linear scan returning the first match, or -1 when the tab is not configured; for example
     * Tab.Search gives 3.
     */
    public int getPosition(Tab tab) {
        for (int i = 0; i < mFragmentConfig.length; i++) {
            if (mFragmentConfig[i] == tab) {
                return i;
            }
        }

        return -1;
    }


    /**
     * Inspiration has no branch of its own and falls into the final else, as would any other
     * unlisted tab, so it gets the discover icon.
     */
    public int getPageIconResId(int position) {
        Tab pageType = mFragmentConfig[position];

        if (pageType == Tab.Map) {
            return R.drawable.ic_tabbar_map;
        } else if (pageType == Tab.Profile) {
            return R.drawable.ic_tabbar_profile;
        } else if (pageType == Tab.Search) {
            return R.drawable.ic_tabbar_search;
        } else if (pageType == Tab.Misc) {
            return R.drawable.ic_tabbar_more;
        } else {
            return R.drawable.ic_tabbar_discover;
        }
    }


    public interface MainFragmentInterface {
        public void onFragmentSelected(boolean reselect);

        public int getMapOffsetY();

        public boolean onBackPressed();
    }
}
