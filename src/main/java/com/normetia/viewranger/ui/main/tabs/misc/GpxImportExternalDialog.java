/*
 * Imports a GPX file or a zip archive given as a URI, with progress dialogs, and saves the objects
 * it yields. loadFromUri picks the route by MIME type and then by file name. Archives are copied
 * and extracted by executeCopyTask and getVRBaseObject, and their objects are saved at once. Every
 * other input is copied to a temp file and parsed by doSingleImport, which asks the user before
 * saving. Both routes end in doSaveImport, which persists objects off the main thread. The
 * observables and UI callbacks share the dialog, archive file and progress handler fields.
 */
package com.normetia.viewranger.ui.main.tabs.misc;

import android.app.Activity;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.CursorIndexOutOfBoundsException;
import android.net.Uri;
import android.provider.OpenableColumns;

import com.afollestad.materialdialogs.MaterialDialog;
import com.normetia.viewranger.VRGPXConvertor;
import com.normetia.viewranger.VRProgressHandler;
import com.normetia.viewranger.android.R;
import com.normetia.viewranger.android.VRApplication;
import com.normetia.viewranger.content.VRArchiveExtractor;
import com.normetia.viewranger.content.VRArchiveOrganizer;
import com.normetia.viewranger.overlay.VRBaseObject;
import com.normetia.viewranger.overlay.VRObjectPersistenceController;
import com.normetia.viewranger.ui.dialog.MaterialProgressDialog;
import com.normetia.viewranger.ui.utils.VRSchedulers;
import com.normetia.viewranger.utils.TempStorage;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.xml.sax.InputSource;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class GpxImportExternalDialog {

    /**
     * Progress dialog of the single-file import, kept so dismissDialog can close it before the
     * confirmation or save dialog opens. The archive route's dialog is never stored here.
     */
    private MaterialDialog mCurrentDialog = null;
    /**
     * Assigned in executeCopyTask before the archive observable is subscribed, because the worker
     * passes it to the copy and extract calls to drive the dialog's progress bar.
     */
    private VRProgressHandler progressHandler;
    /**
     * Local copy of the archive, written on the worker thread. The error and cancel handlers read
     * it to delete a partly copied file.
     */
    private File fileToWork = null;
    private Activity mActivity;


    public GpxImportExternalDialog(Activity activity) {
        mActivity = activity;
    }


    /**
     * Returns false only when the resolver cannot open the stream. It returns true after a
     * SecurityException too, once an error dialog with the exception message is shown.
     */
    public boolean loadFromUri(Uri uri) {
        try {
            String mimeType = mActivity.getContentResolver().getType(uri);
            String name = null;
            // Used as the progress maximum when the real size is unknown, which is every case
            // except an existing file-scheme path. Name stays null there, so getVRBaseObject makes
            // up a temp name.
            long length = 1000000L;
            if (uri.getScheme().equals("file")) {
                String path = uri.getPath();
                File file = new File(path);
                if (file.exists()) {
                    length = file.length();
                    name = file.getName();
                }
            }
            // MIME checks run first. Zip goes to the archive route; GPX and text/xml go to the
            // single-file route.
            if (mimeType != null && mimeType.equalsIgnoreCase("application/zip")) {
                InputStream inputStream = mActivity.getContentResolver().openInputStream(uri);
                executeCopyTask(inputStream, name, (int) length);
                return true;
            } else if (mimeType != null && mimeType.equalsIgnoreCase("application/gpx+xml")) {
                doSingleImport(uri);
                return true;
            } else if (mimeType != null && mimeType.equalsIgnoreCase("text/xml")) {

                doSingleImport(uri);
                return true;


            } else if (getZipPath(uri) != null) {
                InputStream inputStream = mActivity.getContentResolver().openInputStream(uri);
                executeCopyTask(inputStream, name, (int) length);
                return true;

            } else {

                // Any other type is still tried as GPX. Parse failures show up later as an error
                // dialog, not as the return value.
                doSingleImport(uri);
            }

        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return false;
        } catch (SecurityException e) {
            MaterialDialog.Builder builder = new MaterialDialog.Builder(mActivity);
            builder.title(R.string.errorcontent_unknownError);
            builder.content(e.getMessage());
            builder.positiveText(R.string.dialog_button_close);
            builder.show();


        }

        return true;
    }

    /**
     * Returns the content display name or the file path when it ends in an accepted extension,
     * else null. Every exception, a null path and an unknown scheme all give null.
     */
    private String getZipPath(Uri uri) {
        String path = uri.getPath();
        if (path == null) return null;
        if (uri.getScheme().equalsIgnoreCase("content")) {
            try {
                Cursor externalCursor = mActivity.getContentResolver().query(uri, null, null, null, null);
                if (externalCursor == null) return null;
                int colindex = externalCursor.getColumnIndex((OpenableColumns.DISPLAY_NAME));
                // The result of moveToFirst is not checked. On an empty cursor or a missing
                // column, getString throws, and the catch below returns null.
                externalCursor.moveToFirst();
                String name = null;
                try {
                    if (externalCursor.getColumnCount() == 0) return null;

                    name = externalCursor.getString(colindex);

                } catch (CursorIndexOutOfBoundsException | IllegalStateException e) {
                    // column not found
                    return null;
                }
                externalCursor.close();

                if (isExtensionZip(name)) {
                    return name;
                }

            } catch (Exception e) {
                return null;
            }

        } else if (uri.getScheme().equalsIgnoreCase("file")) {
            if (isExtensionZip(path)) {
                return path;
            }
        }
        return null;
    }

    /**
     * Lowercases first, so "Trip.ZIP" becomes "trip.zip" and matches the "zip" entry.
     */
    private boolean isExtensionZip(String s) {
        if (s == null) {
            return false;
        }
        s = s.toLowerCase();
        for (String ext : getAcceptableImportFileExtensions()) {
            if (s.endsWith(ext)) {
                return true;
            }
        }
        return false;
    }

    private List<String> getAcceptableImportFileExtensions() {
        List<String> acceptedFileTypes = new ArrayList<>();

        acceptedFileTypes.add("zip");
        return acceptedFileTypes;

    }

    /**
     * Parses on the network scheduler. cache() makes the progress dialog's subscription and the
     * result subscriber below share one parse instead of reading the URI twice.
     */
    private void doSingleImport(Uri list) {
        Vector<VRBaseObject> importList = new Vector<>();

        Observable<Vector<VRBaseObject>> completedImport = Observable.create((Observable.OnSubscribe<Vector<VRBaseObject>>) subscriber -> {
            try {
                // The URI is copied to a local file first. createTempGpxFile returns null on any
                // copy failure.
                VRGPXConvertor.readGPXFile(createTempGpxFile(list), importList, true);
                subscriber.onNext(importList);

            } catch (Exception e) {
                subscriber.onError(e);
            }
            subscriber.onCompleted();
        }).subscribeOn(VRSchedulers.network()).cache();

        // Starts the progress UI for the same cached observable. The dialog is kept so
        // onImportFinished can dismiss it.
        mCurrentDialog = MaterialProgressDialog.runAndShow(mActivity, completedImport,
                mActivity.getString(R.string.importExport_GPXimport_button), "").getDialog();

        completedImport.observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<Vector<VRBaseObject>>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        showDialogafterFinish(mActivity.getString(R.string.errorcontent_unknownError));

                    }

                    @Override
                    public void onNext(Vector<VRBaseObject> vrBaseObjects) {
                        // An empty result means the GPX held nothing importable; a message is
                        // shown instead of a confirmation.
                        if (vrBaseObjects.size() > 0) {

                            onImportFinished(vrBaseObjects);
                        } else {
                            showDialogafterFinish(mActivity.getString(R.string.importExport_nothing_to_import));
                        }

                    }
                });

    }

    /**
     * Skipped when the activity is finishing, so no dialog is built on a dead window. Only the Yes
     * button saves; No just closes.
     */
    private void onImportFinished(Vector<VRBaseObject> list) {
        if (mActivity != null && !mActivity.isFinishing()) {
            dismissDialog();
            MaterialDialog.Builder builder = new MaterialDialog.Builder(mActivity);
            builder.title(R.string.importExport_GPXimport_button);
            builder.content(VRGPXConvertor.buildImportResultMessage(list));
            builder.positiveText(R.string.dialog_button_yes);
            builder.negativeText(R.string.dialog_button_no);
            builder.callback(new MaterialDialog.ButtonCallback() {
                @Override
                public void onPositive(MaterialDialog dialog) {
                    super.onPositive(dialog);
                    doSaveImport(list);
                }

                @Override
                public void onNegative(MaterialDialog dialog) {
                    super.onNegative(dialog);
                }
            });
            builder.show();

        }
    }

    /**
     * Copies the URI's bytes to a new file named "gpx " plus the current milliseconds in the
     * "tempGpx" storage. Any exception is printed and gives null.
     */
    private File createTempGpxFile(Uri list) {
        try {

            TempStorage tempStorage = new TempStorage("tempGpx");

            // InputSource only wraps the resolver stream; getByteStream hands the same stream
            // back.
            InputStream inputStream = new InputSource(mActivity.getContentResolver().openInputStream(list)).getByteStream();

            String name = "gpx " + System.currentTimeMillis();
            FileOutputStream fileOutputStream;
            File outputFile = tempStorage.getInstance().newTempFilewithName(name);


            fileOutputStream = new FileOutputStream(outputFile);

            byte[] buffer = new byte[1024];
            int readBytes;
            // Copies in 1024-byte chunks until read returns 0 or -1.
            while ((readBytes = inputStream.read(buffer)) > 0) {
                fileOutputStream.write(buffer, 0, readBytes);
            }
            inputStream.close();
            fileOutputStream.close();
            return outputFile;
        } catch (Exception exc) {
            exc.printStackTrace();
            return null;
        }
    }


    /**
     * Closes any earlier dialog, then shows a cancelable progress dialog whose maximum is the byte
     * length. The handler moves its bar as the copy and extraction report progress.
     */
    private void executeCopyTask(final InputStream inputStream, final String fileName, final int length) {
        dismissDialog();

        final MaterialProgressDialog mDialog = MaterialProgressDialog.show(
                mActivity, mActivity.getString(R.string.importExport_GPXimport_button), "", false, true, true);
        mDialog.setMax(length);
        progressHandler = new VRProgressHandler(){
            @Override
            public void reportProgress(int current, int range) {
                mDialog.setProgress(current);
            }
        };


        // Results arrive on the main thread. Objects are saved with no confirmation step, and a
        // null result means the copy or extraction produced nothing.
        Subscription sub = getVRBaseObject(inputStream, fileName, length).observeOn(rx.android.schedulers.AndroidSchedulers.mainThread()).subscribe(new Subscriber<Vector<VRBaseObject>>() {
            @Override
            public void onCompleted() {
                mDialog.dismiss();
            }

            @Override
            public void onError(Throwable e) {
                // Removes the partial archive copy so a failed import leaves no file behind.
                if (fileToWork != null){
                    fileToWork.delete();
                }
                mDialog.dismiss();
            }

            @Override
            public void onNext(Vector<VRBaseObject> vrBaseObjects) {
                mDialog.dismiss();
                if (vrBaseObjects != null) {
                    doSaveImport(vrBaseObjects);
                } else {
                    showDialogafterFinish(mActivity.getString(R.string.importExport_nothing_to_import));
                }
            }
        });
        // Cancelling deletes the copy and unsubscribes, so onNext can no longer start a save.
        mDialog.getDialog().setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (fileToWork != null){
                    fileToWork.delete();
                }
                mDialog.dismiss();
                sub.unsubscribe();
            }
        });
    }

    /**
     * Copies the stream to a local archive, then extracts it through the map controller. It emits
     * null when the activity or stream is null or the copy returns no file.
     */
    private Observable<Vector<VRBaseObject>> getVRBaseObject(final InputStream inputStream, final String fileName, final int length) {


        return Observable.create((Observable.OnSubscribe<Vector<VRBaseObject>>) subscriber -> {
            VRApplication app = VRApplication.getApp();
            VRArchiveExtractor.VRFileNameOut out = new VRArchiveExtractor.VRFileNameOut();

            Vector<VRBaseObject> objects = null;
            if (!(mActivity == null) && !(inputStream == null)) {

                // With no name from the URI, the copy is named "temp_" plus the current
                // milliseconds and ".zip".
                String fileNameReal = fileName == null ? "temp_" + System.currentTimeMillis() + ".zip" : fileName;
                fileToWork = VRArchiveOrganizer.copyArchive(
                        inputStream, fileNameReal, length, progressHandler);

                if (fileToWork != null) {
                    // The copy is deleted after extraction only when it really is a zip. Otherwise
                    // it is kept.
                    boolean shouldDeleteAfterwards = VRArchiveExtractor.isZip(fileToWork);
                    objects = VRArchiveExtractor.extractArchive(fileToWork, app.getMapController(), progressHandler, out, shouldDeleteAfterwards, true);
                    if (shouldDeleteAfterwards) {
                        //delete temp archive file after extraction
                        fileToWork.delete();
                    }
                }
            }
            subscriber.onNext(objects);
            subscriber.onCompleted();
        }).subscribeOn(VRSchedulers.network());
    }

    /**
     * Null or empty input returns silently with no dialog. That is why callers show "nothing to
     * import" themselves.
     */
    private void doSaveImport(final Vector<VRBaseObject> result) {
        if ((result == null) || (result.size() == 0)) {
            return;
        }

        dismissDialog();
        //save and close

        Observable<Integer> saveImportProgress = getSaveImportProgress(result);


        // The bar maximum is the object count, but onNext sends zero-based indices. For 3 objects
        // the bar shows 0, 1 and 2, then the completion message replaces it.
        MaterialProgressDialog dialog = MaterialProgressDialog.show(mActivity, R.string.importExport_GPXimport_button, 0, false);
        dialog.setMax(result.size());
        saveImportProgress.subscribeOn(Schedulers.newThread()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Subscriber<Integer>() {
            @Override
            public void onCompleted() {
                dialog.dismiss();
                showDialogafterFinish(mActivity.getString(R.string.importExport_import_complete));

            }

            @Override
            public void onError(Throwable e) {
                dialog.dismiss();
                showDialogafterFinish(mActivity.getString(R.string.errorcontent_unknownError));
            }

            @Override
            public void onNext(Integer i) {
                dialog.setProgress(i);
            }
        });


    }


    /**
     * Saves each object in order and emits its index after each save. cache() keeps a repeat
     * subscription from saving twice.
     */
    private Observable<Integer> getSaveImportProgress(final Vector<VRBaseObject> result) {
        return Observable.create((Observable.OnSubscribe<Integer>) subscriber -> {
            int i = 0;
            for (VRBaseObject object : result) {
                VRObjectPersistenceController.getObjectPersistenceController().saveObject(object, false);
                subscriber.onNext(i);
                i++;
            }
            subscriber.onCompleted();
        }).cache();
    }


    /**
     * Shared end-of-import message dialog with a single close button, used for success, empty
     * results and errors.
     */
    private void showDialogafterFinish(String message) {
        MaterialDialog.Builder dBuilder = new MaterialDialog.Builder(mActivity);
        dBuilder.title(R.string.importExport_GPXexternal);
        dBuilder.content(message);
        dBuilder.positiveText(R.string.dialog_button_close);
        dBuilder.show();
    }

    /**
     * Clears the field before dismissing, so a second call does nothing.
     */
    private void dismissDialog() {
        final MaterialDialog dialog = mCurrentDialog;
        mCurrentDialog = null;
        if (dialog != null) {
            dialog.dismiss();

        }
    }
}
