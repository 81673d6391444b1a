/*
 * Renders a suggestion row that offers to search routes for the typed keyword, showing it bold and
 * in the accent colour inside the localized title. Tapping logs an analytics event, saves the
 * keyword to the search history and opens RoutesResultsActivity for it.
 */
package com.normetia.viewranger.ui.search.views;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;

import com.normetia.viewranger.analytics.Analytics;
import com.normetia.viewranger.android.R;
import com.normetia.viewranger.ui.search.SearchHistoryCache;
import com.normetia.viewranger.ui.search.models.SearchHistoryModel;
import com.normetia.viewranger.ui.search.models.SearchKeywordModel;
import com.normetia.viewranger.ui.search.results.RoutesResultsActivity;

public class SearchKeywordItemView extends BaseSearchItemView<SearchKeywordModel>
{
    public SearchKeywordItemView(Context context, ViewGroup container)
    {
        super(context, container);

        correctMargins(-1);
    }

    @Override
    protected void update(final SearchKeywordModel model, Object payload)
    {
        setIconResource(R.drawable.ic_keywordsearch);

        // Integer.toHexString of an opaque ARGB colour yields eight hex digits; dropping the first
        // two removes alpha, so 0xFF336699 becomes "ff336699", then "336699", then "#336699".
        String colorString = Integer.toHexString(ContextCompat.getColor(getContext(), R.color.accent));
        colorString = colorString.substring(2);
        colorString = "#" + colorString;

        String keyword = model.getKeyword();
        if (keyword != null)
        {
            // Escaping keeps characters such as < or & in the keyword from being read as markup by
            // Html.fromHtml.
            keyword = TextUtils.htmlEncode(keyword);
        }
        keyword = "<strong><font color=" + colorString + ">" + keyword + "</font></strong>";

        String found = getContext().getString(R.string.discovery_search_keyword_title);
        // The title string carries a %@ placeholder, which is filled by plain text replacement
        // rather than String.format.
        found = found.replace("%@", keyword);

        setTileHtml(found);
        setSubTitleText(getContext().getString(R.string.discovery_search_keyword_sub_title), true);

        itemView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Analytics.logEvent(Analytics.Category.Search, Analytics.Action.Press, "Keyword Search Action");

                SearchHistoryCache.getInstance(getContext()).add(new SearchHistoryModel(model.getKeyword()));

                Intent intent = RoutesResultsActivity.createIntent(getContext(), model.getKeyword());
                getContext().startActivity(intent);
            }
        });

        correctMargins(-1);
    }
}
