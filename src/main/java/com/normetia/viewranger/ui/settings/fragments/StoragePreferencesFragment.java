/*
 * Builds the storage settings screen, showing where the main default folder and the maps folder
 * live and letting the user pick a new default folder. updatePreferences inflates the screen,
 * keeps a permission row only while write-storage access is missing on API 23 and up, and fills
 * both folder rows from VRAppFolderManager. A chosen path goes through the listener's selected
 * method, which resolves or creates a VRAppFolder, refuses forbidden ones and asks for
 * confirmation before setFolder saves it. After a permission request the folders are rescanned,
 * maps reloaded and the screen rebuilt, while activityResult refreshes the two rows in place.
 */
package com.normetia.viewranger.ui.settings.fragments;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.preference.Preference;

import com.afollestad.materialdialogs.AlertDialogWrapper;
import com.normetia.viewranger.android.R;
import com.normetia.viewranger.android.VRApplication;
import com.normetia.viewranger.settings.AppSettings;
import com.normetia.viewranger.storage.VRAppFolder;
import com.normetia.viewranger.storage.VRAppFolderManager;
import com.normetia.viewranger.ui.dialog.FeatureNeedsPermissionDialog;
import com.normetia.viewranger.ui.settings.BasePreferencesFragment;
import com.normetia.viewranger.ui.settings.items.StorageListPreference;
import com.normetia.viewranger.ui.utils.SnackBarCompat;
import com.normetia.viewranger.utilsandroid.VRLogger;

public class StoragePreferencesFragment extends BasePreferencesFragment {

    /**
     * Both rows are assigned in updatePreferences and read again by the selection listener and
     * activityResult, so activityResult relies on an earlier updatePreferences call having set
     * them.
     */
    private StorageListPreference defaultPref;
    private Preference mapPref;

    /**
     * The arguments Bundle is empty and nothing in this class reads it.
     */
    public static StoragePreferencesFragment newInstance() {

        Bundle bundle = new Bundle();

        StoragePreferencesFragment fragment = new StoragePreferencesFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void createPreferences(Bundle savedInstanceState, String rootKey){
        updatePreferences();
    }

    private void updatePreferences(){
        // A null root key inflates the whole XML hierarchy and replaces any previous one, so each
        // later call rebuilds the screen and its listeners from scratch.
        setPreferencesFromResource(R.xml.preferences_storage, null);

        boolean permissionGranted = ContextCompat.checkSelfPermission(getActivity(),
                Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        // Runtime permissions only exist from API 23, so below that, or once access is granted,
        // the permission row is removed instead of wired up.
        if(Build.VERSION.SDK_INT >= 23 && !permissionGranted){
            Preference permissionPref = findPreference("preference_storage_allow_permission");
            permissionPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    askForStoragePermissionAndRescanDirectories(getActivity());
                    // Returning false leaves the click unconsumed; the request and rescan run
                    // through the dialog helper.
                    return false;
                }
            });
        }else removePreference("preference_storage_allow_permission");

        defaultPref = (StorageListPreference)findPreference("preference_storage_default_folder");
        mapPref = findPreference("preference_storage_maps_folder");
        VRAppFolder defaultFolder = VRAppFolderManager.getMainDefault();
        VRAppFolder mapFolder = VRAppFolderManager.getMainMaps();

        // getFolderIcon accepts null and falls back to the generic folder icon, so both rows get
        // an icon even when a folder is missing.
        defaultPref.setIcon(getFolderIcon(getActivity(), defaultFolder));
        mapPref.setIcon(getFolderIcon(getActivity(), mapFolder));

        // The maps path is written into the default row's value first and overwritten just below
        // when a default folder exists, so that row shows the maps path only when getMainDefault
        // returns null.
        if(mapFolder != null){
            mapPref.setSummary(mapFolder.getPath());
            defaultPref.setValue(mapFolder.getPath());
        }

        if(defaultFolder != null){
            defaultPref.setValue(defaultFolder.getPath());
            defaultPref.setSummary(defaultFolder.getPath());
        }

        defaultPref.setShowDatabase(true);
        defaultPref.setStorageListener(new StorageListPreference.OnStorageSelected() {
            // Stores the folder's uid as the preferred main default, resets the folder manager so
            // the choice takes effect, then updates the row's value, summary and icon directly
            // without re-inflating the screen.
            private void setFolder(VRAppFolder folder){
                AppSettings.getInstance().setPreferredMainDefaultFolderId(folder.getUid());
                VRAppFolderManager.reset(true);
                VRAppFolderManager.guessPhysicalLocation(folder);

                defaultPref.setValue(folder.getPath());
                defaultPref.setSummary(folder.getPath());
                defaultPref.setIcon(getFolderIcon(getActivity(), folder));
            }

            // Shows the SD card warning; OK applies the folder through setFolder and Cancel closes
            // the dialog with no change.
            private void alertSlowFolder(final VRAppFolder folder){
                AlertDialogWrapper.Builder dialog = new AlertDialogWrapper.Builder(getActivity());
                dialog.setMessage(R.string.prefs_storage_selectSD_warning);
                dialog.setPositiveButton(R.string.dialog_button_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        setFolder(folder);
                    }
                });
                dialog.setNegativeButton(R.string.dialog_button_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                dialog.show();
            }

            // Same flow as alertSlowFolder but with the internal-storage warning, used for every
            // allowed folder not located on the SD card.
            private void alertWarning(final VRAppFolder folder){
                AlertDialogWrapper.Builder dialog = new AlertDialogWrapper.Builder(getActivity());
                dialog.setMessage(R.string.prefs_storage_selectInternal_warning);
                dialog.setPositiveButton(R.string.dialog_button_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        setFolder(folder);
                    }
                });
                dialog.setNegativeButton(R.string.dialog_button_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                dialog.show();
            }

