/*
 * Groups the number label, radio button, container, question entry and answer node that a
 * MultipleChoiceAnswerView works with.
 */
package com.welvizo.MR.main.views;

import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.welvizo.MR.datamodel.NodeCacheEntry;
import com.welvizo.MR.datamodel.nodes.MultipleChoiceAnswerNode;

public final class ChoiceViewHolder {
    /**
     * Reference to the owning answer view, set only in the constructor.
     */
    final MultipleChoiceAnswerView outer;

    public TextView numberText;
    public NodeCacheEntry question;
    public RadioButton radioButton;
    public MultipleChoiceAnswerNode answer;
    public LinearLayout container;

    public ChoiceViewHolder(MultipleChoiceAnswerView outer) {
        this.outer = outer;
    }
}
