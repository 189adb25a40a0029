/*
 * Forwards SearchView text to SearchActivity.updateQuery so the result list follows the text as it
 * changes.
 */
package com.welvizo.MR.main.controllers;

import android.widget.SearchView;

final class SearchQueryListener implements SearchView.OnQueryTextListener {
    final SearchActivity activity;

    SearchQueryListener(SearchActivity activity) {
        this.activity = activity;
    }

    @Override
    public final boolean onQueryTextChange(String newText) {
        // queries shorter than two characters clear the results
        if (newText != null && newText.length() > 1) {
            activity.updateQuery(newText);
        } else {
            activity.updateQuery(null);
        }
        // Returning true marks the event handled, so the SearchView takes no default action.
        return true;
    }

    @Override
    public final boolean onQueryTextSubmit(String query) {
        activity.updateQuery(query);
        return true;
    }
}
