/*
 * Picks the store billing implementation from the configured app store flag, defaulting to Google
 * Play.
 */
package com.normetia.viewranger.billing;

import android.app.Activity;

import com.normetia.viewranger.VRConfigure;

public class BillingFactory {


    public static AbstractBilling getBilling( Activity context ){
        // 11 is the Amazon app store flag
        if( VRConfigure.getAppStoreFlag() == 11 ){
            return new AmazonBilling( context );
        }
        return new GooglePlayBilling( context );
    }

}
