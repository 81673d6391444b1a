package com.normetia.viewranger.ui.settings.items;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.ListPreference;

import com.normetia.viewranger.android.R;
import com.normetia.viewranger.storage.VRAppFolder;
import com.normetia.viewranger.storage.VRAppFolderManager;
import com.normetia.viewranger.ui.settings.fragments.StoragePreferencesFragment;
import com.normetia.viewranger.utils.FileUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * List preference designed to choose storage.
 */
public class StorageListPreference extends ListPreference {

    /**
     * Set by setStorageListener. onStorageSelected calls it without a null check, so it must be
     * set before any row is tapped.
     */
    private OnStorageSelected listener;
    /**
     * Read by StorageListPreferenceDialog to decide whether each row also shows the database
     * counts line.
     */
    private boolean showDatabase = false;

    /**
     * Entries are built once, here: app folders that report writable and also pass a write check
     * on disk, then the unused SD card path if there is one. Titles and paths are added in pairs,
     * so entries and entry values share indices.
     */
    public StorageListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);

        List<VRAppFolder> list = VRAppFolderManager.getInstance().getAllSortedForDisplay();

        final ArrayList<String> listItems = new ArrayList<String>();
        final ArrayList<String> values = new ArrayList<String>();

        for (int i = 0; i < list.size(); i++) {
            final VRAppFolder folder = list.get(i);
            if (folder.isWritable() && FileUtils.canWriteToPath(folder.getPath())) {
                String title = StoragePreferencesFragment.getFolderTitle(getContext(), folder);
                listItems.add(title);
                values.add(folder.getPath());
            }
        }
        String sdCardPath = VRAppFolderManager.getUnusedSDCardPath();
        if (sdCardPath != null && FileUtils.canWriteToPath(sdCardPath)) {
            String title = getContext().getString(R.string.prefs_storage_SDcard);
            listItems.add(title);
            values.add(sdCardPath);
        }

        setEntries(listItems.toArray(new String[listItems.size()]));
        setEntryValues(values.toArray(new String[values.size()]));
    }

    /**
     * The value and summary change only when the listener returns true. Otherwise the listener has
     * to update them itself.
     */
    public void onStorageSelected(String path) {
        // send the message back, if callback returns true then continue 'normal' behaviour:
        if (listener.selected(path)) {
            setValue(path);
            setSummary(path);
        }
    }

    public void setStorageListener(OnStorageSelected listener) {
        this.listener = listener;
    }

    public boolean getShowDatabase() {
        return showDatabase;
    }

    public void setShowDatabase(boolean showDatabase) {
        this.showDatabase = showDatabase;
    }

    /**
     * Returning false keeps the chosen path out of shared preferences. setValue then only changes
     * the in-memory value, and the listener owns where it is stored.
     */
    @Override
    protected boolean shouldPersist() {
        return false;
    }

    public interface OnStorageSelected {

        /**
         * Called when storage is selected.
         *
         * @param path String full path to where data should be located
         * @return true if value may be persisted. That is, if it is not 'weird', e.g. it's not empty
         * (and you still want to save, e.g. if in progress). If false then listener must manually
         * update values
         */
        boolean selected(String path);
    }


}
