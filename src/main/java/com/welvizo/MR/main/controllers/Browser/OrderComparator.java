/*
 * Orders nodes ascending by their order in the parent: orders 5 and 3 compare as 1, so 3 sorts
 * first, and equal orders compare as 0.
 */
package com.welvizo.MR.main.controllers.Browser;

import com.welvizo.MR.datamodel.nodes.BaseNode;

import java.util.Comparator;

final class OrderComparator implements Comparator {

    final NodeListAdapter adapter;

    OrderComparator(NodeListAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public final int compare(Object lhs, Object rhs) {
        BaseNode node1 = (BaseNode)lhs;
        BaseNode node2 = (BaseNode)rhs;
        return node1.getOrderInParent() == node2.getOrderInParent() ? 0 : node1.getOrderInParent() > node2.getOrderInParent() ? 1 : -1;
    }
}
