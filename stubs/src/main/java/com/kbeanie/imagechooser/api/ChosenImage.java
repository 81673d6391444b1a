// Stand-in for the image chooser library (com.kbeanie.imagechooser.api, not served): the image the user chose, as a file.
package com.kbeanie.imagechooser.api;

public class ChosenImage {

    private final String mFilePathOriginal;

    ChosenImage(String filePathOriginal) {
        mFilePathOriginal = filePathOriginal;
    }

    public String getFilePathOriginal() {
        return mFilePathOriginal;
    }
}
