// Stand-in for the image chooser library (com.kbeanie.imagechooser.api, not served): starts a gallery pick or a camera capture
// from an Activity (the chooser type is the request code) and turns the result into a file in
// the app's cache.
package com.kbeanie.imagechooser.api;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ImageChooserManager {

    private final Activity mActivity;
    private final int mChooserType;
    private ImageChooserListener mListener;
    private File mCaptureFile;

    public ImageChooserManager(Activity activity, int chooserType) {
        mActivity = activity;
        mChooserType = chooserType;
    }

    public void setImageChooserListener(ImageChooserListener listener) {
        mListener = listener;
    }

    /** Starts the picker or the camera; throws if neither the type nor the output file works. */
    public void choose() throws IOException {
        Intent intent;
        if (mChooserType == ChooserType.REQUEST_CAPTURE_PICTURE) {
            File dir = mActivity.getExternalCacheDir() != null ? mActivity.getExternalCacheDir() : mActivity.getCacheDir();
            mCaptureFile = File.createTempFile("capture_", ".jpg", dir);
            intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(mCaptureFile));
        } else if (mChooserType == ChooserType.REQUEST_PICK_PICTURE) {
            intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("image/*");
        } else {
            throw new IllegalArgumentException("Unknown chooser type " + mChooserType);
        }
        mActivity.startActivityForResult(intent, mChooserType);
    }

    /** Hands the result of choose() to the listener. */
    public void submit(int requestCode, Intent data) {
        if (mListener == null || requestCode != mChooserType) {
            return;
        }
        if (requestCode == ChooserType.REQUEST_CAPTURE_PICTURE) {
            if (mCaptureFile != null && mCaptureFile.length() > 0) {
                mListener.onImageChosen(new ChosenImage(mCaptureFile.getAbsolutePath()));
            } else {
                mListener.onError("No picture was taken");
            }
            return;
        }
        Uri uri = data != null ? data.getData() : null;
        if (uri == null) {
            mListener.onError("No image was chosen");
            return;
        }
        try {
            File file = File.createTempFile("chosen_", ".img", mActivity.getCacheDir());
            InputStream in = mActivity.getContentResolver().openInputStream(uri);
            if (in == null) {
                throw new IOException("Cannot open " + uri);
            }
            try {
                OutputStream out = new FileOutputStream(file);
                try {
                    byte[] buffer = new byte[8192];
                    int n;
                    while ((n = in.read(buffer)) != -1) {
                        out.write(buffer, 0, n);
                    }
                } finally {
                    out.close();
                }
            } finally {
                in.close();
            }
            mListener.onImageChosen(new ChosenImage(file.getAbsolutePath()));
        } catch (IOException e) {
            mListener.onError(e.getMessage());
        }
    }
}
