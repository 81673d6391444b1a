/*
 * Shows up to three stacked, left-aligned text lines: a bold primary line, a grey second line and
 * a third line whose colour follows the drawable state. The three TextViews are created only the
 * first time setText receives a non-empty list, and initialised tests for that by checking mLine0.
 * Every child copies its parent's state, so a pressed or selected state on the containing row
 * reaches the lines.
 */
package com.normetia.viewranger.android.store.ui.items;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.normetia.viewranger.android.R;
import com.normetia.viewranger.ui.utils.ScreenUtils;
import com.normetia.viewranger.utils.MiscUtils;

import java.util.List;

class VRLabelsView extends LinearLayout {
    
    public VRLabelsView(Context context) {
        super(context);
    }

    /// Init called lazily, so that users of this class who aren't interested don't pay for it
    private void initMe()
    {
        setClickable(false);
        // Taking the drawable state from the parent lets the state-list colour of the third line
        // follow touches on the whole row.
        setDuplicateParentStateEnabled(true);

        setOrientation(LinearLayout.VERTICAL);
        setPadding(ScreenUtils.dp(10), 0, ScreenUtils.dp(10), 0);
        
        mLine0 = new TextView(getContext());
        mLine0.setTextSize(15);
        mLine0.setTextColor(getResources().getColor(R.color.textPrimary));
        mLine0.setTypeface(Typeface.DEFAULT_BOLD);
        mLine0.setGravity(Gravity.LEFT);
        mLine0.setDuplicateParentStateEnabled(true);
        addView(mLine0, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

        mLine1 = new TextView(getContext());
        mLine1.setTextSize(14);
        mLine1.setTextColor(0xffaaaaaa);
        mLine1.setGravity(Gravity.LEFT);
        mLine1.setDuplicateParentStateEnabled(true);
        addView(mLine1, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

        mLine2 = new TextView(getContext());
        mLine2.setTextSize(14);
        // MiscUtils builds a colour list from dark grey and white, so this line changes colour
        // with the drawable state it copies from its parent.
        mLine2.setTextColor(MiscUtils.getStateListColors(0xff262626, Color.WHITE));
        mLine2.setGravity(Gravity.LEFT);
        mLine2.setDuplicateParentStateEnabled(true);
        addView(mLine2, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    }
    
    /**
     * Checking mLine0 alone is enough, because initMe creates all three lines in one call.
     */
    private boolean initialised()
    {
        return mLine0 != null;
    }
    
    private TextView mLine0, mLine1, mLine2;
    
    /**
     * A null or empty list before initialisation returns without building any views, and after
     * initialisation it hides all three lines. Otherwise the list size decides how many lines are
     * shown. For example, two entries fill and show mLine0 and mLine1 and hide mLine2, and any
     * entries after the third are ignored.
     */
    public void setText(List<String> labels)
    {
        if ((labels == null || labels.isEmpty()) && !initialised()) return;
        if (!initialised()) initMe();
        
        if (labels == null || labels.isEmpty())
        {
            mLine0.setVisibility(View.GONE);
            mLine1.setVisibility(View.GONE);
            mLine2.setVisibility(View.GONE);
        }
        else
        {
            // A hidden line keeps its old text, but the visibility check below stops that text
            // from being seen.
            if (labels.size() > 0) mLine0.setText(labels.get(0));
            mLine0.setVisibility(labels.size() > 0 ? VISIBLE : GONE);
            if (labels.size() > 1) mLine1.setText(labels.get(1));
            mLine1.setVisibility(labels.size() > 1 ? VISIBLE : GONE);
            if (labels.size() > 2) mLine2.setText(labels.get(2));
            mLine2.setVisibility(labels.size() > 2 ? VISIBLE : GONE);
        }
    }
    
}
