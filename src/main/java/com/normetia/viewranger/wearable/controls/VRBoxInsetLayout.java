/*
 * Measures like BoxInsetLayout and, on round screens, sizes two optional spacer children to the
 * gap between the screen edge and the largest centred square, so content placed beside them stays
 * inside that square.
 */
package com.normetia.viewranger.wearable.controls;

import android.content.Context;
import android.support.wearable.view.BoxInsetLayout;
import android.util.AttributeSet;
import android.view.View;

import com.normetia.viewranger.android.R;

public class VRBoxInsetLayout extends BoxInsetLayout {
    public VRBoxInsetLayout(Context context) {
        super(context);
    }

    public VRBoxInsetLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VRBoxInsetLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (this.isRound()) {
            // side of the square inscribed in the round screen
            int width = (int) ((double)this.getMeasuredWidth()/Math.sqrt(2.0));
            int border = (this.getMeasuredWidth()-width)/2;
            // Only the boxinset_below child's height and the boxinset_leftof child's width change,
            // each only when it differs, and either child may be absent.
            View v = this.findViewById(R.id.boxinset_below);
            if (v != null) {
                if (v.getLayoutParams().height != border) {
                    v.getLayoutParams().height = border;
                }
            }
            v = this.findViewById(R.id.boxinset_leftof);
            if (v != null) {
                if (v.getLayoutParams().width != border) {
                    v.getLayoutParams().width = border;
                }
            }

        }
    }
}
