/*
 * Shows a user's profile: a header with name, banner title, avatar, banner image and premium
 * controls sits above a ViewPager of child tabs, plus a sort, filter and reduce bar used by the
 * tracks and routes tabs. Every source of profile data (the initial load, identity changes, text
 * edits, image uploads and follow actions) pushes a User into mUserSubject. The single
 * subscription made in onCreateView turns each pushed User into header UI through
 * onUserProfileLoaded. Image changes run in order: camera permission, QiPick picker,
 * onActivityResult, then mCallback, which compresses, previews and uploads the image. The shared
 * backgroundImageChange flag, set before the picker opens, decides whether the picked image
 * becomes the banner or the avatar.
 */
package com.normetia.viewranger.ui.main.tabs.profile;

import android.Manifest;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.afollestad.materialdialogs.MaterialDialog;
import com.normetia.viewranger.analytics.Analytics;
import com.normetia.viewranger.android.R;
import com.normetia.viewranger.android.VRApplication;
import com.normetia.viewranger.network.UserIdentity;
import com.normetia.viewranger.network.api.CacheService;
import com.normetia.viewranger.network.api.UserService;
import com.normetia.viewranger.network.api.models.EmbeddedResponse;
import com.normetia.viewranger.network.api.models.User;
import com.normetia.viewranger.ui.BaseActivity;
import com.normetia.viewranger.ui.account.AccountActivity;
import com.normetia.viewranger.ui.dialog.FeatureNeedsNetworkDialog;
import com.normetia.viewranger.ui.dialog.FeatureNeedsPermissionDialog;
import com.normetia.viewranger.ui.main.MainFragmentPagerAdapter;
import com.normetia.viewranger.ui.main.tabs.profile.details.ProfileDetailsFragment;
import com.normetia.viewranger.ui.main.tabs.profile.routes.ProfileRoutesFragment;
import com.normetia.viewranger.ui.main.tabs.profile.tracks.ProfileTracksFragment;
import com.normetia.viewranger.ui.utils.IntentHelper;
import com.normetia.viewranger.ui.utils.MemorySavingUtils;
import com.normetia.viewranger.ui.utils.ScreenUtils;
import com.normetia.viewranger.ui.views.UrlImageView;
import com.normetia.viewranger.utils.MiscUtils;
import com.aviadmini.quickimagepick.PickCallback;
import com.aviadmini.quickimagepick.PickRequest;
import com.aviadmini.quickimagepick.PickSource;
import com.aviadmini.quickimagepick.QiPick;
import com.aviadmini.quickimagepick.UriUtils;
import com.google.android.gms.analytics.ecommerce.Promotion;
import com.google.android.material.tabs.TabLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.subjects.BehaviorSubject;

/**
 * Acts as a page of the main pager through MainFragmentInterface, and listens to its own TabLayout
 * so it can react when the user switches between the profile's child tabs.
 */
public class ProfileTabFragment extends Fragment implements MainFragmentPagerAdapter.MainFragmentInterface, TabLayout.OnTabSelectedListener {
    /**
     * Item ids for the edit popup menu; changeText also takes them as its type argument to decide
     * which profile field to send.
     */
    private static final int CHANGE_PROFILE_IMG = 1;
    private static final int CHANGE_BACKGROUNG_IMG = 2;
    private static final int CHANGE_BACKGROUND_TITLE = 3;
    private static final int CHANGE_PROFILE_FIRSTNAME = 4;
    private static final int CHANGE_PROFILE_LASTNAME = 5;
    private static final int CHANGE_DESCRIPTION = 6;
    private static final int DELETE_FOLLOWING = 8;
    private static final int APPLY_CHANGES = 9;

    /**
     * Tracks whether the sort and filter bar is on screen; showSortAndFilterBar compares against
     * it so a repeated request does not replay the animation. It starts true because the bar is
     * laid out visible until the delayed setup in onCreateView hides it.
     */
    private boolean mSortAndFilterBarVisible = true;

    /**
     * Static helpers that set the boolean extras handleIntent reads. Each one changes the given
     * intent in place and returns it, so calls can be chained.
     */
    public static class IntentBuilder {
        public static Intent showRoutes(Intent intent) {
            intent.putExtra("profiletab_show_routes", true);
            return intent;
        }

        public static Intent scrollToTop(Intent intent) {
            intent.putExtra("profiletab_scroll_to_top", true);
            return intent;
        }

        public static Intent showNewestRoute(Intent intent) {
            intent.putExtra("profiletabtab_show_newest_route", true);
            return intent;
        }
    }

    /**
     * Holds an intent that arrived before the view existed; onCreateView replays it once the pager
     * and child fragments are set up.
     */
    private Intent mDelayedIntent = null;
    private String mUserId = null;
    private User mUser = null;
    /**
     * Keeps the latest User and hands it straight to each new subscriber. Every profile change is
     * pushed here rather than written to the UI directly, so rendering happens in one place.
     */
    private BehaviorSubject<User> mUserSubject = BehaviorSubject.create();
    /**
     * True when the profile shown is the device user's own; this turns on the edit menu, premium
     * controls and identity-change reloads.
     */
    private boolean mUserIsLocal = false;
    /**
     * Cached across onCreateView calls, so the inflation and wiring block below runs only once and
     * later calls return the same hierarchy.
     */
    private View mView;
    // tab ids: 0 = feed, 1 = tracks, 2 = routes, 3 = profile details
    private long mCurrentFragId = 0L;
    protected ProfileTabFragmentAdapter mPagerAdapter;
    private ViewPager mViewPager;
    private TabLayout mTabs;
    private View mSortAndFilterBar;
    private UrlImageView mStickyViewImage;

