/*
 * Runs the account sign-in, sign-up and onboarding flow as one activity that shows one
 * AccountFragment per page in a single container. The static createIntent helpers put the start
 * page and flags into intent extras. onCreate reads them, and getPageFragment builds each page's
 * fragment from those extras. Fragments call public methods such as userLoggedIn,
 * accountValidateRequired or userFinishedSync to move to another page or to finish. showPage
 * stores mCurrentPage and pushes the previous page's name onto the back stack, and onBackPressed
 * reads that name to restore mCurrentPage. AccountState is created lazily and carries data between
 * fragments for the life of the activity.
 */
package com.normetia.viewranger.ui.account;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.afollestad.materialdialogs.MaterialDialog;
import com.normetia.viewranger.analytics.veanalytics.VEAnalytics;
import com.normetia.viewranger.android.AllowAccessSettings;
import com.normetia.viewranger.android.R;
import com.normetia.viewranger.android.VRApplication;
import com.normetia.viewranger.android.VRIntentBuilder;
import com.normetia.viewranger.android.VRStartupActivity;
import com.normetia.viewranger.network.UserIdentity;
import com.normetia.viewranger.network.api.AllowAccessService;
import com.normetia.viewranger.network.compatibility.VRWebServiceResponse;
import com.normetia.viewranger.ui.BaseActivity;
import com.normetia.viewranger.ui.outdooractive.OAIntentHelper;
import com.normetia.viewranger.utils.AppVisibility;

import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;

public class AccountActivity extends BaseActivity
{
    /**
     * Created on first use by getAccountState and shared by every page fragment of this activity
     * instance; it is not written to the saved instance state.
     */
    private AccountState mAccountState = null;

    private View mProgress = null;
    private TextView mProgressText = null;

    /**
     * Stays 0 unless onCreate finds a "consentValue" extra; it is only read when getPageFragment
     * builds the AccountConsent fragment.
     */
    private int consentValue = 0;

    public static Intent createIntent (Context context)
    {
        return new Intent(context, AccountActivity.class);
    }

    /**
     * The "page" extra holds the enum constant's name, which onCreate turns back into a Page with
     * Page.valueOf, so it must match a constant exactly.
     */
    public static Intent createIntent (Context context, Page startPage)
    {
        Intent intent = new Intent(context, AccountActivity.class);
        intent.putExtra("page", startPage.name());
        return intent;
    }

    /**
     * onCreate stores the consent value before showing the start page, so the consent fragment
     * built for that page receives it.
     */
    public static Intent createIntent (Context context, Page startPage, int consentValue)
    {
        Intent intent = new Intent(context, AccountActivity.class);
        intent.putExtra("page", startPage.name());
        intent.putExtra("consentValue", consentValue);
        return intent;
    }

    /**
     * With "updateProfile" set, onBackPressed lets the user leave the profile page, and
     * getPageFragment passes the flag to AccountProfileFragment.newInstance.
     */
    public static Intent createIntentForProfileUpdate (Context context)
    {
        Intent intent = new Intent(context, AccountActivity.class);
        intent.putExtra("page", Page.AccountProfile.name());
        intent.putExtra("updateProfile", true);
        return intent;
    }

    /**
     * Gives the same intent as createIntent(context, Page.AccountOutdoorActive); with no shutdown
     * extra, the fragment gets false for its warning argument.
     */
    public static Intent createIntentForAppUsageBlockingScreen (Context context) {
        Intent intent = new Intent(context, AccountActivity.class);
        intent.putExtra("page", Page.AccountOutdoorActive.name());
        return intent;
    }

    public static Intent createIntentForAppShutDownWarningScreen (Context context) {
        Intent intent = new Intent(context, AccountActivity.class);
        intent.putExtra("page", Page.AccountOutdoorActive.name());
        intent.putExtra("showAppShutdownWarning", true);
        return intent;
    }

