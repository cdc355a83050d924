/*
 * Saves recent search queries for the search box's suggestions; two-line mode also stores a second
 * display line with each query.
 */
package org.weltebex.search;

import android.content.SearchRecentSuggestionsProvider;

public class WeltebexSuggestionsProvider extends SearchRecentSuggestionsProvider {
    public final static String AUTHORITY = "org.weltebex.search.WeltebexSuggestionsProvider";
    public final static int MODE = DATABASE_MODE_QUERIES | DATABASE_MODE_2LINES;

    public WeltebexSuggestionsProvider() {
        setupSuggestions(AUTHORITY, MODE);
    }
}
