/*
 * Wraps the callback-based image chooser library in an RxJava Observable. The chooser starts at
 * once, the host activity's result handler forwards matching results to it, and the chooser's
 * listener emits one image, or null on error, and then completes.
 */
package com.normetia.viewranger.utils;

import android.content.Intent;

import com.normetia.viewranger.ui.BaseActivity;
import com.kbeanie.imagechooser.api.ChosenImage;
import com.kbeanie.imagechooser.api.ImageChooserListener;
import com.kbeanie.imagechooser.api.ImageChooserManager;

import rx.Observable;
import rx.subjects.PublishSubject;

public class ImagePicker {

    public static Observable<ChosenImage> pickImage(final BaseActivity activity, boolean useCamera) {
        final PublishSubject<ChosenImage> subject = PublishSubject.create();

        // The request code selects camera capture or picking an existing image. The result handler
        // below claims only these two codes and lets every other result pass through.
        final ImageChooserManager imageChooserManager =
                new ImageChooserManager(activity, useCamera ? 294 : 291);
        imageChooserManager.setImageChooserListener(new ImageChooserListener() {
            @Override
            public void onImageChosen(ChosenImage chosenImage) {
                subject.onNext(chosenImage);
                subject.onCompleted();
            }

            @Override
            public void onError(String s) {
                // Errors are emitted as a null image followed by completion, so subscribers see a
                // null item rather than an error signal.
                subject.onNext(null);
                subject.onCompleted();
            }
        });

        try {
            activity.setResultHandler(new BaseActivity.VRActivityResultHandler() {
                @Override
                public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
                    if (requestCode == 291 || requestCode == 294) {
                        imageChooserManager.submit(requestCode, data);
                        return true;
                    }
                    return false;
                }
            });

            imageChooserManager.choose();
        } catch (Exception e) {
            return Observable.just((ChosenImage) null);
        }

        // PublishSubject does not replay, so callers must subscribe before the activity result
        // arrives.
        return subject.asObservable();
    }
}
