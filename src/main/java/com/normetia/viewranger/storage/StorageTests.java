/*
 * Checks whether the main default and main maps folders can be written, and if not, warns the user
 * with a dialog that can redirect both folders. getListOfBrokenObjectAndMapsFolders runs its check
 * on the disk scheduler and emits one list of failing folders. A caller passes a non-empty list to
 * showErrorAboutBrokenObjectAndMapsFolders. That method builds the message on the disk scheduler,
 * shows the dialog on the main thread and emits one Boolean for the user's choice.
 */
package com.normetia.viewranger.storage;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Environment;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.normetia.viewranger.android.R;
import com.normetia.viewranger.android.VRApplication;
import com.normetia.viewranger.settings.AppSettings;
import com.normetia.viewranger.ui.utils.VRSchedulers;
import com.normetia.viewranger.utils.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;
import rx.subjects.PublishSubject;

public class StorageTests {
    public static Observable<List<VRAppFolder>> getListOfBrokenObjectAndMapsFolders() {
        // Emits exactly one list of zero to two folders, then completes. An empty list means both
        // folders passed.
        return Observable.create(new Observable.OnSubscribe<List<VRAppFolder>>() {
            @Override
            public void call(Subscriber<? super List<VRAppFolder>> subscriber) {
                VRAppFolder mainObject = VRAppFolderManager.getMainDefault();
                VRAppFolder mainMaps = VRAppFolderManager.getMainMaps();
                List<VRAppFolder> list = new ArrayList<>();

                if (mainObject != null) {
                    // A folder fails if either the File permission check or
                    // FileUtils.canWriteToPath fails, which is the same pair that
                    // isWritableForSure combines.
                    if (!mainObject.isWritable()
                            || !FileUtils.canWriteToPath(mainObject.getPath()))
                        list.add(mainObject);
                }
                // The maps folder is added only when there is no main default folder or its uid
                // differs, so one folder serving both roles is listed at most once.
                if (mainMaps != null) {
                    if (!mainMaps.isWritable()
                            || !FileUtils.canWriteToPath(mainMaps.getPath()))
                        if (mainObject == null || !mainMaps.getUid().equals(mainObject.getUid()))
                            list.add(mainMaps);
                }
                int issues = list.size();
                subscriber.onNext(list);
                subscriber.onCompleted();
            }
        }).subscribeOn(VRSchedulers.disk());
    }

    public static Observable<Boolean> showErrorAboutBrokenObjectAndMapsFolders(final Context context,
                                                                               final List<VRAppFolder> brokenFolders) {
        return Observable.create(new Observable.OnSubscribe<String>() {
            @Override
            public void call(Subscriber<? super String> subscriber) {
                // brokenFolders must hold at least one entry, and only the first two are
                // described. Sizes are FileUtils.folderSize divided by 1,000,000 with an "MB"
                // suffix; for example, 2,345,678 gives "2.35MB" for the first folder.
                String folderPath1Size = String.format("%.2fMB", (float) FileUtils.folderSize(brokenFolders
                        .get(0).getPath()) / 1000000);
                String brokenFolders0 = brokenFolders.get(0).getPath()  + " (" + folderPath1Size + ")";
                if (brokenFolders.size() > 1) {
                    String folderPath2Size = String.format("%2fMB", (float) FileUtils.folderSize(brokenFolders
                            .get(1).getPath()) / 1000000);
                    String brokenFolders1 = brokenFolders.get(1).getPath() + "(" + folderPath2Size + ")";
                    brokenFolders0 += "\n";
                    brokenFolders0 += brokenFolders1;
                }
                String totalSpaceMedia = "-";
                // On KitKat and later, each external files directory adds a line with FileUtils'
                // free-space and media values, each shown as "?" when negative. Older releases
                // keep the "-" placeholder.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    File[] f = VRApplication.getAppContext().getExternalFilesDirs(null);
                    totalSpaceMedia = "";
                    for (File folder : f) {
                        if (folder != null) {
                            long mediaSize = FileUtils.mediaSize(folder.getPath());
                            String m = "?";
                            if (mediaSize >= 0)
                                m = "" + mediaSize;
                            long freeSpace = FileUtils.folderSpaceAvailable(folder.getPath());
                            String f1 = "?";
                            if (freeSpace >= 0)
                                f1 = "" + freeSpace;
                            String label = String.format("%sMB / %sMB", f1, m);
                            totalSpaceMedia += folder.getPath() + " (" + label + ")\n";
                        }
                    }
                }
                subscriber.onNext(VRApplication.getAppContext().getString(R.string.dialog_storage_warning_message, brokenFolders0, totalSpaceMedia));
                subscriber.onCompleted();
            }
        }).subscribeOn(VRSchedulers.disk())
                .observeOn(AndroidSchedulers.mainThread())
                .flatMap(new Func1<String, Observable<Boolean>>() {
                    // This runs after observeOn, so the dialog is built on the main thread as
                    // Android views require. The returned PublishSubject emits only when a button
                    // is pressed, and flatMap subscribes to it at once, so the later value is
                    // received.
                    @Override
                    public Observable<Boolean> call(final String message) {
                        final PublishSubject dialogSubject = PublishSubject.create();
                        MaterialDialog.Builder b = new MaterialDialog.Builder(context);
                        b.title(R.string.dialog_storage_warning_title);
                        // The user cannot dismiss the dialog without a button, but the cancel
                        // listener still emits false if the dialog is cancelled some other way.
                        b.cancelable(false);
                        b.content(message);
                        b.positiveText(R.string.dialog_button_ok);
                        b.neutralText(R.string.dialog_storage_warning_neutral_button);
                        b.onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(MaterialDialog dialog, DialogAction which) {
                                dialog.dismiss();
                                // The positive button changes nothing and emits false.
                                dialogSubject.onNext(false);
                                dialogSubject.onCompleted();
                            }
                        });
                        b.onNeutral(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(MaterialDialog dialog, DialogAction which) {
                                dialog.dismiss();
                                // On KitKat and later, creates a folder at the external storage
                                // root and points both preferred folder ids at it. Older releases
                                // only emit true.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                                    String name = Environment.getExternalStorageDirectory()
                                            .getAbsolutePath() + File.separator + "viewranger";
                                    try {
                                        new File(name).mkdirs();
                                    } catch (Exception e) {
                                    }
                                    // With createIfNotExsists false, this yields a folder only if
                                    // it already holds config/id.ini, so the preferred ids are set
                                    // only then. The folder manager is reset either way.
                                    VRAppFolder f = VRAppFolder.getFromPath(name, false);
                                    if (f != null) {
                                        AppSettings.getInstance().setPreferredMainDefaultFolderId(f.getUid());
                                        AppSettings.getInstance().setPreferredMainMapsFolderId(f.getUid());
                                    }
                                    VRAppFolderManager.reset(true);
                                }
                                // Emits true whether or not the folder could be set up.
                                dialogSubject.onNext(true);
                                dialogSubject.onCompleted();
                            }
                        });
                        b.cancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                dialogSubject.onNext(false);
                                dialogSubject.onCompleted();
                            }
                        });
                        b.show();
                        return dialogSubject;
                    }
                });
    }
}
