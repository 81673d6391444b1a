/*
 * Runs the UI tests in repeated passes. startTesting stores the repetition count, resets the
 * persisted completed count and bitmap memory error count, builds a new list of tests and launches
 * the first active one. Each test only opens a screen, and the run moves on each time
 * testCompleted is called again. testCompleted pops tests off the list until it finds an active
 * one to run. When the list is empty, loopCompleted raises the persisted completed count and
 * either starts another pass or ends the run, reopens the config view and vibrates.
 */
package com.normetia.viewranger.android.ui.tester;

import android.content.Context;
import android.view.View;
import android.widget.Toast;

import com.normetia.viewranger.android.VRActivity;
import com.normetia.viewranger.android.VRApplication;
import com.normetia.viewranger.android.VRTransparentActivity;
import com.normetia.viewranger.android.VRViewsTempStorage;
import com.normetia.viewranger.android.utils.VRUtils;

import java.util.ArrayList;
import java.util.List;

public class VRUiTester {

    /**
     * Created lazily by getInstance and shared by every caller.
     */
    private static VRUiTester sInstance = null;
    /**
     * Static so isActive can be read without the instance; true from startTesting until the last
     * pass ends.
     */
    private static boolean sIsActive = false;
    /**
     * Tests still waiting in the current pass, taken from the front one at a time.
     */
    private List<VRUiTests.VRUiTest> mTests = new ArrayList<VRUiTests.VRUiTest>();

    public static void showConfigView(Context context) {
        VRTransparentActivity.showView(context, new VRViewsTempStorage.VRInitAndGetView() {
            public View getView(VRActivity activity) {
                return new VRUiTestingConfigView(activity);
            }
        });
    }

    /**
     * The unlocked check gives a quick return once the instance exists; the lock stops two threads
     * from creating separate instances on first use.
     */
    public static VRUiTester getInstance() {
        if (sInstance != null) {
            return sInstance;
        }
        synchronized (VRUiTester.class) {
            // Double check.
            if (sInstance == null) {
                sInstance = new VRUiTester();
            }
        }
        return sInstance;
    }

    public static boolean isActive() {
        return sIsActive;
    }

    public void startTesting(Context context, int repetitions) {
        sIsActive = true;
        VRUiTestingUtils.setTotalRepetitions(repetitions);
        VRUiTestingUtils.setCompletedRepetitions(0);
        VRUiTestingUtils.clearBitmapMemoryErros();
        mTests = VRUiTests.createListAvailableTests();
        // Reuses the normal advance step to launch the first active test; if every test is
        // switched off, each pass finishes at once and the run counts straight up to the total.
        testCompleted(context);
    }

    private void loopCompleted(Context context) {
        int completedTimes = VRUiTestingUtils.getCompletedRepetitions();
        int total = VRUiTestingUtils.getTotalRepetitions();
        completedTimes++;
        VRUiTestingUtils.setCompletedRepetitions(completedTimes);
        // With a total of 3: the first pass sets completed to 1 and rebuilds the list, and the
        // third pass sets it to 3 and ends the run.
        if (completedTimes < total) {
            mTests = VRUiTests.createListAvailableTests();
            testCompleted(context);
        } else {
            sIsActive = false;
            showConfigView(context);
            VRUtils.vibrate(context, 2500);
        }
        // Runs after either branch, so the final count, e.g. 3 / 3, is also shown.
        showProgressToast();
    }

    public void testCompleted(Context context) {
        // Guards a null list by treating it as empty, which ends the current pass.
        if (mTests == null) {
            mTests = new ArrayList<VRUiTests.VRUiTest>();
        }
        while(!mTests.isEmpty()) {
            // Each test is removed before it is checked, so inactive tests are dropped from this
            // pass without running.
            VRUiTests.VRUiTest test = mTests.remove(0);
            if (test.isActive()) {
                test.run(context);
                showProgressToast();
                // Returns at once so the remaining tests wait for the next testCompleted call.
                return;
            }
        }
        if (mTests.isEmpty()) {
            // The pass is over; loopCompleted either starts the next pass or ends the run.
            loopCompleted(context);
        }
    }

    private void showProgressToast() {
        int completedTimes = VRUiTestingUtils.getCompletedRepetitions();
        int total = VRUiTestingUtils.getTotalRepetitions();
        // Uses the application context, and any exception is swallowed so a failed toast cannot
        // stop the test run.
        try { Toast.makeText(VRApplication.getAppContext(), "Testing completed " + completedTimes + " / " + total, Toast.LENGTH_LONG).show(); } catch (Exception e) {}
    }

}
