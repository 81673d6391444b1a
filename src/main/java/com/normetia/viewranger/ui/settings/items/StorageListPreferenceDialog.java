/*
 * Shows a StorageListPreference's folders in a single-choice dialog, each row carrying a title,
 * path, icon and optionally the folder's database counts. onPrepareDialogBuilder casts the
 * preference and builds StorageListAdapter over its entry values. Tapping a row runs onClick and
 * closes the dialog. onClick rechecks that the path is writable and either shows a toast or hands
 * the path to the preference's onStorageSelected, whose listener decides whether the value and
 * summary change.
 */
package com.normetia.viewranger.ui.settings.items;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.preference.ListPreferenceDialogFragment;

import com.normetia.viewranger.android.R;
import com.normetia.viewranger.android.overlay.VRAndroidObjectPersistenceController;
import com.normetia.viewranger.overlay.VRObjectPersistenceController;
import com.normetia.viewranger.storage.VRAppFolder;
import com.normetia.viewranger.storage.VRAppFolderManager;
import com.normetia.viewranger.ui.settings.fragments.StoragePreferencesFragment;
import com.normetia.viewranger.utils.FileUtils;

import java.io.File;

public class StorageListPreferenceDialog extends ListPreferenceDialogFragment {

    /**
     * Index of the current value when the dialog is built (-1 if no entry matches, so no row
     * starts checked), then of the last tapped row.
     */
    private int mClickedDialogEntryIndex;
    private StorageListPreference pref;

    /**
     * The base dialog fragment reads the "key" argument to find the preference that getPreference
     * returns.
     */
    public static StorageListPreferenceDialog newInstance(String key) {
        final StorageListPreferenceDialog fragment = new StorageListPreferenceDialog();
        final Bundle b = new Bundle(1);
        b.putString("key", key);
        fragment.setArguments(b);
        return fragment;
    }

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        // pref is set here, and onClick and the adapter both use it, so this method must run
        // before them.
        pref = (StorageListPreference) getPreference();
        if (pref.getEntries() == null || pref.getEntryValues() == null) {
            throw new IllegalStateException("ListPreference requires an entries array and an entryValues array.");
        }

        mClickedDialogEntryIndex = pref.findIndexOfValue(pref.getValue());

        builder.setSingleChoiceItems(new StorageListAdapter(pref.getEntryValues(), mClickedDialogEntryIndex),
                mClickedDialogEntryIndex,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        mClickedDialogEntryIndex = which;
                        StorageListPreferenceDialog.this.onClick(dialog, which);
                        dialog.dismiss();
                    }
                });
        // Removes the OK button, since a tap on a row both applies the choice and dismisses the
        // dialog.
        builder.setPositiveButton(null, null);
    }

    /**
     * Fills the first three %d markers of prefs_storage_DBcontents in order: with counts 4, 0 and
     * 12, the first becomes 4, the second 0 and the third 12. Returns an empty string if the
     * database path cannot be found. Uses zeros when that file does not exist, so a controller is
     * only opened on an existing file.
     */
    private String getDatabaseString(VRAppFolder folder) {
        String text = getString(R.string.prefs_storage_DBcontents);
        int routes, tracks, wpoints;

        String path;
        try {
            path = VRAppFolderManager.getDatabaseFile(folder);
        } catch (Exception e) {
            return "";
        }

        //we need routes count and tracks count and POI count
        if (new File(path).exists()) {
            VRObjectPersistenceController persistenceController = new VRAndroidObjectPersistenceController(getActivity(), path);
            persistenceController.open();
            routes = persistenceController.getRoutesCount();
            tracks = persistenceController.getTracksCount();
            wpoints = persistenceController.getPOICount();
            persistenceController.close();
        } else {
            routes = 0;
            tracks = 0;
            wpoints = 0;
        }

        text = text.replaceFirst("%d", "" + routes);
        text = text.replaceFirst("%d", "" + tracks);
        text = text.replaceFirst("%d", "" + wpoints);
        return text;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
        // Only indexes inside the entry array are rows; anything else goes to the base class
        // unchanged.
        if (which < 0 || which >= pref.getEntryValues().length) {
            //dialog button, e.g. cancel
            super.onClick(dialogInterface, which);
            return;
        }
        String path = (String) pref.getEntryValues()[which];
        // The path is checked again at tap time, not only when the list was built.
        // onStorageSelected calls its listener without a null check, so setStorageListener must
        // have been called first.
        if (!FileUtils.canWriteToPath(path)) {
            Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.error_folder_not_writable), Toast.LENGTH_SHORT).show();
        } else {
            pref.onStorageSelected(path);
        }
    }

    /**
     * Adapter over the entry values (folder paths). selected is fixed at construction, so the
     * radio marks show the value as it was when the dialog opened.
     */
    class StorageListAdapter extends BaseAdapter {

        private final CharSequence[] locations;
        private int selected = 0;

        public StorageListAdapter(final CharSequence[] locations, int _startSelection) {
            selected = _startSelection;
            this.locations = locations;
        }


        public int getCount() {
            return locations.length;
        }

        public Object getItem(int position) {
            return locations[position];
        }

        public long getItemId(int position) {
            return 0;
        }

        /**
         * Reuses convertView only if it is already a StorageItemView. A path that getFromPath
         * resolves gets the folder's path, its icon, and the counts only when showDatabase is set.
         * An unresolved path shows the raw path, an unchecked radio, no count line and the icon
         * for a null folder.
         */
        public View getView(int position, View convertView, ViewGroup parent) {

            StorageItemView item = null;
            if (convertView != null && convertView instanceof StorageItemView) {
                item = (StorageItemView) convertView;
            }
            if (item == null) {
                item = new StorageItemView(getActivity());
            }

            String path = (String) locations[position];
            VRAppFolder folder = VRAppFolder.getFromPath(path, false);
            if (folder != null) {
                String dbString = getDatabaseString(folder);

                ((RadioButton) item.findViewById(R.id.radio)).setChecked(position == selected);
                ((TextView) item.findViewById(R.id.text1)).setText(pref.getEntries()[position]);
                ((TextView) item.findViewById(R.id.text2)).setText(folder.getPath());

                if (pref.getShowDatabase()) {
                    ((TextView) item.findViewById(R.id.text3)).setText(dbString);
                } else {
                    ((TextView) item.findViewById(R.id.text3)).setVisibility(View.GONE);
                }

                ((ImageView) item.findViewById(R.id.image)).setImageDrawable(StoragePreferencesFragment.getFolderIcon(getActivity(), folder));
            } else {
                ((RadioButton) item.findViewById(R.id.radio)).setChecked(false);
                ((TextView) item.findViewById(R.id.text1)).setText(pref.getEntries()[position]);
                ((TextView) item.findViewById(R.id.text2)).setText(path);
                ((TextView) item.findViewById(R.id.text3)).setVisibility(View.GONE);

                ((ImageView) item.findViewById(R.id.image)).setImageDrawable(StoragePreferencesFragment.getFolderIcon(getActivity(), null));
            }
            return item;
        }
    }
}
