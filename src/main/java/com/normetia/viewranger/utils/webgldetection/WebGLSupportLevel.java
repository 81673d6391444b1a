package com.normetia.viewranger.utils.webgldetection;

/**
 * How far the device's WebView supports WebGL.
 */
public enum WebGLSupportLevel {
    /** The detection failed. */
    UNKNOWN,
    /** A WebGL context can be made. */
    SUPPORTED,
    /** The WebView knows WebGL but makes no context (disabled or blacklisted GPU). */
    SUPPORTED_DISABLED,
    /** The WebView has no WebGL. */
    NOT_SUPPORTED,
    /** The WebView is too old to run the detection (before Android 4.4). */
    OLD_WEBVIEW
}
