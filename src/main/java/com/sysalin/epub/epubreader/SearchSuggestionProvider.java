/*
 * Records recent search queries as suggestions under this authority, in the single-line query
 * mode.
 */
package com.sysalin.epub.epubreader;

import android.content.SearchRecentSuggestionsProvider;

public class SearchSuggestionProvider extends SearchRecentSuggestionsProvider {
    
	public SearchSuggestionProvider() {
		super();
		setupSuggestions("com.sysalin.epub.epubreader.SearchSuggestionProvider", DATABASE_MODE_QUERIES);
	}

}
