/*
 * Records in the app settings that the long-press map tip was displayed, the first time
 * screenEnabled runs; later calls change nothing.
 */
package com.normetia.viewranger.ui.tips;

import android.view.View;

import com.normetia.viewranger.settings.AppSettings;

public class TipLongPressMap extends BaseTipLinearLayout
        implements View.OnLongClickListener, View.OnClickListener {

    public static void screenEnabled()
    {
        if (!AppSettings.getInstance().getTipLongPressDisplayed())
        {
            AppSettings.getInstance().setTipLongPressDisplayed(true);
        }
    }
}
