/*
 * Runs GPX import and export through a chain of dialogs shown on the host activity. The menu leads
 * to three paths. One picks a file found in the app folders, parses it on a worker thread, then
 * saves its objects once the user confirms. One hands any document chosen in the system picker to
 * GpxImportExternalDialog. One exports every object, either to a typed filename below SDK 19 or to
 * a document URI from ACTION_CREATE_DOCUMENT. The dialogs set the export fields before a worker
 * thread reads them, and mCurrentDialog holds the single dialog that each start and finish step
 * dismisses before showing the next; worker threads make every UI change through runOnUiThread.
 */
package com.normetia.viewranger.ui.main.tabs.misc;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.normetia.viewranger.VRGPXConvertor;
import com.normetia.viewranger.android.R;
import com.normetia.viewranger.android.overlay.VRGPXDialogs;
import com.normetia.viewranger.overlay.VRBaseObject;
import com.normetia.viewranger.overlay.VRObjectEditor;
import com.normetia.viewranger.overlay.VRObjectPersistenceController;
import com.normetia.viewranger.overlay.VRRecordTrackController;
import com.normetia.viewranger.overlay.VRRecordTrackControllerKeeper;
import com.normetia.viewranger.overlay.VRTrack;
import com.normetia.viewranger.storage.VRAppFolder;
import com.normetia.viewranger.storage.VRAppFolderManager;
import com.normetia.viewranger.ui.BaseActivity;
import com.normetia.viewranger.ui.dialog.MaterialProgressDialog;
import com.normetia.viewranger.utils.TempStorage;
import com.normetia.viewranger.utilsandroid.VRLogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.channels.FileChannel;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

public class GpxImportExportDialogs {
    /**
     * The activity is used for every dialog and string lookup; the picker paths cast it to
     * BaseActivity to use its handler-based startActivityForResult, so any other Activity subclass
     * fails with a ClassCastException there.
     */
    public GpxImportExportDialogs(Activity context) {
        mContext = context;
    }

    /**
     * Holds the dialog that dismissDialog closes: the list dialogs, the filename dialog and the
     * progress dialogs each replace it when shown.
     */
    MaterialDialog mCurrentDialog = null;
    Activity mContext;

    private boolean mExportVisibleOnly = false;    // Honoured for group exports only
    private boolean mExportGroup = false;        // If true, all objects are exported instead of mExportObject
    /**
     * Read only by the filename dialog's positive button; showExportFilenameDialog(VRBaseObject)
     * and exportGpxIntoDownloads set it, and both also clear mExportGroup.
     */
    private VRBaseObject mExportObject = null;    // the object to export (has no effect if mExportGroup=true)

    public void showImportExportMenu()    // import/export
    {
        MaterialDialog.Builder b = new MaterialDialog.Builder(mContext);
        b.title(R.string.importExport_GPXtitle);
        // The order of these three items fixes the indexes 0, 1 and 2 used by the switch below.
        b.items(new String[]{mContext.getString(R.string.importExport_GPXimport_button), mContext.getString(R.string.importExport_GPXexternal), mContext.getString(R.string.importExport_GPXexport_button)});
        b.negativeText(R.string.dialog_button_cancel);
        b.itemsCallback(new MaterialDialog.ListCallback() {
            @Override
            public void onSelection(MaterialDialog dialog, View itemView, int which, CharSequence text) {
                // Any index outside 0 to 2 matches no case and does nothing.
                switch (which) {
                    case 0:
                        GpxImportExportDialogs.this.showImportOptionsDialog();
                        break;
                    case 1:
                        GpxImportExportDialogs.this.showFileChooser();
                        break;
                    case 2:
                        GpxImportExportDialogs.this.showExportOptionsDialogAllObjects();
                        break;
                }
            }
        });
        b.show();
    }

