/*
 * Builds a device label from the manufacturer, upper-cased, and the model, joined by one space.
 */
package com.normetia.viewranger.android;

import android.os.Build;

public class VRAndroidUtils {
    
    /**
     * For example, manufacturer "abc" and model "Z1" give "ABC Z1". An empty model gives the
     * manufacturer alone. Any exception returns whatever has been built so far, possibly "".
     */
    public static String getDeviceNameDefault() {
        String res = "";
        try {
            res = Build.MANUFACTURER.toUpperCase();
            String model = Build.MODEL;
            if (model.length() > 0) {
                if (res.length() > 0) {
                    res += " ";
                }
                res += model;
            }
        } 
        catch (Exception e) {}
        return res;
    }
    
}
