/*
 * Fixed 48dp square image button for the title bar. It shows one drawable centred without scaling,
 * tinted with the top bar image colour, and runs the given Runnable on click when one is supplied.
 * onMeasure ignores the parent's constraints and always reports 48dp by 48dp.
 */
package com.normetia.viewranger.android.appbase;

import android.content.Context;
import android.view.View;
import android.widget.ImageButton;

import com.normetia.viewranger.android.R;
import com.normetia.viewranger.ui.utils.ScreenUtils;

@Deprecated
public class VRTopbarButton extends ImageButton
{
    public VRTopbarButton(Context context, int imageResource, final Runnable click)
    {
        super(context);
        setImageResource(imageResource);
        setBackgroundResource(R.drawable.bg_actionbar_button);
        setColorFilter(VRStyle.topBarColorImages(getContext()));
        setScaleType(ScaleType.CENTER);
        if(click != null) {
            setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    click.run();
                }
            });
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        int size = ScreenUtils.dp(48);
        setMeasuredDimension(size, size);
    }
}
