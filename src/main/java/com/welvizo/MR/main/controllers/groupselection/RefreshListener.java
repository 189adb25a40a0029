/*
 * Forwards a swipe-to-refresh gesture to reloadGroups, which starts a new network refresh.
 */
package com.welvizo.MR.main.controllers.groupselection;

import android.support.v4.widget.SwipeRefreshLayout;

final class RefreshListener implements SwipeRefreshLayout.OnRefreshListener {
	final GroupSelectionFragment fragment;
	
	RefreshListener(final GroupSelectionFragment fragment) {
		this.fragment = fragment;
	}
        @Override
        public void onRefresh() {
        	fragment.reloadGroups();
        }
    }
