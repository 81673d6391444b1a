/*
 * Hosts the discovery tab of MainActivity: a child fragment stack inside the sliding container
 * that starts with a tiles list and gets a routes list on top when showRoutes is called, plus a
 * search bar that opens SearchActivity. The activity drives it through the MainFragmentInterface
 * callbacks: onFragmentSelected records whether the tab is showing and toggles memory saving and
 * the map crosshair, onBackPressed pops a shown routes list, and getMapOffsetY reports the tiles'
 * scroll offset. While the tab is selected, finished map pans are counted for analytics. Intents
 * carrying the IntentBuilder extras make handleIntent collapse or reload the tiles.
 */
package com.normetia.viewranger.ui.main.tabs.inspiration;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.app.ActivityOptionsCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.normetia.viewranger.analytics.Analytics;
import com.normetia.viewranger.android.R;
import com.normetia.viewranger.network.api.models.Group;
import com.normetia.viewranger.ui.main.MainActivity;
import com.normetia.viewranger.ui.main.MainFragmentPagerAdapter;
import com.normetia.viewranger.ui.main.tabs.inspiration.paging.RouteCollectionPager;
import com.normetia.viewranger.ui.main.tabs.inspiration.paging.RoutesGroup;
import com.normetia.viewranger.ui.main.tabs.inspiration.routes_frag.RoutesFragment;
import com.normetia.viewranger.ui.main.tabs.inspiration.routes_frag.RoutesFragmentCuratedGroup;
import com.normetia.viewranger.ui.main.tabs.inspiration.tiles_frag.TilesFragment;
import com.normetia.viewranger.ui.search.SearchActivity;
import com.normetia.viewranger.ui.utils.MemorySavingUtils;
import com.normetia.viewranger.ui.utils.ScreenUtils;

import rx.functions.Action1;

public class InspirationFragment extends Fragment implements MainFragmentPagerAdapter.MainFragmentInterface {

    /**
     * Finished map pans since the tab was last selected; counted only while isSelected is true and
     * reset to 0 on deselection.
     */
    private int panCount = 0;

    // Fragments
    private TilesFragment tilesFragment;
    private View mView;

    /**
     * Set when the tab's selection changes while a routes list is on the child stack; onResume
     * then pops that list and clears the flag.
     */
    private boolean removeRoutesFrag;

    /**
     * Null until onViewCreated, so updateMargins and showSearchBar check it before use.
     */
    private View mSearchView = null;
    private boolean isSelected;

    public static InspirationFragment newInstance() {
        return new InspirationFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_inspiration_tab, container, false);
        MemorySavingUtils.registerMemorySavingHierarchy(mView);
        // Reuses a tiles fragment the child manager already holds under this tag, such as one
        // restored after recreation, and creates a new one only when none exists.
        tilesFragment = (TilesFragment) getChildFragmentManager().findFragmentByTag("FRAGMENT:TILES");
        if (tilesFragment == null)
            tilesFragment = TilesFragment.newInstance();

        // The hierarchy starts in memory-saving mode; onFragmentSelected turns it off while the
        // tab is shown.
        MemorySavingUtils.setHierarchyMemorySaving(mView, true);

