/*
 * Handles taps on a section row. A non-nested section opens as its own node in the browser
 * fragment. A nested collapsible section toggles its collapsed flag, saves it to the content
 * provider, refreshes the adapter and sends the node to the network session under I3. A nested
 * section that cannot collapse ignores the tap.
 */
package com.welvizo.MR.main.views;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.view.View;

import com.welvizo.MR.data.mainprovider.tables.NodesContract;
import com.welvizo.MR.datamodel.nodes.BaseNode;
import com.welvizo.MR.datamodel.nodes.SectionNode;
import com.welvizo.MR.network.NetworkSession;

final class SectionClickListener implements View.OnClickListener
{
    final SectionView sectionView;

    SectionClickListener(SectionView view)
    {
        sectionView = view;
    }

    public final void onClick(View v)
    {
        if(sectionView.activityRef.get() == null)
        {
            // фрагмента уже нет, нажатие игнорируется
        }
        else
        {
            BaseNode clickedNode = sectionView.entry.node;
            if(clickedNode instanceof SectionNode)
            {
                if(!((SectionNode) clickedNode).isNested())
                {
                    sectionView.activityRef.get().openNodeByUid(clickedNode.getUid());
                }
                else
                {
                    if(((SectionNode) clickedNode).isCollapsible())
                    {
                        ((SectionNode) clickedNode).setCollapsed(!((SectionNode) clickedNode).isCollapsed());
                        // Writes the whole node, including the new collapsed flag, not just the
                        // changed field.
                        ContentValues wrappingContentValues = clickedNode.asContentValues();
                        ContentResolver cr = sectionView.activityRef.get().getActivity().getContentResolver();
                        cr.update(NodesContract.getAllDocsUri(clickedNode.getUid()), wrappingContentValues, null, null);
                        // Refreshes the list after the stored row has been updated.
                        sectionView.activityRef.get().adapter.notifyDataSetChanged();
                        // I3 names the field being sent, as I1 does for ratings.
                        NetworkSession.getInstance().storeNode(clickedNode, true, "I3");
                    }
                }
            }
        }
    }
}
