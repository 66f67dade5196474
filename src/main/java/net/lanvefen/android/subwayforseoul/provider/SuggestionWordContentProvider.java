/*
 * A recent-search suggestion provider whose history database records only each query line, under
 * this provider's authority.
 */
package net.lanvefen.android.subwayforseoul.provider;

import android.content.SearchRecentSuggestionsProvider;

public class SuggestionWordContentProvider extends SearchRecentSuggestionsProvider {
    public SuggestionWordContentProvider() {
        // Only the query line is stored.
        setupSuggestions("net.lanvefen.android.subwayforseoul.provider.suggestionword", DATABASE_MODE_QUERIES);
    }
}
