package com.normetia.viewranger.virtualEye.compasscalibrate;

import static org.junit.Assert.assertEquals;

import android.view.ViewGroup;

import com.normetia.viewranger.android.PhoneStartTest;
import com.normetia.viewranger.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The compass calibration window that the skyline screen opens when the compass is inaccurate.
 */
@RunWith(RobolectricTestRunner.class)
public class CompassCalibrateActivityTest {

    /** A rotation keeps one calibration in the window: the restored one, not a second one over it. */
    @Test
    public void rotationKeepsOneCalibration() throws Exception {
        ActivityController<CompassCalibrateActivity> controller = Robolectric.buildActivity(CompassCalibrateActivity.class,
                CompassCalibrateActivity.createIntent(RuntimeEnvironment.getApplication())).setup().visible();
        PhoneStartTest.settle(controller.get());

        controller.recreate();
        PhoneStartTest.settle(controller.get());

        assertEquals(1, ((ViewGroup) controller.get().findViewById(R.id.content)).getChildCount());
    }
}
