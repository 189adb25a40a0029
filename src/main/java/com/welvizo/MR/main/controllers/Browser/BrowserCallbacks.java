/*
 * Receives the presenter's updates: the current document, the selected node, and the child nodes
 * loaded for it.
 */
package com.welvizo.MR.main.controllers.Browser;

import com.welvizo.MR.datamodel.BookRecord;
import com.welvizo.MR.datamodel.nodes.BaseNode;

import java.util.ArrayList;

public interface BrowserCallbacks {
    public void showDocument(BookRecord document, boolean scroll);
    public void showNode(BaseNode node, boolean focus);
    public void showNodes(ArrayList nodes);
}
