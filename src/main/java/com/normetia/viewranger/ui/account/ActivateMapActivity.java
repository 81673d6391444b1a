/*
 * Handles licensing of unlicensed maps on this device. It shows the signed-in username, the count
 * of unlicensed maps and the device id, and offers three routes: redeem a voucher (login
 * required), enter a licence manually in an offline dialog, or retrieve licences from the server.
 * The screen is refreshed when it resumes, when the manual dialog closes, when the server
 * retrieval dialog closes and from a toolbar refresh item. refreshLicenses re-reads licences on a
 * background thread, then calls update on the main thread to refresh the texts and button
 * visibility. If server retrieval reports no licence found, AccountActivity is opened instead.
 */
package com.normetia.viewranger.ui.account;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.view.MenuItemCompat;

import com.normetia.viewranger.android.R;
import com.normetia.viewranger.android.VRApplication;
import com.normetia.viewranger.network.UserIdentity;
import com.normetia.viewranger.ui.BaseActivity;
import com.normetia.viewranger.ui.account.dialog.LicenseMapOfflineDialog;
import com.normetia.viewranger.ui.account.dialog.RedeemMapVoucherDialog;
import com.normetia.viewranger.ui.dialog.FeatureNeedsLoginDialog;
import com.normetia.viewranger.ui.dialog.FeatureNeedsNetworkDialog;
import com.normetia.viewranger.ui.dialog.MaterialProgressDialog;
import com.normetia.viewranger.ui.utils.DeviceIdUtils;

import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

public class ActivateMapActivity extends BaseActivity {
    TextView mEmailView;
    TextView mUnlicensedView;
    TextView mDeviceIdView;
    Toolbar mToolbar;
    View mRedeemVoucherButton;
    View mEnterManuallyButton;
    View mRetrieveServerButton;

    /**
     * Builds the intent that opens this activity; it carries no extras.
     */
    public static Intent createIntent(Context context) {
        Intent intent = new Intent(context, ActivateMapActivity.class);
        return intent;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mapactivate);
        mEmailView = (TextView) findViewById(R.id.email);
        mUnlicensedView = (TextView) findViewById(R.id.unlicensed_maps);
        mDeviceIdView = (TextView) findViewById(R.id.device_id);
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        mRedeemVoucherButton = findViewById(R.id.activatemap_button_voucher);
        mEnterManuallyButton = findViewById(R.id.activatemap_button_enter);
        mRetrieveServerButton = findViewById(R.id.activatemap_button_retrieve);

