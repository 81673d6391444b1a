package com.normetia.viewranger.overlay;

/**
 * Declares no fields or methods, so instances carry no state.
 */
public class VRBaseObjectKeeper {
}
