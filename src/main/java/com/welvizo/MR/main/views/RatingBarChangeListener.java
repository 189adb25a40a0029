/*
 * Saves a user's new rating. It updates the node in memory, writes the uid and value to the node's
 * content provider row, then passes the node to the network session with the field name I1.
 */
package com.welvizo.MR.main.views;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.widget.RatingBar;

import com.welvizo.MR.BaseApplication;
import com.welvizo.MR.data.mainprovider.tables.NodesContract;
import com.welvizo.MR.datamodel.nodes.RatingBarNode;
import com.welvizo.MR.network.NetworkSession;

final class RatingBarChangeListener implements RatingBar.OnRatingBarChangeListener
{
    final RatingBarView ratingBarView;

    RatingBarChangeListener(RatingBarView view)
    {
        ratingBarView = view;
    }

    public final void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser)
    {
        // Changes made in code report fromUser false and are skipped, so binding a value does not
        // write it back.
        if(fromUser)
        {
            RatingBarNode ratingNode = (RatingBarNode) ratingBarView.widget.node;
            // The bar steps in whole stars, so the int cast keeps the full value.
            ratingNode.setValue((int) rating);

            ContentValues ratingNodeCV = new ContentValues();
            ratingNodeCV.put("uid", ratingNode.getUid());
            // I1 is the same column key passed to storeNode below.
            ratingNodeCV.put("I1", ratingNode.getValue());

            ContentResolver resolver = BaseApplication.getAppContext().getContentResolver();
            resolver.update(NodesContract.getAllDocsUri(ratingNode.getUid()), ratingNodeCV, null, null);

            NetworkSession.getInstance().storeNode(ratingNode, true, "I1");
        }
    }
}
