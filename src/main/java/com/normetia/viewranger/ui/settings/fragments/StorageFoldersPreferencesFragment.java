/*
 * Lists every known app folder as a read-only row and lets the user pick the main maps folder from
 * a storage list preference. createPreferences adds one row per folder in the order
 * getAllSortedForDisplay returns, then fills the picker from VRAppFolderManager.getMainMaps. A
 * picked path is resolved to a VRAppFolder, creating one for the unused SD card path if needed. A
 * valid folder updates the picker's title and icon at once, then a progress dialog stores the
 * folder's uid as the preferred maps folder and resets the folder manager.
 */
package com.normetia.viewranger.ui.settings.fragments;

import android.os.Bundle;

import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;

import com.normetia.viewranger.android.R;
import com.normetia.viewranger.settings.AppSettings;
import com.normetia.viewranger.storage.VRAppFolder;
import com.normetia.viewranger.storage.VRAppFolderManager;
import com.normetia.viewranger.ui.dialog.MaterialProgressDialog;
import com.normetia.viewranger.ui.settings.BasePreferencesFragment;
import com.normetia.viewranger.ui.settings.items.StorageListPreference;
import com.normetia.viewranger.ui.utils.SnackBarCompat;

import java.util.List;

public class StorageFoldersPreferencesFragment extends BasePreferencesFragment {
    public static StorageFoldersPreferencesFragment newInstance() {
        Bundle args = new Bundle();
        StorageFoldersPreferencesFragment fragment = new StorageFoldersPreferencesFragment();
        fragment.setArguments(args);
        return fragment;
    }

    public void createPreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(R.xml.preferences_storage_map_folders, null);
        List<VRAppFolder> vrAppFolders = VRAppFolderManager.getInstance().getAllSortedForDisplay();
        PreferenceCategory readCategory = (PreferenceCategory) findPreference("preference_storage_category_read");
        for (VRAppFolder vrAppFolder : vrAppFolders) {
            Preference pref = new Preference(getPreferenceManager().getContext());
            // Title choice: location code 2 gets the SD card string, 1 the internal storage
            // string, and any other code the generic folder string; the path always goes in the
            // summary.
            int ResourcesID = R.string.prefs_storage_folder;
            if (vrAppFolder.getPhysicalLocation() == 2) {
                ResourcesID = R.string.prefs_storage_SDcard;
            }
            if (vrAppFolder.getPhysicalLocation() == 1) {
                ResourcesID = R.string.prefs_storage_internalStorage;
            }
            pref.setTitle(ResourcesID);
            pref.setSummary(vrAppFolder.getPath());
            pref.setIcon(StoragePreferencesFragment.getFolderIcon(getActivity(), vrAppFolder));
            readCategory.addPreference(pref);
        }

        // Maps folder
        StorageListPreference mapPref = (StorageListPreference) findPreference("preference_storage_maps_folder");
        VRAppFolder mainMaps = VRAppFolderManager.getMainMaps();
        // With no main maps folder the picker keeps the title, summary and value from the XML.
        if (mainMaps != null) {
            mapPref.setSummary(mainMaps.getPath());
            mapPref.setValue(mainMaps.getPath());
            mapPref.setTitle(StoragePreferencesFragment.getFolderTitle(getActivity(), mainMaps));
            mapPref.setIcon(StoragePreferencesFragment.getFolderIcon(getActivity(), mainMaps));
        }

        mapPref.setStorageListener(new StorageListPreference.OnStorageSelected() {
            public boolean selected(String path) {
                VRAppFolder vrAppFolder = VRAppFolder.getFromPath(path, false);
                // A path with no known folder is accepted only when it equals the unused SD card
                // path, in which case a folder is created for it; if creation returns null the
                // pick is refused with no message.
                if (vrAppFolder == null) {
                    String unsuedSDCard = VRAppFolderManager.getUnusedSDCardPath();
                    if (unsuedSDCard != null && path.equals(unsuedSDCard)) {
                        vrAppFolder = VRAppFolderManager.createUnusedSDCardFolder();
                        if (vrAppFolder != null) {
                            setFolder(vrAppFolder);
                            return true;
                        }
                        return false;
                    } else {
                        // Any other unknown path shows a generic error and is refused.
                        new SnackBarCompat.Builder(StorageFoldersPreferencesFragment.this.getActivity()).withMessageId(R.string.errorcontent_unknownError).show();
                        return false;
                    }
                } else if (!vrAppFolder.isPrimaryForbidden()) {
                    setFolder(vrAppFolder);
                    return true;
                } else {
                    new SnackBarCompat.Builder(StorageFoldersPreferencesFragment.this.getActivity()).withMessage("Sorry, but you can't select this folder.").show();
                    return false;
                }
            }

            private void setFolder(final VRAppFolder vrAppFolder) {
                // Title and icon change at once, before the slower work runs under the progress
                // dialog.
                mapPref.setTitle(StoragePreferencesFragment.getFolderTitle(StorageFoldersPreferencesFragment.this.getActivity(), vrAppFolder));
                mapPref.setIcon(StoragePreferencesFragment.getFolderIcon(StorageFoldersPreferencesFragment.this.getActivity(), vrAppFolder));
                Runnable changeFolderRunnable = new Runnable() {
                    public void run() {
                        // The uid is stored before reset(true) runs, so the new preference is
                        // already saved when the manager is reset.
                        AppSettings.getInstance().setPreferredMainMapsFolderId(vrAppFolder.getUid());
                        VRAppFolderManager.reset(true);
                    }
                };
                MaterialProgressDialog.runAndShow(StorageFoldersPreferencesFragment.this.getActivity(), changeFolderRunnable, null, null);
            }
        });
    }
}
