/*
 * Picks the list-item view for each suggestion model class handed over by a CollectionAdapter.
 * Places, keywords, search history and section titles each map to their own view. Matching uses
 * ==, so only the exact class matches and a subclass falls through.
 */
package com.normetia.viewranger.ui.search;

import android.content.Context;
import android.view.ViewGroup;

import com.normetia.viewranger.android.R;
import com.normetia.viewranger.models.TitleModel;
import com.normetia.viewranger.network.api.models.PlacesSearchModel;
import com.normetia.viewranger.ui.maps.views.listitems.AbstractModelView;
import com.normetia.viewranger.ui.search.models.SearchHistoryModel;
import com.normetia.viewranger.ui.search.models.SearchKeywordModel;
import com.normetia.viewranger.ui.search.views.PlacesItemView;
import com.normetia.viewranger.ui.search.views.SearchHistoryItemView;
import com.normetia.viewranger.ui.search.views.SearchKeywordItemView;
import com.normetia.viewranger.ui.search.views.SearchTitleView;
import com.normetia.viewranger.utils.CollectionAdapter;

public class SuggestionsViewFactory implements CollectionAdapter.ViewFactory {

	@Override
	public AbstractModelView getModelView(Class modelClass, Context context, ViewGroup parent) {
		if (modelClass == PlacesSearchModel.class) {
			return new PlacesItemView(context, parent);
		}
		if (modelClass == SearchKeywordModel.class) {
			return new SearchKeywordItemView(context, parent);
		}
		if (modelClass == SearchHistoryModel.class) {
			return new SearchHistoryItemView(context, parent);
		}
		if ( modelClass == TitleModel.class) {
			// Titles reuse a generic title view, given the search-specific title layout.
			return new SearchTitleView(context, parent, R.layout.listitem_search_title);
		}
		// Any other model class gets null, so the caller receives no view for it.
		return null;
	}

}
