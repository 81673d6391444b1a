package com.normetia.viewranger.android.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Fragment;
import android.content.Intent;
import android.os.Looper;

import com.normetia.viewranger.android.R;
import com.normetia.viewranger.android.VRAbstractWearableActivity;
import com.normetia.viewranger.android.fragments.install_viewranger.InstallViewRangerFragment;
import com.normetia.viewranger.android.navigator.NavigationService;
import com.google.android.gms.wearable.CapabilityApi;
import com.google.android.gms.wearable.CapabilityInfo;
import com.google.android.gms.wearable.Node;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The stand-alone wear program's start: MainActivity starts and binds NavigationService, and once the
 * phone lookup answers (here: no phone with the app) its pager shows the first screen for that state.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "watch")
public class WearMainActivityTest {

    @Test
    public void startShowsScreenAndBindsNavigationService() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);

        MainActivity activity = Robolectric.buildActivity(MainActivity.class,
                MainActivity.createIntent(app)).create().start().resume().visible().get();

        assertFalse(activity.isFinishing());
        assertNotNull(activity.findViewById(R.id.viewPager));
        Intent started = shadowOf(app).getNextStartedService();
        assertNotNull(started);
        assertEquals(NavigationService.class.getName(), started.getComponent().getClassName());
        assertEquals(1, shadowOf(app).getBoundServiceConnections().size());

        // Play Services' capability lookup answers through the activity's listener: no node has the app.
        capabilityListener(activity).onCapabilityChanged(new CapabilityInfo() {
            @Override public String getName() { return ""; }
            @Override public Set<Node> getNodes() { return Collections.emptySet(); }
        });
        shadowOf(Looper.getMainLooper()).idle();

        boolean installScreenShown = false;
        for (Fragment fragment : activity.getFragmentManager().getFragments()) {
            installScreenShown |= fragment instanceof InstallViewRangerFragment;
        }
        assertTrue(installScreenShown);
    }

    private static CapabilityApi.CapabilityListener capabilityListener(MainActivity activity) {
        try {
            Field field = VRAbstractWearableActivity.class.getDeclaredField("mCapabilityListener");
            field.setAccessible(true);
            return (CapabilityApi.CapabilityListener) field.get(activity);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
