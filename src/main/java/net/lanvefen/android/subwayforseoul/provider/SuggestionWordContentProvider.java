package net.lanvefen.android.subwayforseoul.provider;

import android.content.SearchRecentSuggestionsProvider;

public class SuggestionWordContentProvider extends SearchRecentSuggestionsProvider {
    public SuggestionWordContentProvider() {
        // Mode 1 is DATABASE_MODE_QUERIES: only the query line is stored.
        setupSuggestions("net.lanvefen.android.subwayforseoul.provider.suggestionword", 1);
    }
}
