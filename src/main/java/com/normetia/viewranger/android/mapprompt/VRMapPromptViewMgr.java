/*
 * Hosts the map prompt as a dimmed overlay inside a transparent activity, where a sliding views
 * manager pages between the country, top-up and tile download screens. The static show and
 * showTopupOptions build an instance inside the activity's view factory and push the first screen.
 * Those screens then call back into the instance for navigation, the shared bitmap cache and the
 * activity. A static reference to the latest instance lets finishRunningWizard close it from
 * elsewhere; that reference and the bitmap cache are both cleared on detach. The file also
 * converts the older web service response classes into the ones the top-up and tiles screens take.
 */
package com.normetia.viewranger.android.mapprompt;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import com.normetia.viewranger.android.VRActivity;
import com.normetia.viewranger.android.VRApplication;
import com.normetia.viewranger.android.VRBitmapCache;
import com.normetia.viewranger.android.VRHandlesBackButton;
import com.normetia.viewranger.android.VRTransparentActivity;
import com.normetia.viewranger.android.VRViewsTempStorage;
import com.normetia.viewranger.android.controls.VRBackSwipeDetectorMgr;
import com.normetia.viewranger.android.controls.wizard.VRSlidingViewsManager;
import com.normetia.viewranger.billing.AbstractBilling;
import com.normetia.viewranger.billing.BillingFactory;
import com.normetia.viewranger.map.VRMapController;
import com.normetia.viewranger.map.VRMapPart;
import com.normetia.viewranger.network.compatibility.VRWebServiceResponse;
import com.normetia.viewranger.settings.MapSettings;
import com.normetia.viewranger.settings.UserSettings;

@Deprecated
public class VRMapPromptViewMgr extends VRBackSwipeDetectorMgr implements VRHandlesBackButton{

    /**
     * Set by each constructor and cleared on detach only if it still points at the detaching
     * instance, so an older instance's detach cannot clear a newer one.
     */
    private static VRMapPromptViewMgr sRunningInstance;
    private VRActivity mActivity;
    private VRSlidingViewsManager mContentPnl;
    private VRBitmapCache mBitmapCache;

    public VRMapPromptViewMgr(VRActivity activity) {
        super(activity);
        // One cache per manager, emptied with clearAndRecycle when the overlay detaches.
        mBitmapCache = new VRBitmapCache();

        mActivity = activity;
        sRunningInstance = this;

        setActive(true);
        // A black background at alpha 0x66 dims whatever lies behind the overlay.
        setBackgroundColor(0x66000000);

        mContentPnl = new VRSlidingViewsManager(mActivity);
        mContentPnl.setAnimateFirst(false);
        // When the sliding manager finishes, the whole host activity closes.
        mContentPnl.setOnFinish(new Runnable() {
            @Override
            public void run() {
                finish();
            }
        });
        setView(mContentPnl);

        // The back key is always allowed to close the wizard.
        mContentPnl.setCloseWizardListener(new VRSlidingViewsManager.ShouldCloseWizardListener() {
            @Override
            public boolean shouldCloseWizardFromBackKey() {
                return true;
            }
        });

        // Billing support is checked only while user settings say it has not been checked;
        // otherwise mBilling stays null.
        if (!UserSettings.getInstance().hasCheckedInAppBilling()) {
            mBilling = BillingFactory.getBilling(mActivity);
            mBilling.checkBillingSupported();
        }
    }

    private AbstractBilling mBilling = null;

    /**
     * Stays false unless show sets it right after construction.
     */
    private boolean mStartedByUser = false;

    /**
     * Opens the prompt for the country in a transparent activity. startedByUser is true when the
     * user asked for it, false for the prompt shown at startup.
     */
    public static void show(Context c, final com.normetia.viewranger.net.VRWebServiceResponse.MapPromptCountryOptions countryDetails, final boolean startedByUser) {
        // The manager is built inside the callback with the activity passed back, so it is tied to
        // that activity and not to c.
        VRTransparentActivity.showView(c, new VRViewsTempStorage.VRInitAndGetView() {
            @Override
            public View getView(VRActivity a) {
                VRMapPromptViewMgr w = new VRMapPromptViewMgr(a);
                w.mStartedByUser = startedByUser;
                // There is no earlier form to remove for the first screen.
                w.showCountry(countryDetails, false);
                return w;
            }
        });
    }

