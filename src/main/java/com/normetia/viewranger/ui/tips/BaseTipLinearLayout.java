package com.normetia.viewranger.ui.tips;

import android.content.Context;
import android.view.View;

import com.normetia.viewranger.android.VRApplication;

/**
 * A tip drawn as a layout over the screen that goes away when it is tapped or long-pressed. A tip
 * made without a context uses the application's.
 */
public abstract class BaseTipLinearLayout extends BaseTip implements View.OnClickListener, View.OnLongClickListener {

    protected BaseTipLinearLayout() {
        this(VRApplication.getAppContext());
    }

    protected BaseTipLinearLayout(Context context) {
        super(context);
        setOnClickListener(this);
        setOnLongClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (getParent() != null) {
            dismiss();
        }
    }

    @Override
    public boolean onLongClick(View v) {
        onClick(v);
        return true;
    }
}
