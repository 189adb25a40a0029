/*
 * Feeds search text to the fragment and its loader. Each change or submit stores the text as
 * searchQuery. Once the loader has a set id, a different text is copied to the loader's query, and
 * its list loaders restart if the set has already loaded. Both callbacks share this logic and
 * always return true.
 */
package com.welvizo.MR.main.controllers.groupselection;

import android.text.TextUtils;
import android.widget.SearchView;

final class QueryListener implements SearchView.OnQueryTextListener {
	final GroupSelectionFragment fragment;
	
	QueryListener(final GroupSelectionFragment fragment) {
		this.fragment = fragment;
	}
        @Override
        public boolean onQueryTextChange(final String s) {
        	fragment.searchQuery = s;
        	final GroupSelectionLoader loader = fragment.loader;
            if (loader.setId != null) {
                // TextUtils.equals treats two nulls as equal, so repeating an unchanged query
                // never restarts the loaders.
                if (!TextUtils.equals(loader.query, s)) {
                	loader.query = s;
                    if (loader.setLoaded) {
                    	loader.restartListLoaders();
                    }
                }
            }
            return true;
        }

        @Override
        public boolean onQueryTextSubmit(final String s) {
        	fragment.searchQuery = s;
        	final GroupSelectionLoader loader = fragment.loader;
            if (loader.setId != null) {
                if (!TextUtils.equals(loader.query, s)) {
                	loader.query = s;
                    if (loader.setLoaded) {
                    	loader.restartListLoaders();
                    }
                }
            }
            return true;
        }
    }
