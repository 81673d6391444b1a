// Stand-in for QuickImagePick (com.aviadmini.quickimagepick, not served): entry point: start a pick from a Fragment and
// read its result.
package com.aviadmini.quickimagepick;

import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import androidx.fragment.app.Fragment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public final class QiPick {

    /** The request code of every pick started here. */
    public static final int REQUEST_CODE = 0x5170;

    private static final String PREFS = "quickimagepick";
    private static final String KEY_CAMERA_FILE = "camera_file";
    private static final String KEY_SOURCE = "source";
    private static final String KEY_TYPE = "type";

    private QiPick() {
    }

    public static PickRequest in(Fragment fragment) {
        return new PickRequest(fragment);
    }

    /** Kept across a process restart while the picker app is in front. */
    static void rememberRequest(Context context, File cameraFile, PickSource source, int requestType) {
        prefs(context).edit()
                .putString(KEY_CAMERA_FILE, cameraFile != null ? cameraFile.getAbsolutePath() : null)
                .putString(KEY_SOURCE, source != null ? source.name() : null)
                .putInt(KEY_TYPE, requestType)
                .apply();
    }

    /**
     * Hands a pick's result to the callback. Returns false (and calls nothing) for another request
     * code. A result without data is the camera's: its file is the image.
     */
    public static boolean handleActivityResult(Fragment fragment, int requestCode, int resultCode, Intent data,
            PickCallback callback) {
        if (requestCode != REQUEST_CODE) {
            return false;
        }
        Context context = fragment.requireContext();
        SharedPreferences prefs = prefs(context);
        String cameraPath = prefs.getString(KEY_CAMERA_FILE, null);
        String sourceName = prefs.getString(KEY_SOURCE, null);
        int requestType = prefs.getInt(KEY_TYPE, 0);
        prefs.edit().clear().apply();
        File cameraFile = cameraPath != null ? new File(cameraPath) : null;

        if (resultCode != Activity.RESULT_OK) {
            if (cameraFile != null) {
                cameraFile.delete();
            }
            callback.onCancel(sourceName != null ? PickSource.valueOf(sourceName) : PickSource.GALLERY, requestType);
            return true;
        }

        if (data != null && data.getClipData() != null && data.getClipData().getItemCount() > 1) {
            ClipData clip = data.getClipData();
            List<Uri> uris = new ArrayList<>();
            for (int i = 0; i < clip.getItemCount(); i++) {
                uris.add(clip.getItemAt(i).getUri());
            }
            callback.onMultipleImagesPicked(requestType, uris);
            return true;
        }

        Uri uri = data != null ? data.getData() : null;
        if (uri != null) {
            if (cameraFile != null && cameraFile.length() == 0) {
                cameraFile.delete();
            }
            PickSource source = sourceName != null ? PickSource.valueOf(sourceName)
                    : Intent.ACTION_OPEN_DOCUMENT.equals(data.getAction()) ? PickSource.DOCUMENTS : PickSource.GALLERY;
            callback.onImagePicked(source, requestType, uri);
        } else if (cameraFile != null && cameraFile.length() > 0) {
            callback.onImagePicked(PickSource.CAMERA, requestType, Uri.fromFile(cameraFile));
        } else {
            callback.onError(PickSource.CAMERA, requestType, "No image was returned");
        }
        return true;
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