    /**
     * The User is optional. When it is null the "user" key is left out, and mUser then stays null
     * until loadUserProfile delivers one.
     */
    public static ProfileTabFragment newInstance(String userId, boolean userIsLocal, User user) {
        ProfileTabFragment fragment = new ProfileTabFragment();
        Bundle args = new Bundle();
        args.putString("userId", userId);
        args.putBoolean("userIsLocal", userIsLocal);
        if (user != null) {
            args.putSerializable("user", user);
        }
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Arguments are read again on every view creation. With no arguments, mUserId,
        // mUserIsLocal and mCurrentFragId keep their current values.
        if (getArguments() != null) {
            // Both keys are required together; if only one is present, neither field is set.
            if (getArguments().containsKey("userId") && getArguments().containsKey("userIsLocal")) {
                mUserId = getArguments().getString("userId");
                mUserIsLocal = getArguments().getBoolean("userIsLocal");
            }
            if (getArguments().containsKey("user")) {
                mUser = (User) getArguments().getSerializable("user");
            }
            // The device user's own profile opens on the feed tab (id 0); anyone else's opens on
            // routes (id 2).
            if (mUserIsLocal) {
                mCurrentFragId = 0L;
            } else {
                mCurrentFragId = 2L;
            }
        }

        if (mView == null) {
            mView = inflater.inflate(R.layout.fragment_profile_tab, container, false);
            // Memory saving starts on; onFragmentSelected turns it off while this page is selected
            // and back on when it is not.
            MemorySavingUtils.setHierarchyMemorySaving(mView, true);
            mViewPager = (ViewPager) mView.findViewById(R.id.viewpager);
            mPagerAdapter = new ProfileTabFragmentAdapter(mView.getContext(), getChildFragmentManager(), mUserId, mUserIsLocal);
            mViewPager.setAdapter(mPagerAdapter);
            // The limit equals the tab count, so every child fragment stays created.
            // getTabFragment depends on this, because it can only find fragments that exist.
            mViewPager.setOffscreenPageLimit(mPagerAdapter.getCount());
            mStickyViewImage = (UrlImageView) mView.findViewById(R.id.profile_background);
            mSortAndFilterBar = mView.findViewById(R.id.sort_and_filter_bar);
            mTabs = (TabLayout) mView.findViewById(R.id.tabs);
            mTabs.setupWithViewPager(mViewPager);
            mTabs.addOnTabSelectedListener(this);
            // The pager needs a position, so the starting item id is first turned into one; for
            // example, item id 2 maps to whatever position the adapter gives routes.
            mViewPager.setCurrentItem(mPagerAdapter.getPosition(mCurrentFragId));
            // Delayed so the bar has been measured: before layout getHeight returns 0, and
            // translating by 0 would leave the bar in view. Tabs other than tracks (1) and routes
            // (2) push the bar down by its own height and record it as hidden.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (mCurrentFragId == 1L || mCurrentFragId == 2L) {
                        mSortAndFilterBar.setTag("visble");
                    } else {
                        mSortAndFilterBar.setTranslationY(mSortAndFilterBar.getHeight());
                        mSortAndFilterBarVisible = false;
                        mSortAndFilterBar.setTag("hidden");
                    }
                    ProfileTabFragment.this.updateReduceButton();
                    ProfileTabFragment.this.updateFilterButton();
                }
            }, 500);

            // Forwards the sort click to the child on screen. The position checks assume tracks
            // sit at position 1 and routes at position 2.
            mView.findViewById(R.id.sort).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ProfileRoutesFragment routesFragment = getRoutesFragment();
                    ProfileTracksFragment tracksFragment = getTracksFragment();

                    if (mViewPager.getCurrentItem() == 1) {
                        if (tracksFragment != null) {
                            tracksFragment.onSortButtonClicked();
                        }
                    }
                    if (mViewPager.getCurrentItem() == 2) {
                        if (routesFragment != null) {
                            routesFragment.onSortButtonClicked();
                        }
                    }

                }
            });
            // Toggles the data source of the child on screen, then rereads the child's state so
            // the label matches it.
            mView.findViewById(R.id.filter).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ProfileRoutesFragment routesFragment = getRoutesFragment();
                    ProfileTracksFragment tracksFragment = getTracksFragment();

                    if (mViewPager.getCurrentItem() == 1) {
                        if (tracksFragment != null) {
                            tracksFragment.onFilterButtonClicked();
                        }
                    }
                    if (mViewPager.getCurrentItem() == 2) {
                        if (routesFragment != null) {
                            routesFragment.onFilterButtonClicked();
                        }
                    }
                    updateFilterButton();
                }
            });
            // Toggles the child's compact layout, then rereads its state so the icon matches it.
            mView.findViewById(R.id.button_reduce).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ProfileRoutesFragment routesFragment = getRoutesFragment();
                    ProfileTracksFragment tracksFragment = getTracksFragment();

                    if (mViewPager.getCurrentItem() == 1) {
                        if (tracksFragment != null) {
                            tracksFragment.onReduceButtonClicked();
                        }
                    }
                    if (mViewPager.getCurrentItem() == 2) {
                        if (routesFragment != null) {
                            routesFragment.onReduceButtonClicked();
                        }
                    }
                    updateReduceButton();
                }
            });

            updateTabBar();
        }


        // For the device user, the profile loads from cache first. After that, every identity
        // change reloads it, with reload=true, so the network is preferred when connected. The
        // subscription is registered with the hosting activity.
        if (mUserIsLocal) {
            loadUserProfile(false);
            Subscription subscription = UserIdentity.getInstance().getUserInfoObservable()
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Action1<Void>() {
                        @Override
                        public void call(Void aVoid) {
                            loadUserProfile(true);
                        }
                    });
            ((BaseActivity) getActivity()).registerSubscription(subscription);

        } else {
            // Another user's profile has no sort or filter controls, so the whole bar is removed
            // from layout.
            mSortAndFilterBar.setVisibility(View.GONE);
            loadUserProfile(false);

        }

        // The field is cleared before handling. Because mView is now set, handleIntent will not
        // stash the intent again.
        if (mDelayedIntent != null) {
            final Intent intent = mDelayedIntent;
            mDelayedIntent = null;
            handleIntent(intent);
        }

        // Everything pushed to mUserSubject is rendered on the main thread. Because the subject is
        // a BehaviorSubject, a User pushed synchronously by loadUserProfile above is still
        // delivered here.
        Subscription subscription = mUserSubject
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<User>() {
            @Override
            public void call(User user) {
                onUserProfileLoaded(user);
            }
        });
        ((BaseActivity) getActivity()).registerSubscription(subscription);

        // Runs now with whatever children exist; the delayed runnable above repeats these calls
        // once layout has settled.
        updateReduceButton();
        updateFilterButton();

        return mView;
    }

    @Override
    public void onResume() {
        super.onResume();
        updateTabBar();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        updateTabBar();
    }

    /**
     * Measures the tabs at their natural width, then picks a mode after the next layout pass. If
     * they fit within the screen width, they switch to fixed mode and stretch to full width;
     * otherwise they scroll. For example, tabs 600px wide on a 1080px screen become fixed and fill
     * the 1080px.
     */
    private void updateTabBar() {
        if (mTabs == null) {
            return;
        }

        ViewGroup.LayoutParams tabsLp = mTabs.getLayoutParams();
        tabsLp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        mTabs.setLayoutParams(tabsLp);
        mTabs.post(new Runnable() {
            @Override
            public void run() {
                // The posted runnable may run after the fragment has detached, and getResources
                // would then throw.
                if (!isAdded()) {
                    return;
                }

                if (mTabs.getWidth() < getResources().getDisplayMetrics().widthPixels) {
                    mTabs.setTabMode(TabLayout.MODE_FIXED);
                    ViewGroup.LayoutParams tabsLp = mTabs.getLayoutParams();
                    tabsLp.width = ViewGroup.LayoutParams.MATCH_PARENT;
                    mTabs.setLayoutParams(tabsLp);
                } else {
                    mTabs.setTabMode(TabLayout.MODE_SCROLLABLE);
                }
            }
        });
    }

    /**
     * Finds a child page by building the tag FragmentPagerAdapter gives the pages it adds,
     * "android:switcher:" + pager id + ":" + item id. For example, pager id 5 and item id 2 give
     * "android:switcher:5:2". Returns null when that page has not been created, or when the lookup
     * throws.
     */
    public Fragment getTabFragment(long fragmentID) {
        int id = mViewPager.getId();
        String tabFragTag = "android:switcher:" + id + ":" + fragmentID;
        FragmentManager fragManager;
        Fragment fragment = null;
        try {
            fragManager = getChildFragmentManager();
            fragment = fragManager.findFragmentByTag(tabFragTag);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return fragment;
    }
    /**
     * The cast assumes item id 1 is always the tracks fragment, and id 2 below is always routes.
     */
    private ProfileTracksFragment getTracksFragment() {
        ProfileTracksFragment tabFrag = (ProfileTracksFragment) getTabFragment(1L);
        return tabFrag;
    }

    private ProfileRoutesFragment getRoutesFragment() {
        ProfileRoutesFragment tabFrag = (ProfileRoutesFragment) getTabFragment(2L);
        return tabFrag;
    }

    /**
     * Looks up the child using the current pager position as the id. It reads isReduced from a
     * tracks or routes child; for any other child, or none, it uses false. That value picks which
     * of the two icons is shown.
     */
    private void updateReduceButton() {
        int tabpos = mViewPager.getCurrentItem();
        Fragment tabFrag = getTabFragment(tabpos);
        boolean isReduce = tabFrag != null && tabFrag instanceof ProfileTracksFragment
                ? ((ProfileTracksFragment)tabFrag).isReduced()
                : false;
        isReduce = tabFrag != null && tabFrag instanceof ProfileRoutesFragment
                ? ((ProfileRoutesFragment)tabFrag).isReduced()
                : isReduce;

        ImageView image = (ImageView)mView.findViewById(R.id.button_reduce);
        image.setImageResource(isReduce ? R.drawable.ic_collapse_tiles : R.drawable.ic_collapse_rows);
    }

    /**
     * Same lookup as updateReduceButton. A child that is neither tracks nor routes, or a missing
     * child, defaults to true, so the label reads "On Device".
     */
    public  void updateFilterButton() {
        int tabpos = mViewPager.getCurrentItem();
        Fragment tabFrag = getTabFragment(tabpos);
        boolean isFilter = tabFrag != null && tabFrag instanceof ProfileTracksFragment
                ? ((ProfileTracksFragment)tabFrag).isShowingLocalData()
                : true;
        isFilter = tabFrag != null && tabFrag instanceof ProfileRoutesFragment
                ? ((ProfileRoutesFragment)tabFrag).isShowingLocalData()
                : isFilter;

        TextView filterTv = (TextView)mView.findViewById(R.id.filter);
        filterTv.setText(isFilter ? "On Device" : "Cloud");

    }

    /**
     * For the device user there are two cases. Signed out, a placeholder User with id "me" is
     * pushed at once. Signed in, the profile is fetched cache-then-network-then-cache, or network
     * only when reload is set and a connection exists; errors are dropped. For any other user, the
     * profile is fetched from the network only, and failure closes the activity.
     */
    public void loadUserProfile(boolean reload) {
        if (mUserIsLocal) {
            BaseActivity activity = ((BaseActivity)getActivity());
            // getString below needs an attached fragment, so loading stops if the activity is gone
            // or closing.
            if (activity == null || activity.isFinishing()) {
                return;
            }

            if (!UserIdentity.getInstance().isUserLoggedIn()) {
                mUser = new User();
                mUser.id = "me";
                mUser.firstName = getString(R.string.MA_Profile_headertitledefault);
                mUser.lastName = "";
                mUserSubject.onNext(mUser);
            } else {
                // A plain reload while offline keeps the cache-first mode, so offline reloads can
                // still show data.
                CacheService.CacheMode cacheMode = CacheService.CacheMode.CACHE_THEN_NETWORK_THEN_CACHE;
                if (reload && MiscUtils.isNetworkConnected()) {
                    cacheMode = CacheService.CacheMode.NETWORK_ONLY;
                }
                UserService.getService().getMe(cacheMode)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Action1<User>() {
                            @Override
                            public void call(User user) {
                                mUser = user;
                                mUserSubject.onNext(mUser);
                            }
                        }, new Action1<Throwable>() {
                            @Override
                            public void call(Throwable throwable) {
                            }
                        });
            }
        } else {

            // Integer.valueOf throws NumberFormatException if mUserId is not numeric, and the
            // exception is raised before any request starts.
            UserService.getService().getUser(Integer.valueOf(mUserId), CacheService.CacheMode.NETWORK_ONLY)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Action1<User>() {
                        @Override
                        public void call(User user) {
                            mUser = user;
                            mUserSubject.onNext(mUser);
                        }
                    }, new Action1<Throwable>() {
                        @Override
                        public void call(Throwable throwable) {
                            if (getActivity() == null || getActivity().isFinishing()) {
                                return;
                            }

                            Toast.makeText(getActivity(), "Network unreachable", Toast.LENGTH_SHORT).show();
                            getActivity().finish();
                        }
                    });
        }
    }

    /**
     * Renders one User into the header, then sets up the premium, edit and follow controls. It
     * also passes the User to the details tab. Null users and a closing activity are ignored.
     */
    private void onUserProfileLoaded(User user) {
        if (user == null) {
            return;
        }
        BaseActivity activity = ((BaseActivity)getActivity());
        if (activity == null || activity.isFinishing()) {
            return;
        }
        TextView profileTextView = (TextView) mView.findViewById(R.id.profile_name);
        // Names of two characters or fewer fall back to the default header title. For example,
        // "Al" (length 2) shows the default, while "Amy" shows as is.
        if(user.getFullName() != null && user.getFullName().length() > 2) {
            profileTextView.setText(user.getFullName());
        } else {
            profileTextView.setText(getString(R.string.MA_Profile_headertitledefault));
        }

        TextView profileHeadlineText = (TextView) mView.findViewById(R.id.profile_title);
        profileHeadlineText.setText(user.bannerTitle);
        // The activity title uses the raw full name, with no fallback.
        activity.setTitle(user.getFullName());

        UrlImageView profileImage = (UrlImageView) mView.findViewById(R.id.header_profile_image);
        // The wrapper is made visible in both branches; only the image source differs, either the
        // URL at 48dp square or the bundled default.
        if (user.hasPicture()) {
            profileImage.setImageUrl(user.picture, ScreenUtils.dp(48), ScreenUtils.dp(48));
            mView.findViewById(R.id.header_profile_image_wrapper).setVisibility(View.VISIBLE);
        } else {
            mView.findViewById(R.id.header_profile_image_wrapper).setVisibility(View.VISIBLE);
            profileImage.setImageResource(R.drawable.def_user);
        }

        if (user.hasBanner()) {
            // The banner is requested at the screen's smallest dimension; 0 is passed as the
            // height.
            mStickyViewImage.setImageUrl(user.bannerImage, ScreenUtils.getSmallestSize(), 0);
        } else {
            mStickyViewImage.setImageResource(R.drawable.placeholder_cover);
        }

        // Strings are read here, while the fragment is attached, and captured as finals for the
        // menu listeners created below.
        final String changeBannerImage = getString(R.string.MA_ProfileEdit_changebackground);
        final String changeProfileImage = getString(R.string.MA_ProfileEdit_changeprofile);
        getString(R.string.MA_ProfileEdit_addcredits);
        final String changeBannerTitle = getString(R.string.MA_ProfileEdit_edittitle);
        final String changeDescription = getString(R.string.MA_ProfileEdit_editsummary);
        final String deleteFollowingString = getString(R.string.otherUser_menu_unfollow);
        final String changeAccountInfo = getString(R.string.account_options_update_profile);

        Button premiumBtn = (Button) mView.findViewById(R.id.goPremiumButton);
        // The purchase button is offered only when the device user is signed in, has a server id
        // and subscription data, is not premium, and has a purchase link.
        if (mUserIsLocal && UserIdentity.getInstance().isUserLoggedIn() && user.id != null &&
                user.subscriptionFeatures != null && !user.subscriptionFeatures.isPremiumUser()&&
                user.premiumPurchaseLink != null) {
            final Analytics.Dimensions dimen = new Analytics.Dimensions() {

                @Override
                public void assign() {
                    general = Analytics.Screen.adventureTab.toString();
                }
            };
            final Promotion promotion = new Promotion();
            promotion.setId("Premium Purchase Link");
            promotion.setName("Premium Purchase Link");
            promotion.setPosition(Analytics.Screen.adventureTab.toString());

            // The show event is logged each time this header renders with the button offered, not
            // only once.
            Analytics.logEcommPromotionEvent(Analytics.Category.PremiumPurchaseLink, Analytics.Action.Show, "Showed Banner", null, dimen, promotion);
            premiumBtn.setVisibility(View.VISIBLE);
            premiumBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Without a deeplink the click does nothing. The resolved intent may also be
                    // null, in which case nothing is logged or started.
                    if((user.premiumPurchaseLink != null) && (user.premiumPurchaseLink.deeplink != null)){
                        IntentHelper.getDeepLinkIntent(getActivity(), user.premiumPurchaseLink.deeplink, true, Analytics.SourceAction.adventureTab, false).subscribe(new Action1<Intent>() {
                            @Override
                            public void call(Intent intent) {
                                // The deeplink resolves asynchronously, so the activity may be
                                // gone by the time the intent arrives.
                                if (getActivity() == null || getActivity().isFinishing()) {
                                    return;
                                }
                                if (intent != null) {
                                    Analytics.logEcommPromotionPressEvent(Analytics.Category.PremiumPurchaseLink, Analytics.Action.Press, "Pressed Button", null, dimen, promotion);
                                    getActivity().startActivity(intent);
                                }
                            }
                        });
                    }

                }
            });

        } else {
            premiumBtn.setVisibility(View.GONE);
        }

        // The badge uses the same conditions as the purchase button, except that the user must be
        // premium and no link is needed.
        ImageView premiumBadge = (ImageView) mView.findViewById(R.id.premiumBadge);
        if (mUserIsLocal && UserIdentity.getInstance().isUserLoggedIn() && user.id != null &&
                user.subscriptionFeatures != null && user.subscriptionFeatures.isPremiumUser()) {
            premiumBadge.setVisibility(View.VISIBLE);
        } else {
            premiumBadge.setVisibility(View.GONE);
        }

        final ImageButton editButton = (ImageButton)mView.findViewById(R.id.button_edit_profile);
        if (mUserIsLocal) {
            editButton.setImageResource(R.drawable.ic_profile_edit);
        }
        // The popup is rebuilt on each click. Its order values (1, 2, 5, 6, 8) set the display
        // order: banner image, profile image, banner title, summary, account update. Each action
        // runs only when showIfNecessary returns false. Every item returns true, so the click
        // counts as handled.
        if (mUserIsLocal && UserIdentity.getInstance().isUserLoggedIn() && user.id != null) {
            editButton.setVisibility(View.VISIBLE);
            editButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    PopupMenu popup = new PopupMenu(getActivity(), mView.findViewById(R.id.button_edit_profile));
                    popup.getMenu().add(1, CHANGE_BACKGROUNG_IMG, 1, changeBannerImage);
                    popup.getMenu().add(1, CHANGE_PROFILE_IMG, 2, changeProfileImage);
                    popup.getMenu().add(1, CHANGE_BACKGROUND_TITLE, 5, changeBannerTitle);
                    popup.getMenu().add(1, CHANGE_DESCRIPTION, 6, changeDescription);
                    popup.getMenu().add(1, APPLY_CHANGES, 8, changeAccountInfo);
                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            if (!FeatureNeedsNetworkDialog.showIfNecessary(getActivity())) {
                                if (item.getItemId() == CHANGE_BACKGROUNG_IMG) {
                                    changeImage();

                                }
                                if (item.getItemId() == CHANGE_PROFILE_IMG) {
                                    changeProfileImage();

                                }
                                if (item.getItemId() == CHANGE_BACKGROUND_TITLE) {
                                    // The current field value is passed so the dialog opens
                                    // prefilled with it.
                                    changeText(CHANGE_BACKGROUND_TITLE, changeBannerTitle, user.bannerTitle);
                                }
                                if (item.getItemId() == CHANGE_DESCRIPTION) {
                                    changeText(CHANGE_DESCRIPTION, changeDescription, user.profileDescription);
                                }
                                if (item.getItemId() == APPLY_CHANGES) {
                                    updateProfile();
                                }
                            }
                            return true;
                        }
                    });
                    popup.show();
                }
            });
        } else if(!mUserIsLocal && UserIdentity.getInstance().isUserLoggedIn()){
            UserService.getService().getMe(CacheService.CacheMode.CACHE_THEN_NETWORK)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Action1<User>() {
                        @Override
                        public void call(User myProfile) {
                            // equals is called on the device user's own id, so that id must not be
                            // null.
                            if(myProfile != null && !myProfile.id.equals(user.id)) {
                                if (!user.isFollowing) {
                                    editButton.setVisibility(View.GONE);
                                    mView.findViewById(R.id.fab).setVisibility(View.VISIBLE);
                                    mView.findViewById(R.id.fab).setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            toggleFollow(true);
                                        }
                                    });

                                } else {
                                    mView.findViewById(R.id.fab).setVisibility(View.GONE);
                                    editButton.setVisibility(View.VISIBLE);
                                    editButton.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            PopupMenu popup = new PopupMenu(getActivity(), mView.findViewById(R.id.button_edit_profile));
                                            if (user.isFollowing) {
                                                popup.getMenu().add(1, DELETE_FOLLOWING, 1, deleteFollowingString);
                                            }
                                            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                                                @Override
                                                public boolean onMenuItemClick(MenuItem item) {

                                                    if (item.getItemId() == DELETE_FOLLOWING) {
                                                        toggleFollow(false);
                                                    }
                                                    return true;
                                                }
                                            });
                                            popup.show();
                                        }
                                    });
                                }
                            }
                        }
                    }, new Action1<Throwable>() {
                        @Override
                        public void call(Throwable throwable) {
                        }
                    });

        } else {
            editButton.setVisibility(View.GONE);
        }

        // The details tab receives the User only if it has already been created; if it is created
        // later, it gets nothing from this call.
        Fragment profileDetails = getTabFragment(3L);
        if (profileDetails != null && profileDetails instanceof ProfileDetailsFragment) {
            ((ProfileDetailsFragment) profileDetails).setUser(mUserIsLocal, user);
        }
    }

    /**
     * Opens the account screen to update the profile. Whatever the result code, the profile is
     * then reloaded with reload=true, so the network is preferred.
     */
    private void updateProfile() {
        Intent intent = AccountActivity.createIntentForProfileUpdate(getContext());
        ((BaseActivity)getContext()).startActivityForResult(intent, new BaseActivity.VRActivityResultHandler() {
            @Override
            public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
                loadUserProfile(true);
                return true;
            }
        });
    }

    /**
     * Following hides the follow button straight away. On success, the returned User is kept, but
     * it is only pushed to the UI after a network refresh of the first page of the following list,
     * and then identity listeners are notified. Unfollowing also refreshes that list, then reloads
     * the whole profile. Failure of either main call shows a not-connected toast, and errors from
     * the list refresh are dropped.
     */
    private void toggleFollow(boolean follow){
        final UserService api = UserService.getService();
        if(follow){
            mView.findViewById(R.id.fab).setVisibility(View.GONE);
            // The profile id has to be numeric; Integer.valueOf throws otherwise.
            api.follow(Integer.valueOf(mUser.id)).subscribe(new Action1<User>() {
                @Override
                public void call(User user) {
                    mUser = user;

                    api.myFollowing(1, CacheService.CacheMode.NETWORK_ONLY)
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(new Action1<EmbeddedResponse>() {
                                @Override
                                public void call(EmbeddedResponse response) {
                                    mUserSubject.onNext(mUser);
                                    UserIdentity.getInstance().notifyUserInfoUpdated();
                                }
                            }, new Action1<Throwable>() {
                                @Override
                                public void call(Throwable throwable) {      }
                            });
                }
            }, new Action1<Throwable>() {
                @Override
                public void call(Throwable throwable) {
                    Activity activity = getActivity();
                    if (activity == null || activity.isFinishing()) {
                        return;
                    }

                    Toast.makeText(activity, R.string.errorcontent_VRDataResponseErrorCode_NotConnected, Toast.LENGTH_SHORT).show();
                }
            });
        } else {
            api.unfollow(Integer.valueOf(mUser.id)).subscribe(new Action1<Void>() {
                @Override
                public void call(Void aVoid) {
                    api.myFollowing(1, CacheService.CacheMode.NETWORK_ONLY)
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(new Action1<EmbeddedResponse>() {
                                @Override
                                public void call(EmbeddedResponse response) {
                                    loadUserProfile(true);
                                    UserIdentity.getInstance().notifyUserInfoUpdated();
                                }
                            }, new Action1<Throwable>() {
                                @Override
                                public void call(Throwable throwable) {    }
                            });
                }
            }, new Action1<Throwable>() {
                @Override
                public void call(Throwable throwable) {
                    Activity activity = getActivity();
                    if (activity == null || activity.isFinishing()) {
                        return;
                    }

                    Toast.makeText(activity, R.string.errorcontent_VRDataResponseErrorCode_NotConnected, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    /**
     * Runs once the camera permission dialog allows it. It empties the avatar temp directory and
     * sets backgroundImageChange to false before the picker opens, because mCallback reads that
     * flag when the result arrives to choose the directory and the upload call.
     */
    private void changeProfileImage(){
        Runnable showPickerAndPreloadRunnable = new Runnable() {
            @Override
            public void run() {

                // This directory name must match the one mCallback builds for avatar images.
                final File tempImageDir = new File(VRApplication.getAppContext().getExternalCacheDir() + "/ProfileImg");
                clearCacheDir(tempImageDir, true);

                backgroundImageChange = false;

                PickRequest request = QiPick.in(ProfileTabFragment.this);
                request.withCameraPicsDirectory(tempImageDir);
                // Offers camera, gallery and documents in one chooser. The exit code is only
                // checked for failures; the picked image itself arrives later through
                // onActivityResult.
                int exitCode = request.fromMultipleSources(getString(R.string.account_profile_photo_hint),
                        PickSource.CAMERA, PickSource.GALLERY, PickSource.DOCUMENTS);

                solveTriggerResult(exitCode);
            }
        };
        FeatureNeedsPermissionDialog.showOrRun((BaseActivity)getActivity(), new String[] { Manifest.permission.CAMERA }, showPickerAndPreloadRunnable, null, 0, false);
    }

    /**
     * Same flow as changeProfileImage, but it uses the banner directory and sets the flag to true,
     * so the picked image is uploaded as the banner.
     */
    private void changeImage(){
        Runnable showPickerAndPreloadRunnable = new Runnable() {
            @Override
            public void run() {

                // This directory name must match the one mCallback builds for banner images.
                final File tempImageDir = new File(VRApplication.getAppContext().getExternalCacheDir() + "/bckgdimg");
                clearCacheDir(tempImageDir, true);

                backgroundImageChange = true;
                PickRequest request = QiPick.in(ProfileTabFragment.this);
                request.withCameraPicsDirectory(tempImageDir);
                int exitCode = request.fromMultipleSources(getString(R.string.MA_ProfileEdit_changebackground),
                        PickSource.CAMERA, PickSource.GALLERY, PickSource.DOCUMENTS);

                solveTriggerResult(exitCode);
            }
        };
        FeatureNeedsPermissionDialog.showOrRun(getActivity(), new String[] { Manifest.permission.CAMERA }, showPickerAndPreloadRunnable, null, 0, false);
    }

    /**
     * Deletes the files directly inside {@code dir}; unless {@code removeAll} is set,
     * only those whose name contains "temp_pic".
     */
    private void clearCacheDir(File dir, boolean removeAll) {

        // A missing path or a plain file is left alone. listFiles returns null on an I/O error,
        // and subdirectories are not entered.
        if (dir.isDirectory()) {
            File[] fileArr = dir.listFiles();

            if (fileArr != null) {
                for (File file : fileArr) {
                    if (removeAll || file.getName().contains("temp_pic")) {
                        file.delete();
                    }
                }
            }
        }
    }

    /**
     * Only the negative codes -1, -2 and -3 show a toast; any other value, including success, does
     * nothing.
     */
    private void solveTriggerResult(int exitCode){
        switch (exitCode) {
            case -2: {
                Toast.makeText(getContext(), "Could not create file to save Camera image. Make sure camera pics dir is writable", Toast.LENGTH_SHORT).show();
                return;
            }
            case -3: {
                Toast.makeText(getContext(), "Dear dev, multiple source request needs at least one source!", Toast.LENGTH_SHORT).show();
                return;
            }
            case -1: {
                Toast.makeText(getContext(), "There is no Activity that can pick requested file :(", Toast.LENGTH_SHORT).show();
                return;
            }
        }
    }

    /**
     * A null observable does nothing. On success the returned User is pushed, so the server's
     * image URLs replace the local preview. On failure a generic error toast is shown.
     */
    private void updateUIafterImageUpload(Observable<User> profile) {
        if (profile == null) {
            return;
        }
        profile
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<User>() {
                    @Override
                    public void call(User user) {
                        // The toast is skipped when detached, but the User is still stored and
                        // pushed.
                        if (getActivity() != null)
                            Toast.makeText(getActivity(), R.string.dialog_message_pleaseWait, Toast.LENGTH_LONG).show();

                        mUser = user;
                        mUserSubject.onNext(mUser);
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        if (getActivity() == null) {
                            return;
                        }
                        Toast.makeText(getActivity(), R.string.errorcontent_unknownError, Toast.LENGTH_SHORT).show();

                    }
                });
    }

    private final PickCallback mCallback = new PickCallback() {

        @Override
        public void onImagePicked(PickSource source, int type, Uri imageUri) {
            if (getActivity() == null || getActivity().isFinishing()) {
                return;
            }
            final String fileExtension = UriUtils.getFileExtension(getActivity(), imageUri);
            File file = null;
            try {
                // With no extension the file is plain "temp_pic"; for example, "jpg" gives
                // "temp_pic.jpg".
                final String extension = fileExtension == null ? "" : "." + fileExtension;
                final File imageDir;
                if (backgroundImageChange) {
                    imageDir = new File(VRApplication.getAppContext().getExternalCacheDir() + "/bckgdimg");
                } else {
                    imageDir = new File(VRApplication.getAppContext().getExternalCacheDir() + "/ProfileImg");
                }
                file = new File(imageDir, "temp_pic" + extension);
                // Created here because a gallery or document pick does not write into this
                // directory the way the camera does.
                imageDir.mkdirs();
                UriUtils.saveContentToFile(getActivity(), imageUri, file);
            } catch (IOException e) {
                Toast.makeText(getContext(), "Save failed: " + e.getMessage(), Toast.LENGTH_SHORT).show();
            }

            if (file.exists()) {
                // The upload needs mUser.id as a number, so without a loaded User the picked file
                // is left unused.
                if (mUser != null) {
                    // Mode 1 selects the 192dp thumbnail. For example, "temp_pic.jpg" produces
                    // "temp_pic_fact_1.jpg" in the same directory.
                    final String newImagePath = compressAndSaveThumbnail(file.getAbsolutePath(), 1);
                    if (backgroundImageChange) {
                        File file_ = new File(newImagePath);
                        ImageView img = (ImageView) mView.findViewById(R.id.profile_background);
                        img.setImageBitmap(BitmapFactory.decodeFile(file_.getAbsolutePath()));
                    } else {
                        File file_ = new File(newImagePath);
                        ImageView img = (ImageView) mView.findViewById(R.id.header_profile_image);
                        img.setImageBitmap(BitmapFactory.decodeFile(file_.getAbsolutePath()));
                    }
                    File image = new File(newImagePath);
                    RequestBody fileBody = RequestBody.create(MediaType.parse("image/*"), image);
                    if (backgroundImageChange) {
                        updateUIafterImageUpload(UserService.getService().setBanner(Integer.valueOf(mUser.id), fileBody));
                    } else {
                        updateUIafterImageUpload(UserService.getService().setPicture(Integer.valueOf(mUser.id), fileBody));
                    }
                }
            }
        }

        @Override
        public void onMultipleImagesPicked(int type, List<Uri> imageUris) {
            Toast.makeText(getContext(), "in multiple image picked", Toast.LENGTH_SHORT).show();
        }


        @Override
        public void onError(PickSource source, int type, String message) {
            Log.e("VR", "Err: " + message);
        }

        @Override
        public void onCancel(PickSource source, int type) {
            Log.d("VR", "Cancel: " + source.name());
        }
    };

    /**
     * QiPick checks whether the result belongs to its request and, if so, reports it to mCallback.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        QiPick.handleActivityResult(this, requestCode, resultCode, data, mCallback);
        super.onActivityResult(requestCode, resultCode, data);

    }

    /**
     * Decodes the file, center-crops it to a 192dp square (96dp when userOrRoutePic is 2), turns
     * it upright using the EXIF orientation, and writes it as JPEG at quality 100 next to the
     * original. Returns the new path. If decoding fails or an exception is thrown, it returns the
     * original path unchanged.
     */
    private String compressAndSaveThumbnail(String filePath, int userOrRoutePic){
        Bitmap bitmap = null;
        FileOutputStream out = null;
        try {
            int rotate = 0;
            bitmap = ThumbnailUtils.extractThumbnail(BitmapFactory.decodeFile(filePath),
                    ScreenUtils.dp(192), ScreenUtils.dp(192));

            if(userOrRoutePic == 2){
                bitmap = ThumbnailUtils.extractThumbnail(BitmapFactory.decodeFile(filePath),
                        ScreenUtils.dp(96), ScreenUtils.dp(96));
            }

            try {
                ExifInterface exifReader = new ExifInterface(filePath);
                int orientation = exifReader.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                switch (orientation) {
                    case ExifInterface.ORIENTATION_ROTATE_90:
                        rotate = 90;
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_180:
                        rotate = 180;
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_270:
                        // A 270-degree EXIF rotation is applied as -90, which gives the same
                        // result.
                        rotate = -90;
                        break;
                    default:
                        rotate = 0;
                        break;
                }
            } catch (Exception e) {
            }
            File origpath = new File(filePath);
            // String.replace changes every dot, not just the last. For example, "a.b.jpg" with
            // mode 1 becomes "a_fact_1.b_fact_1.jpg".
            String filename1 = origpath.getName().replace(".", "_fact_" + userOrRoutePic + ".");
            File dest1 = new File(origpath.getParent() + File.separator + filename1);
            out = new FileOutputStream(dest1);
            if (rotate != 0 && bitmap != null) {
                Matrix mat = new Matrix();
                mat.setRotate(rotate);
                // Rotation uses the full bitmap bounds with no filtering, and width and height
                // swap for 90-degree turns.
                bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), mat, false);
            }
            if (bitmap == null)
                return filePath;
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            // The return value changes only after compress has run, so any failure before this
            // point still returns the input path.
            filePath = dest1.getAbsolutePath();
        } catch (IOException e) {
            Log.i("VR",""+e.getMessage());
            e.printStackTrace();
        } catch (Exception ex) {
            Log.i("VR",""+ex.getMessage());
            ex.printStackTrace();
        } finally {
            try {
                out.flush();
                out.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return filePath;
    }

    /**
     * Opens a text dialog prefilled with the current value. autoDismiss is off, so Apply can keep
     * the dialog open with a progress view while the request runs. Success dismisses it and pushes
     * the updated User; failure dismisses it and shows a toast.
     */
    private void changeText(final int type, String title, String text) {
        MaterialDialog.Builder builder = new MaterialDialog.Builder(getActivity());

        builder.title(title);
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View content = inflater.inflate(R.layout.dialog_textinput_progresswheel, null, false);
        final EditText edittext = (EditText)content.findViewById(R.id.edittext);
        if (text != null && text.length() > 0) {
            edittext.setText(text);
        }
        edittext.requestFocus();
        builder.customView(content, false);
        builder.autoDismiss(false);
        builder.positiveText(R.string.dialog_button_apply);
        builder.negativeText(R.string.dialog_button_cancel);
        builder.callback(new MaterialDialog.ButtonCallback() {

            @Override
            public void onPositive(final MaterialDialog dialog) {
                // Turning off focus stops further editing while the request is in flight.
                edittext.setFocusable(false);
                View view = dialog.getCustomView();
                view.findViewById(R.id.progress_wrapper).setVisibility(View.VISIBLE);
                ((TextView) view.findViewById(R.id.progress_description)).setText(R.string.dialog_message_pleaseWait);
                Observable<User> updateProfile = null;
                final String textInput = edittext.getText().toString();
                // Empty input for a first name, last name or description sends nothing and just
                // closes the dialog. The banner title is the only field sent when empty, for
                // example to clear it.
                if (type == CHANGE_PROFILE_FIRSTNAME && textInput.length() > 0) {
                    updateProfile = UserService.getService().setNames(Integer.valueOf(mUser.id), textInput, null);
                } else if (type == CHANGE_PROFILE_LASTNAME && textInput.length() > 0) {
                    updateProfile = UserService.getService().setNames(Integer.valueOf(mUser.id), null, textInput);
                } else if (type == CHANGE_BACKGROUND_TITLE) {
                    updateProfile = UserService.getService().setBannerTitle(Integer.valueOf(mUser.id), textInput);
                } else if (type == CHANGE_DESCRIPTION && textInput.length() > 0) {
                    updateProfile = UserService.getService().setDescription(Integer.valueOf(mUser.id), textInput);
                } else {
                    dialog.dismiss();
                }

                if (updateProfile != null) {
                    updateProfile
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(new Action1<User>() {
                                @Override
                                public void call(User updatedProfile) {
                                    dialog.dismiss();
                                    mUser = updatedProfile;
                                    mUserSubject.onNext(mUser);
                                }
                            }, new Action1<Throwable>() {
                                @Override
                                public void call(Throwable throwable) {
                                    throwable.printStackTrace();
                                    dialog.dismiss();
                                    Toast.makeText(getActivity(), R.string.MA_failedrequestMessage, Toast.LENGTH_SHORT).show();
                                }
                            });
                }
            }

            @Override
            public void onNegative(MaterialDialog dialog) {
                dialog.dismiss();
            }
        });
        builder.show();
    }

    /**
     * The extras are read by their exact keys, as IntentBuilder writes them.
     */
    public void handleIntent(Intent intent) {
        // Before onCreateView the pager and children do not exist, so the intent is kept and
        // replayed later. A second early intent replaces the first.
        if (mView == null) {
            mDelayedIntent = intent;
            return;
        }
        // An intent whose action is "invalid" is ignored.
        if (intent.getAction() != null && intent.getAction().equals("invalid")) {
            return;
        }

        // Children are looked up once, before any page switch. Either may be null if that tab has
        // not been created, and then only the page switch takes effect.
        final ProfileRoutesFragment routesFragment = getRoutesFragment();
        final ProfileTracksFragment tracksFragment = getTracksFragment();

        // Switches to position 2 and asks routes to show its newest entry.
        if (intent.getBooleanExtra("profiletabtab_show_newest_route", false)) {
            mViewPager.setCurrentItem(2);
            if (routesFragment != null) {
                routesFragment.showNewestRoute();
            }
        }
        // Same as the route case, but for tracks at position 1; this extra is read only here.
        if (intent.getBooleanExtra("profiletabtab_show_newest_track", false)) {
            mViewPager.setCurrentItem(1);
            if (tracksFragment != null) {
                tracksFragment.showNewestTrack();
            }
        }
        // When tracks is on screen, its list is scrolled to the top before the pager moves to
        // routes, so tracks opens at the top next time too.
        if (intent.getBooleanExtra("profiletab_show_routes", false)) {
            if (mViewPager.getCurrentItem() == 1 && tracksFragment != null) {
                tracksFragment.scrollToTop();
            }
            if (routesFragment != null) {
                routesFragment.scrollToTop();
            }
            mViewPager.setCurrentItem(2);
        }
        // Scrolls and refreshes routes whichever tab is showing, and does not change the page.
        if (intent.getBooleanExtra("profiletab_scroll_to_top", false)) {
            if (routesFragment != null) {
                routesFragment.scrollToTop();
            }
            if (routesFragment != null) {
                routesFragment.update();
            }
        }
    }

    /**
     * asObservable hides the subject, so callers can watch the profile but cannot push to it. New
     * subscribers get the latest User at once.
     */
    public Observable<User> getUserObservable() {
        return mUserSubject.asObservable();
    }

    @Override
    public int getMapOffsetY() {
        return Integer.MIN_VALUE;
    }

    @Override
    public boolean onBackPressed() {
        return false;
    }

    @Override
    public void onFragmentSelected(boolean selected) {
        // On selection, the device user's profile is reloaded from cache first, the page's views
        // leave memory-saving mode, and routes and tracks may refresh. The child on screen is then
        // told it is selected. On deselection, memory saving is turned back on.
        if (selected) {
            if (mUserIsLocal && UserIdentity.getInstance().isUserLoggedIn()) {
                loadUserProfile(false);
            }

            MemorySavingUtils.setHierarchyMemorySaving(mView, false);

            // The casts assume item id 2 is routes and id 1 is tracks.
            if (getTabFragment(2L) != null) {
                ((ProfileRoutesFragment) getTabFragment(2L)).updateIfNecessary();
            }
            if (getTabFragment(1L) != null) {
                ((ProfileTracksFragment) getTabFragment(1L)).updateIfNecessary();
            }

            Fragment currentTabFragment = getTabFragment(mCurrentFragId);
            if (currentTabFragment != null && currentTabFragment instanceof ProfileTabFragmentAdapter.ProfileFragmentsInterface) {
                ProfileTabFragmentAdapter.ProfileFragmentsInterface fragmentInterface = (ProfileTabFragmentAdapter.ProfileFragmentsInterface)currentTabFragment;
                fragmentInterface.onFragmentSelected(true);
            }
        } else {
            MemorySavingUtils.setHierarchyMemorySaving(mView, true);
        }
    }

    /**
     * Does nothing if the bar is already in the requested state. Otherwise it animates
     * translationY over 100ms: from the bar's height to 0 when showing, and from 0 to the height
     * when hiding. The tag records the new state.
     */
    private void showSortAndFilterBar(boolean show) {
        if (mSortAndFilterBarVisible == show) {
            return;
        }

        mSortAndFilterBarVisible = show;
        if (!show) {
            mSortAndFilterBar.setTag("hidden");
        } else {
            mSortAndFilterBar.setTag("visble");
        }

        // The height is read at call time. If the bar has not been laid out yet it is 0, and the
        // bar does not visibly move.
        int height = mSortAndFilterBar.getHeight();
        ObjectAnimator animator = ObjectAnimator.ofFloat(
                mSortAndFilterBar,
                "translationY",
                show ? height : 0,
                !show ? height : 0);
        animator.setDuration(100);
        animator.start();
    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {
    }

    /**
     * Turns the tab position into an item id and stores it. The sort bar is shown only for tracks
     * (1) and routes (2), and both buttons are refreshed. Every created child that supports it is
     * told whether it is now the selected one. The matching analytics screen is logged for ids 0
     * to 3.
     */
    @Override
    public void onTabSelected(TabLayout.Tab tab)
    {
        int pos = tab.getPosition();
        final long fragId = mPagerAdapter.getItemId(pos);
        mCurrentFragId = fragId;
        if (fragId == 1L ||
                fragId == 2L) {
            showSortAndFilterBar(true);
        } else {
            showSortAndFilterBar(false);
        }

        updateReduceButton();
        updateFilterButton();

        // The loop walks all positions, so the previously selected child is told false and the new
        // one is told true in the same pass.
        for(int i = 0; i < mPagerAdapter.getCount(); i++) {
            long thisFragId = mPagerAdapter.getItemId(i);
            Fragment tabFragment = getTabFragment(thisFragId);
            if (tabFragment != null && tabFragment instanceof ProfileTabFragmentAdapter.ProfileFragmentsInterface) {
                ProfileTabFragmentAdapter.ProfileFragmentsInterface fragmentInterface = (ProfileTabFragmentAdapter.ProfileFragmentsInterface)tabFragment;
                fragmentInterface.onFragmentSelected(thisFragId == fragId);
            }
        }

        if (fragId == 1L) {
            Analytics.logShowScreen(Analytics.Screen.MyAdventureTracks);
        }
        if (fragId == 2L) {
            Analytics.logShowScreen(Analytics.Screen.MyAdventureRoutes);
        }
        if (fragId == 3L) {
            Analytics.logShowScreen(Analytics.Screen.MyAdventureProfile);
        }
        if (fragId == 0L) {
            Analytics.logShowScreen(Analytics.Screen.MyAdventureFeeds);
        }
    }

    /**
     * Set just before the picker opens and read by mCallback when the result arrives, so only one
     * image change can be in progress at a time.
     */
    private boolean backgroundImageChange; //if true it performs background image change else change of profile pic.

}
