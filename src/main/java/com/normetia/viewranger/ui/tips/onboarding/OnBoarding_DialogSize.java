/*
 * Sizes and centres an onboarding dialog's window based on the current orientation and the
 * display's pixel size. Both methods read the default display metrics and take a width and height
 * from landscape or portrait dimension resources. They cap those sizes against the screen and then
 * set centre gravity. They need a dialog that already has a window, and a null dialog returns
 * early.
 */
package com.normetia.viewranger.ui.tips.onboarding;

import android.app.Activity;
import android.app.Dialog;
import android.content.res.Configuration;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;

import com.normetia.viewranger.android.R;
import com.normetia.viewranger.ui.utils.ScreenUtils;

public class OnBoarding_DialogSize  {

   /**
    * Landscape and portrait each use a fixed height resource, capped by the screen height minus a
    * margin, so a tall resource cannot run past a short screen.
    */
   public static  void getMapsDialogSize(Activity context,Dialog dialog){

        DisplayMetrics metrics = new DisplayMetrics();
        context.getWindowManager().getDefaultDisplay().getMetrics( metrics);

        if (dialog == null){
            return;
        }
        // Compute screen size
        float screenWidth = metrics.widthPixels / metrics.xdpi;
        float screenHeight = metrics.heightPixels / metrics.ydpi;
        double screenInches = Math.sqrt(Math.pow(screenWidth, 2) + Math.pow(screenHeight, 2));

        Window window = dialog.getWindow();



        // Only landscape and portrait are handled; any other orientation value leaves the window
        // layout as it was, while centre gravity is still applied after the switch.
        switch (context.getResources().getConfiguration().orientation) {
            case Configuration.ORIENTATION_LANDSCAPE:



                int desiredDialogWidth = context.getResources().getDimensionPixelSize(R.dimen.onboarding_maps_dialog_width_land);
                // For example, a 900 px height resource on an 800 px tall screen, where
                // ScreenUtils.dp(48f) returns 96, gives min(900, 704) = 704.
                int desiredDialogHeight = Math.min(context.getResources().getDimensionPixelSize(R.dimen.onboarding_maps_dialog_height_land), metrics.heightPixels - ScreenUtils.dp(48f));




                dialog.getWindow().setLayout(desiredDialogWidth,desiredDialogHeight);


                break;
            case Configuration.ORIENTATION_PORTRAIT:

                int desiredDialogWidth_portrait = context.getResources().getDimensionPixelSize(R.dimen.onboarding_maps_dialog_width);
                int desiredDialogHeight_portrait = Math.min(context.getResources().getDimensionPixelSize(R.dimen.onboarding_maps_dialog_height), metrics.heightPixels - ScreenUtils.dp(16f));

                // Portrait also caps the width: a 400 px resource on a 360 px wide screen, where
                // ScreenUtils.dp(16f) returns 32, gives min(400, 328) = 328.
                int desiredDialogWidth_portraitsmall  = Math.min(desiredDialogWidth_portrait, metrics.widthPixels - ScreenUtils.dp(16f) );


                dialog.getWindow().setLayout(desiredDialogWidth_portraitsmall,desiredDialogHeight_portrait);
                break;
        }


        window.setGravity(Gravity.CENTER);




    }


    /**
     * Follows the same flow as getMapsDialogSize and reuses the maps dialog's width resources, but
     * the height follows the content rather than a fixed dimension.
     */
    public static  void getOptionScreenDialogSize(Activity context,Dialog dialog){
        DisplayMetrics metrics = new DisplayMetrics();
        context.getWindowManager().getDefaultDisplay().getMetrics( metrics);

        if (dialog == null){
            return;
        }
        // Compute screen size
        float screenWidth = metrics.widthPixels / metrics.xdpi;
        float screenHeight = metrics.heightPixels / metrics.ydpi;
        double screenInches = Math.sqrt(Math.pow(screenWidth, 2) + Math.pow(screenHeight, 2));

        Window window = dialog.getWindow();



        switch (context.getResources().getConfiguration().orientation) {
            case Configuration.ORIENTATION_LANDSCAPE:



                int desiredDialogWidth = context.getResources().getDimensionPixelSize(R.dimen.onboarding_maps_dialog_width_land);
                int desiredDialogHeight = Math.min(WindowManager.LayoutParams.WRAP_CONTENT, metrics.heightPixels - ScreenUtils.dp(48f));




                dialog.getWindow().setLayout(desiredDialogWidth,desiredDialogHeight);


                break;
            case Configuration.ORIENTATION_PORTRAIT:

                int desiredDialogWidth_portrait = context.getResources().getDimensionPixelSize(R.dimen.onboarding_maps_dialog_width);
                int desiredDialogWidth_portraitsmall  = Math.min(desiredDialogWidth_portrait, metrics.widthPixels - ScreenUtils.dp(16f) );


                // The width is capped to the screen as in the maps dialog, while the height wraps
                // the option screen's content.
                dialog.getWindow().setLayout(desiredDialogWidth_portraitsmall, WindowManager.LayoutParams.WRAP_CONTENT);
                break;
        }




        window.setGravity(Gravity.CENTER);




    }
}