    public boolean getStartedByUser() {
        return mStartedByUser;
    }

    /**
     * Shows the country's options; with removeLastForm the form left behind is dropped, so back
     * skips it.
     */
    public void showCountry(com.normetia.viewranger.net.VRWebServiceResponse.MapPromptCountryOptions countryDetails, boolean removeLastForm) {
        // The new screen is pushed first, and only then is the form just left removed from the
        // past forms.
        showNext(new VRMapPromptUIOneCountry(getContext(), this, countryDetails));
        if (removeLastForm) {
            mContentPnl.removeLastPastForm();
        }
    }

    public static void showTopupOptions(Context c, final VRWebServiceResponse.MapPromptCountryOptions countryDetails, final VRWebServiceResponse.MapPromptTopupOptionsResponse topupOptions, final boolean forcedCloseGlobalMapAfter) {
            // The top-up flow opens directly, using the country title as its header.
            VRTransparentActivity.showView(c, new VRViewsTempStorage.VRInitAndGetView() {
                @Override
                public View getView(VRActivity a) {
                    VRMapPromptViewMgr w = new VRMapPromptViewMgr(a);
                    w.showTopupOptions(countryDetails, topupOptions, countryDetails.title);
                    return w;
                }
            });
    }

    /**
     * Returns the file of the first premium map part that matches the country and is an overview
     * map. It returns null for a null controller or when nothing matches.
     */
    public static String getFilePathForPreviewMap(VRMapController mapController, short country) {
        if (mapController == null)
            return null;
        if (!mapController.hasLoadedMaps()) {
            // Blocks until the maps are loaded at the saved map scale, and only when none are
            // loaded yet.
            mapController.loadMapsBlocking(MapSettings.getInstance().getSavedChosenMapScale());
        }

        for (VRMapPart m : mapController.getPremiumMapList()) {
            if (m.getCountry() == country && m.isOverviewMap())
                return m.getFilename();
        }
        return null;
    }

    /**
     * Does nothing when no instance is running.
     */
    public static void finishRunningWizard() {
        if (sRunningInstance != null)
            sRunningInstance.finish();
    }

    private void showTopupOptions(VRWebServiceResponse.MapPromptCountryOptions countryOpions, VRWebServiceResponse.MapPromptTopupOptionsResponse options, String title) {
        VRMapPromptUITopupOptions topup = new VRMapPromptUITopupOptions(getContext(), this, title, countryOpions, options);
        // Clearing the past forms after the push leaves the top-up screen with no earlier form for
        // back to return to.
        mContentPnl.showNextForm(topup, false);
        mContentPnl.clearPastForms();
    }

    public void showNext(View v) {
        mContentPnl.showNextForm(v);
    }

    public VRBitmapCache getBitmapCache() {
        return mBitmapCache;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // The cache is cleared after the superclass detach; bitmaps taken from it belong to this
        // overlay only.
        mBitmapCache.clearAndRecycle();
        if (sRunningInstance == this) {
            sRunningInstance = null;
        }
    }

    public VRActivity getActivity() {
        return mActivity;
    }

    /**
     * Finishing the host activity closes the overlay along with it.
     */
    public void finish() {
        mActivity.finish();
    }

    /**
     * Screens reach back navigation here, and it takes the same route as the back key.
     */
    public void backClicked() {
        mContentPnl.backClickedByUser();
    }

    @Override
    public boolean onBackButtonClicked(Activity act) {
        mContentPnl.backClickedByUser();
        // Returning true marks the back key as handled, so the activity does not act on it itself.
        return true;
    }

