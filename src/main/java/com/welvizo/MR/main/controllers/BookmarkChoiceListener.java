/*
 * Drives the multi-select action mode of the bookmarks list: it inflates the context menu when the
 * mode starts and, when delete is chosen, clears the bookmark flag on each checked row. It reads
 * checked positions and rows through the BookmarksActivity's list view and adapter cursor, so that
 * activity must have set its adapter and cursor first. Each unbookmarked node is queued for one
 * batch provider update and also sent through NetworkSession.
 */
package com.welvizo.MR.main.controllers;

import android.content.ContentProviderOperation;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.os.RemoteException;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.AbsListView;

import com.mrendering.unikron.android.R;
import com.welvizo.MR.data.mainprovider.ProviderContract;
import com.welvizo.MR.data.mainprovider.tables.NodesContract;
import com.welvizo.MR.datamodel.NodeFactory;
import com.welvizo.MR.datamodel.nodes.BaseNode;
import com.welvizo.MR.network.NetworkSession;

import java.util.ArrayList;

final class BookmarkChoiceListener implements AbsListView.MultiChoiceModeListener {
    final BookmarksActivity activity;

    BookmarkChoiceListener(BookmarksActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onDestroyActionMode(ActionMode actionMode) {
    }

    @Override
    public final void onItemCheckedStateChanged(ActionMode actionMode, int position, long id, boolean checked) {
    }

    /**
     * Returns false for items other than delete so they are not treated as handled.
     */
    @Override
    public final boolean onActionItemClicked(ActionMode actionMode, MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            case R.id.menu_item_delete_bookmark:
                // delete!
                ArrayList<ContentProviderOperation> ops = new ArrayList<>();
                // Walks positions from last to first, moving the adapter's cursor to each checked
                // row and building a node from it; rows NodeFactory cannot turn into a node are
                // skipped.
                int count = activity.adapter.getCount();
                for (int i = count - 1; i >= 0; i--) {
                    if (activity.getListView().isItemChecked(i)) {
                        Cursor c = activity.adapter.getCursor();
                        c.moveToPosition(i);
                        BaseNode bn = NodeFactory.fromCursor(c);
                        if (bn != null) {
                            // The update targets the node's uid across all documents and sets
                            // bookmarked to 0; the node sent over the network already has the flag
                            // cleared.
                            ops.add(ContentProviderOperation.newUpdate(NodesContract.getAllDocsUri(bn.getUid())).withValue("bookmarked", 0).withValue("uid", bn.getUid()).build());
                            bn.setBookmarked(false);
                            NetworkSession.getInstance().storeNode(bn, true, "bookmarked");
                        }
                    }
                }
                // The batch runs only when at least one node was queued; a failure is logged, and
                // the action mode still closes.
                if (ops.size() > 0) {
                    try {
                        activity.getContentResolver().applyBatch(ProviderContract.AUTHORITY, ops);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    } catch (OperationApplicationException e) {
                        e.printStackTrace();
                    }
                }
                actionMode.finish();
                break;

            default:
                result = false;
        }

        return result;
    }

    @Override
    public final boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
        MenuInflater inflater = actionMode.getMenuInflater();
        inflater.inflate(R.menu.bookmarks_item_context, menu);
        return true;
    }

    /**
     * Returning false tells the framework the menu was not changed after creation.
     */
    @Override
    public final boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
        return false;
    }
}
