package com.welvizo.MR.main.controllers.groupselection;

import android.support.v4.widget.ac;

final class RefreshListener implements ac {
	final GroupSelectionFragment fragment;
	
	RefreshListener(final GroupSelectionFragment fragment) {
		this.fragment = fragment;
	}
        /**
         * Each swipe starts a new group list request.
         */
        @Override
        public void a() {
        	fragment.reloadGroups();
        }
    }