    /**
     * The country options as the newer web service classes hold them (the top-up and tiles
     * screens take those), copied from the older ones that the country screen is built from.
     */
    static VRWebServiceResponse.MapPromptCountryOptions toCompat(com.normetia.viewranger.net.VRWebServiceResponse.MapPromptCountryOptions from) {
        if (from == null) {
            return null;
        }
        VRWebServiceResponse.MapPromptCountryOptions to = new VRWebServiceResponse.MapPromptCountryOptions();
        to.countryCode = from.countryCode;
        to.title = from.title;
        to.logoImageUrl = from.logoImageUrl;
        to.description = from.description;
        // Groups and their options are rebuilt one by one in source order; only the fields
        // assigned here carry over, and new objects keep their defaults for any others.
        for (com.normetia.viewranger.net.VRWebServiceResponse.MapPromptCountryOptions.OneGroup group : from.getGroups()) {
            VRWebServiceResponse.MapPromptCountryOptions.OneGroup toGroup = new VRWebServiceResponse.MapPromptCountryOptions.OneGroup();
            toGroup.name = group.name;
            toGroup.imageUrl = group.imageUrl;
            toGroup.isPremium = group.isPremium;
            for (com.normetia.viewranger.net.VRWebServiceResponse.MapPromptCountryOptions.OneOption option : group.getOptions()) {
                VRWebServiceResponse.MapPromptCountryOptions.OneOption toOption = new VRWebServiceResponse.MapPromptCountryOptions.OneOption();
                toOption.title = option.title;
                toOption.caption = option.caption;
                toOption.price = option.price;
                toOption.actionUrl = option.actionUrl;
                toGroup.addOption(toOption);
            }
            to.addGroup(toGroup);
        }
        return to;
    }

    /** As toCompat for the country options, for the top-up options. */
    static VRWebServiceResponse.MapPromptTopupOptionsResponse toCompat(com.normetia.viewranger.net.VRWebServiceResponse.MapPromptTopupOptionsResponse from) {
        if (from == null) {
            return null;
        }
        VRWebServiceResponse.MapPromptTopupOptionsResponse to = new VRWebServiceResponse.MapPromptTopupOptionsResponse();
        to.infoText = from.infoText;
        to.helpUrl = from.helpUrl;
        for (com.normetia.viewranger.net.VRWebServiceResponse.MapPromptTopupOptionsResponse.OneOption option : from.getOptions()) {
            VRWebServiceResponse.MapPromptTopupOptionsResponse.OneOption toOption = new VRWebServiceResponse.MapPromptTopupOptionsResponse.OneOption();
            toOption.title = option.title;
            toOption.description = option.description;
            toOption.price = option.price;
            toOption.appstoreId = option.appstoreId;
            // The highlight flag is carried over because loadOptions uses it to pick the option
            // shown in the top card.
            toOption.highlight = option.highlight;
            to.addOption(toOption);
        }
        return to;
    }

    /**
     * Continues without removing the form just left.
     */
    public void showDowloadOverviewMapOrShowGrid(VRWebServiceResponse.MapPromptCountryOptions countryDetails) {
        showDowloadOverviewMapOrShowGrid(countryDetails, false);
    }

    /**
     * The cast requires the application context to be a VRApplication.
     */
    public void showDowloadOverviewMapOrShowGrid(VRWebServiceResponse.MapPromptCountryOptions countryDetails, boolean removeLastForm) {
        VRMapController mapController = ((VRApplication) getContext().getApplicationContext()).getMapController();
        String premiumMapFilePath = getFilePathForPreviewMap(mapController, countryDetails.countryCode);

        // When the country's overview map file exists, the app continues in the map with it and
        // closes the overlay. Otherwise it pushes the tiles download screen, and with
        // removeLastForm it drops the screen just left; after a purchase that is the top-up
        // screen, so back skips it.
        if (premiumMapFilePath != null) {
            VRMapPromptUITiles1Download.tilesStep2ContinueInMap(getActivity(), premiumMapFilePath);
            finish();
        }
        else
        {
            showNext(new VRMapPromptUITiles1Download(getContext(), this, countryDetails));

            if (removeLastForm) {
                mContentPnl.removeLastPastForm();
            }

        }
    }
}
