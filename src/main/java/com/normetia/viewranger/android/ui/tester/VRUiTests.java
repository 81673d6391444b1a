/*
 * Defines the fixed set of UI tests. Each test is a key, a display label and an action that opens
 * one app screen. createListAvailableTests builds new test objects on every call, in the order
 * map, trip view, organizer, store, settings. Callers use up or display these copies, while each
 * test's on/off state is stored in the tester preferences under its key, so every copy reports the
 * same state.
 */
package com.normetia.viewranger.android.ui.tester;

import android.content.Context;
import android.content.Intent;

import com.normetia.viewranger.android.VRApplication;
import com.normetia.viewranger.android.VRIntentBuilder;
import com.normetia.viewranger.android.organizer.VROrganizerActivity;
import com.normetia.viewranger.android.settings.VRSettingsShow;
import com.normetia.viewranger.android.store.VRStoreActivity;
import com.normetia.viewranger.android.tripview.VRTripViewActivity;

import java.util.ArrayList;
import java.util.List;

public class VRUiTests {

    public static List<VRUiTest> createListAvailableTests() {
        List<VRUiTest> res = new ArrayList<VRUiTests.VRUiTest>();
        VRUiTest one = new VRUiTest("mappanandselect", "Map");
        res.add(one);
        one.setAction(new TestAction() {
            public void run(Context context) {
                Intent i = VRIntentBuilder.getMapCommandIntent(VRApplication.getApp(), 7);
                // FLAG_ACTIVITY_NEW_TASK lets the screen start even when the given context is not
                // an activity; the other intent-based tests add it for the same reason.
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(i);
            }
        });

        one = new VRUiTest("tripView", "TripView");
        res.add(one);
        one.setAction(new TestAction() {
            public void run(Context context) {
                Intent i = new Intent(context, VRTripViewActivity.class);
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(i);
            }
        });

        one = new VRUiTest("organizer", "Organizer");
        res.add(one);
        one.setAction(new TestAction() {
            public void run(Context context) {
                Intent i = new Intent(context, VROrganizerActivity.class);
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(i);
            }
        });

        one = new VRUiTest("store", "Store");
        res.add(one);
        one.setAction(new TestAction() {
            public void run(Context context) {
                Intent i = new Intent(VRApplication.getApp(), VRStoreActivity.class);
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(i);
            }
        });

        one = new VRUiTest("settings", "Settings");
        res.add(one);
        one.setAction(new TestAction() {
            public void run(Context context) {
                // Opens settings through VRSettingsShow instead of building an intent here.
                VRSettingsShow.showMainScreen(context, null);
            }
        });

        return res;
    }

    /**
     * Private constructor: the class is used only through its static members.
     */
    private VRUiTests() {}

    public static class VRUiTest {

        private String mDescription = null;
        private String mKey = null;
        private TestAction mAction = null;

        /**
         * Private, so tests are created only in createListAvailableTests, where each one is given
         * its action.
         */
        private VRUiTest(String key, String descr) {
            mKey = key;
            mDescription = descr;
        }

        void setAction(TestAction action) {
            mAction = action;
        }

        public boolean isActive() {
            // A stored flag defaults to true, so each test is on until switched off; a test
            // without a key or action is never active, so testCompleted skips it.
            return (mKey != null && mAction != null) ? VRUiTestingUtils.getPrefs().getBoolean(mKey, true) : false;
        }

        public void toggleActive() {
            if (mKey != null && mAction != null) {
                // Saves the opposite of the current stored state; a test without a key or action
                // is left unchanged.
                VRUiTestingUtils.saveBoolean(mKey, !isActive());
            }
        }

        public String getDescription() {
            return mDescription;
        }

        public void run(Context context) {
            // Without an action, running the test does nothing.
            if (mAction != null) {
                mAction.run(context);
            }
        }
    }

    /**
     * The screen-opening step of a test, called with the context passed to VRUiTest.run.
     */
    public interface TestAction {
        void run(Context context);
    }

}
