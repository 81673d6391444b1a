/*
 * Holds the switches and counters for UI testing. Testing counts as enabled when a flag file
 * exists in the main default app folder. That check runs in checkIfUiTestingEnabled, and its
 * result is kept in a static field. The repetition counts, the bitmap memory error count and each
 * test's on/off flag are kept in a private SharedPreferences file. So they outlast the activities
 * opened and closed between test steps.
 */
package com.normetia.viewranger.android.ui.tester;

import android.content.Context;
import android.content.SharedPreferences;

import com.normetia.viewranger.VRAppFolder;
import com.normetia.viewranger.VRAppFolderManager;
import com.normetia.viewranger.android.VRApplication;

import java.io.File;

public class VRUiTestingUtils {

    private static final String FILE_NAME = "FakeUser.txt";
    private static final String TOTAL_REPETITIONS_KEY = "totalrepetitions";
    private static final String COMPLETEDREPETITIONS_KEY = "completedRepetitions";
    private static final String BITMAP_MEMORY_ERRORS_KEY = "bitmapMemoryErrors";

    /**
     * False until checkIfUiTestingEnabled has run and found the flag file.
     */
    private static boolean sTestingEnabled = false;

    public static boolean uiTestingEnabled() {
        return sTestingEnabled;
    }

    private static String getFlagFilePath() {
        VRAppFolder appfolder = VRAppFolderManager.getMainDefault();
        // Gives the flag file's path inside the main default app folder, or an empty path when
        // there is no such folder.
        return appfolder == null ? "" : appfolder.getPath() + File.separator + FILE_NAME;
    }

    public static void checkIfUiTestingEnabled() {
        // Any exception is swallowed and leaves the previous value in place.
        try {
            File f = new File(getFlagFilePath());
            sTestingEnabled = f.exists();
        } catch (Exception e) {}
    }

    public static SharedPreferences getPrefs() {
        return VRApplication.getApp().getSharedPreferences("viewranger.ui.tester", Context.MODE_PRIVATE);
    }

    public static void saveInt(String key, int value) {
        SharedPreferences.Editor editor = getPrefs().edit();
        editor.putInt(key, value);
        // commit writes before returning, so a value saved just before a screen is launched can
        // already be read by the next step.
        editor.commit();
    }

    public static void saveString(String key, String value) {
        SharedPreferences.Editor editor = getPrefs().edit();
        editor.putString(key, value);
        editor.commit();
    }

    public static void saveBoolean(String key, boolean value) {
        SharedPreferences.Editor editor = getPrefs().edit();
        editor.putBoolean(key, value);
        editor.commit();
    }

    public static void setTotalRepetitions(int times) {
        saveInt(TOTAL_REPETITIONS_KEY, times);
    }

    public static int getTotalRepetitions() {
        // Defaults to 5 when no total has been saved.
        return getPrefs().getInt(TOTAL_REPETITIONS_KEY, 5);
    }

    public static void setCompletedRepetitions(int times) {
        saveInt(COMPLETEDREPETITIONS_KEY, times);
    }

    public static int getCompletedRepetitions() {
        return getPrefs().getInt(COMPLETEDREPETITIONS_KEY, 0);
    }

    private static void setBitmapMemoryErros(int times) {
        saveInt(BITMAP_MEMORY_ERRORS_KEY, times);
    }

    public static int getBitmapMemoryErros() {
        return getPrefs().getInt(BITMAP_MEMORY_ERRORS_KEY, 0);
    }

    public static void clearBitmapMemoryErros() {
        setBitmapMemoryErros(0);
    }

    public static void addOneBitmapMemoryError() {
        // Reads the stored count and saves it plus one, e.g. 2 becomes 3.
        setBitmapMemoryErros(getBitmapMemoryErros() + 1);
    }

}
