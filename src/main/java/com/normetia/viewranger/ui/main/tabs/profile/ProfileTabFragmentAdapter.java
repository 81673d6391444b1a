/*
 * Supplies the profile pager's tabs: four for the local user (feed, tracks, routes, details) and
 * three for another user, where the feed tab is left out. A position maps to a fixed tab type by
 * adding 1 when the user is not local; getItemId, getPosition and getPageTitle use the same
 * offset. Created fragments are cached per position in mFragments.
 */
package com.normetia.viewranger.ui.main.tabs.profile;

import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.normetia.viewranger.android.R;
import com.normetia.viewranger.ui.main.tabs.profile.details.ProfileDetailsFragment;
import com.normetia.viewranger.ui.main.tabs.profile.feed.ProfileFeedsFragment;
import com.normetia.viewranger.ui.main.tabs.profile.routes.ProfileRoutesFragment;
import com.normetia.viewranger.ui.main.tabs.profile.tracks.ProfileTracksFragment;

public class ProfileTabFragmentAdapter extends FragmentPagerAdapter {

    private Fragment[] mFragments;

    private Context mContext;
    private String mUserId;
    private boolean mUserIsLocal;

    public ProfileTabFragmentAdapter(final Context context, final FragmentManager fragmentManager, final String userId, final boolean localUser) {
        super(fragmentManager);
        mUserId = userId;
        mContext = context;
        mUserIsLocal = localUser;
        // The array length fixes getCount; slots start null and getItem fills them on first
        // request.
        mFragments = new Fragment[localUser ? 4 : 3];
    }

    @Override
    public int getCount() {
        return mFragments.length;
    }

    @Override
    public Fragment getItem(int position) {

        // A cached fragment is returned so each position keeps a single instance.
        Fragment existing = mFragments[position];
        if (existing != null) {
            return existing;
        }

        // convert position to tab type; the feed tab (0) only exists for the local user
        int tabType = position + (mUserIsLocal ? 0 : 1);

        // Tab types: 0 feed, 1 tracks, 2 routes, 3 details; for another user position 0 gives type
        // 1, so tracks comes first.
        Fragment f = null;
        if (tabType == 0) {
            f = ProfileFeedsFragment.newInstance();

        } else if (tabType == 3) {
            f = ProfileDetailsFragment.newInstance(mUserId, mUserIsLocal);

        } else if (tabType == 1) {
            f = ProfileTracksFragment.newInstance(mUserId, mUserIsLocal);

        } else if (tabType == 2) {
            f = ProfileRoutesFragment.newInstance(mUserId, mUserIsLocal);

        }
        mFragments[position] = f;

        return f;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        String title = "";

        // The title follows the tab type from getItemId, e.g. position 2 for another user is id 3,
        // the details tab.
        long id = getItemId(position);
        if (id == 0) {
            title = mContext.getString(R.string.MA_FeedTab);

        } else if (id == 3) {
            title = mContext.getString(R.string.MA_ProfileTab);

        } else if (id == 1) {
            title = mContext.getString(R.string.MA_ActivityTab);

        } else if (id == 2) {
            title = mContext.getString(R.string.MA_RoutesTab);

        }
        return title;
    }

    /**
     * Inverse of getItemId: id 3 gives position 3 for the local user and 2 for another user.
     */
    public int getPosition(long id) {
        int position = (int) id - (mUserIsLocal ? 0 : 1);
        return position;
    }

    @Override
    public long getItemId(int position) {
        // Ids equal tab types, so the same tab keeps its id whether or not the feed tab is
        // present.
        long id = (long) position + (mUserIsLocal ? 0 : 1);
        return id;
    }

    public interface ProfileFragmentsInterface {

        void onFragmentSelected(boolean show);
    }

}