    /**
     * Mutable holder filled in by the fragments and by accountValidateRequired as the flow moves
     * from page to page.
     */
    public static class AccountState
    {
        public boolean authenticated;                                           // YES if the user has logged in
        public String authProvider = null;                                      // Auth provider
        public String emailAddress = null, passwordOrToken = null;              // Email and token
        public String oldAccountUserName = null;                                // What the username was at the start of this workflow
        public boolean createdAccount = false;                                  // YES if we ended up creating the actual account
        /**
         * Set by accountValidateRequired just before the AccountValidateOptions page is shown.
         */
        public VRWebServiceResponse.VRAccountValidateOption[] validateOptions;
        public boolean hideDetails;
    }

    /**
     * Constant names are also used as fragment tags and back-stack entry names, and onBackPressed
     * turns them back into pages with valueOf.
     */
    public enum Page
    {
        /**
         * Means no page has been shown yet: showPage then skips the slide animation and the
         * back-stack entry, and getPageFragment returns null for it.
         */
        None,
        AccountStart,                                           // choose a mechanism for login
        AccountCreateByEmail,
        AccountLogin,
        AccountProfile,
        AccountSync,
        AccountStoragePermission,
        AccountChangePassword,
        AccountResetPassword,
        AccountValidateOptions,
        AccountLocationPermission,
        AccountConsent,
        AccountOutdoorActive
    }

    /**
     * Set by showPage before any of its early returns, and by onBackPressed when it pops; the back
     * handling and pleaseDoSmartLockSignIn read it.
     */
    private Page mCurrentPage = Page.None;

    @Override
    protected void onCreate (Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // On Lollipop and later the layout is drawn behind the status bar, which gets a
        // translucent black tint (alpha 0x33 of 0xFF, about 20%).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            Window window = this.getWindow();
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            window.setStatusBarColor(0x33000000);
        }

        VEAnalytics.getInstance().onSignupShown();

        setContentView(R.layout.activity_account);

        mProgress = findViewById(R.id.progress);
        mProgressText = (TextView)findViewById(R.id.progress_text);

        applyConfiguration(getResources().getConfiguration());

        // Remember the username at the start of this workflow
        getAccountState().oldAccountUserName = UserIdentity.getInstance().getUsername();

        // A consent value is read only when a page is also given. Example: createIntent(ctx,
        // Page.AccountConsent, 2) sets consentValue to 2 and shows
        // AccountConsentFragment.newInstance(2). With no "page" extra the flow starts on
        // AccountOutdoorActive. An unknown page name makes valueOf throw IllegalArgumentException.
        if (getIntent().hasExtra("page") &&
                getIntent().getStringExtra("page") != null &&
                getIntent().hasExtra("consentValue")) {

            consentValue = getIntent().getIntExtra("consentValue", 0);
            showPage(Page.valueOf(getIntent().getStringExtra("page")));
        }

        else if(getIntent().hasExtra("page") &&
            getIntent().getStringExtra("page") != null) {

            showPage(Page.valueOf(getIntent().getStringExtra("page")));
        } else {
            showPage(Page.AccountOutdoorActive);
        }

