/*
 * Shows the user's linked Flickr and Twitter account fields and lets them be sent back to the
 * server. On creation, the accounts area and update button are hidden while a progress wheel spins
 * and the current user is requested from the network. A non-null result stores the user, fills
 * both text fields and reveals the button. Pressing the button goes through the network-needed
 * dialog, then swaps the button for a wait text and a second progress wheel before sending the
 * field contents. Success or failure restores the button, hides the wait indicators and shows a
 * dialog.
 */
package com.normetia.viewranger.ui.track_details;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.afollestad.materialdialogs.MaterialDialog;
import com.normetia.viewranger.android.R;
import com.normetia.viewranger.network.api.CacheService;
import com.normetia.viewranger.network.api.UserService;
import com.normetia.viewranger.network.api.models.User;
import com.normetia.viewranger.ui.BaseActivity;
import com.normetia.viewranger.ui.dialog.FeatureNeedsNetworkDialog;
import com.normetia.viewranger.ui.dialog.UnknownErrorDetailsDialog;
import com.pnikosis.materialishprogress.ProgressWheel;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;

public class MediaAccountsActivity extends BaseActivity {
    Toolbar mToolbar;
    TextView subText;
    ProgressWheel mProgressWheel;
    ProgressWheel mAccountsProgress;
    Button mUpdateButton;
    View mAccountsLayout;

    TextView flickrUsername;
    TextView twitterUsername;

    /**
     * Assigned only in the fetch callback, which is also the first place the update button becomes
     * visible, so it is non-null whenever updateAccounts is reached from the button.
     */
    User mUser;

    public static Intent createIntent(Context context) {
        return new Intent(context, MediaAccountsActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_media_accounts);

        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        mAccountsLayout = findViewById(R.id.idLayout);
        // Kept invisible until the account fetch returns a non-null user.
        mAccountsLayout.setVisibility(View.INVISIBLE);
        flickrUsername = (TextView)findViewById(R.id.flickr);
        twitterUsername =(TextView)findViewById(R.id.twitter);
        mUpdateButton = (Button)findViewById(R.id.update_button);
        mUpdateButton.setVisibility(View.INVISIBLE);

        subText = (TextView)findViewById(R.id.waitText);
        mProgressWheel = (ProgressWheel)findViewById(R.id.progress);
        mAccountsProgress = (ProgressWheel)findViewById(R.id.accountProgress);
        mAccountsProgress.setVisibility(View.VISIBLE);
        mAccountsProgress.spin();

        getLinkedAccounts();
        mUpdateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Everything that starts an update lives in this runnable, so no indicator changes
                // unless showOrRun runs it.
                FeatureNeedsNetworkDialog.showOrRun(MediaAccountsActivity.this, new Runnable() {
                    @Override
                    public void run() {
                        mUpdateButton.setVisibility(View.INVISIBLE);
                        subText.setVisibility(View.VISIBLE);
                        mProgressWheel.setVisibility(View.VISIBLE);
                        mProgressWheel.spin();
                        updateAccounts();

                    }

                });

            }
        });
    }


    /**
     * NETWORK_ONLY asks the service not to answer from cache, and observeOn moves both callbacks
     * to the main thread, where the views are touched.
     */
    public void getLinkedAccounts(){
        UserService.getService()
                .getMe(CacheService.CacheMode.NETWORK_ONLY)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<User>() {
                    @Override
                    public void call(User user) {
                        // A null user leaves the accounts progress spinning and the layout and
                        // button hidden, and no error is shown.
                        if(user!=null)
                        {
                            mUser = user;
                            mAccountsLayout.setVisibility(View.VISIBLE);
                            mAccountsProgress.setVisibility(View.GONE);
                            mAccountsProgress.stopSpinning();
                            flickrUsername.setText(user.flickrEmail);
                            twitterUsername.setText(user.twitterAccount);
                            mUpdateButton.setVisibility(View.VISIBLE);

                        }

                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        // On failure the spinner stops, but the layout and button stay hidden, so
                        // the error dialog and back navigation are all that remain.
                        mAccountsProgress.setVisibility(View.GONE);
                        mAccountsProgress.stopSpinning();
                        UnknownErrorDetailsDialog.show(MediaAccountsActivity.this,throwable);
                    }
                });

    }



    public void updateAccounts(){
        UserService.getService()
                .updateMediaAccounts(Integer.valueOf(mUser.id), twitterUsername.getText().toString(),null,flickrUsername.getText().toString())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<User>() {
                    @Override
                    public void call(User user) {
                        // Both callbacks reset the same views, undoing the switch made in the
                        // button's runnable before showing their own dialog.
                        mUpdateButton.setVisibility(View.VISIBLE);
                        subText.setVisibility(View.INVISIBLE);
                        mProgressWheel.setVisibility(View.INVISIBLE);
                        mProgressWheel.stopSpinning();
                        MaterialDialog.Builder dialogBuilder = new MaterialDialog.Builder(MediaAccountsActivity.this)
                                .content(getString(R.string.trackmedia_linked_accounts_updatesuccess))
                                .positiveText(R.string.dialog_button_ok);
                        dialogBuilder.show();


                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        mUpdateButton.setVisibility(View.VISIBLE);
                        subText.setVisibility(View.INVISIBLE);
                        mProgressWheel.setVisibility(View.INVISIBLE);
                        mProgressWheel.stopSpinning();
                        MaterialDialog.Builder dialogBuilder = new MaterialDialog.Builder(MediaAccountsActivity.this)
                                .content(getString(R.string.errorcontent_unknownError)+"\n"+throwable.getLocalizedMessage())
                                .positiveText(R.string.dialog_button_ok);
                        dialogBuilder.show();

                    }
                });

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            // The up button behaves like back.
            super.onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }



}