        setSupportActionBar(mToolbar);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);


        mRedeemVoucherButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View view)
            {
                // The voucher dialog is built only once showOrRun lets the runnable proceed.
                FeatureNeedsLoginDialog.showOrRun(ActivateMapActivity.this, 0, new Runnable()
                {
                    public void run()
                    {
                        new RedeemMapVoucherDialog(ActivateMapActivity.this).show();
                    }
                });
            }
        });

        mEnterManuallyButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View view)
            {
                LicenseMapOfflineDialog dialog = new LicenseMapOfflineDialog(ActivateMapActivity.this);
                // Licences are re-read whenever the manual dialog is dismissed, however it was
                // closed.
                dialog.show().setOnDismissListener(new DialogInterface.OnDismissListener()
                {
                    public void onDismiss(DialogInterface dialogInterface)
                    {
                        refreshLicenses(false);
                    }
                });
            }});

        mRetrieveServerButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Without a logged-in user only the login prompt is shown. Otherwise the retrieval
                // runs once the network check passes.
                if (UserIdentity.getInstance().isUserLoggedIn() == false) {
                    FeatureNeedsLoginDialog.showAlways(ActivateMapActivity.this, 0);
                } else {
                    FeatureNeedsNetworkDialog.showOrRun((Activity) view.getContext(), new Runnable() {
                        public void run() {
                            // cache() shares one server load between the progress dialog and the
                            // subscriber below. delay then holds each emitted result for two
                            // seconds before delivery.
                            final Observable<Boolean> observable = AccountUtils.loadLicensesFromServer().cache()
                                    .delay(2, TimeUnit.SECONDS);
                            MaterialProgressDialog progress = MaterialProgressDialog.runAndShow(ActivateMapActivity.this, observable, getString(R.string.account_licenseretrieve_title), getString(R.string.account_licenseretrieve_waitingtext));
                            progress.getDialog().setOnDismissListener(new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialog) {
                                    // The screen is refreshed when the progress dialog closes, so
                                    // the unlicensed count reflects any licences retrieved.
                                    update();
                                }
                            });

                            observable.observeOn(AndroidSchedulers.mainThread()).subscribe(new Subscriber<Boolean>() {
                                @Override
                                public void onCompleted() {
                                }

                                @Override
                                public void onError(Throwable e) {
                                    Toast.makeText(ActivateMapActivity.this, R.string.errorcontent_unknownError, Toast.LENGTH_SHORT).show();
                                }

                                @Override
                                public void onNext(Boolean licenseFound) {
                                    // false means the server had no licence to apply, so the user
                                    // is sent to the account screen to continue manually.
                                    if (licenseFound == false) {
                                        // Invoke manual flow, if no change has been achieved
                                        Intent intent = AccountActivity.createIntent(ActivateMapActivity.this);
                                        ActivateMapActivity.this.startActivity(intent);
                                    }
                                }
                            });
                        }});
                }
            }});
    }
    @Override
    protected void onResume() {
        super.onResume();
        // Shows current values at once, then re-reads licences in the background, which calls
        // update again about a second later.
        update();
        refreshLicenses(false);
    }
    private void update()
    {
        mEmailView.setText(UserIdentity.getInstance().getUsername());

        int count = ((VRApplication)getApplicationContext()).getMapController().getUnlicensedMapCount();
        // With no unlicensed maps (count 0), the retrieve and manual-entry buttons are hidden; the
        // voucher button stays visible.
        mRetrieveServerButton.setVisibility(count == 0 ? View.GONE : View.VISIBLE);
        mEnterManuallyButton.setVisibility(count == 0 ? View.GONE : View.VISIBLE);
        // The string's "%@" placeholder is replaced with the count, e.g. count 3 replaces "%@"
        // with "3".
        mUnlicensedView.setText(getString(R.string.activatemap_unlicensed).replace("%@", "" + count));

        mDeviceIdView.setText(getString(R.string.activatemap_deviceid).replace("%@", DeviceIdUtils.getDeviceId()));
    }
    private void refreshLicenses(boolean showProgress)
    {
        // Emits a single null after readAndApplyLicenses runs on a new thread. After a one-second
        // delay, update runs on the main thread inside map. Nothing runs until the observable is
        // subscribed below.
        Observable<Void> observable = Observable.<Void>create(new Observable.OnSubscribe<Void>()
        {
            public void call(Subscriber<? super Void> subscriber) {
                VRApplication.getApp().getMapController().readAndApplyLicenses();
                subscriber.onNext(null);
                subscriber.onCompleted();
            }}
        )
        .subscribeOn(Schedulers.newThread())
        .delay(1, TimeUnit.SECONDS)
        .observeOn(AndroidSchedulers.mainThread())
        .map(new Func1()
        {
            // Raw Func1 entry point: it casts the item to Void and forwards to the typed call,
            // which runs update.
            public Object call(Object obj) {
                Void aVoid = (Void) obj;

                call((Void) aVoid);
                return aVoid;
            }

            public Void call(Void aVoid)
            {
                update();
                return aVoid;
            }
        });
        // With showProgress true the progress dialog subscribes and shows while the work runs;
        // otherwise it is subscribed directly with no handlers.
        if (showProgress) {
            MaterialProgressDialog.runAndShow(this, observable, null, null);
        } else {
            observable.subscribe();
        }

    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Item id 1 is the id matched by onOptionsItemSelected to trigger a refresh.
        MenuItem item = menu.add(0, 1, 1, "Refresh");
        item.setIcon(R.drawable.ic_mapactivate_refresh);
        MenuItemCompat.setShowAsAction(item, MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            // The toolbar refresh is the only caller that shows progress during the licence
            // re-read.
            case 1:
                refreshLicenses(true);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
