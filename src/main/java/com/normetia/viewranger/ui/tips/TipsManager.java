package com.normetia.viewranger.ui.tips;

import android.app.Activity;
import android.view.View;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.normetia.viewranger.analytics.Analytics;
import com.normetia.viewranger.network.api.models.subscriptions.MySubscriptionModel;
import com.normetia.viewranger.ui.subscription_prompt.OtherCountriesNoSubActivity;
import com.normetia.viewranger.ui.subscription_prompt.PaywallActivity;
import com.normetia.viewranger.ui.subscription_prompt.SubscriptionActivity;
import com.normetia.viewranger.ui.subscription_prompt.dialogs.SubscriptionExpiredDialog;
import com.normetia.viewranger.ui.subscription_prompt.dialogs.SubscriptionExpiringReminderDialog;
import com.normetia.viewranger.ui.subscription_prompt.dialogs.SubscriptionGracePeriodDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the prompts that the start checks queue (the map prompt from MapPromptChecker, the expiring
 * subscriptions from SubscriptionsManager) and shows them, one at a time, when the map tab asks
 * with showTip. Tip 7 is the new-user onboarding, tip 4 the queued prompts.
 */
public class TipsManager {

    public static final int TIP_QUEUED_PROMPTS = 4;
    public static final int TIP_ONBOARDING_NEW_USER = 7;

    private static final String TAG_ONBOARDING = "TipOnBoardingNewUser";
    private static final String TAG_SUBSCRIPTION_DIALOG = "TipsManagerSubscriptionDialog";

    private static TipsManager sInstance;

    private int mPaywallCountry = -1;
    private int mSubscriptionsCountry = -1;
    private int mGetMoreMapsCountry = -1;
    private String mGAreason;
    private final List<MySubscriptionModel> mExpiringSubscriptions = new ArrayList<>();

    public static synchronized TipsManager getInstance() {
        if (sInstance == null) {
            sInstance = new TipsManager();
        }
        return sInstance;
    }

    /**
     * Why the map prompt was not queued; sent to analytics when the map tab finds no prompt.
     */
    public synchronized void setGAreason(String reason) {
        mGAreason = reason;
    }

    public synchronized void showPaywallWhenRequested(int countryId) {
        mPaywallCountry = countryId;
    }

    public synchronized void showSubscriptionsWhenRequested(int countryId) {
        mSubscriptionsCountry = countryId;
    }

    public synchronized void showGetMoreMapsDialogWhenRequested(int countryId) {
        mGetMoreMapsCountry = countryId;
    }

    /**
     * The country of the queued "get more maps" prompt, or -1 when none is queued.
     */
    public synchronized int getShowGetMoreMapsDialogWhenRequested() {
        return mGetMoreMapsCountry;
    }

    public synchronized void setExpiringSubscripitionsToShow(List<MySubscriptionModel> subscriptions) {
        mExpiringSubscriptions.clear();
        if (subscriptions != null) {
            mExpiringSubscriptions.addAll(subscriptions);
        }
    }

    /**
     * True while the new-user onboarding covers the map: the main tabs then ignore touches.
     */
    public boolean shouldMainTabsBeDeactivated() {
        return TipOnBoardingNewUser.isShowing();
    }

    /**
     * Shows the tip with the given id if it is due. The anchor, message and offsets are for a tip
     * that points at a view; the onboarding and the queued prompts are dialogs and screens of their
     * own and take none. onShown runs when a tip was shown.
     */
    public void showTip(Activity activity, int tipId, View anchor, String message, int offsetX, int offsetY,
                        Runnable onShown) {
        if (!(activity instanceof FragmentActivity) || activity.isFinishing()) {
            return;
        }
        FragmentActivity fragmentActivity = (FragmentActivity) activity;
        if (fragmentActivity.getSupportFragmentManager().isStateSaved()) {
            return;
        }
        boolean shown = false;
        if (tipId == TIP_ONBOARDING_NEW_USER) {
            if (TipOnBoardingNewUser.shouldShow() && !TipOnBoardingNewUser.isShowing()
                    && fragmentActivity.getSupportFragmentManager().findFragmentByTag(TAG_ONBOARDING) == null) {
                TipOnBoardingNewUser.newInstance().show(fragmentActivity.getSupportFragmentManager(), TAG_ONBOARDING);
                shown = true;
            }
        } else if (tipId == TIP_QUEUED_PROMPTS) {
            if (!TipOnBoardingNewUser.isShowing()) {
                shown = showQueuedPrompt(fragmentActivity);
            }
        }
        if (shown && onShown != null) {
            onShown.run();
        }
    }

    /**
     * Shows the first queued prompt and takes it off the queue: the map prompt first (paywall,
     * subscriptions, then other maps for the country), then one expiring subscription.
     */
    private synchronized boolean showQueuedPrompt(FragmentActivity activity) {
        if (mPaywallCountry >= 0) {
            activity.startActivity(PaywallActivity.createIntent(activity, mPaywallCountry, Analytics.SourceAction.MainMap, null));
            mPaywallCountry = -1;
            return true;
        }
        if (mSubscriptionsCountry >= 0) {
            activity.startActivity(SubscriptionActivity.createIntent(activity, mSubscriptionsCountry, false, Analytics.SourceAction.MainMap));
            mSubscriptionsCountry = -1;
            return true;
        }
        if (mGetMoreMapsCountry >= 0) {
            activity.startActivity(OtherCountriesNoSubActivity.createIntent(activity, mGetMoreMapsCountry));
            mGetMoreMapsCountry = -1;
            return true;
        }
        if (mGAreason != null) {
            Analytics.logEvent(Analytics.Category.MapPrompt, Analytics.Action.Error, mGAreason);
            mGAreason = null;
        }
        if (!mExpiringSubscriptions.isEmpty()
                && activity.getSupportFragmentManager().findFragmentByTag(TAG_SUBSCRIPTION_DIALOG) == null) {
            MySubscriptionModel subscription = mExpiringSubscriptions.remove(0);
            DialogFragment dialog;
            if (Boolean.TRUE.equals(subscription.expired)) {
                dialog = SubscriptionExpiredDialog.newInstance(subscription);
            } else if (Boolean.TRUE.equals(subscription.isInGracePeriod)) {
                dialog = SubscriptionGracePeriodDialog.Companion.newInstance(subscription);
            } else {
                dialog = SubscriptionExpiringReminderDialog.newInstance(subscription);
            }
            dialog.show(activity.getSupportFragmentManager(), TAG_SUBSCRIPTION_DIALOG);
            return true;
        }
        return false;
    }
}
