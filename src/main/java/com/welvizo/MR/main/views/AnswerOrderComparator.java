package com.welvizo.MR.main.views;

import com.welvizo.MR.datamodel.nodes.BaseNode;

import java.util.Comparator;

/**
 * Ascending by order in parent.
 */
final class AnswerOrderComparator implements Comparator {
    final MultipleChoiceView owner;

    AnswerOrderComparator(MultipleChoiceView multiplechoiceview) {
        owner = multiplechoiceview;
    }

    @Override
    public final int compare(Object obj, Object obj1) {
        BaseNode basenode = (BaseNode) obj;
        BaseNode basenode1 = (BaseNode) obj1;
        // Ties return 0, and Collections.sort is stable, so tied answers keep their input order.
        if (basenode.getOrderInParent() == basenode1.getOrderInParent())
            return 0;
        // Compares instead of subtracting, so large order values cannot overflow the result.
        if (basenode.getOrderInParent() > basenode1.getOrderInParent())
            return 1;
        else
            return -1;
    }
}
