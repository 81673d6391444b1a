/*
 * Holds the data for one shortcut. Title, image, click action and colorize flag are set through
 * public setters. Bounds and state flags are package fields written elsewhere in this package and
 * read by the drawer.
 */
package com.normetia.viewranger.android.controls.gestureshortcuts;

import android.graphics.Bitmap;
import android.graphics.RectF;

public class VRGestureShortcutProfile {
    String mTitle = null;
    Bitmap mImage = null;
    Runnable mOnClick = null;
    /**
     * True by default, so images are tinted unless a caller turns it off.
     */
    boolean mImgColorize = true;

    RectF rect = new RectF();
    boolean show = false;
    boolean selected = false;
    boolean configure = false;

    public Runnable getOnClick() {
        return mOnClick;
    }

    public String getTitle() {
        return mTitle;
    }

    public Bitmap getImage() {
        return mImage;
    }

    public void setOnClick(Runnable onClick) {
        mOnClick = onClick;
    }

    public void setTitle(String title) {
        this.mTitle = title;
    }

    public void setImage(Bitmap image) {
        this.mImage = image;
    }

    public void setImgColorize(boolean colorize) {
        mImgColorize = colorize;
    }

    boolean isConfigure() {
        return configure;
    }

    /**
     * Returns the stored rectangle itself, so any change a caller makes moves the shortcut.
     */
    RectF getTargetRect() {
        return rect;
    }

    boolean isSelected() {
        return selected;
    }

    boolean getImgColorize() {
        return mImgColorize;
    }
}
