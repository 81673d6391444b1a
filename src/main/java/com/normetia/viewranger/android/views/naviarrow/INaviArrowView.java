/*
 * Base view for navigation arrows; subclasses must implement start and stop to begin and end
 * updates.
 */
package com.normetia.viewranger.android.views.naviarrow;

import android.content.Context;
import android.view.View;

public abstract class INaviArrowView  extends View {

    public INaviArrowView(Context context) {
        super(context);
    }

    public abstract void start();

    public abstract void stop();
}