            // An unknown path is accepted only when it equals the unused SD card path, in which
            // case a folder is created for it; any other unknown path, or a failed creation, shows
            // a generic error. Forbidden folders are refused, and every accepted folder needs
            // confirmation in a dialog. Returns false on every branch, since the row only changes
            // once setFolder runs after OK.
            public boolean selected (String path){
                VRAppFolder newFolder = VRAppFolder.getFromPath(path, false);
                if(newFolder == null){
                    String unusedPath = VRAppFolderManager.getUnusedSDCardPath();
                    // getUnusedSDCardPath may return null, so it is checked before comparing it
                    // with the chosen path.
                    if(unusedPath != null && path.equals(unusedPath)){
                        VRAppFolder createdFolder = VRAppFolderManager.createUnusedSDCardFolder();
                        if(createdFolder != null)
                            alertSlowFolder(createdFolder);
                        else{
                            SnackBarCompat.Builder builder = new SnackBarCompat.Builder(getActivity())
                                    .withMessageId(R.string.errorcontent_unknownError);
                            builder.show();
                        }
                    }else{
                        SnackBarCompat.Builder builder = new SnackBarCompat.Builder(getActivity())
                                .withMessageId(R.string.errorcontent_unknownError);
                        builder.show();
                    }

                }else if(newFolder.isPrimaryForbidden()){
                    SnackBarCompat.Builder builder = new SnackBarCompat.Builder(getActivity())
                            .withMessage("Sorry, but you can't select this folder.");
                    builder.show();
                }
                // 2 = SD card
                else if(newFolder.getPhysicalLocation() == 2) alertSlowFolder(newFolder);
                else alertWarning(newFolder);
                return false;
            }
        });
    }

    @Override
    protected void activityResult (int requestCode, int resultCode, Intent data){
        VRAppFolder defaultFolder = VRAppFolderManager.getMainDefault();
        VRAppFolder mapFolder = VRAppFolderManager.getMainMaps();

        defaultPref.setIcon(getFolderIcon(getActivity(), defaultFolder));
        mapPref.setIcon(getFolderIcon(getActivity(), mapFolder));

        if(mapFolder != null){
            mapPref.setSummary(mapFolder.getPath());
            defaultPref.setValue(mapFolder.getPath());
        }

        if(defaultFolder != null){
            defaultPref.setValue(defaultFolder.getPath());
            defaultPref.setSummary(defaultFolder.getPath());
        }
    }

    /**
     * Physical location 2 maps to the SD card label, 1 to internal storage and any other value to
     * the generic folder label; unlike getFolderIcon this dereferences vrFolder, so it must not be
     * null.
     */
    public static String getFolderTitle(Context context, VRAppFolder vrFolder){
        int folderName = R.string.prefs_storage_folder;
        if(vrFolder.getPhysicalLocation() == 2)
            folderName = R.string.prefs_storage_SDcard;
        if(vrFolder.getPhysicalLocation() == 1)
            folderName = R.string.prefs_storage_internalStorage;
        return context.getString(folderName);
    }

    /**
     * Same location mapping as getFolderTitle but for the icon; a null folder or an unmatched
     * location keeps the generic folder icon.
     */
    public static Drawable getFolderIcon(Context context, VRAppFolder folder){
        int iconID = R.drawable.ic_folder;
        if(folder != null){
            if(folder.getPhysicalLocation() == 2)
                iconID = R.drawable.ic_storage_card;
            if(folder.getPhysicalLocation() == 1)
                iconID = R.drawable.ic_storage_phone;
        }
        return ContextCompat.getDrawable(context, iconID);
    }

    private void askForStoragePermissionAndRescanDirectories(final Activity context) {
        // The folder count is taken before the request so the grant callback can report how many
        // folders the rescan added, e.g. 3 before and 5 after gives a toast with "2" put in place
        // of "%@".
        final long count = VRAppFolderManager.getInstance().getAll().size();
        FeatureNeedsPermissionDialog.showOrRun(
                context,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new Runnable() {
                    @Override
                    public void run() {
                        // re-read all directory structure. This means adding possibly new
                        // previously unreachable directories, etc...
                        VRAppFolderManager.reset(true);
                        // Show message how many folders we found
                        long newCount = VRAppFolderManager.getInstance().getAll().size();
                        // The toast appears only when the rescan found more folders and the
                        // activity is not closing.
                        if (newCount > count && !context.isFinishing()) {
                            Toast.makeText(
                                    context,
                                    context.getString(R.string.prefs_storage_found_more)
                                            .replace("%@", "" + (newCount - count)),
                                    Toast.LENGTH_SHORT
                            ).show();
                        }

                        VRLogger.logd(
                                "Android11",
                                "StoragePreferencesFragment.askForStoragePermissionAndRescanDirectories - VRfolders detected count " + newCount
                        );

                        for (VRAppFolder folder :  VRAppFolderManager.getInstance().getAll()) {
                            VRLogger.logd(
                                    "Android11",
                                    "StoragePreferencesFragment.askForStoragePermissionAndRescanDirectories - VRfolder path " + folder.getPath()
                            );
                        }

                        // Recalculate map list etc.
                        VRApplication.getApp().getMapController().reloadMaps();
                        // Rebuilding the screen drops the permission row once access is granted
                        // and shows the rescanned folders.
                        updatePreferences();
                    }
                },
                new Runnable() {
                    @Override
                    public void run() {
                        // request cancelled/failed/denied. Rescan folders anyway
                        VRAppFolderManager.reset(true);
                        updatePreferences();
                    }
                },
                0,
                true
        );
    }
}
