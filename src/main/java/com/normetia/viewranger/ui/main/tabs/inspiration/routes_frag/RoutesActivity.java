/*
 * Shows a single route collection chosen by an integer id in the launching intent. onCreate sets
 * up the toolbar and passes the launch intent to onNewIntent, so the first launch and any later
 * intent go through the same path. Each recognised extra builds a minimal curated or recommended
 * Group and displays it. Displaying starts a group-details request that fills the toolbar title,
 * wires a RoutesGroup to a RouteCollectionPager, and puts a RoutesFragmentCuratedGroup holding
 * that group into the content container. IntentBuilder writes the extras this screen reads.
 */
package com.normetia.viewranger.ui.main.tabs.inspiration.routes_frag;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.normetia.viewranger.android.R;
import com.normetia.viewranger.network.api.DiscoverService;
import com.normetia.viewranger.network.api.models.Group;
import com.normetia.viewranger.network.api.models.GroupDetails;
import com.normetia.viewranger.ui.BaseActivity;
import com.normetia.viewranger.ui.main.tabs.inspiration.paging.ProgressBarManager;
import com.normetia.viewranger.ui.main.tabs.inspiration.paging.RouteCollectionPager;
import com.normetia.viewranger.ui.main.tabs.inspiration.paging.RoutesGroup;
import com.normetia.viewranger.ui.utils.ActivityNavUtils;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;

public class RoutesActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_routes);
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The launching intent is handled exactly like one delivered later to the running
        // activity.
        onNewIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        if (intent == null)
            return;

        if (intent.getAction() != null) {
            // An intent whose action is "invalid" is ignored and leaves the current content as it
            // is.
            if (intent.getAction().equals("invalid")) {
                return;
            }
        }

        if (intent.hasExtra("inspiration_show_curated")) {
            int id = intent.getIntExtra("inspiration_show_curated", 0);
            Group group = new Group();
            group.setType(0);
            group.getEmbedded().groups_curated = new Group.GroupCurated();
            // Only the id is known from the intent, so its string stands in for the name until the
            // details request sets the title.
            group.getEmbedded().groups_curated.id = String.valueOf(id);
            group.getEmbedded().groups_curated.name = String.valueOf(id);
            displayRoutesGroup(group);
        }

        // If both extras are present, both groups are displayed in turn, and the second replace
        // leaves the recommended group showing.
        if (intent.hasExtra("inspiration_show_recommended")) {
            int id = intent.getIntExtra("inspiration_show_recommended", 0);
            Group group = new Group();
            group.setType(2);
            group.getEmbedded().groups_recommended = new Group.GroupRecommended();
            group.getEmbedded().groups_recommended.id = String.valueOf(id);
            group.getEmbedded().groups_recommended.title = String.valueOf(id);
            displayRoutesGroup(group);
        }
    }

    private void displayRoutesGroup(Group group) {
        // Each display makes its own progress manager on the shared progress bar view.
        ProgressBarManager progress = new ProgressBarManager((View) findViewById(R.id.progress_bar));
        RouteCollectionPager pager = new RouteCollectionPager(group, progress);
        DiscoverService.getService().getGroupDetails(group)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<GroupDetails>() {
                    @Override
                    public void call(GroupDetails details) {
                        // With no name the title falls back to a count, for example 12 routes
                        // gives "12 Routes".
                        if (details.getName() == null || details.getName().length() == 0) {
                            ((TextView) mToolbar.findViewById(R.id.toolbar_title)).setText(
                                    details.getNumberOfRoutes() + " Routes");
                        } else {
                            ((TextView) mToolbar.findViewById(R.id.toolbar_title)).setText(
                                    details.getName());
                        }
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        //Failure leaves the title unset
                    }
                });

        RoutesGroup routesGroup = new RoutesGroup(group);
        // The pager must be set before the fragment uses the group, because RoutesGroup reaches
        // its pager in loadPage and its getters.
        routesGroup.setPager(pager);
        RoutesFragmentCuratedGroup fragment = RoutesFragmentCuratedGroup.newInstance(routesGroup, false);
        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        // replace removes any fragment already in the content container, so a new intent swaps the
        // collection rather than stacking it.
        transaction.replace(R.id.content, fragment, "TAG:ROUTES_FRAGMENT");
        transaction.commit();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            ActivityNavUtils.navigateUp(this);
        }
        // Returns true for every item, including ones other than home.
        return true;
    }

    public static class IntentBuilder {
        /**
         * Both builders add the extra to the given intent and return that same intent for
         * chaining.
         */
        public static Intent showCurated(Intent intent,int groupId) {
            intent.putExtra("inspiration_show_curated", groupId);
            return intent;
        }

        public static Intent showRecommended(Intent intent, int groupId) {
            intent.putExtra("inspiration_show_recommended", groupId);
            return intent;
        }
    }
}
