// Stand-in for the image chooser library (com.kbeanie.imagechooser.api, not served): the kinds of choice; each is also the request code.
package com.kbeanie.imagechooser.api;

public final class ChooserType {

    public static final int REQUEST_PICK_PICTURE = 291;
    public static final int REQUEST_CAPTURE_PICTURE = 294;

    private ChooserType() {
    }
}
