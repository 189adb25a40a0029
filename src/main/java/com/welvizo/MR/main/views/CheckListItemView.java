/*
 * Renders a checklist node as a checkbox beside HTML text. bind fills the text, sets the box from
 * the node's value and wires CheckBoxCheckedListener to save user changes. A row click routed
 * through dispatchClick toggles the box via CheckBoxToggleListener.
 */
package com.welvizo.MR.main.views;

import android.content.Context;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.widget.CheckBox;
import android.widget.TextView;

import com.mrendering.unikron.android.R;
import com.welvizo.MR.datamodel.NodeCacheEntry;
import com.welvizo.MR.datamodel.nodes.CheckBoxNode;
import com.welvizo.MR.main.controllers.Browser.BrowserFragment;

public class CheckListItemView extends BaseItemView {
    final static String TAG = CheckListItemView.class.getSimpleName();
    public CheckBox checkBox;
    /**
     * Set on every bind to the same entry as the base field; getWidget returns this one.
     */
    public NodeCacheEntry node;
    public TextView textView;

    public CheckListItemView(Context context, NodeCacheEntry nodeCacheEntry, BrowserFragment browserFragment) {
        super(context, R.layout.item_checklistitem);
        // Vertical, centred vertically.
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER_VERTICAL);
        checkBox = (CheckBox) findViewById(R.id.item_checklistitem_checkBox);
        textView = (TextView) findViewById(R.id.item_checklistitem_textView);
        bind(nodeCacheEntry, browserFragment);
    }

    @Override
    public final void bind(NodeCacheEntry nodeCacheEntry, BrowserFragment browserFragment) {
        super.bind(nodeCacheEntry, browserFragment);
        node = nodeCacheEntry;
        CheckBoxNode checkBoxNode = (CheckBoxNode) nodeCacheEntry.node;
        String s = checkBoxNode.getContent();
        // Null content becomes an empty string, so Html.fromHtml and contains always receive a
        // string.
        if (s == null)
            s = "";
        textView.setText(Html.fromHtml(s));
        if (s.contains("<a href"))
            textView.setMovementMethod(LinkMovementMethod.getInstance());
        else
            textView.setMovementMethod(null);
        // The listener is removed before setChecked so that loading the stored value is not
        // treated as a user toggle. Otherwise the node would be flipped and saved again.
        checkBox.setOnCheckedChangeListener(null);
        checkBox.setChecked(checkBoxNode.isValue());
        checkBox.setOnCheckedChangeListener(new CheckBoxCheckedListener(this));
        clickListener = new CheckBoxToggleListener(this);
        // The box is disabled for disabled nodes, and dispatchClick skips the row toggle for them
        // too.
        checkBox.setEnabled(!checkBoxNode.isDisabled());
    }

    @Override
    public NodeCacheEntry getWidget() {
        return node;
    }
}
