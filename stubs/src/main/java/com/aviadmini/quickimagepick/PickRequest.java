// Stand-in for QuickImagePick (com.aviadmini.quickimagepick, not served): one image pick started from a Fragment: a chooser
// over the camera, gallery and documents apps, answered in QiPick.handleActivityResult.
package com.aviadmini.quickimagepick;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Parcelable;
import android.provider.MediaStore;

import androidx.fragment.app.Fragment;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class PickRequest {

    /** The pick was started. */
    public static final int TRIGGER_OK = 1;
    /** No installed activity can pick from the requested sources. */
    public static final int TRIGGER_NO_ACTIVITY = -1;
    /** The camera output file could not be created. */
    public static final int TRIGGER_NO_CAMERA_FILE = -2;
    /** No source was requested. */
    public static final int TRIGGER_NO_SOURCES = -3;

    private final Fragment mFragment;
    private File mCameraPicsDirectory;
    private int mRequestType;

    PickRequest(Fragment fragment) {
        mFragment = fragment;
    }

    public PickRequest withCameraPicsDirectory(File directory) {
        mCameraPicsDirectory = directory;
        return this;
    }

    /** Shows one chooser over the given sources; returns TRIGGER_OK or one of the negative TRIGGER_ codes. */
    public int fromMultipleSources(String chooserTitle, PickSource... sources) {
        if (sources == null || sources.length == 0) {
            return TRIGGER_NO_SOURCES;
        }
        Context context = mFragment.requireContext();
        List<Intent> intents = new ArrayList<>();
        File cameraFile = null;
        for (PickSource source : sources) {
            switch (source) {
                case CAMERA: {
                    try {
                        cameraFile = createCameraFile(context);
                    } catch (IOException e) {
                        return TRIGGER_NO_CAMERA_FILE;
                    }
                    Intent camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    camera.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(cameraFile));
                    intents.add(camera);
                    break;
                }
                case GALLERY: {
                    Intent gallery = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    gallery.setType("image/*");
                    intents.add(gallery);
                    break;
                }
                case DOCUMENTS: {
                    Intent documents = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                    documents.addCategory(Intent.CATEGORY_OPENABLE);
                    documents.setType("image/*");
                    intents.add(documents);
                    break;
                }
            }
        }
        Intent chooser = Intent.createChooser(intents.remove(0), chooserTitle);
        if (!intents.isEmpty()) {
            chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, intents.toArray(new Parcelable[0]));
        }
        QiPick.rememberRequest(context, cameraFile, sources.length == 1 ? sources[0] : null, mRequestType);
        try {
            mFragment.startActivityForResult(chooser, QiPick.REQUEST_CODE);
        } catch (ActivityNotFoundException e) {
            return TRIGGER_NO_ACTIVITY;
        }
        return TRIGGER_OK;
    }

    private File createCameraFile(Context context) throws IOException {
        File dir = mCameraPicsDirectory != null ? mCameraPicsDirectory : context.getExternalCacheDir();
        if (dir == null || (!dir.isDirectory() && !dir.mkdirs())) {
            throw new IOException("No camera pics directory");
        }
        return File.createTempFile("camera_", ".jpg", dir);
    }
}
