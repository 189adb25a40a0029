/*
 * Holds one row's view along with the adapter that created it and its view type, plus public set
 * and document fields that onBindViewHolder fills with the GroupRecord or BookRecord shown in that
 * row.
 */
package com.welvizo.MR.main.controllers.groupselection;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.welvizo.MR.datamodel.BookRecord;
import com.welvizo.MR.datamodel.GroupRecord;

public final class GroupSelectionViewHolder extends RecyclerView.ViewHolder {

    final GroupSelectionAdapter adapter;
    private int viewType = 0;

    public GroupRecord set = null;
    public BookRecord document = null;

    private GroupSelectionViewHolder(GroupSelectionAdapter adapter, final View v) {

        super(v);
        this.adapter = adapter;


    }

    public GroupSelectionViewHolder(GroupSelectionAdapter adapter, final View v, int viewType) {

        this(adapter, v);
        this.viewType = viewType;
    }

}
