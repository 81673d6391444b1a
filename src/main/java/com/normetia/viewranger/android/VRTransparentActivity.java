package com.normetia.viewranger.android;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;

/**
 * This is a full screen transparent activity, It can be used with
 * VRInitAndGetView to show a view on top of another activity.
 * <p/>
 * It can optionally finish when the configuration changes.
 * (useful for showing dialogs etc)
 */
@Deprecated
public class VRTransparentActivity extends VRActivity {

    protected View loadedView = null;
    private boolean mFinishOnConfigurationChange = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without a VIEWID extra there is nothing to show, so the activity finishes at once.
        if (getIntent() != null && getIntent().getExtras() != null && getIntent().getExtras().containsKey("VIEWID")) {
            long viewId = getIntent().getExtras().getLong("VIEWID");
            VRViewsTempStorage.VRInitAndGetView initAndGetView = VRViewsTempStorage.getInstance().removeView(viewId);
            // No creator stored for this key means no view, so the activity closes instead of
            // showing an empty screen.
            if (initAndGetView == null) {
                finish();
            } else {
                loadedView = initAndGetView.getView(this);
                setContentView(loadedView);

                if (getIntent().getExtras().containsKey("FINISHONCONFIGCHANGE")) {
                    // Only the value 1 enables finishing on configuration change.
                    mFinishOnConfigurationChange = getIntent().getExtras().getInt("FINISHONCONFIGCHANGE") == 1;
                }
            }

        } else {
            finish();
        }
    }

    /**
     * @param context
     * @param viewCreator VRInitAndGetView implement to be instantiated when needed
     *                    then added to VRTransparentActivity
     */
    public static void showView(Context context, VRViewsTempStorage.VRInitAndGetView viewCreator) {
        showView(context, viewCreator, false);
    }

    /**
     * @param context
     * @param viewCreator VRInitAndGetView implement to be instantiated when needed
     *                    then added to VRTransparentActivity
     * @param finishOnConfKey If the configuration key should finish the VRTransparentActivity
     */
    public static void showView(Context context, VRViewsTempStorage.VRInitAndGetView viewCreator, boolean finishOnConfKey) {
        // The key links this intent to the stored creator; onCreate reads it back from the VIEWID
        // extra.
        long key = VRViewsTempStorage.getInstance().addViewAndGetKey(viewCreator);
        Intent intent = new Intent(context, VRTransparentActivity.class);
        intent.putExtra("VIEWID", key);
        if (finishOnConfKey) {
            intent.putExtra("FINISHONCONFIGCHANGE", 1);
        }
        context.startActivity(intent);
    }

    /**
     * When started the intend add the flags
     */
    public static void showView(Context context, VRViewsTempStorage.VRInitAndGetView viewCreator, int addExtraIntendFlags) {
        long key = VRViewsTempStorage.getInstance().addViewAndGetKey(viewCreator);
        Intent intent = new Intent(context, VRTransparentActivity.class);
        intent.putExtra("VIEWID", key);
        // -1 means no extra flags. This overload never sets FINISHONCONFIGCHANGE.
        if (addExtraIntendFlags != -1) {
            intent.addFlags(addExtraIntendFlags);
        }
        context.startActivity(intent);
    }

    /**
     * Covers the screen with an empty transparent view that takes every touch for millis ms, then
     * closes.
     */
    public static void blockTouchFor(Context context, final int millis) {
        showView(context, new VRViewsTempStorage.VRInitAndGetView() {
            @Override
            public View getView(final VRActivity activity) {
                View blocker = new View(activity);
                blocker.setClickable(true);
                blocker.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        activity.finish();
                    }
                }, millis);
                return blocker;
            }
        });
    }

    /* (non-Javadoc)
     * @see android.app.Activity#onBackPressed()
     */
    @Override
    public void onBackPressed() {
        // The loaded view gets the first chance at Back; it is passed on only when the view does
        // not handle it.
        if (loadedView instanceof VRHandlesBackButton && ((VRHandlesBackButton) loadedView).onBackButtonClicked(this)) {
            // do nothing - the view handled the back button click
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // super is still called after finish(), because Activity requires onConfigurationChanged
        // overrides to call it.
        if (mFinishOnConfigurationChange) {
            finish();
        }
        super.onConfigurationChanged(newConfig);
    }

}
