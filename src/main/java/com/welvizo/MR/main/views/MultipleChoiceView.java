package com.welvizo.MR.main.views;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

import com.mrendering.unikron.android.R;
import com.welvizo.MR.datamodel.NodeCacheEntry;
import com.welvizo.MR.datamodel.nodes.MultipleChoiceAnswerNode;
import com.welvizo.MR.datamodel.nodes.MultipleChoiceNode;
import com.welvizo.MR.main.controllers.Browser.BrowserFragment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

/**
 * Question with its answer rows. A correct or incorrect icon appears once the question is graded.
 */
public final class MultipleChoiceView extends BaseItemView {
    public View correctIcon;
    public NodeCacheEntry entry2;
    public LinearLayout answersLayout;
    public View incorrectIcon;

    public MultipleChoiceView(Context context, NodeCacheEntry nodecacheentry, BrowserFragment browserfragment1) {
        super(context, R.layout.item_multiplechoice);
        setOrientation(1);
        setGravity(16);
        answersLayout = (LinearLayout) findViewById(R.id.item_list_widget);
        correctIcon = findViewById(R.id.item_question_correct);
        incorrectIcon = findViewById(R.id.item_question_incorrect);
        bind(nodecacheentry, browserfragment1);
    }

    public final void updateCorrectness() {
        int i;
        if (!((MultipleChoiceNode) entry2.node).isGraded()) {
            // Not graded: both icons invisible (4), still taking up space.
            correctIcon.setVisibility(4);
            incorrectIcon.setVisibility(4);
        } else {
            boolean flag = true;
            Iterator iterator = entry2.nodes.iterator();
            MultipleChoiceAnswerNode multiplechoiceanswernode;
            // Correct only if every answer's value matches its answer flag. An empty list counts
            // as correct.
            for (; iterator.hasNext(); flag = flag & multiplechoiceanswernode.isValue() == multiplechoiceanswernode.isAnswer())
                multiplechoiceanswernode = (MultipleChoiceAnswerNode) iterator.next();

            if (flag)
                i = 0;
            else
                i = 4;
            // Exactly one icon ends up visible (0), the other invisible (4).
            correctIcon.setVisibility(i);
            if (flag)
                i = 4;
            else
                i = 0;
            incorrectIcon.setVisibility(i);
        }
    }

    @Override
    public final void bind(NodeCacheEntry nodecacheentry, BrowserFragment browserfragment1) {
        super.bind(nodecacheentry, browserfragment1);
        entry2 = nodecacheentry;
        ArrayList arraylist = nodecacheentry.nodes;
        // Cleared first, so rebinding does not append a second set of rows.
        if (answersLayout.getChildCount() > 0)
            answersLayout.removeAllViews();
        // With null nodes there are no rows, and the icons keep their previous state.
        if (arraylist != null) {
            // Sorts the entry's own list in place, so the new order persists in that list.
            Collections.sort(arraylist, new AnswerOrderComparator(this));
            MultipleChoiceAnswerNode multiplechoiceanswernode;
            for (Iterator iterator = arraylist.iterator(); iterator.hasNext(); answersLayout.addView(new MultipleChoiceAnswerView(browserfragment1.getActivity(), nodecacheentry, multiplechoiceanswernode)))
                multiplechoiceanswernode = (MultipleChoiceAnswerNode) iterator.next();

            updateCorrectness();
        }
    }

    @Override
    public final NodeCacheEntry getWidget() {
        return entry2;
    }
}
