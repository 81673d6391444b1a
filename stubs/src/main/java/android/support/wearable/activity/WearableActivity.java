// Stand-in for android.support.wearable.activity.WearableActivity (wear support library, not served):
// a plain Activity. Ambient mode is driven by the watch; here the flag only follows the
// onEnterAmbient/onExitAmbient calls, so a caller (or a test) can move it.
package android.support.wearable.activity;

import android.app.Activity;
import android.os.Bundle;

public class WearableActivity extends Activity {

    private boolean mAmbientEnabled;
    private boolean mAmbient;

    /** Lets the system keep this activity in ambient mode. */
    public final void setAmbientEnabled() {
        mAmbientEnabled = true;
    }

    public final boolean isAmbient() {
        return mAmbient;
    }

    public void onEnterAmbient(Bundle ambientDetails) {
        mAmbient = mAmbientEnabled;
    }

    public void onUpdateAmbient() {
    }

    public void onExitAmbient() {
        mAmbient = false;
    }
}
