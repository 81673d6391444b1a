/*
 * Account options screen: it shows the signed-in username, switches between the logged-in and
 * not-logged-in view groups, fetches the credit balance, and wires buttons to login, password
 * change, voucher redeem, device activation, BullittActivationDialog, logout, media accounts and
 * the store's subscription page. update() is the one refresh point. onResume, onActivityResult,
 * each user-info emission, a confirmed logout and the device-activation result all call it, so it
 * must stay cheap to repeat and run on the main thread. onCreate also checks a logged-in session
 * once, and sends the user to the login page when the stored auth error flag is set or the server
 * rejects the session.
 */
package com.normetia.viewranger.ui.account;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.normetia.viewranger.android.R;
import com.normetia.viewranger.network.UserIdentity;
import com.normetia.viewranger.network.api.AuthenticatedService;
import com.normetia.viewranger.network.api.UserService;
import com.normetia.viewranger.network.compatibility.http.HttpStoreService;
import com.normetia.viewranger.settings.AppSettings;
import com.normetia.viewranger.ui.BaseActivity;
import com.normetia.viewranger.ui.account.dialog.RedeemMapVoucherDialog;
import com.normetia.viewranger.ui.bullitt.BullittActivationDialog;
import com.normetia.viewranger.ui.bullitt.BullittUtils;
import com.normetia.viewranger.ui.dialog.FeatureNeedsLoginDialog;
import com.normetia.viewranger.ui.dialog.FeatureNeedsNetworkDialog;
import com.normetia.viewranger.ui.dialog.UnknownErrorDetailsDialog;
import com.normetia.viewranger.ui.track_details.MediaAccountsActivity;
import com.normetia.viewranger.utils.MiscUtils;

import java.util.concurrent.TimeUnit;

import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;

public class AccountOptionsActivity extends BaseActivity {

    /**
     * Bound once in onCreate by findViewById. update() reads several of these, so it relies on
     * onCreate having run first, which holds because onResume and activity results follow it.
     */
    TextView mEmailView;
    View mLoginButton;
    View mChangePasswordButton;
    View mRedeemButton;
    TextView mCreditsView;
    Toolbar mToolbar;
    View mMediaAccountsButton;
    View mAccountLogoutButton;
    View mAccountActivateDeviceButton;
    View mManageSubscriptions;
    View mAccountBullittActivateButton;

