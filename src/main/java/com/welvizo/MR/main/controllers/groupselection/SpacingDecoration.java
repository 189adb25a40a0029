/*
 * Adds a uniform gap of spacingPx on every side of each grid item, so two neighbouring items end
 * up twice that far apart, 8 pixels by default.
 */
package com.welvizo.MR.main.controllers.groupselection;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public final class SpacingDecoration extends RecyclerView.ItemDecoration {

    public int spacingPx = 4;
    final GroupSelectionFragment fragment;
	
	protected SpacingDecoration(final GroupSelectionFragment fragment) {
		this.fragment = fragment;
	}
	
    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);
        // spacingPx is in raw pixels, not dp, so the gap looks smaller on denser screens.
        outRect.bottom = spacingPx;
        outRect.top = spacingPx;
        outRect.left = spacingPx;
        outRect.right = spacingPx;
    }
}
