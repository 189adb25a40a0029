/*
 * Pairs a node with the depth it was cached at, an untyped node list that starts null, and a
 * last-used time that starts at 0.
 */
package com.welvizo.MR.datamodel;

import com.welvizo.MR.datamodel.nodes.BaseNode;

import java.util.ArrayList;

public class NodeCacheEntry {
	public NodeCacheEntry(BaseNode theNode, int lastDepth) {
        depth = lastDepth;
        node = theNode;
        lastUsedTime = 0;
	}
    private int depth;
    public BaseNode node;
    public ArrayList nodes;
    public long lastUsedTime;
}
