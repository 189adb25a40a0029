/*
 * Renders one answer of a multiple choice question: HTML answer text and a radio button showing
 * the answer's stored value, inside a container tagged with the question entry. The widgets and
 * the answer and question references are kept in a ChoiceViewHolder. The container's click handler
 * receives this view, and notifyParent lets it refresh the question's correct and incorrect icons.
 */
package com.welvizo.MR.main.views;

import android.app.Activity;
import android.content.Context;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.mrendering.unikron.android.R;
import com.welvizo.MR.datamodel.NodeCacheEntry;
import com.welvizo.MR.datamodel.nodes.MultipleChoiceAnswerNode;

public final class MultipleChoiceAnswerView extends LinearLayout {
    public ChoiceViewHolder views;

    public MultipleChoiceAnswerView(Context context, NodeCacheEntry nodeCacheEntry, MultipleChoiceAnswerNode answerNode) {
        super(context);
        LayoutInflater layoutInflater;
        if (context instanceof Activity)
            layoutInflater = ((Activity) context).getLayoutInflater();
        else
            layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER_VERTICAL);
        layoutInflater.inflate(R.layout.item_multiplechoiceitem, this, true);
        views = new ChoiceViewHolder(this);
        views.numberText = (TextView) findViewById(R.id.item_multiplechoiceitem_textView);
        views.radioButton = (RadioButton) findViewById(R.id.item_radiobutton);
        views.container = (LinearLayout) findViewById(R.id.item_multiplechoiceitem_fullitem);
        views.container.setTag(nodeCacheEntry);
        // Null content is replaced on the node itself, so the empty string stays in the model for
        // later reads.
        if (answerNode.getContent() == null)
            answerNode.setContent("");
        views.numberText.setText(Html.fromHtml(answerNode.getContent()));
        views.radioButton.setChecked(answerNode.isValue());
        views.answer = answerNode;
        views.question = nodeCacheEntry;
        // Enabled state follows the question node, so every answer of a disabled question is
        // disabled together.
        views.radioButton.setEnabled(!nodeCacheEntry.node.isDisabled());
        views.container.setOnClickListener(new MultipleChoiceClickListener(this));
    }

    // Walks up to the enclosing question view and refreshes its result icons
    protected final void notifyParent() {
        View view;
        // The loop stops at the first MultipleChoiceView ancestor or when no parent is left; a
        // view with no such ancestor refreshes nothing.
        for (view = this; view != null && !(view instanceof MultipleChoiceView); view = (View) view.getParent()) ;
        if (view != null)
            ((MultipleChoiceView) view).updateCorrectness();
    }
}
