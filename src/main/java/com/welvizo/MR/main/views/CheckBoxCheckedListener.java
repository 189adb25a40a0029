package com.welvizo.MR.main.views;

import android.content.ContentValues;
import android.widget.CompoundButton;

import com.welvizo.MR.BaseApplication;
import com.welvizo.MR.data.mainprovider.tables.NodesContract;
import com.welvizo.MR.datamodel.nodes.CheckBoxNode;
import com.welvizo.MR.network.NetworkSession;

/**
 * Persists a check box change. The node value is inverted, so it stays in step with the box only
 * if this fires once per real change.
 */
final class CheckBoxCheckedListener implements CompoundButton.OnCheckedChangeListener {
    final CheckListItemView view;

    CheckBoxCheckedListener(CheckListItemView checklistitemview1) {
        view = checklistitemview1;
    }

    @Override
    public final void onCheckedChanged(CompoundButton compoundbutton, boolean flag) {
        CheckBoxNode checkboxnode = (CheckBoxNode) view.getWidget().node;
        checkboxnode.setValue(!checkboxnode.isValue());
        ContentValues contentvalues = new ContentValues();
        contentvalues.put("uid", checkboxnode.getUid());
        // Stored as 1 or 0 under "I1". The same field name is given to storeNode.
        contentvalues.put("I1", Integer.valueOf(checkboxnode.isValue() ? 1 : 0));
        BaseApplication.getAppContext().getContentResolver()
                .update(NodesContract.getAllDocsUri(checkboxnode.getUid()), contentvalues, null, null);
        // Runs after the local update, so the provider already holds the new value.
        NetworkSession.getInstance().storeNode(checkboxnode, true, "I1");
    }
}
