// Stand-in for QuickImagePick (com.aviadmini.quickimagepick, not served): told how a pick request ended.
package com.aviadmini.quickimagepick;

import android.net.Uri;

import java.util.List;

public interface PickCallback {

    void onImagePicked(PickSource source, int requestType, Uri imageUri);

    void onMultipleImagesPicked(int requestType, List<Uri> imageUris);

    void onError(PickSource source, int requestType, String errorMessage);

    void onCancel(PickSource source, int requestType);
}
