/*
 * Holds one shared string constant used as an intent extra key.
 */
package com.normetia.viewranger.android;

public class VRIntents {

    public final static String EXTRA_ARGUMENTS    = "com.normetia.viewranger.android.intents.extra_arguments";

}
