/*
 * Binds a TitleModel's text to a section header row inflated from a caller-supplied layout,
 * reapplying screen-dependent padding after construction and on each update.
 */
package com.normetia.viewranger.ui.search.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;

import com.normetia.viewranger.models.TitleModel;
import com.normetia.viewranger.ui.maps.views.listitems.AbstractModelView;
import com.normetia.viewranger.ui.utils.ScreenUtils;
import com.normetia.viewranger.android.R;

public class SearchTitleView extends AbstractModelView<TitleModel>
{
    private TextView mText;

    public SearchTitleView(Context context, ViewGroup container, int layout)
    {
        super(context, container, LayoutInflater.from(context)
                .inflate(layout, container, false));

        mText = itemView.findViewById(R.id.text);

        correctMargins(-1);
    }

    @Override
    protected void update(TitleModel model, Object payload)
    {
        mText.setText(model.getTitle());

        correctMargins(-1);
    }

    private void correctMargins(int maxWidth)
    {
        Context context = getContext();
        int margins = ScreenUtils.getListMargins(context, maxWidth);

        // Side padding comes from the list margins while top and bottom are fixed at 16 and 4 dp;
        // the padding goes on the text view, not on the row.
        mText.setPadding(margins, ScreenUtils.dp(16), margins, ScreenUtils.dp(4));
    }
}
