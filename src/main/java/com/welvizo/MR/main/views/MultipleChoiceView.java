/*
 * Renders a multiple choice question. bind sorts the answer nodes by their order in the parent,
 * rebuilds one MultipleChoiceAnswerView per answer, then sets the correct or incorrect icon.
 * Answer rows can refresh those icons later by calling notifyParent, which reaches
 * updateCorrectness.
 */
package com.welvizo.MR.main.views;

import android.content.Context;
import android.view.Gravity;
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

public final class MultipleChoiceView extends BaseItemView {
    public View correctIcon;
    public LinearLayout answersLayout;
    public View incorrectIcon;

    public MultipleChoiceView(Context context, NodeCacheEntry nodeCacheEntry, BrowserFragment browserFragment) {
        super(context, R.layout.item_multiplechoice);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER_VERTICAL);
        answersLayout = (LinearLayout) findViewById(R.id.item_list_widget);
        correctIcon = findViewById(R.id.item_question_correct);
        incorrectIcon = findViewById(R.id.item_question_incorrect);
        bind(nodeCacheEntry, browserFragment);
    }

    /**
     * An answer set counts as correct only when every answer's chosen value matches its isAnswer
     * flag. For example, answer A correct and chosen plus answer B wrong and not chosen stays
     * correct, but choosing B as well makes it incorrect. An empty list counts as correct.
     */
    public final void updateCorrectness() {
        int i;
        if (!((MultipleChoiceNode) entry.node).isGraded()) {
            // Not graded: both icons invisible, still taking up space.
            correctIcon.setVisibility(INVISIBLE);
            incorrectIcon.setVisibility(INVISIBLE);
        } else {
            boolean flag = true;
            Iterator iterator = entry.nodes.iterator();
            MultipleChoiceAnswerNode answerNode;
            // The update clause runs after each body, so each comparison uses the answer just
            // fetched, and every answer is checked.
            for (; iterator.hasNext(); flag = flag & answerNode.isValue() == answerNode.isAnswer())
                answerNode = (MultipleChoiceAnswerNode) iterator.next();

            if (flag)
                i = VISIBLE;
            else
                i = INVISIBLE;
            // Exactly one icon ends up visible, the other invisible.
            correctIcon.setVisibility(i);
            if (flag)
                i = INVISIBLE;
            else
                i = VISIBLE;
            incorrectIcon.setVisibility(i);
        }
    }

    @Override
    public final void bind(NodeCacheEntry nodeCacheEntry, BrowserFragment browserFragment) {
        super.bind(nodeCacheEntry, browserFragment);
        // The list is sorted in place, so the entry's own nodes change order too.
        ArrayList arraylist = nodeCacheEntry.nodes;
        // Old answer rows are removed so that binding again does not stack answers from the
        // previous entry.
        if (answersLayout.getChildCount() > 0)
            answersLayout.removeAllViews();
        if (arraylist != null) {
            Collections.sort(arraylist, new AnswerOrderComparator(this));
            MultipleChoiceAnswerNode answerNode;
            // Answer rows get the fragment's activity as their context, so they use the Activity's
            // inflater.
            for (Iterator iterator = arraylist.iterator(); iterator.hasNext(); answersLayout.addView(new MultipleChoiceAnswerView(browserFragment.getActivity(), nodeCacheEntry, answerNode)))
                answerNode = (MultipleChoiceAnswerNode) iterator.next();

            // Icons update only when an answer list exists; with a null list they keep their
            // earlier state.
            updateCorrectness();
        }
    }

    @Override
    public final NodeCacheEntry getWidget() {
        return entry;
    }
}
