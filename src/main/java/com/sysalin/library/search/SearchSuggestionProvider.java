/*
 * Serves recent search queries as suggestions; SearchActivity saves each query under this
 * provider's AUTHORITY and MODE.
 */
package com.sysalin.library.search;

import android.content.SearchRecentSuggestionsProvider;

public class SearchSuggestionProvider extends SearchRecentSuggestionsProvider {
    public final static String AUTHORITY = "com.sysalin.library.search.SearchSuggestionProvider";
    public final static int MODE = DATABASE_MODE_QUERIES;
 
    public SearchSuggestionProvider() {
        setupSuggestions(AUTHORITY, MODE);
    }
}
