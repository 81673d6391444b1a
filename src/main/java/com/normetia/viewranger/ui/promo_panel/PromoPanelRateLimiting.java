/*
 * Decides whether a promo dialog may be shown. It mixes in-memory state held by this singleton
 * with counters, timestamps and server-supplied limits kept in a private SharedPreferences file
 * named "promoPanel". Callers report events through the on-prefixed methods, which stamp times.
 * shouldShowPromoDialog then runs its checks in a fixed order and returns false at the first one
 * that fails, using limits stored by updateRateLimits or built-in defaults. When the debug flag
 * getPromoDontRateLimit is set, most checks only show a debug toast and fall through; the
 * per-action allowance still blocks.
 */
package com.normetia.viewranger.ui.promo_panel;

import android.content.Context;
import android.content.SharedPreferences;

import com.normetia.viewranger.android.VRApplication;
import com.normetia.viewranger.network.api.models.PromoPanelApiModel;
import com.normetia.viewranger.settings.DebugSettings;
import com.normetia.viewranger.utils.DebugUtils;

public class PromoPanelRateLimiting {

    /**
     * Created on the first getInstance call and reused afterwards, so the in-memory fields below
     * last as long as this instance does.
     */
    private static PromoPanelRateLimiting sInstance;

    private SharedPreferences mPrefs = null;
    /**
     * Counts dialogs shown since this instance was created or last cleared. It is compared with
     * conf_sessionCountLimit, which defaults to 3.
     */
    private int mCountPerSession = 0;
    /**
     * Set both when a dialog is shown and when the API is queried, so the query-frequency check
     * measures time since whichever happened last.
     */
    private long mTimestampSession = 0;
    /**
     * Zero means nothing has been recorded. The time elapsed since zero is then far above 300
     * seconds, so the check passes; the same holds for mApiSlowTimestamp against 600 seconds.
     */
    private long mApiErrorTimestamp = 0;
    private long mApiSlowTimestamp = 0;

    public static PromoPanelRateLimiting getInstance() {
        if (sInstance == null) {
            sInstance = new PromoPanelRateLimiting();
        }
        return sInstance;
    }

    public void onShownPromoDialog(String promoButtonActionTypeIdentifier) {
        SharedPreferences prefs = getPrefs(VRApplication.getAppContext());
        if (prefs == null) {
            return;
        }
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong("timestamp_global", System.currentTimeMillis());
        // apply() writes to disk in the background, but later reads on the same SharedPreferences
        // already see the new value.
        editor.putInt("count_global", prefs.getInt("count_global", 0) + 1);
        editor.putLong("timestamp_action_" + promoButtonActionTypeIdentifier, System.currentTimeMillis());
        editor.putInt("count_shown_action_" + promoButtonActionTypeIdentifier, prefs.getInt("count_shown_action_" + promoButtonActionTypeIdentifier, 0) + 1);
        editor.apply();

        // Session state is not persisted, so a new instance starts with a count of zero and no
        // session timestamp.
        mTimestampSession = System.currentTimeMillis();
        mCountPerSession++;
    }

    public void onQueriedPromoApi(String promoButtonActionTypeIdentifier) {
        mTimestampSession = System.currentTimeMillis();
    }

    public void onPromoApiTimedOutOrError(String promoButtonActionTypeIdentifier) {
        mApiErrorTimestamp = System.currentTimeMillis();
    }

    public void onPromoApiEmptyAndSlow(String promoButtonActionTypeIdentifier) {
        mApiSlowTimestamp = System.currentTimeMillis();
    }

