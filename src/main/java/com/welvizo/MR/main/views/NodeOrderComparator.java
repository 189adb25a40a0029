/*
 * Sorts BaseNode items by ascending order-in-parent for ItemListView; equal orders give 0.
 */
package com.welvizo.MR.main.views;

import com.welvizo.MR.datamodel.nodes.BaseNode;

import java.util.Comparator;

final class NodeOrderComparator implements Comparator
{
    final ItemListView owner;

    NodeOrderComparator(ItemListView itemListView)
    {
        owner = itemListView;
    }

    public final int compare(Object o1, Object o2)
    {
        BaseNode node1 = (BaseNode) o1;
        BaseNode node2 = (BaseNode) o2;
        // Example: orders 3 and 1 give 1, which places the second node first.
        return node1.getOrderInParent() == node2.getOrderInParent() ? 0 : node1.getOrderInParent() <= node2.getOrderInParent() ? -1 : 1;
    }
}
