/*
 * Provides the shared base for the app's activities. It applies the night theme and a night
 * overlay, toggles memory saving on the content view between start and stop, and reapplies the
 * orientation lock on resume. It routes activity results to a single one-shot handler and
 * permission results to a single listener. Subscriptions registered through it are unsubscribed in
 * onDestroy, where any intent stored by recreate(Intent) is also started.
 */
package com.normetia.viewranger.ui;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.normetia.viewranger.android.R;
import com.normetia.viewranger.android.VRApplication;
import com.normetia.viewranger.heightmap.HeightProvider;
import com.normetia.viewranger.settings.UserSettings;
import com.normetia.viewranger.ui.utils.MemorySavingUtils;

import java.util.LinkedList;

import rx.Subscription;

public class BaseActivity extends AppCompatActivity {

    protected Toolbar mToolbar;

    public interface PermissionListener {
        void onRequestPermissionsResult(int requestCode,
                                        String permissions[], int[] grantResults);
        }

        public interface VRActivityResultHandler {
        boolean handleActivityResult(int requestCode, int resultCode, Intent data);
    }


    /**
     * Ensures the night overlay is added at most once per activity instance.
     */
    boolean mHasNightModeLayer = false;
    Intent mRestartAfterFinish = null;

    /**
     * The counter is static, so request codes handed out with expectRequestCode stay distinct
     * across all activities in the process; the first one is 20001.
     */
    private static int mActivityResultHandlerRequestcode = 20000;
    private VRActivityResultHandler mActivityResultHandler = null;
    /**
     * A value of -1 means the handler accepts any request code.
     */
    private int mActivityResultHandlerExpectedCode = -1;
    private LinkedList<Subscription> mRegisteredSubscriptions = new LinkedList<>();

    private PermissionListener mPermissionListener = null;
    /**
     * A value of -1 means no enforced orientation, so the user setting decides.
     */
    private int mEnforcedScreenOrienation = -1;

    /**
     * Switches to the night theme only in night mode; otherwise the current theme is kept.
     */
    protected void setTheme(boolean providePlugin) {
        if (UserSettings.getInstance().isNightMode()) {
            super.setTheme(R.style.ViewRangerThemeNight_NoActionBar);
        }
    }

    /**
     * The intent is not started here; onDestroy starts it once this activity is destroyed.
     */
    public void recreate(Intent restartAfterFinish) {
        this.mRestartAfterFinish = restartAfterFinish;
        this.finish();
    }

    @Override
    public void setTitle(CharSequence title) {
        if (mToolbar == null)
            return;
        TextView tv = mToolbar.findViewById(R.id.toolbar_title);
        // if there is a custom title view, show the title there and keep the activity title empty
        if (tv != null) {
            super.setTitle("");
            tv.setText(title);
        } else {
            super.setTitle(title);
        }
    }

    public void enableHomeButton() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    @CallSuper
    protected void onStart() {
        super.onStart();

        // Memory saving is switched off on start and back on in onStop.
        MemorySavingUtils.registerMemorySavingHierarchy(findViewById(android.R.id.content));
        MemorySavingUtils.setHierarchyMemorySaving(findViewById(android.R.id.content), false);

        if (UserSettings.getInstance().isNightMode() && !mHasNightModeLayer) {
            mHasNightModeLayer = true;
            final View decorView = getWindow().getDecorView();
            if (decorView != null) {
                // A full-size view added to the decor view covers the content with the
                // night-vision colour.
                final View visionLayer = new View(decorView.getContext());
                // set background color
                visionLayer.setBackgroundColor(getResources().getColor(R.color.nightvisionlayercolor));
                ((ViewGroup)decorView).addView(visionLayer, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            }
        }
    }

    @Override
    protected void onDestroy() {
        for (Subscription s : mRegisteredSubscriptions) {
            if (!s.isUnsubscribed()) {
                s.unsubscribe();
            }
        }
        // if there is restart setup active, start it now, it will be started after
        // Activity containing this class will be finished (destroyed)
        if (mRestartAfterFinish != null) {
            // The field is cleared before starting so the intent is launched only once.
            Intent i = mRestartAfterFinish;
            mRestartAfterFinish = null;
            startActivity(i);
        }
        super.onDestroy();
    }

    @Override
    @CallSuper
    protected void onStop() {
        // A finishing activity is not put into memory-saving mode.
        if (!isFinishing()) {
            MemorySavingUtils.setHierarchyMemorySaving(findViewById(android.R.id.content), true);
        }

        HeightProvider.getInstance().saveMemory();

        super.onStop();
    }

    @Override
    protected void onPause() {
        VRApplication.activityPaused();
        super.onPause();
    }

    @Override
    @CallSuper
    protected void onResume() {
        super.onResume();
        VRApplication.activityResumed(this);
        applyDeviceOrientationLock();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The handler is one-shot: it is cleared before it is called, even when the code does not
        // match. For example, if it expects 20001 and a result arrives with 5, it is dropped and
        // super handles the result.
        VRActivityResultHandler resultHandler = mActivityResultHandler;
        int expectedCode = mActivityResultHandlerExpectedCode;
        if (resultHandler != null) {
            mActivityResultHandler = null;
            mActivityResultHandlerExpectedCode = -1;
            if (expectedCode == -1 || requestCode == expectedCode) {
                // Returning true consumes the result; false passes it on to super.
                if (resultHandler.handleActivityResult(requestCode, resultCode, data)) {
                    return;
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    public int setResultHandler(VRActivityResultHandler actionResultHandler, boolean expectRequestCode) {
        mActivityResultHandler = actionResultHandler;
        if (expectRequestCode) {
            // Each call with a request code increments the counter, so the first such call returns
            // 20001. Without one, the current counter is returned unchanged and any code will
            // match.
            mActivityResultHandlerExpectedCode = ++mActivityResultHandlerRequestcode;
        } else {
            mActivityResultHandlerExpectedCode = -1;
        }
        return mActivityResultHandlerRequestcode;
    }

    public int setResultHandler(VRActivityResultHandler actionResultHandler) {
        return setResultHandler(actionResultHandler, false);
    }


    public void startActivityForResult(Intent intent, VRActivityResultHandler actionResultHandler) {
        // Passing the freshly issued code makes the result match the handler's expected code.
        startActivityForResult(intent, setResultHandler(actionResultHandler, true));
    }

    public void registerSubscription(Subscription subscription) {
        mRegisteredSubscriptions.add(subscription);
    }

    public void registerPermissionListener(PermissionListener permissionListener) {
        // Only one listener is kept; registering another replaces the previous one.
        mPermissionListener = permissionListener;
    }

    protected boolean isTranslucent() {
        TypedArray a = getTheme().obtainStyledAttributes(
                new int[]{android.R.attr.windowIsTranslucent});
        boolean translucent = a.getBoolean(0, false);
        return translucent;
    }

    public void applyDeviceOrientationLock() {
        if (isTranslucent()) {
            return;
        }
        // An enforced orientation overrides the user's lock setting.
        if (mEnforcedScreenOrienation != -1) {
            setRequestedOrientation(mEnforcedScreenOrienation);
            return;
        }
        // 3: landscape lock, 2: portrait lock
        int orientation = UserSettings.getInstance().getDeviceOrientationLock();
        if (orientation == 3) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else if (orientation == 2) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            // Any other setting value leaves rotation to the user.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // With no listener registered, the result is ignored and super is not called.
        if (mPermissionListener != null) {
            mPermissionListener.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

}