    /**
     * Example with defaults: a dialog shown 90 seconds ago passes the 60 second query check but
     * fails the 120 second global check, so the result is false unless the debug flag is set.
     */
    public boolean shouldShowPromoDialog(String promoButtonActionTypeIdentifier) {

        SharedPreferences prefs = getPrefs(VRApplication.getAppContext());
        if (prefs == null) {
            return false;
        }

        long timestamp = prefs.getLong("timestamp_global", 0);
        long timestampAction = prefs.getLong("timestamp_action_" + promoButtonActionTypeIdentifier, 0);

        // dont show dialog if API timed out or errored in the past 300 seconds
        long seconds = (System.currentTimeMillis() - mApiErrorTimestamp) / 1000;
        // Integer division truncates, so an error 299.9 seconds ago gives 299 and still blocks.
        if (300 > seconds) {
            DebugUtils.showPromoPanelDebugToast("promotion: not showing because: API error/timeout happened less than 300 seconds ago: " + seconds);
            if (!DebugSettings.getInstance().getPromoDontRateLimit()) {
                return false;
            }
        }
        // dont show dialog if API returned empty and slow in the past 600 seconds.
        seconds = (System.currentTimeMillis() - mApiSlowTimestamp) / 1000;
        if (600 > seconds) {
            DebugUtils.showPromoPanelDebugToast("promotion: not showing because: slow and empty api response happened less than 600 seconds ago: " + seconds);
            if (!DebugSettings.getInstance().getPromoDontRateLimit()) {
                return false;
            }
        }

        // if the API was queried less than X seconds ago, don't show
        long frequency = prefs.getInt("conf_apiQueryFrequency", 60);
        // Example with the default of 60: a query or dialog stamped 45 seconds ago gives 60 > 45,
        // which blocks.
        seconds = (System.currentTimeMillis() - mTimestampSession) / 1000;
        if (frequency > seconds) {
            DebugUtils.showPromoPanelDebugToast("promotion: not showing because: api query frequency limit: " + frequency + " > " + seconds);
            if (!DebugSettings.getInstance().getPromoDontRateLimit()) {
                return false;
            }
        }

        // maximum number of dialogs shown per session
        int sessionCountLimit = prefs.getInt("conf_sessionCountLimit", 3);
        // With the default of 3, the fourth call after three shown dialogs in one session blocks.
        if (mCountPerSession >= sessionCountLimit) {
            DebugUtils.showPromoPanelDebugToast("promotion: not showing because: count per session limit: " + mCountPerSession + " >= " + sessionCountLimit);
            if (!DebugSettings.getInstance().getPromoDontRateLimit()) {
                return false;
            }
        }

        // minimum time (in seconds) since any dialog was last shown
        frequency = prefs.getInt("conf_showFrequency", 120);
        // A global timestamp of 0, meaning no dialog has been stored, gives an elapsed time far
        // past any limit.
        seconds = (System.currentTimeMillis() - timestamp) / 1000;
        if (frequency > seconds) {
            DebugUtils.showPromoPanelDebugToast("promotion: not showing because: global frequency limit: " + frequency + " > " + seconds);
            if (!DebugSettings.getInstance().getPromoDontRateLimit()) {
                return false;
            }
        }

        // Sets the promo-free allowance: how many calls for this action must reach this point
        // before a dialog may show. Identifiers not listed get 2.
        int minCountPerAction;
        if (promoButtonActionTypeIdentifier.equals("locate_a_buddy")) {
            minCountPerAction = 1;
        } else if (promoButtonActionTypeIdentifier.equals("plot_a_route")) {
            minCountPerAction = 1;
        }  else if (promoButtonActionTypeIdentifier.equals("save_offline_map")) {
            minCountPerAction = 0;
        } else {
            minCountPerAction = 2;
        }

        // The try counter rises on every call that gets this far, even when a later check blocks.
        // Calls refused by an earlier check do not count. Example with 2: tries 0 and 1 block
        // here, and the third call reads 2 and goes on.
        int tryCount = prefs.getInt("count_try_action_" + promoButtonActionTypeIdentifier, 0);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("count_try_action_" + promoButtonActionTypeIdentifier, tryCount + 1);
        editor.apply();

        if (tryCount < minCountPerAction) {
            DebugUtils.showPromoPanelDebugToast("promotion: not showing because: per action promo-free allowance: " + minCountPerAction + "; current count: " + tryCount);
            // Unlike the other checks, this return ignores the debug flag.
            return false; // promo-free allowance for this action not used up yet
        }

        // minimum time (in seconds) since a dialog for this action was last shown
        frequency = prefs.getInt("conf_showFrequencyByAction_" + promoButtonActionTypeIdentifier, 3*24*60*60);
        // The default per-action gap is 3 days, 259200 seconds. An action that has never been
        // shown has timestamp 0 and passes.
        seconds = (System.currentTimeMillis() - timestampAction) / 1000;
        if (frequency > seconds) {
            DebugUtils.showPromoPanelDebugToast("promotion: not showing because: per action frequency limit: " + frequency + " > " + seconds);
            if (!DebugSettings.getInstance().getPromoDontRateLimit()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Wipes every stored key, including the conf_ limits and try counters, and resets the session
     * count and timestamp. The error and slow timestamps stay in memory.
     */
    public void clear() {
        SharedPreferences prefs = getPrefs(VRApplication.getAppContext());
        if (prefs == null) {
            return;
        }
        prefs.edit().clear().apply();

        mCountPerSession = 0;
        mTimestampSession = 0;
    }

    /**
     * Only non-null rule fields overwrite stored values, so missing ones keep earlier limits or
     * the defaults. showFrequencyByAction is stored under this action's key only.
     */
    public void updateRateLimits(String promoButtonActionTypeIdentifier, PromoPanelApiModel.PromoPanelRulesModel rules) {
        SharedPreferences prefs = getPrefs(VRApplication.getAppContext());
        if (prefs == null) {
            return;
        }

        SharedPreferences.Editor editor = prefs.edit();
        if (rules.sessionCountLimit != null) editor.putInt("conf_sessionCountLimit", rules.sessionCountLimit);
        if (rules.showFrequency != null) editor.putInt("conf_showFrequency", rules.showFrequency);
        if (rules.apiQueryFrequency != null) editor.putInt("conf_apiQueryFrequency", rules.apiQueryFrequency);
        if (rules.showFrequencyByAction != null) editor.putInt("conf_showFrequencyByAction_" + promoButtonActionTypeIdentifier, rules.showFrequencyByAction);

        editor.apply();
    }

    /**
     * Caches the prefs on first success. Returns null only while nothing is cached and the context
     * is null; every caller then does nothing or returns false.
     */
    private SharedPreferences getPrefs(Context context) {
        if (mPrefs != null) { return mPrefs; }
        if (context == null) { return null; }
        return mPrefs  = context.getSharedPreferences("promoPanel", Context.MODE_PRIVATE);
    }

}
