/*
 * Tells the grid how many columns each item spans, based on the adapter's view type. Type 2 always
 * takes one cell. Type 1 takes one cell, or the whole row when BaseApplication.setsAsList is set.
 * Any other type fills the row.
 */
package com.welvizo.MR.main.controllers.groupselection;

import android.support.v7.widget.GridLayoutManager;

import com.welvizo.MR.BaseApplication;

final class SpanSizeLookup extends GridLayoutManager.SpanSizeLookup {
	final GroupSelectionFragment fragment;
	final int spanCount;
	
	SpanSizeLookup(final GroupSelectionFragment fragment, final int spanCount) {
		this.fragment = fragment;
		this.spanCount = spanCount;
	}
    @Override
    public int getSpanSize(int position) {
    	
    	final int viewType = fragment.adapter.getItemViewType(position);
    	
        switch(viewType){
            case 1:
                // With spanCount 3, a type 1 item spans 3 columns as a list row, or 1 column as a
                // tile.
                return (BaseApplication.setsAsList) ? spanCount : 1;
            case 2:
                return 1;
            default:
                return spanCount;
        }
    }
}
