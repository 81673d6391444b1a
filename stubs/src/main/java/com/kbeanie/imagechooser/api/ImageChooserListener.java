// Stand-in for the image chooser library (com.kbeanie.imagechooser.api, not served): told when the image is chosen or the choice failed.
package com.kbeanie.imagechooser.api;

public interface ImageChooserListener {

    void onImageChosen(ChosenImage image);

    void onError(String reason);
}
