/*
 * Supplies recent POI search queries as suggestions, stored under the configured authority in
 * query-only database mode.
 */
package com.normetia.viewranger.android.overlay;

import android.content.SearchRecentSuggestionsProvider;

import com.normetia.viewranger.VRConfigure;

public class VRPOISearchSuggestionProvider extends SearchRecentSuggestionsProvider {
    public VRPOISearchSuggestionProvider() {
        setupSuggestions(VRConfigure.getSearchSuggestionProviderAuthority(),
                DATABASE_MODE_QUERIES);
    }
}
