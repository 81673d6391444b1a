/*
 * Shared base of the prompt panels: it inflates a given layout into itself and passes
 * setPanelModel on to the subclass's bindData. It also supplies the top offset for the status bar
 * and action bar, and a bottom padding placeholder that callers set.
 */
package com.normetia.viewranger.ui.subscription_prompt.views;

import android.content.Context;
import android.os.Build;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import com.normetia.viewranger.network.api.models.subscriptions.PaywallEmbeddedModel;
import com.normetia.viewranger.ui.utils.ScreenUtils;

public abstract class PaywallPanelBaseView extends LinearLayout {

    protected int bottomPlaceholderHeight = 0;

    public PaywallPanelBaseView(Context context, int layoutId, String name){
        super(context);
        LayoutInflater inflater = LayoutInflater.from(context);
        // Attaching to this makes the layout's views children of the panel, so subclasses can call
        // findViewById straight after super.
        inflater.inflate(layoutId,this,true);
        setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public void setPanelModel(PaywallEmbeddedModel.PaywallPanelModel newModel) {
        bindData(newModel);
    }

    public void setModel(PaywallEmbeddedModel model){

    }

    protected abstract void bindData(PaywallEmbeddedModel.PaywallPanelModel newModel);

    public void onGotVisible(boolean visible){

    }

    // Height of the status bar (from Lollipop on) plus the action bar.
    public int getToolBarPlaceholderHeight() {
        // Example on Lollipop or later: a status_bar_height of 72 px plus an actionBarSize of 168
        // px gives 240. Before Lollipop only the action bar counts, and if actionBarSize does not
        // resolve that part is 0.
        int result = 0;
        int statusBarPlaceholder = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // This 25 dp fallback is used when getIdentifier returns 0 because the system
            // dimension cannot be found.
            statusBarPlaceholder = ScreenUtils.dp(25.0f);
            int resId = getResources().getIdentifier("status_bar_height", "dimen", "android");
            if (resId > 0) {
                statusBarPlaceholder = getResources().getDimensionPixelSize(resId);
            }
        }

        TypedValue tv = new TypedValue();
        if (getContext().getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
            result = TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());
        }
        return result+statusBarPlaceholder;
    }

    public void setBottomPlaceholderHeight(int bottomPlaceholderHeight){
        // The padding is reset only when the value actually changes.
        if (bottomPlaceholderHeight != this.bottomPlaceholderHeight) {
            this.bottomPlaceholderHeight = bottomPlaceholderHeight;
            updatePlaceholderHeight();
        }
    }

    protected int getBottomPlaceholderHeight(){
        return bottomPlaceholderHeight;
    }

    protected void updatePlaceholderHeight(){
        // The other three sides are set to zero, so any padding from the layout is replaced.
        setPadding(0,0,0,getBottomPlaceholderHeight());
    }
}
