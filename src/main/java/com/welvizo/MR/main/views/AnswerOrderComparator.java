/*
 * Orders answer nodes by ascending getOrderInParent so MultipleChoiceView can sort its answers
 * before building their rows. Equal orders compare as 0, and Collections.sort is stable, so tied
 * answers keep their existing relative order.
 */
package com.welvizo.MR.main.views;

import com.welvizo.MR.datamodel.nodes.BaseNode;

import java.util.Comparator;

final class AnswerOrderComparator implements Comparator {
    final MultipleChoiceView owner;

    AnswerOrderComparator(MultipleChoiceView multipleChoiceView) {
        owner = multipleChoiceView;
    }

    /**
     * Both arguments must be BaseNode instances; any other type throws ClassCastException at the
     * cast.
     */
    @Override
    public final int compare(Object lhs, Object rhs) {
        BaseNode node1 = (BaseNode) lhs;
        BaseNode node2 = (BaseNode) rhs;
        if (node1.getOrderInParent() == node2.getOrderInParent())
            return 0;
        if (node1.getOrderInParent() > node2.getOrderInParent())
            return 1;
        else
            return -1;
    }
}
