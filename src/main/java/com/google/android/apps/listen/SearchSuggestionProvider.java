/*
 * Sets up the platform's recent-suggestions provider with this authority and mode, which
 * SearchListActivity also passes when it saves each typed query.
 */
package com.google.android.apps.listen;

import android.content.SearchRecentSuggestionsProvider;

/**
 * Keeps the recent search queries offered as suggestions by the platform's search box.
 */
public class SearchSuggestionProvider extends SearchRecentSuggestionsProvider {
    /** Must match the authority ListenDialogPreference clears and the manifest declares. */
    static final String AUTHORITY = "com.google.android.apps.listen.SearchSuggestionProvider";
    /**
     * Stores the query text only, with no second line.
     */
    static final int MODE = DATABASE_MODE_QUERIES;

    public SearchSuggestionProvider() {
        setupSuggestions(AUTHORITY, MODE);
    }
}
