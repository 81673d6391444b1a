package com.normetia.viewranger.ui.dialog.maps;

import android.app.Activity;

import com.afollestad.materialdialogs.MaterialDialog;
import com.normetia.viewranger.android.R;
import com.normetia.viewranger.android.VRApplication;
import com.normetia.viewranger.map.VRMapPart;
import com.normetia.viewranger.map_new.mapinfo.MapInfo;
import com.normetia.viewranger.map_new.mapinfo.SavedOnlineMapInfo;
import com.normetia.viewranger.map_new.mapinfo.SavedOnlineMaps;
import com.normetia.viewranger.network.api.SavedOnlineMapsService;
import com.normetia.viewranger.network.api.models.maps.PremiumMapApiModel;
import com.normetia.viewranger.storage.VRAppFolder;
import com.normetia.viewranger.storage.VRAppFolderManager;
import com.normetia.viewranger.sync.SyncManager;
import com.normetia.viewranger.ui.dialog.MaterialProgressDialog;
import com.normetia.viewranger.ui.utils.SnackBarCompat;
import com.normetia.viewranger.utils.FileUtils;

import java.io.File;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;

/**
 * Static helper that asks the user to confirm and then deletes the map in the way its MapInfo type
 * requires. A map of any type not handled below is left alone and still counts as deleted.
 */
public class DeleteMapDialog {

    /**
     * Shows a dialog stating that the user is about to delete the given map, then does so.
     * Depending on the type of the MapInfo object, synchronizing with other devices or the website
     * may also occur.
     *
     * @param activity The activity that will show dialogs and such
     * @param map Map to delete
     * @param fromAccount If true, the map will be deleted from the user's ViewRanger account in
     *                    addition to on the device. Applicable only to SavedOnlineMapInfo objects.
     * @param runOnDeletion Runnable that will run after the map is deleted. Will run no matter
     *                      what type of map is being deleted. May be null.
     */
    public static void show(final Activity activity, final MapInfo map, final boolean fromAccount,
                            final Runnable runOnDeletion) {
        String mapFilename = map.getName();
        MaterialDialog.Builder builder = new  MaterialDialog.Builder(activity);
        builder.title(fromAccount ? R.string.my_maps_delete_this_map_from_account_alert_text
                : R.string.my_maps_remove_this_map_from_device_alert_text);
        builder.content(mapFilename);
        builder.positiveText(fromAccount ? R.string.my_maps_delete_this_map_from_account_delete_button_text
                : R.string.my_maps_remove_this_map_from_device_remove_button_text);
        builder.negativeText(R.string.dialog_button_cancel);
        builder.callback(new MaterialDialog.ButtonCallback() {
            @Override
            public void onPositive(MaterialDialog op) {
                super.onPositive(op);
                // Stays true for saved online maps and for unhandled map types, so only the
                // VRMapPart and premium branches can report failure.
                boolean success = true;
                if (map instanceof SavedOnlineMapInfo) {
                    // The saved map may need to be deleted and synced
                    SavedOnlineMapInfo somi = (SavedOnlineMapInfo) map;
                    // Delete it from this device
                    // Don't bother waiting if it has never been stored locally.
                    Observable<Boolean> localObservable = somi.getId() == null
                            ? Observable.just(true)
                            : SavedOnlineMaps.getInstance().delete(somi);
                    // Delete it from online if needed
                    Observable<Boolean> onlineObservable = fromAccount && somi.getServerId() != null
                            ? SavedOnlineMapsService.getService().deleteSavedOnlineMap(Long.parseLong(somi.getServerId()))
                            : Observable.just(true);
                    // Synchronize with other devices and execute the cached observables
                    Observable<Boolean> all = onlineObservable
                            .flatMap(new Func1<Boolean, Observable<Boolean>>() {
                                @Override
                                public Observable<Boolean> call(Boolean b) {
                                    // Regardless, sync with other devices
                                    SyncManager.syncModules(1);
                                    // Local deletion is subscribed only after the online call
                                    // emits, so an online error skips both the sync and the local
                                    // delete. The sync runs once for each item the online call
                                    // emits.
                                    return localObservable;
                                }
                            })
                            .cache();
                    // Call the result method at the end of the observables, if a method was given
                    if (runOnDeletion != null) {
                        // cache() lets this subscriber and the progress dialog share one run, so
                        // the deletes and sync are not repeated for each subscription.
                        all.observeOn(AndroidSchedulers.mainThread())
                                .subscribe(new Subscriber<Boolean>() {
                                    @Override
                                    public void onCompleted() {
                                        runOnDeletion.run();
                                    }

                                    // Errors are swallowed here, so runOnDeletion runs only when
                                    // the whole chain completes.
                                    @Override
                                    public void onError(Throwable e) {}

                                    @Override
                                    public void onNext(Boolean aBoolean) {}
                                });
                    }
                    // Show the progress and wait until all observables are executed
                    MaterialProgressDialog.runAndShow(activity, all, null, null);
                } else if (map instanceof VRMapPart) {
                    // Downloaded files just need to be deleted
                    success = VRApplication.getApp().getMapController().deleteMap((VRMapPart) map);
                } else if (map instanceof PremiumMapApiModel.AvailableMapInfo) {
                    PremiumMapApiModel.AvailableMapInfo premiumMap = (PremiumMapApiModel.AvailableMapInfo) map;
                    if (premiumMap.getLocalFileName() != null) {
                        // Delete from local storage and tell the model that it's no longer there
                        success = VRApplication.getApp().getMapController().deleteMap(
                                premiumMap.getLocalFileName());
                        if (success)
                        {
                            // Clear the name only after a successful delete, so the model still
                            // points at a file that could not be removed.
                            premiumMap.setLocalFileName(null);
                        }
                    } else {
                        // No local file to delete
                        success = false;
                    }
                }
                if (success) {
                    if (runOnDeletion != null && !(map instanceof SavedOnlineMapInfo)) {
                        runOnDeletion.run();
                    }
                } else {
                    // Show an appropriate error message
                    boolean showError = true;
                    // Only VRMapPart maps get the write-protected message. Every other failure
                    // falls through to the generic message.
                    if (map instanceof VRMapPart) {
                        VRAppFolder folderTarget = VRAppFolderManager.getInstance().getFolderByPath(((VRMapPart) map).getFilename());
                        File fileTarget = new File(((VRMapPart) map).getFilename());
                        // && binds tighter than ||: write-protected means an existing file that
                        // can't be written, or a known app folder whose path can't be written.
                        if (fileTarget.exists() && !fileTarget.canWrite() || (folderTarget != null && !FileUtils.canWriteToPath(folderTarget.getPath()))) {
                            SnackBarCompat.Builder builder = new SnackBarCompat.Builder(activity);
                            builder.withMessageId(R.string.my_maps_delete_map_failed_writeprotected);
                            builder.show();
                            showError = false;
                        }
                    }
                    if (showError) {
                        SnackBarCompat.Builder builder = new SnackBarCompat.Builder(activity);
                        builder.withMessageId(R.string.my_maps_delete_map_failed);
                        builder.show();
                    }
                }
            }
        });
        builder.show();
    }
}
