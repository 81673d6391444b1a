/*
 * Holds the onboarding page count in a single static field, shared by the pager adapter and the
 * dialog that sets it.
 */
package com.normetia.viewranger.ui.tips.onboarding;

public class OnBoarding_PagerModel {
    public static int mpager;

    public static int getLength(){
        return mpager;

    }

    public static void setLength(int length){
        mpager = length;
    }


}
