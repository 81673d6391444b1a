/*
 * Shows a profile's details tab: either a login prompt or the following and follower counts, then
 * the profile description, a login button, an Outdooractive button and a banner. newInstance
 * stores the user id and whether it is the local user as fragment arguments, and onCreateView
 * reads them, builds one FollowHandler per list and calls update. update needs a User. When none
 * has been set, it subscribes to the parent ProfileTabFragment's user observable and runs again
 * once a non-null user arrives. setUser only stores values and does not redraw the view.
 */
package com.normetia.viewranger.ui.main.tabs.profile.details;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.normetia.viewranger.analytics.Analytics;
import com.normetia.viewranger.android.R;
import com.normetia.viewranger.network.UserIdentity;
import com.normetia.viewranger.network.api.models.User;
import com.normetia.viewranger.ui.BaseActivity;
import com.normetia.viewranger.ui.account.AccountActivity;
import com.normetia.viewranger.ui.main.tabs.profile.ProfileTabFragment;
import com.normetia.viewranger.ui.main.views.BannerItemView;
import com.normetia.viewranger.ui.outdooractive.OAIntentHelper;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;

public class ProfileDetailsFragment extends Fragment {
    /**
     * Both handlers get a null progress manager, so their requests add nothing to a progress
     * indicator.
     */
    private FollowHandler mFollowing;
    private FollowHandler mFollowers;
    private View mView;
    private User mUser;
    private String mUserId;
    private boolean mUserIsLocal = false;

    /**
     * Passing the values through arguments lets Android hand them back when it recreates the
     * fragment.
     */
    public static ProfileDetailsFragment newInstance(String userId, boolean userIsLocal) {
        ProfileDetailsFragment fragment = new ProfileDetailsFragment();
        Bundle b = new Bundle();
        b.putString("userId", userId);
        b.putBoolean("userIsLocal", userIsLocal);
        fragment.setArguments(b);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_profile_details, container, false);
        mUserId = getArguments().getString("userId");
        // Read from the arguments on each view creation, so this overrides any flag stored earlier
        // through setUser.
        mUserIsLocal = getArguments().getBoolean("userIsLocal");

        // Type 0 loads following and type 1 loads followers; both share mUserId.
        mFollowing = new FollowHandler(getActivity(), mView, R.id.button_following, R.id.following_count_text, mUserId, 0, null);
        mFollowers = new FollowHandler(getActivity(), mView, R.id.button_followers, R.id.followers_count_text, mUserId, 1, null);

        mView.findViewById(R.id.button_login).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = AccountActivity.createIntent(getActivity(), AccountActivity.Page.AccountLogin);
                getActivity().startActivity(intent);
            }
        });

        mView.findViewById(R.id.button_outdooractive).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                OAIntentHelper.INSTANCE.openOutdooractivePlayStore(requireContext());
            }
        });

        BannerItemView bannerItemView = (BannerItemView) mView.findViewById(R.id.oabanner);
        bannerItemView.setUserBannerModel(Analytics.Screen.MyAdventureProfile, Analytics.SourceAction.Profile, null);

        // When setUser ran before the view was created, update uses that user at once.
        update();

        return mView;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Stores the values only. They take effect at the next update, which runs from onCreateView or
     * from the parent's user subscription.
     */
    public void setUser(boolean userIsLocal, User user) {
        mUserIsLocal = userIsLocal;
        mUser = user;
    }

    private void update() {
        // Nothing can be drawn before onCreateView has inflated the view.
        if (mView == null) {
            return;
        }

        if (mUser == null) {
            // Without a ProfileTabFragment parent, no user is fetched and the view keeps its
            // layout defaults.
            if (getParentFragment() != null && getParentFragment() instanceof ProfileTabFragment) {
                Subscription subscription = ((ProfileTabFragment) getParentFragment()).getUserObservable()
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Action1<User>() {
                            @Override
                            public void call(User user) {
                                mUser = user;
                                // A null emission is ignored, and a later non-null one still fills
                                // the view.
                                if (mUser != null) {
                                    update();
                                }
                            }
                        });
                ((BaseActivity) getActivity()).registerSubscription(subscription);
            }
            return;
        }

        // A logged-out local user sees the login prompt and neither list is fetched. Other users'
        // profiles show their lists whether or not anyone is logged in.
        if (mUserIsLocal && !UserIdentity.getInstance().isUserLoggedIn()) {
            mView.findViewById(R.id.state_not_logged_in).setVisibility(View.VISIBLE);
            mView.findViewById(R.id.state_logged_in).setVisibility(View.GONE);
        } else {
            mView.findViewById(R.id.state_not_logged_in).setVisibility(View.GONE);
            mView.findViewById(R.id.state_logged_in).setVisibility(View.VISIBLE);

            mFollowing.reload();
            mFollowers.reload();
        }

        // The description is parsed as HTML, and plain web addresses, email addresses, phone
        // numbers and map addresses in the result are then made clickable.
        if (mUser.profileDescription != null && mUser.profileDescription.length() > 0) {
            ((TextView) mView.findViewById(R.id.description_text)).setText(Html.fromHtml(mUser.profileDescription));
            Linkify.addLinks(((TextView) mView.findViewById(R.id.description_text)),
                    Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES | Linkify.PHONE_NUMBERS | Linkify.MAP_ADDRESSES);
        } else {
            // No profile description: show a prompt, which differs for the owner and for other users
            if (mUserIsLocal) {
                ((TextView) mView.findViewById(R.id.description_text))
                        .setText(R.string.MA_profilepromptOwner);
            } else {
                ((TextView) mView.findViewById(R.id.description_text))
                        .setText(R.string.MA_profilepromptUser);
            }
        }
    }
}
