/*
 * Saves a checklist box change. It flips the node's value, writes that value as column I1 for the
 * node's uid through the content resolver, then asks the network session to store the node's I1
 * field.
 */
package com.welvizo.MR.main.views;

import android.content.ContentValues;
import android.widget.CompoundButton;

import com.welvizo.MR.BaseApplication;
import com.welvizo.MR.data.mainprovider.tables.NodesContract;
import com.welvizo.MR.datamodel.nodes.CheckBoxNode;
import com.welvizo.MR.network.NetworkSession;

final class CheckBoxCheckedListener implements CompoundButton.OnCheckedChangeListener {
    final CheckListItemView view;

    CheckBoxCheckedListener(CheckListItemView itemView) {
        view = itemView;
    }

    @Override
    public final void onCheckedChanged(CompoundButton compoundButton, boolean flag) {
        CheckBoxNode checkBoxNode = (CheckBoxNode) view.getWidget().node;
        // The node is toggled rather than set from the flag. It stays in step only because bind
        // detaches this listener while it calls setChecked.
        checkBoxNode.setValue(!checkBoxNode.isValue());
        ContentValues contentValues = new ContentValues();
        contentValues.put("uid", checkBoxNode.getUid());
        // The boolean is stored as 1 or 0.
        contentValues.put("I1", Integer.valueOf(checkBoxNode.isValue() ? 1 : 0));
        BaseApplication.getAppContext().getContentResolver()
                .update(NodesContract.getAllDocsUri(checkBoxNode.getUid()), contentValues, null, null);
        NetworkSession.getInstance().storeNode(checkBoxNode, true, "I1");
    }
}