        return mView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {

        view.findViewById(R.id.button_filter_type);

        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        // Uses the same tag as the lookup in onCreateView, so the next creation finds this
        // instance again.
        transaction.replace(R.id.sliding_container, tilesFragment, "FRAGMENT:TILES");
        transaction.addToBackStack(null);
        transaction.commit();

        MainActivity activity = ((MainActivity) getActivity());
        activity.setTopBar(MainActivity.TopBar.Tabs);

        mSearchView = view.findViewById(R.id.search_layout);
        mSearchView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Analytics.logEvent(Analytics.Category.Search, Analytics.Action.Press, "Search bar");
                final Intent intent = new Intent(getActivity(), SearchActivity.class);
                final ActivityOptionsCompat options = ActivityOptionsCompat.makeCustomAnimation(getActivity(), R.anim.fade_in, R.anim.fade_out);
                startActivity(intent, options.toBundle());
            }
        });

        // UI updates
        if (ScreenUtils.isTablet()) {
            // On tablets the search icon is forced to a 12 dp square, converted to pixels by
            // ScreenUtils.dp.
            int px12 = ScreenUtils.dp(12);
            ViewGroup.LayoutParams params = mSearchView.findViewById(R.id.search_icon).getLayoutParams();
            params.width = px12;
            params.height = px12;
            mSearchView.findViewById(R.id.search_icon).setLayoutParams(params);
        }

        // No new configuration exists yet, so margins come from the current context.
        updateMargins(null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        try {
            MainActivity mainActivity = (MainActivity) getActivity();
            // The subscription is handed to the activity through registerSubscription rather than
            // kept here. Any exception while reaching the map is printed and the fragment carries
            // on without pan counting.
            mainActivity.registerSubscription(mainActivity.getMainMap()
                    .getMapView()
                    .getPanningFinishedObservable()
                    .subscribe(new Action1<Void>() {
                        @Override
                        public void call(Void aVoid) {
                            if (isSelected) {
                                panCount++;
                                // Equality rather than >= logs the event once per selection;
                                // further pans raise the count past 2 and never match again until
                                // it is reset.
                                if (panCount == 2)
                                    Analytics.logEvent(Analytics.Category.Discover, Analytics.Action.Pan, "Map panned at least twice");
                            }
                        }
                    }));

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        updateMargins(newConfig);
    }

    private void updateMargins(@Nullable Configuration newConfig) {
        // On a configuration change the new screen width in dp picks the margin; otherwise
        // ScreenUtils works from the context. The same value pads the search bar's left and right.
        int marginsDp = newConfig == null ? ScreenUtils.getListMargins(getContext()) : ScreenUtils.getListMargins(getContext(), newConfig.screenWidthDp);
        if (mSearchView != null) {
            mSearchView.setPadding(marginsDp, 0, marginsDp, 0);
        }
    }

    @Override
    public boolean onBackPressed() {
        if (tilesFragment != null) {
            // A hidden tiles fragment means a routes list covers it, so back closes that list
            // instead of leaving the tab.
            if (!tilesFragment.isVisible()) {
                Fragment currentFragment = getChildFragmentManager().findFragmentByTag("TAG:ROUTES_FRAGMENT");
                if (currentFragment != null) {
                    String groupId = null;
                    if (currentFragment instanceof RoutesFragment)
                        groupId = ((RoutesFragment) currentFragment).getGroup().getGroup().getId();
                    if (currentFragment instanceof RoutesFragmentCuratedGroup)
                        groupId = ((RoutesFragmentCuratedGroup) currentFragment).getGroup().getGroup().getId();
                    // The back event is logged only when a group id was found, which needs one of
                    // the two routes fragment types; the Discover screen view is logged either
                    // way.
                    if (groupId != null)
                        Analytics.logEvent(Analytics.Category.VerticalRouteList, Analytics.Action.Press, "Back", groupId, null);
                    Analytics.logShowScreen(Analytics.Screen.Discover);
                }
                // popBackStack is asynchronous; the top bar and the tiles are restored straight
                // away rather than after the pop completes.
                getChildFragmentManager().popBackStack();
                ((MainActivity) getActivity()).setTopBar(MainActivity.TopBar.Tabs);
                tilesFragment.restore();
                // true tells the caller the back press was handled; the final false lets it fall
                // through.
                return true;
            }
        }
        return false;

    }

    @Override
    public void onFragmentSelected(boolean selected) {
        isSelected = selected;
        if (!selected) {
            panCount = 0;
        }

        // The routes list is not removed here but on the next onResume.
        if (getChildFragmentManager().findFragmentByTag("TAG:ROUTES_FRAGMENT") != null) {
            removeRoutesFrag = true;
        }

        if (getActivity() != null)
            ((MainActivity) getActivity()).setTopBar(MainActivity.TopBar.Tabs);

        if (selected)
            showOverlayProviders();

        if (tilesFragment != null)
            tilesFragment.onInspirationFragmentSelected(selected);

        if (selected) {
            // While shown, memory saving is off and the main map's crosshair is disabled; when
            // hidden, memory saving is switched back on.
            MemorySavingUtils.setHierarchyMemorySaving(mView, false);
            ((MainActivity) getActivity()).getMainMap().getMapView().setCrosshairEnabled(false);
        }
        else
            MemorySavingUtils.setHierarchyMemorySaving(mView, true);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (removeRoutesFrag) {
            // Runs the pop at once rather than scheduling it, so the tiles are on top by the time
            // onResume returns.
            getChildFragmentManager().popBackStackImmediate();
            removeRoutesFrag = false;
        }
    }

    private void showOverlayProviders() {

    }

    @Override
    public int getMapOffsetY() {
        if (tilesFragment != null)
            return tilesFragment.getScrollOffset();
        // With no tiles fragment the map is not offset.
        return 0;
    }

    public void scrollTilesUp() {
        if (tilesFragment != null) {
            tilesFragment.scrollToTop();
        }
    }

    /**
     * Static so other screens can open a routes list from a MainActivity context; it expects that
     * activity's tab 0 to be this fragment and puts the list on its child stack.
     */
    public static void showRoutes(Context context, RoutesGroup group, boolean clearStack) {

        Fragment fragment;
        // Curated groups get a RouteCollectionPager for their group before the curated routes
        // fragment is built; other groups use the plain routes fragment.
        if (group.getGroup().isCurated()) {
            Group curatedGroup = group.getGroup();
            group.setPager(new RouteCollectionPager(curatedGroup, null));
            fragment = RoutesFragmentCuratedGroup.newInstance(group, clearStack);
        } else {
            fragment = RoutesFragment.newInstance(group, clearStack);
        }
        Analytics.logShowScreen(Analytics.Screen.VerticalRouteList);
        MainActivity activity = (MainActivity) context;
        FragmentTransaction transaction = ((InspirationFragment) activity.getTabFragment(0)).getChildFragmentManager().beginTransaction();
        transaction.setCustomAnimations(R.anim.slide_left_in, R.anim.slide_left_out, R.anim.slide_right_in, R.anim.slide_right_out);
        transaction.replace(R.id.sliding_container, fragment, "TAG:ROUTES_FRAGMENT");
        transaction.addToBackStack(null);
        // commitAllowingStateLoss lets the transaction run even after the activity has saved its
        // state, where commit would throw.
        transaction.commitAllowingStateLoss();

        // The toolbar title defaults to the matching-results string with the subtitle hidden;
        // group data below may replace the title.
        String firstWord = context.getString(R.string.discovery_matching_results);
        activity.getToolbar().findViewById(R.id.toolbar_subtitle).setVisibility(View.GONE);
        if (group.getGroup() != null) {
            if (group.getGroup().getContent() != null) {
                if (group.getGroup().isCurated()) {
                    firstWord = group.getGroup().getCurated().name;
                    activity.getToolbar().findViewById(R.id.toolbar_subtitle).setVisibility(View.GONE);
                }
                // A recommended title such as "Hiking - near the coast" splits at the first " - ":
                // the part before becomes the title ("Hiking"), the part after the 3-character
                // separator becomes the visible subtitle with its first letter capitalized ("Near
                // the coast").
                if (group.getGroup().isRecommended() && group.getGroup().getRecommended() != null && group.getGroup().getRecommended().title != null
                        && group.getGroup().getRecommended().title.contains(" - ")) {
                    String secondWord;
                    firstWord = group.getGroup().getRecommended().title.substring(0, group.getGroup().getRecommended().title.indexOf(" - "));
                    secondWord = group.getGroup().getRecommended().title.substring(group.getGroup().getRecommended().title.indexOf(" - ") + 3, group.getGroup().getRecommended().title.length());
                    // uppercase first letter
                    secondWord = secondWord.isEmpty() ? secondWord : secondWord.substring(0, 1).toUpperCase() + secondWord.substring(1);

                    activity.getToolbar().findViewById(R.id.toolbar_subtitle).setVisibility(View.VISIBLE);
                    ((TextView) activity.getToolbar().findViewById(R.id.toolbar_subtitle)).setText(secondWord);
                } else if (group.getGroup().isRecommended() && group.getGroup().getRecommended() != null && group.getGroup().getRecommended().title != null) {
                    // A title without " - " is shown whole, with no subtitle.
                    firstWord = group.getGroup().getRecommended().title;
                }
            }
        }
        ((TextView) activity.getToolbar().findViewById(R.id.toolbar_title)).setText(firstWord);

        // The toolbar replaces the tab bar while the routes list is shown; onBackPressed switches
        // it back.
        activity.setTopBar(MainActivity.TopBar.Toolbar);
    }

    public void showSearchBar(boolean show) {
        if (mSearchView != null)
            mSearchView.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * The builders only add marker extras; handleIntent checks whether each key is present, not
     * its value.
     */
    public static class IntentBuilder {
        public static Intent collapseSheet(Intent intent) {
            intent.putExtra("inspiration_collapse_sheet", true);
            return intent;
        }

        public static Intent reload(Intent intent) {
            intent.putExtra("inspiration_reload", true);
            return intent;
        }
    }

    /**
     * Both extras may be present, in which case the sheet is collapsed and then reloaded. Nothing
     * happens without a tiles fragment, and the result is always null.
     */
    public MainActivity.Tab handleIntent(Intent intent) {
        if (intent != null && intent.hasExtra("inspiration_collapse_sheet") && tilesFragment != null) {
            tilesFragment.collapseSheet();
        }
        if (intent != null && intent.hasExtra("inspiration_reload") && tilesFragment != null) {
            tilesFragment.reload();
        }
        return null;
    }
}