    private void showFileChooser() {
        // Let the user pick any openable file
        Intent target = new Intent(Intent.ACTION_GET_CONTENT);
        // The wildcard type lets the user pick a file of any type, so nothing here checks that the
        // content is GPX before GpxImportExternalDialog loads it.
        target.setType("*/*");
        target.addCategory(Intent.CATEGORY_OPENABLE);
        try {
            Intent intent = Intent.createChooser(
                    target, mContext.getString(R.string.importExport_import_select_file));
            if (intent != null)
                ((BaseActivity) mContext).startActivityForResult(intent, new BaseActivity.VRActivityResultHandler() {
                    @Override
                    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
                        if (resultCode == Activity.RESULT_OK) {
                            Uri fileuri = data.getData();
                            if (fileuri != null) {
                                GpxImportExternalDialog dialog = new GpxImportExternalDialog(mContext);
                                dialog.loadFromUri(fileuri);
                                return true;
                            }
                        }
                        return false;
                    }
                });
        } catch (ActivityNotFoundException ex) {
            // Reached only when no activity can handle the chooser intent.
            Toast.makeText(mContext, mContext.getString(R.string.error_no_app), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Lists the absolute paths of matching files found by the app folder manager, one search per
     * accepted extension, skipping the subpaths excluded for GPX import; each extension gets a
     * leading dot, so "gpx" is searched as ".gpx". With no matches the dialog shows an empty list.
     */
    private void showImportOptionsDialog() {
        List<String> extensions = VRGPXConvertor.getAcceptableImportFileExtensions(false);
        List<String> files = new ArrayList<>();
        for (String extension : extensions) {
            File[] fileArray = VRAppFolderManager.getInstance(mContext).findAllFilesOfType("." + extension, VRAppFolder.subpathsToExcludeForGPXImport());
            // The folder search may return null, which simply adds no paths for that extension.
            if (fileArray != null)
                for (File f : fileArray) {
                    files.add(f.getAbsolutePath());
                }
        }

        // Copied into a final array so the anonymous callback can index it; item position which
        // maps to options[which] because both keep the order of files.
        final String[] options = new String[files.size()];
        for (int i = 0; i < files.size(); i++)
            options[i] = files.get(i);

        MaterialDialog.Builder b = new MaterialDialog.Builder(mContext);
        b.title(R.string.importExport_GPXimport_button);
        b.negativeText(R.string.dialog_button_cancel);
        b.items(options);
        b.itemsCallback(new MaterialDialog.ListCallback() {
            @Override
            public void onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
                // Guards against an index past the array before starting the import.
                if (which < options.length) {
                    GpxImportExportDialogs.this.doSingleImport(options[which]);
                }
                dialog.dismiss();
            }
        });
        mCurrentDialog = b.show();
    }

    /**
     * Parses on a worker thread so file reading stays off the UI thread. onImportStart posts a
     * progress dialog, readGPXFile fills importList, and only then does onImportFinished hand the
     * filled list to the UI thread.
     */
    private void doSingleImport(final String path) {
        new Thread() {
            @Override
            public void run() {
                GpxImportExportDialogs.this.onImportStart();

                Vector<VRBaseObject> importList = new Vector<VRBaseObject>();
                VRGPXConvertor.readGPXFile(new File(path), importList, true);

                GpxImportExportDialogs.this.onImportFinished(importList);
            }
        }.start();
    }

    /**
     * Skips everything if the activity is finishing, so no dialog is shown on a closing window.
     * Otherwise it replaces the progress dialog with a summary built from the parsed list and a
     * Yes/No question; only Yes leads to doSaveImport.
     */
    private void onImportFinished(final Vector<VRBaseObject> importList) {
        mContext.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mContext.isFinishing() == false) {
                    GpxImportExportDialogs.this.dismissDialog();

                    MaterialDialog.Builder b = new MaterialDialog.Builder(mContext);
                    b.title(R.string.importExport_GPXimport_button);
                    b.content(VRGPXConvertor.buildImportResultMessage(importList));
                    b.positiveText(R.string.dialog_button_yes);
                    b.negativeText(R.string.dialog_button_no);
                    b.callback(new MaterialDialog.ButtonCallback() {
                        @Override
                        public void onPositive(MaterialDialog dialog) {
                            super.onPositive(dialog);
                            doSaveImport(importList);
                        }

                        @Override
                        public void onNegative(MaterialDialog dialog) {
                            super.onNegative(dialog);
                        }
                    });
                    b.show();
                }
            }
        });
    }

    /**
     * A null or empty list returns before any progress dialog is created. Otherwise a determinate
     * progress dialog is sized to the list, and a worker thread saves the objects one by one,
     * reporting after each save.
     */
    private void doSaveImport(final Vector<VRBaseObject> importList) {
        if (importList == null || importList.size() == 0) {
            // Do nothing if there are no objects to import.
            return;
        }

        final MaterialProgressDialog dialog = MaterialProgressDialog.show(mContext, R.string.importExport_GPXimport_button, 0, false);
        dialog.setMax(importList.size());

        new Thread() {
            public void run() {
                int count = 0;
                for (VRBaseObject object : importList) {
                    VRObjectPersistenceController.getObjectPersistenceController().saveObject(object, false);

                    // count changes on every pass, so its current value is copied to a final local
                    // for the runnable, which runs later on the UI thread.
                    final int progress = count;
                    mContext.runOnUiThread(new Runnable() {
                        public void run() {
                            dialog.setProgress(progress);
                        }
                    });
                    ++count;
                }

                // Dismiss dialog with alittle bit of a delay
                try {
                    // Holds the finished dialog on screen for 300 ms; if the sleep is interrupted
                    // the exception is ignored and the dismissal below still runs.
                    sleep(300);
                } catch (Exception e) {
                }

                mContext.runOnUiThread(new Runnable() {
                    public void run() {
                        dialog.dismiss();
                    }
                });
            }
        }.start();
    }

    /**
     * Runs on the UI thread because the worker calls it. It closes whatever dialog is current and
     * stores the progress dialog's underlying MaterialDialog in mCurrentDialog, so the
     * dismissDialog call in onImportFinished closes it.
     */
    private void onImportStart() {
        mContext.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dismissDialog();
                mCurrentDialog = MaterialProgressDialog.show(mContext, R.string.importExport_GPXimport_button, 0, true).getDialog();
            }
        });
    }

    /**
     * Offers two export scopes: index 0 exports all objects and index 1 only visible ones. A
     * choice sets mExportVisibleOnly and mExportGroup before the next dialog reads them.
     */
    private void showExportOptionsDialogAllObjects() {
        int resIds4[] = {R.string.importExport_export, R.string.importExport_exportVisible};
        final String options[] = new String[resIds4.length];
        for (int i = 0; i < options.length; ++i)
            options[i] = mContext.getString(resIds4[i]);

        MaterialDialog.Builder b = new MaterialDialog.Builder(mContext);
        b.title(R.string.importExport_GPXexport_popup_title);
        b.items(options);
        b.negativeText(R.string.dialog_button_cancel);

        b.itemsCallback(new MaterialDialog.ListCallback() {
            @Override
            public void onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
                boolean didChoose = true;
                switch (which) {
                    case 0:
                        mExportVisibleOnly = false;
                        break;
                    case 1:
                        mExportVisibleOnly = true;
                        break;
                    default:
                        didChoose = false;
                }

                if (didChoose) {
                    mExportGroup = true;
                    // ACTION_CREATE_DOCUMENT exists only from API 19, so older devices type a
                    // filename instead of using the system document picker.
                    if (android.os.Build.VERSION.SDK_INT < 19) {
                        showExportFilenameDialog();
                    } else {

                        showDownloadsFolder(null, true);
                    }
                }

                dialog.dismiss();
            }
        });

        mCurrentDialog = b.show();
    }

    /**
     * Public so a caller can export one object (group false) as well as the group path (object
     * null, group true). The suggested title is the object's name plus ".gpx", or a year-month-day
     * name when there is no object or no name.
     */
    public void showDownloadsFolder(final VRBaseObject object, final boolean group) {
        Intent intent;


        intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("application/gpx");

        if (object == null || object.getName() == null) {
            Calendar now = Calendar.getInstance();
            now.setTimeInMillis(System.currentTimeMillis());
            // UK symbols keep the digits ASCII whatever the device locale; the "00" pattern pads
            // to two digits, so Calendar's zero-based month index 2 becomes "03" after the +1, and
            // day 5 becomes "05".
            DecimalFormat df = new DecimalFormat("00", new DecimalFormatSymbols(Locale.UK));
            String year = String.valueOf(now.get(Calendar.YEAR));
            String month = df.format(now.get(Calendar.MONTH) + 1);
            String day = df.format(now.get(Calendar.DAY_OF_MONTH));
            String date = year + month + day + ".gpx";

            intent.putExtra(Intent.EXTRA_TITLE, date);
        } else {
            intent.putExtra(Intent.EXTRA_TITLE, object.getName() + ".gpx");
        }


        try {
            // The initial-location extra exists only from Android O, hence the version check.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                intent.putExtra(
                        DocumentsContract.EXTRA_INITIAL_URI,
                        MediaStore.Downloads.DISPLAY_NAME);
            }
            ((BaseActivity) mContext).startActivityForResult(intent, new BaseActivity.VRActivityResultHandler() {
                @Override
                public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
                    if (resultCode == Activity.RESULT_OK) {
                        Uri fileuri = data.getData();
                        if (fileuri != null) {
                            VRLogger.logd("Android11", "GPXImportExportDialogs.showDownloadsFolder - user selected uri " + fileuri.toString());
                            exportGpxIntoDownloads(object,fileuri, group);
                            return true;
                        }
                    }
                    return false;
                }
            });
        } catch (ActivityNotFoundException e) {
            // Shown when no activity can create the document; the exception is also logged.
            Toast.makeText(mContext, mContext.getString(R.string.errorcontent_unknownError), Toast.LENGTH_SHORT).show();
            VRLogger.logd("Android11", "GPXImportExportDialogs.showDownloadsFolder - ActivityNotFoundException "   + e.toString());
        }


    }

    /**
     * The parameter shares the field's name, so this.mExportObject is the field. The group flag
     * from the picker, not mExportGroup, picks the branch. A group export includes points of
     * interest, routes and tracks, filtered by the mExportVisibleOnly that the options dialog set.
     */
    private void exportGpxIntoDownloads(VRBaseObject mExportObject, Uri fileuri, boolean group) {
        mExportGroup = false;
        this.mExportObject = mExportObject;

        if (group) {
            doGroupExport(null,
                    true,
                    true,
                    true,
                    mExportVisibleOnly, fileuri);
        } else {
            doSingleExport(null, mExportObject, fileuri);
        }
    }

    /**
     * Entry point for exporting one object under a typed filename; the state must be set before
     * the dialog appears because its positive button reads these fields.
     */
    public void showExportFilenameDialog(VRBaseObject objectToExport) {
        mExportGroup = false;
        this.mExportObject = objectToExport;
        showExportFilenameDialog();
    }

    /**
     * Pre-fills a default name, and the typed text is passed unchanged as the File path. On OK,
     * mExportGroup decides between group and single export; the export starts its own thread
     * before this dialog is dismissed.
     */
    private void showExportFilenameDialog() {
        MaterialDialog.Builder b = new MaterialDialog.Builder(mContext);
        View layout = LayoutInflater.from(mContext).inflate(R.layout.dialog_textinput, null, false);
        final EditText textInputView = (EditText) layout.findViewById(R.id.edittext);
        textInputView.setText(VRGPXConvertor.createDefaultFileName());
        b.title(R.string.importExport_GPXexport_popup_title);
        b.customView(layout, false);
        b.positiveText(R.string.dialog_button_ok);
        b.negativeText(R.string.dialog_button_cancel);
        b.callback(new MaterialDialog.ButtonCallback() {
            @Override
            public void onPositive(MaterialDialog dialog) {
                if (mExportGroup)
                    doGroupExport(textInputView.getText().toString(), true, true, true, mExportVisibleOnly, null);
                else
                    doSingleExport(textInputView.getText().toString(), mExportObject, null);

                GpxImportExportDialogs.this.dismissDialog();
                super.onPositive(dialog);
            }
        });

        mCurrentDialog = b.show();
    }

    /**
     * Wraps the single object in a set because the writer takes a collection. A filename takes
     * precedence over a URI; with neither, didOk stays false and the user sees the failure toast.
     */
    private void doSingleExport(final String filename, final VRBaseObject object, final Uri fileuri) {
        new Thread() {
            @Override
            public void run() {
                GpxImportExportDialogs.this.onExportStart();
                HashSet<VRBaseObject> objectsToExport = new HashSet<VRBaseObject>(2, 1.0f);
                objectsToExport.add(object);
                boolean didOk = false;
                File file = null ;

                if (filename != null) {
                    file = new File(filename);
                    didOk = VRGPXConvertor.writeGPXFile(file, objectsToExport, true);
                } else if (fileuri != null) {
                    didOk = VRGPXConvertor.writeGpxFile(mContext, fileuri, objectsToExport, true);
                }

                // Physical location 2: the file is copied to temp storage before being offered
                if(didOk && VRAppFolderManager.getMainGPX().getPhysicalLocation() == 2 &&file != null)
                {
                    // A copy is made only when a File was written. If copying fails,
                    // createTempGpxFile returns null, so result true arrives with no filename and
                    // no URI, and onExportFinished still shows the failure toast.
                    String filePath = createTempGpxFile(file);
                    GpxImportExportDialogs.this.onExportFinished(true,filePath, null);
                }
                else
                    GpxImportExportDialogs.this.onExportFinished(didOk,filename, fileuri);
            }
        }.start();
    }

    /**
     * Gathers objects by the flags through VRObjectEditor.getObjects, adds the track being
     * recorded, then writes to the filename or else the URI, as in doSingleExport.
     */
    private void doGroupExport(final String filename,
                               final boolean includePointsOfInterest,
                               final boolean includeRoutes,
                               final boolean includeTracks,
                               final boolean visibleOnly,
                               final Uri fileuri) {
        new Thread() {
            @Override
            public void run() {
                GpxImportExportDialogs.this.onExportStart();
                HashSet<VRBaseObject> exportList = new HashSet<VRBaseObject>();
                VRObjectEditor.getObjects(exportList, includeRoutes, includeTracks, includePointsOfInterest, visibleOnly);

                // Add in the record track when tracks are included
                if (includeTracks || (includePointsOfInterest && includeRoutes && includeTracks)) {
                    VRRecordTrackController recordTrackController = VRRecordTrackControllerKeeper.getInstance();
                    // Either the controller or its track may be absent, and then no record track
                    // is added.
                    if (recordTrackController != null) {
                        VRTrack track = recordTrackController.getRecordTrack();
                        if (track != null)
                            exportList.add(track);
                    }
                }

                File file = null ;
                boolean success = false ;
                if (filename != null) {
                    file = new File(filename);
                    success = VRGPXConvertor.writeGPXFile(file, exportList, true);
                }
                else if(fileuri != null)
                {
                    success = VRGPXConvertor.writeGpxFile(mContext, fileuri, exportList, true);
                }

                // Same temp-copy rule as the single export: it needs a successful write, physical
                // location 2, and a File rather than a URI.
                if(success && VRAppFolderManager.getMainGPX().getPhysicalLocation() == 2 && file != null)
                {
                    String filePath = createTempGpxFile(file);
                    GpxImportExportDialogs.this.onExportFinished(true,filePath, null);
                }
                else
                    GpxImportExportDialogs.this.onExportFinished(success,filename, fileuri);
            }
        }.start();
    }

    /**
     * The progress dialog is made non-cancelable so the user cannot dismiss it while the worker is
     * still writing.
     */
    private void onExportStart() {
        mContext.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dismissDialog();
                mCurrentDialog = MaterialProgressDialog.show(mContext, R.string.importExport_GPXexport_button, 0, true).getDialog();
                mCurrentDialog.setCancelable(false);
            }
        });
    }

    /**
     * Success is reported only when the write succeeded and a filename or URI exists to tell
     * VRGPXDialogs about; anything else shows the failure toast. Nothing happens if the activity
     * is finishing.
     */
    private void onExportFinished(final boolean result,final String filename, final Uri fileuri) {
        mContext.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mContext.isFinishing() == false) {
                    GpxImportExportDialogs.this.dismissDialog();
                    if (result && (filename != null || fileuri != null)) {

                        VRGPXDialogs.onSuccessfullExport(mContext, filename,  fileuri);
                    } else {
                        Toast.makeText(mContext, R.string.importExport_failSave, Toast.LENGTH_LONG).show();
                    }
                }
            }
        });
    }


    /**
     * The field is cleared before dismissing, so a repeated call finds null and does nothing.
     * Callers reach it from the UI thread, either directly or through runOnUiThread.
     */
    private void dismissDialog() {
        MaterialDialog dialog = mCurrentDialog;
        mCurrentDialog = null;
        if (dialog != null)
            dialog.dismiss();
    }

    /**
     * Copies the written file into the "tempGpx" temp storage under the same name, transferring
     * the whole file in one channel call, and returns the copy's path. Any exception is printed
     * and gives null, which the export methods pass on as the filename.
     */
    private String createTempGpxFile(File file)
    {
        try {
            TempStorage tempStorage = new TempStorage("tempGpx");
            String gpxName = file.getName();
            final File newGPXFile = tempStorage.getInstance().newTempFilewithName(gpxName);
            String newFilePath = newGPXFile.getPath();

            FileInputStream inFile = null;
            FileOutputStream outFile = null;
            inFile = new FileInputStream(file);
            outFile = new FileOutputStream(newGPXFile);
            FileChannel inChannel = inFile.getChannel();
            FileChannel outChannel = outFile.getChannel();
            inChannel.transferTo(0, inChannel.size(), outChannel);
            inFile.close();
            outFile.close();

            return newFilePath;

        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;

    }
}
