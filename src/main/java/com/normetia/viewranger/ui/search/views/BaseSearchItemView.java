/*
 * Provides the shared row for search list entries: the constructors inflate a layout into itemView
 * and look up an icon, title, subtitle and divider by id, and subclasses fill them through the
 * protected setters from their update methods. Each setter skips its work when its view was not
 * found, so a layout may leave out any of these ids. correctMargins pads the row sideways using
 * ScreenUtils, and the subclasses here call it both after construction and after each update.
 */
package com.normetia.viewranger.ui.search.views;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.normetia.viewranger.models.ObservableModel;
import com.normetia.viewranger.ui.maps.views.listitems.AbstractModelView;
import com.normetia.viewranger.ui.utils.ScreenUtils;
import com.normetia.viewranger.android.R;

public abstract class BaseSearchItemView<T extends ObservableModel> extends AbstractModelView<T>
        implements View.OnClickListener
{
    protected ImageView icon;

    protected TextView title;

    protected TextView subTitle;

    protected View divider;

    public BaseSearchItemView(Context context, ViewGroup container)
    {
        // Falls back to the base search row layout for subclasses that need no custom layout.
        this(context, container, com.normetia.viewranger.android.R.layout.listitem_search_base);
    }

    public BaseSearchItemView(Context context, ViewGroup container, int layout)
    {
        super(context, container, LayoutInflater.from(context)
                .inflate(layout, container, false));

        icon = itemView.findViewById(R.id.icon);
        title = itemView.findViewById(R.id.title);
        subTitle = itemView.findViewById(com.normetia.viewranger.android.R.id.sub_title);
        divider = itemView.findViewById(com.normetia.viewranger.android.R.id.divider);
    }

    protected void setTileHtml(String html)
    {
        if (title != null)
        {
            // Html.fromHtml renders markup such as the bold coloured keyword built by
            // SearchKeywordItemView.
            title.setText(Html.fromHtml(html));
        }
    }

    protected void setTileText(String text)
    {
        if (title != null)
        {
            title.setText(text);
        }
    }

    protected void setSubTitleText(String text, boolean show)
    {
        if (subTitle != null)
        {
            // A true show only ever makes the subtitle visible; false leaves its current
            // visibility unchanged.
            if (show)
            {
                subTitle.setVisibility(View.VISIBLE);
            }

            subTitle.setText(text);
        }
    }

    protected void setDividerVisibility(boolean show)
    {
        if (divider != null)
        {
            if (show)
            {
                divider.setVisibility(View.VISIBLE);
            }
            else
            {
                divider.setVisibility(View.GONE);
            }
        }
    }

    protected void setIconResource(int id)
    {
        if (icon != null)
        {
            icon.setImageResource(id);
        }
    }

    public void correctMargins(int maxWidth)
    {
        Context context = getContext();
        int margins = ScreenUtils.getListMargins(context, maxWidth);

        // Top and bottom padding are set to zero, replacing any vertical padding given by the
        // layout.
        itemView.setPadding(margins, 0, margins, 0);
    }

    @Override
    public void onClick(View view)
    {
    }
}