    /**
     * Plain explicit intent with no extras; nothing in this screen reads intent data.
     */
    public static Intent createIntent(Context context) {
        return new Intent(context, AccountOptionsActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Called before setContentView so the theme is in place when the layout is inflated.
        setTheme(true);
        setContentView(R.layout.activity_accountoptions);
        mEmailView = findViewById(R.id.accountoptions_email);
        mLoginButton = findViewById(R.id.accountoptions_login);
        mChangePasswordButton = findViewById(R.id.accountoptions_changepassword);
        mRedeemButton = findViewById(R.id.accountoptions_redeem);
        mCreditsView = findViewById(R.id.credits_text);
        mToolbar = findViewById(R.id.toolbar);
        mMediaAccountsButton = findViewById(R.id.accountoptions_mediaaccounts);
        mAccountLogoutButton = findViewById(R.id.accountoptions_logout);
        mAccountActivateDeviceButton = findViewById(R.id.accountoptions_activate_device);
        mManageSubscriptions = findViewById(R.id.accountoptions_manage_subscriptions);
        mAccountBullittActivateButton = findViewById(R.id.accountoptions_bullitt_activation);
        // setSupportActionBar must come first, because only after it does getSupportActionBar
        // return the toolbar-backed bar used on the next two lines.
        setSupportActionBar(mToolbar);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mLoginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = AccountActivity.createIntent(AccountOptionsActivity.this, AccountActivity.Page.AccountLogin);
                startActivity(intent);
            }
        });
        mChangePasswordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = AccountActivity.createIntent(AccountOptionsActivity.this, AccountActivity.Page.AccountChangePassword);
                startActivity(intent);
            }
        });
        mRedeemButton.setVisibility(View.GONE);
        mRedeemButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The voucher dialog is built only inside the Runnable given to
                // FeatureNeedsLoginDialog.showOrRun, so whether it appears depends on that helper
                // running the Runnable.
                FeatureNeedsLoginDialog.showOrRun(AccountOptionsActivity.this, 0, new Runnable() {
                    @Override
                    public void run() {
                        RedeemMapVoucherDialog dialog = new RedeemMapVoucherDialog(AccountOptionsActivity.this);
                        dialog.show();
                    }
                });
            }
        });
        mMediaAccountsButton.setVisibility(View.GONE);
        mAccountActivateDeviceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Intent intent = AccountActivity.createIntent(AccountOptionsActivity.this, AccountActivity.Page.AccountValidateOptions);
                // The result handler calls update() so the activate-device button is checked again
                // against the handset state and settings once the activation pages close.
                startActivityForResult(intent, new VRActivityResultHandler(){
                    @Override
                    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
                        update();
                        return true;
                    }
                });

            }
        });
        mAccountBullittActivateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FeatureNeedsLoginDialog.showOrRun(AccountOptionsActivity.this, 0, new Runnable() {
                    @Override
                    public void run() {
                        BullittActivationDialog dialog = new BullittActivationDialog(AccountOptionsActivity.this);
                        dialog.showDialog();
                    }
                });
            }
        });
        mAccountLogoutButton.setVisibility(View.VISIBLE);
        mAccountLogoutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MaterialDialog.Builder builder = new MaterialDialog.Builder(AccountOptionsActivity.this);
                builder.title(R.string.account_logout_title);
                builder.content(R.string.account_logout_message);
                builder.negativeText(R.string.dialog_button_cancel);
                builder.positiveText(R.string.dialog_button_continue);
                builder.onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        // Log off comes before update() so the refresh reads the signed-out
                        // identity and swaps to the not-logged-in group. Auto sign-in is turned
                        // off in the same confirmed step.
                        UserIdentity.getInstance().logOffUser();
                        AccountSmartLockUtils.disableAutoSignin(AccountOptionsActivity.this);
                        Toast.makeText(AccountOptionsActivity.this, R.string.account_message_signout, Toast.LENGTH_SHORT).show();
                        update();
                    }
                });
                builder.show();
            }
        });
        mMediaAccountsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The media accounts screen is started only through the Runnable given to
                // FeatureNeedsNetworkDialog.showOrRun.
                FeatureNeedsNetworkDialog.showOrRun(AccountOptionsActivity.this, new Runnable() {
                    @Override
                    public void run() {
                        Intent intent = MediaAccountsActivity.createIntent(AccountOptionsActivity.this);
                        startActivity(intent);
                    }
                });
            }
        });
        mManageSubscriptions.setOnClickListener(new View.OnClickListener(){
            @Override public void onClick(View v) {
                // An ACTION_VIEW intent for a web page lets whatever handler the device has open
                // it. If none exists, startActivity throws ActivityNotFoundException, and the
                // catch turns that into an error dialog instead of a crash.
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse("https://play.google.com/store/account/subscriptions"));
                    startActivity(intent);
                } catch (Exception ex) {
                    UnknownErrorDetailsDialog.show(AccountOptionsActivity.this, ex);
                }
            }
        });

        // The subscription is handed to registerSubscription. observeOn moves each emission to the
        // main thread because update() touches views.
        registerSubscription(UserIdentity.getInstance().getUserInfoObservable()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<Void>() {
                    @Override
                    public void call(Void aVoid) {
                        update();
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {

                    }
                }));

        // One-time session check on create, only for a logged-in user. A stored auth error sends
        // the user straight to login, with the later button suppressed and a generic error
        // snackbar text, while this screen stays open underneath. Otherwise, with a network
        // connection, the server is asked after a two second delay. With no network nothing is
        // checked.
        if(UserIdentity.getInstance().isUserLoggedIn()){
            if(AuthenticatedService.hasAuthenticationError()){
                Intent intent = AccountActivity.createIntent(this, AccountActivity.Page.AccountLogin);
                intent.putExtra("showLaterButtonOnLogin", false);
                intent.putExtra("showErrorSnackbar", getString(R.string.account_login_error_generic));
                startActivity(intent);
            } else if(MiscUtils.isNetworkConnected()) {
                UserService.getService().checkAuthentication()
                        .delay(2, TimeUnit.SECONDS)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Action1<Boolean>() {
                            @Override public void call(Boolean isValidUser) {
                                // Only an explicit false counts as rejected; null or true leaves
                                // the screen as is. The isFinishing guard stops a second finish
                                // and login launch if the screen is already closing. finish runs
                                // before startActivity so this screen is not left under the login
                                // page.
                                if (isValidUser != null && !isValidUser) {
                                    if (isFinishing()) return;
                                    finish();
                                    Intent intent = AccountActivity.createIntent(AccountOptionsActivity.this, AccountActivity.Page.AccountLogin);
                                    AccountOptionsActivity.this.startActivity(intent);
                                }

                            }
                        }, new Action1<Throwable>() {
                            @Override public void call(Throwable throwable) {
                                // Any failure of the check, including network errors after the
                                // delay, is shown in an error details dialog.
                                UnknownErrorDetailsDialog.show(AccountOptionsActivity.this, throwable);
                            }
                        });
            }

        }

        // Visibility is decided once here. update() does not revisit it, so the button does not
        // change while the screen stays open.
        if(BullittUtils.isItLRDevice()){
            mAccountBullittActivateButton.setVisibility(View.VISIBLE);
        } else {
            mAccountBullittActivateButton.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshing on every resume picks up changes made in other screens, such as a login
        // finished in AccountActivity.
        update();
    }

    private void update() {
        // The username is set in both states, before the logged-in check.
        mEmailView.setText(UserIdentity.getInstance().getUsername());

        if (UserIdentity.getInstance().isUserLoggedIn()) {
            findViewById(R.id.state_logged_in).setVisibility(View.VISIBLE);
            findViewById(R.id.state_not_logged_in).setVisibility(View.GONE);
            // Clearing first keeps an old balance from showing while the request runs, and the
            // text stays empty on error or a null value. The value is spliced into the string's %@
            // placeholder as Double text, so 12.5 shows as 12.5 and 5 shows as 5.0.
            mCreditsView.setText("");
            HttpStoreService.getInstance().getCredits()
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Subscriber<Double>() {
                        @Override public void onCompleted() { }
                        @Override public void onError(Throwable throwable) { }
                        @Override public void onNext(Double aDouble) {
                            if (aDouble != null) {
                                String credits = getString(R.string.account_options_credits);
                                mCreditsView.setText(credits.replace("%@", "" + aDouble));
                            }
                        }
                    });
        } else {
            findViewById(R.id.state_logged_in).setVisibility(View.GONE);
            findViewById(R.id.state_not_logged_in).setVisibility(View.VISIBLE);
        }

        // Hidden only when both conditions hold: the handset is active and settings do not ask to
        // show the activation UI. An inactive handset, or the setting turned on, shows the button.
        if (UserIdentity.getInstance().getHandsetActive() && !AppSettings.getInstance().getShouldShowDeviceActivationUi()) {
            //device activated and not request to display the choice
            mAccountActivateDeviceButton.setVisibility(View.GONE);
        } else {
            mAccountActivateDeviceButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The toolbar's up arrow, enabled in onCreate, behaves like the back button.
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every activity result returning here refreshes the screen, whatever its request or
        // result code.
        update();
    }
}