        // This runs after showPage, so it records the start page; pleaseDoSmartLockSignIn then
        // skips the attempt while that page is still current.
        if (getIntent().getBooleanExtra("suppressSmartLock", false))
        {
            mSuppressSmartLockLogin = mCurrentPage;
        }

    }

    /**
     * The dismissed event fires on every destroy while no user is logged in, including destroys
     * caused by configuration changes.
     */
    @Override
    public void onDestroy() {
        // Tapping Cancel will destroy this activity, so we track that is as a "signup dismissed" event.
        // We filter out the case where we've finished the signup.
        if (!(UserIdentity.getInstance().isUserLoggedIn())) {
            VEAnalytics.getInstance().onSignupDismissed();
        }

        try {
            super.onDestroy();
        } catch (Exception e) {
        }
    }

    @Override
    public void onConfigurationChanged (Configuration newConfig)
    {
        // Runs before the superclass handles the change.
        applyConfiguration(newConfig);
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Returns without touching mCurrentPage when no fragment exists for the page, for example
     * Page.None.
     */
    private void showPage (Page page)
    {
        AccountFragment fragment = getPageFragment(page);
        if (fragment == null)
            return;

        showPage(page, fragment);
    }

    /**
     * mCurrentPage is updated first, even if the activity is finishing or no fragment can be
     * built. The fragment is tagged with its page name so findFragmentByTag can find it, and the
     * back-stack entry is named after the page being left. Example: going from AccountStart to
     * AccountLogin adds an entry named "AccountStart", and Back then pops it and sets mCurrentPage
     * back to AccountStart.
     */
    private void showPage (Page page, AccountFragment fragment)
    {
        // Keep track of last page so we can animate transition
        Page lastPage = mCurrentPage;
        mCurrentPage = page;

        if (isFinishing())
            return;

        if (fragment == null)
        {
            fragment = getPageFragment(page);
        }

        if (fragment == null)
            return;

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

        // Animate sliding left or right depending on whether it's a forward or back transition
        if (lastPage != Page.None)
        {
            // The first pair animates forward (enter, exit) and the second pair animates the
            // back-stack pop (popEnter, popExit).
            ft.setCustomAnimations(
                    R.anim.slide_left_in, R.anim.slide_left_out,
                    R.anim.slide_right_in, R.anim.slide_right_out);
        }

        ft.replace(R.id.fragment_container, fragment, page.name());
        if (lastPage != Page.None)
        {
            ft.addToBackStack(lastPage.name());
        }

        // The activity may have been finished in the meantime, e.g. when showPage() runs from a delayed callback
        if (isFinishing() == false)
        {
            // commitAllowingStateLoss does not throw if it runs after onSaveInstanceState, for
            // example from the 100 ms delay in userFinishedStoragePermission; the transaction may
            // then be lost if the state is restored.
            ft.commitAllowingStateLoss();
        }
    }

    @Override
    public void onBackPressed()
    {
        // A profile page opened through createIntentForProfileUpdate can be backed out of; a
        // profile page reached in the normal sign-up flow cannot.
        boolean isUpdatingProfileFromRecSharing = getIntent().hasExtra("updateProfile") && getIntent().getBooleanExtra("updateProfile", false);

        if (mCurrentPage != null &&
                (mCurrentPage == Page.AccountSync ||
                (mCurrentPage == Page.AccountProfile && !isUpdatingProfileFromRecSharing)||
                mCurrentPage == Page.AccountLocationPermission))
        {
            // In these modes, user can't back out of signing up
            return;
        }
        else if (mCurrentPage != null && mCurrentPage == Page.AccountConsent) {
            // Backing out of consent returns RESULT_CANCELED to the caller.
            setResult(RESULT_CANCELED);
            finish();
            return;
        } else if (mCurrentPage != null && mCurrentPage == Page.AccountOutdoorActive) {
            // The stored allow-access flag decides the result: if access is allowed, the caller
            // gets RESULT_OK.
            if (AllowAccessSettings.getInstance().getAllowAccess()) {
                // we can use the app
                setResult(RESULT_OK);
                finish();
                return;
            } else {
                // we can't access app
                // so we seperate it in two cases
                if (AppVisibility.getInstance(null).getTopActivity() instanceof VRStartupActivity) {
                    // this is when we call this activity after from the StartUpActivity
                    setResult(RESULT_CANCELED);
                    finish();
                    return;
                } else {
                    // this is when we kill app from a normal screen and start this screen
                    VRApplication.getApp().killBackgroundServicesAndStopRecording();
                    finishAffinity();
                    finish();
                }
            }

        }

        // The top entry's name is the page that popping brings back. Example: if
        // AccountValidateOptions was left to reach the current page, the top entry is
        // "AccountValidateOptions" and Back does nothing. With an empty back stack the superclass
        // handling applies.
        FragmentManager fm = getSupportFragmentManager();
        if (fm.getBackStackEntryCount() > 0)
        {
            FragmentManager.BackStackEntry backToPage = fm.getBackStackEntryAt(fm.getBackStackEntryCount() - 1);
            if (backToPage != null)
            {
                Page page = Page.valueOf(backToPage.getName());

                // Don't allow going back to the validate options page
                if (page == Page.AccountValidateOptions)
                {
                    return;
                }

                fm.popBackStack();

                mCurrentPage = page;
                return;
            }
        }

        super.onBackPressed();
    }

    @Override
    public void finish() {
        // Overrides the default exit animation so this activity fades out; this also applies when
        // finish is called from the flow callbacks below.
        super.finish();
        // Fade out when closing
        overridePendingTransition(0, R.anim.fade_out);
    }

    /**
     * The checks are independent if statements and each page matches at most one, so Page.None
     * gets null. Intent extras are read again each time a fragment is built.
     */
    private AccountFragment getPageFragment (Page page)
    {
        AccountFragment fragment = null;
        if (page == Page.AccountOutdoorActive) {
            // The shutdown warning is shown only for intents from
            // createIntentForAppShutDownWarningScreen; the fragment also gets the current
            // allow-access flag.
            if (getIntent().hasExtra("showAppShutdownWarning")) {
                fragment = AccountOutdooractiveFragment.newInstance(AllowAccessSettings.getInstance().getAllowAccess(), getIntent().getBooleanExtra("showAppShutdownWarning", false));
            } else {
                fragment = AccountOutdooractiveFragment.newInstance(AllowAccessSettings.getInstance().getAllowAccess(), false);
            }
        }
        if (page == Page.AccountStart)
            fragment = new AccountStartFragment();
        if (page == Page.AccountCreateByEmail)
            fragment = AccountCreateAndLoginFragment.newInstance(1, true);
        if (page == Page.AccountProfile) {

            if (getIntent().hasExtra("updateProfile")) {
                fragment = AccountProfileFragment.newInstance(getIntent().getBooleanExtra("updateProfile", false));

            } else {
                fragment = new AccountProfileFragment();
            }
        }


        // Uses the "showErrorSnackbar" and "showLaterButtonOnLogin" extras, which none of the
        // createIntent helpers here set, so those defaults apply unless the caller adds them.
        if (page == Page.AccountLogin)
            fragment = AccountCreateAndLoginFragment.newInstanceForLoginWithError(null, getIntent().getStringExtra("showErrorSnackbar"), getIntent().getBooleanExtra("showLaterButtonOnLogin", false));
        if (page == Page.AccountChangePassword)
            fragment = new AccountChangePasswordFragment();
        if (page == Page.AccountSync)
            fragment = new AccountSyncFragment();
        if (page == Page.AccountStoragePermission)
            fragment = new AccountStoragePermissionFragment();
        if (page == Page.AccountValidateOptions)
            fragment = new AccountValidateFragment();
        if (page == Page.AccountResetPassword)
            fragment = new AccountResetPasswordFragment();
        if( page == Page.AccountLocationPermission)
            fragment = new AccountLocationPermissionFragment();
        if (page == Page.AccountConsent) {
            fragment = AccountConsentFragment.newInstance(consentValue);
        }

        return fragment;
    }

    public void userWantsToLogin ()
    {
        showPage(Page.AccountLogin);
    }

    public void userWantsToSignUp ()
    {
        showPage(Page.AccountCreateByEmail);
    }

    public void userWantsOutdooractive ()
    {
        // Sends the user to the Play Store listing instead of changing the page.
        OAIntentHelper.INSTANCE.openOutdooractivePlayStore(this);
    }

    public void userFinishedStoragePermission(boolean granted) {
        // Shows the sync page after a 100 ms delay, delivered on the main thread, because showPage
        // commits a fragment transaction.
        Observable.just(null).delay(100, TimeUnit.MILLISECONDS).observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<Object>() {
            @Override
            public void call (Object object)
            {
                showPage(Page.AccountSync);
            }
        }, new Action1<Throwable>() {
            @Override
            public void call (Throwable throwable)
            {

            }
        });
    }

    public void userWantsResetPassword() {
        showPage(Page.AccountResetPassword);
    }

    /**
     * Passes a prebuilt fragment to the two-argument showPage, so the wrong-password messages
     * replace the error text getPageFragment would read from the intent.
     */
    public void smartlockAutoSignInFailedWithWrongPassword ()
    {
        AccountCreateAndLoginFragment fragment = AccountCreateAndLoginFragment.newInstanceForLoginWithError(getString(R.string.account_login_error_wrongpass), getString(R.string.account_login_error_generic), false);
        showPage(Page.AccountLogin, fragment);
    }

    /**
     * First dialog of two: the positive button opens showDoNotAddDeviceMenu with the same fragment
     * and server response, and the negative button only closes the dialog.
     */
    protected void showAuthenticatingDeviceFailedDialog(AccountFragment accountFragment, String errorMsg, VRWebServiceResponse result) {
        MaterialDialog.Builder dialogBuilder = new MaterialDialog.Builder(this);
        dialogBuilder.title("Couldn't add you device");
        dialogBuilder.content("We tried to add your device, but it failed:\n\n"+errorMsg);
        dialogBuilder.positiveText(R.string.account_validate_limited_button);
        dialogBuilder.negativeText(R.string.dialog_button_cancel);
        dialogBuilder.callback(new MaterialDialog.ButtonCallback() {

            @Override
            public void onPositive (MaterialDialog dialog)
            {
                super.onPositive(dialog);
                showDoNotAddDeviceMenu(accountFragment, result);
            }

            @Override
            public void onNegative (MaterialDialog dialog)
            {
                super.onNegative(dialog);
            }

        });
        dialogBuilder.show();
    }


    /**
     * Second dialog: confirming completes the login without registering this device, using the
     * shared AccountState and the server response.
     */
    private void showDoNotAddDeviceMenu(AccountFragment fragment, VRWebServiceResponse result) {
        MaterialDialog.Builder builder = new MaterialDialog.Builder(this);
        builder.title(R.string.account_validate_limited_title);
        builder.content(R.string.account_validate_limited_description);
        builder.negativeText(R.string.dialog_button_cancel);
        builder.positiveText(R.string.account_validate_limited_continue);
        builder.callback(new MaterialDialog.ButtonCallback()
        {
            @Override
            public void onPositive (MaterialDialog dialog)
            {
                super.onPositive(dialog);

                // Do the login without adding device as user wishes
                fragment.showProgress(getString(R.string.dialog_message_pleaseWait));
                // Both handlers are empty, so nothing in this activity reacts to success or
                // failure.
                AccountLoginUtils.persistLoginDetails(AccountActivity.this, fragment, getAccountState(), result, null).subscribe(new Action1<Void>() {
                    @Override
                    public void call(Void aVoid) {
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                    }
                });
            }
        });
        builder.show();
    }

    /**
     * Profile completion comes first, then sync. Example: (true, true) shows AccountProfile,
     * (false, true) shows AccountSync, and (false, false) finishes.
     */
    public void userLoggedIn (boolean hasProfileToComplete, boolean hasQrCodeIdentityToUse)
    {
        if (hasProfileToComplete)
        {
            showPage(Page.AccountProfile);
        }
        else if (hasQrCodeIdentityToUse)
        {
            showPage(Page.AccountSync);
        }
        else
        {
            finish();
        }
    }

    public void accountValidateRequired(VRWebServiceResponse.VRAccountValidateOption[] options) {
        // Stored before the page is shown so that AccountValidateFragment can read the options
        // from the shared state.
        getAccountState().validateOptions = options;
        showPage(Page.AccountValidateOptions);
    }

    public void profileSent ()
    {
        finish();
    }

    /**
     * toBlocking().first() blocks the calling thread until the service emits; first() throws if it
     * emits nothing. The flag is saved and then the startup activity is launched, with the
     * original extras under "ORIGINAL_INTENT_EXTRA" and the original data URI.
     */
    private void checkAppAccess() {
        AllowAccessService service = AllowAccessService.getService();

        AllowAccessService.AllowAccessModel allowAccessModel = service.getAllowAccess().
                toBlocking().
                first();

        boolean allowAccess = allowAccessModel.allowAccess;

        AllowAccessSettings.getInstance().setAllowAccess(allowAccess);

        Intent intent = VRIntentBuilder.getStartupIntent(this);
        // Pass the original intent's extras and data on to the startup activity
        if (getIntent() != null) {
            intent.putExtra("ORIGINAL_INTENT_EXTRA", getIntent().getExtras());
            intent.setData(getIntent().getData());
        }
        startActivity(intent);
    }

    public void accountValidated() {
        // finish only marks the activity as finishing, so checkAppAccess can still start the
        // startup activity from it.
        finish();
        checkAppAccess();
    }

    public void userFinishedSync() {
        finish();
        checkAppAccess();
    }

    /**
     * Unlike validation and sync, consent and location permission finish without re-checking app
     * access.
     */
    public void userFinishedConsent() {
        finish();
    }

    public void locationPermissionGiven() {
        finish();
    }

    /**
     * Never returns null, so callers can write fields directly.
     */
    public AccountState getAccountState ()
    {
        if (mAccountState == null)
        {
            mAccountState = new AccountState();
        }
        return mAccountState;
    }

    /**
     * Every menu item, including the Up button, is treated as Back.
     */
    @Override
    public boolean onOptionsItemSelected (MenuItem item)
    {
        onBackPressed();
        return super.onOptionsItemSelected(item);
    }

    /**
     * Set after the first attempt, so SmartLock sign-in runs at most once per activity instance.
     */
    private boolean mTriedSmartLockLogin = false;
    private Page mSuppressSmartLockLogin = null;

    /**
     * Skipped if an attempt was already made, if the current page is the one recorded by
     * "suppressSmartLock", or if a user is already logged in.
     */
    public void pleaseDoSmartLockSignIn (AccountFragment fragment)
    {
        if (mTriedSmartLockLogin)
            return;

        if (mSuppressSmartLockLogin != null && mSuppressSmartLockLogin == mCurrentPage)
            return;

        if (UserIdentity.getInstance().isUserLoggedIn())
            return;

        mTriedSmartLockLogin = true;

        AccountSmartLockUtils.loginUsingSmartLock(this, fragment);
    }

    /**
     * The isFinishing guard stops the overlay from being changed once the activity is closing.
     */
    public void showProgress (String progressMessage)
    {
        if (isFinishing())
            return;
        mProgress.setVisibility(View.VISIBLE);
        mProgressText.setText(progressMessage);
    }

    public void hideProgress ()
    {
        if (isFinishing())
            return;
        mProgress.setVisibility(View.GONE);
    }

    /**
     * Returns false while finishing, whatever the overlay's visibility.
     */
    public boolean isShowingProgress ()
    {
        if (isFinishing())
            return false;
        return mProgress.getVisibility() == View.VISIBLE;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
        // Only the fragment tagged with the AccountProfile page name gets results forwarded from
        // here; the tag comes from showPage.
        AccountFragment fragment = (AccountFragment) getSupportFragmentManager().findFragmentByTag(Page.AccountProfile.name());
        if (fragment != null)
            fragment.onActivityResult(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void applyConfiguration (Configuration configuration)
    {
    }
}
