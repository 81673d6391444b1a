/*
 * Shows a user's profile by hosting a ProfileTabFragment built from intent extras, and keeps the
 * toolbar title matched to the user's full name. createIntent packs the extras that onCreate reads
 * back. onCreate then adds the fragment and sets the title from the passed user, if there is one.
 * It also subscribes to the fragment's user stream so later users retitle the bar, and marks the
 * fragment selected after a short delay. The options menu is emptied, and only the home button is
 * handled.
 */
package com.normetia.viewranger.ui.profile;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentTransaction;

import com.normetia.viewranger.android.R;
import com.normetia.viewranger.network.api.models.User;
import com.normetia.viewranger.ui.BaseActivity;
import com.normetia.viewranger.ui.main.tabs.profile.ProfileTabFragment;
import com.normetia.viewranger.ui.utils.ActivityNavUtils;
import com.normetia.viewranger.ui.utils.MemorySavingUtils;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;

public class ProfileActivity extends BaseActivity
{
	private ProfileTabFragment mFragment;

    /**
     * The keys here must match the ones onCreate reads; the user travels as a Serializable extra.
     */
    public static Intent createIntent(Context context, String userId, boolean userIsLocal, User user) {
        Intent intent = new Intent(context, ProfileActivity.class);
        intent.putExtra("userId", userId);
        intent.putExtra("userIsLocal", userIsLocal);
        intent.putExtra("user", user);
        return intent;
    }

    protected void onCreate( Bundle savedInstanceState ) 
    {
        super.setTheme(false);
    	super.onCreate(savedInstanceState);

        String userId = null;
        User user = null;

        if (getIntent().hasExtra("userId")) {
            userId = getIntent().getStringExtra("userId");
        }
        if (getIntent().hasExtra("user")) {
            user = (User) getIntent().getSerializableExtra("user");
        }

        // An absent extra means a local user, the same default that getBooleanExtra is given.
        boolean userIsLocal = true;
        if (getIntent().hasExtra("userIsLocal")) {
            userIsLocal = getIntent().getBooleanExtra("userIsLocal", true);
        }

    	setContentView( R.layout.activity_profile );
        MemorySavingUtils.registerMemorySavingHierarchy(findViewById(android.R.id.content));
        MemorySavingUtils.setHierarchyMemorySaving(findViewById(android.R.id.content), true);
        mFragment = (ProfileTabFragment) getSupportFragmentManager().findFragmentById(R.id.content);
        // A fragment restored after recreation is reused; a new one is built from the extras only
        // on first creation.
        if (mFragment == null) {
            mFragment = ProfileTabFragment.newInstance(userId, userIsLocal, user);
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.add( R.id.content, mFragment );
            ft.commit();
        }

        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // With no user passed, the title stays blank until the fragment publishes one through the
        // subscription below.
        if (user != null) {
            getSupportActionBar().setTitle(user.getFullName());
        }
        else {
            getSupportActionBar().setTitle("");
        }

        // Delivered on the main thread because the callback touches the action bar; a null user
        // leaves the current title.
        registerSubscription(mFragment.getUserObservable().observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<User>() {
            @Override
            public void call(User user) {
                if (user != null)
                        getSupportActionBar().setTitle(user.getFullName());
            }
        }));

        // The Handler created here posts to the main thread, so onFragmentSelected(true) runs
        // there 500 ms later.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mFragment.onFragmentSelected(true);
            }
        }, 500);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Clearing on every preparation leaves the toolbar with no menu items besides the up
        // arrow.
        menu.clear();
        return true;
    }



    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Only the home (up) item navigates. Every item returns true, so no selection reaches the
        // default handling.
        switch (item.getItemId()) {
            case android.R.id.home:
                ActivityNavUtils.navigateUp(this);
                break;
        }
        return true;
    }

}
