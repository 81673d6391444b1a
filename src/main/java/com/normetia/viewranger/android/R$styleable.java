/*
 * Holds one attribute-id array for each custom view or preference, each filled once in the static
 * initializer. Code that reads styled attributes indexes these arrays by position, so the order of
 * the entries matters.
 */
package com.normetia.viewranger.android;

public final class R$styleable {
    public static final int[] BouncingImageView;
    public static final int[] RouteReviewView;
    public static final int[] ShadowView;
    public static final int[] StarsView;
    public static final int[] TrackProgressView;
    public static final int[] UrlImageView;
    public static final int[] UserSettingsEditTextPreference;
    public static final int[] UserSettingsRingtonePreference;

    static {
        // Each array is built and then assigned to its final field. Adding, removing or reordering
        // ids shifts the index of every attribute after the change.
        int[] iArr = {2130969272, 2130969273, 2130969335};
        BouncingImageView = iArr;
        int[] iArr2 = {2130969285, 2130969286};
        RouteReviewView = iArr2;
        int[] iArr3 = {2130968624, 2130969307, 2130969308, 2130969309};
        ShadowView = iArr3;
        int[] iArr4 = {2130968760, 2130968877, 2130968879, 2130969278, 2130969446};
        StarsView = iArr4;
        int[] iArr5 = {2130968645, 2130968646, 2130968648, 2130968714};
        TrackProgressView = iArr5;
        int[] iArr6 = {2130969290, 2130969291, 2130969292, 2130969472};
        UrlImageView = iArr6;
        int[] iArr7 = {16843241, 16843296};
        UserSettingsEditTextPreference = iArr7;
        int[] iArr8 = {16843257, 16843258, 16843259};
        UserSettingsRingtonePreference = iArr8;
    }
}
