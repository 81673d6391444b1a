// Stand-in for QuickImagePick (com.aviadmini.quickimagepick, not served): where an image comes from.
package com.aviadmini.quickimagepick;

public enum PickSource {
    CAMERA, GALLERY, DOCUMENTS
}
