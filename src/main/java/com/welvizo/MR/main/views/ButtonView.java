/*
 * Renders a button node and, on click, runs the node's JSON list of actions against stored nodes.
 * A first pass gathers the uids named in the actions and loads those nodes with one provider
 * query. A second pass goes in list order and turns each action into a queued update, plus a uid
 * and a field to sync. applyPendingActions flushes the queue before each openNode and again at the
 * end: it writes the batch, then reloads each changed node for the network session.
 */
package com.welvizo.MR.main.views;

import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.os.RemoteException;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.mrendering.unikron.android.R;
import com.welvizo.MR.BaseApplication;
import com.welvizo.MR.data.mainprovider.ProviderContract;
import com.welvizo.MR.data.mainprovider.tables.NodesContract;
import com.welvizo.MR.datamodel.NodeCacheEntry;
import com.welvizo.MR.datamodel.NodeFactory;
import com.welvizo.MR.datamodel.nodes.BaseNode;
import com.welvizo.MR.datamodel.nodes.ButtonNode;
import com.welvizo.MR.main.controllers.Browser.BrowserFragment;
import com.welvizo.MR.network.NetworkSession;
import com.welvizo.MR.util.FileUtils;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ButtonView extends BaseItemView {
    final static String TAG9 = ButtonView.class.getSimpleName();

    public Button button;
    /**
     * Entry from the latest bind. The click listener reads it through getWidget at click time, so
     * a rebound view runs the new node's actions.
     */
    public NodeCacheEntry widget;

    /**
     * The two string lists are parallel: index i pairs a uid with the one field changed on it, so
     * they must have the same length. All three lists are cleared, so the caller can keep filling
     * them after a flush partway through the list.
     */
    protected static void applyPendingActions(final ArrayList<ContentProviderOperation> _operations, final ArrayList<String> _uidsToSync, final ArrayList<String> _changedFields) {
        if (_operations.size() > 0) {
            try {
                BaseApplication.getAppContext().getContentResolver().applyBatch(ProviderContract.AUTHORITY, _operations);
            } catch (RemoteException e) {
                e.printStackTrace();
            } catch (OperationApplicationException e) {
                e.printStackTrace();
            }
            // Exceptions from the batch are only printed, and the sync below still runs on
            // whatever the provider now holds.
            _operations.clear();
        }
        for (int i = 0; i < _uidsToSync.size(); i++ ) {
            NetworkSession session = NetworkSession.getInstance();
            String uid = _uidsToSync.get(i);
            // Only the final uid gets true: with three uids the flags are false, false, true.
            boolean isLast = i == _uidsToSync.size() - 1;
            // A uid changed twice appears twice and is stored twice, once for each field.
            String[] fields = {_changedFields.get(i)};
            // The row is read back after the batch, so the stored node carries the written values
            // rather than the in-memory copy.
            Cursor cursor = session.context.getContentResolver().query(NodesContract.getAllDocsUri(uid), null, null, null, null);
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                BaseNode node = NodeFactory.fromCursor(cursor);
                cursor.close();
                if (node != null) {
                    session.storeNode(node, isLast, fields);
                }
            } else if (cursor != null) {
                cursor.close();
            }
        }
        _changedFields.clear();
        _uidsToSync.clear();
    }

    class ButtonClickListener implements View.OnClickListener {
        final ButtonView outer;

        ButtonClickListener(final ButtonView _buttonView) {
            outer = _buttonView;
        }

        @Override
        public void onClick(View v) {
            ButtonNode button = (ButtonNode) outer.getWidget().node;
            Log.d(TAG9, "Clicked: " + button.getTitle());
            if (button.getOnClickActions() == null) {
                return;
            }

            try {
                HashMap<String, BaseNode> nodeCache = new HashMap<String, BaseNode>();
                ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
                ArrayList<String> uidsToSync = new ArrayList<String>();
                ArrayList<String> changedFields = new ArrayList<String>();
                String orSelection = null;
                String[] selectionArgs = null;
                JSONArray actions = button.getOnClickActions();
                // First pass: each action with an arguments.uid adds a "uid=?" term through
                // FileUtils.orSelection and the uid as its argument, so all target nodes load in
                // one query.
                for (int i = 0; i < actions.length(); i++) {
                    JSONObject action = actions.getJSONObject(i);
                    if (!action.has("action")) {
                        Log.d(TAG9, "Incorrect format of action JSON for " + action);
                        continue;
                    }
                    // Uids of every action type are collected here, openNode included. A uid
                    // listed twice yields two arguments but only one map entry.
                    if (action.has("arguments") && action.getJSONObject("arguments").has("uid")) {
                        orSelection = FileUtils.orSelection(orSelection, "uid=?");
                        selectionArgs = FileUtils.mergeArrays(selectionArgs, action.getJSONObject("arguments").getString("uid"));
                    }
                }

                // With no uids there is no query, the map stays empty and every setNodeKVPair
                // action is skipped.
                if (selectionArgs != null) {
                    Cursor nodeCursor = BaseApplication.getAppContext().getContentResolver().query(NodesContract.CONTENT_URI, null, orSelection, selectionArgs, null);
                    if (nodeCursor != null) {
                        if (!nodeCursor.isBeforeFirst()) {
                            nodeCursor.moveToPosition(-1);
                        }
                        while (nodeCursor.moveToNext()) {
                            BaseNode node = NodeFactory.fromCursor(nodeCursor);
                            if (node != null && node.getUid() != null) {
                                nodeCache.put(node.getUid(), node);
                            }
                        }
                        nodeCursor.close();
                    }
                }

                // Second pass: updates are only queued here and reach the provider at the next
                // flush.
                for (int i = 0; i < button.getOnClickActions().length(); i++) {
                    JSONObject action = button.getOnClickActions().getJSONObject(i);
                    if (!action.has("action")) {
                        Log.d(TAG9, "Incorrect format of action JSON for " + action);
                        continue;
                    }
                    Log.d(TAG9, "Action: " + action);
                    switch (action.getString("action")) {
                        case "setNodeKVPair":
                            BaseNode node = null;

                            // Only nodes found by the query can be changed; an unknown uid skips
                            // to the next action.
                            node = nodeCache.get(action.getJSONObject("arguments").getString("uid"));

                            if (node == null) {
                                continue;
                            }
                            JSONObject json = new JSONObject();
                            // A one-key JSON object applied through populateFromJson changes just
                            // that key, keeping doc id, parent and order, and then the whole node
                            // is written. Because the cached node itself is changed, two pairs for
                            // one uid add up: the second update carries both values.
                            json.put(action.getJSONObject("arguments").getString("key"), action.getJSONObject("arguments").get("value"));
                            node.populateFromJson(json, node.getDocId(), node.getParent(), node.getOrderInParent());
                            operations.add(ContentProviderOperation.newUpdate(NodesContract.getAllDocsUri(action.getJSONObject("arguments").getString("uid"))).withValues(node.asContentValues()).build());
                            uidsToSync.add(action.getJSONObject("arguments").getString("uid"));
                            changedFields.add(node.getFieldNameByJsonFieldName(action.getJSONObject("arguments").getString("key")));
                            break;

                        case "setNodeInactive":
                            operations.add(ContentProviderOperation.newUpdate(NodesContract.getAllDocsUri(action.getJSONObject("arguments").getString("uid"))).withValue("inactive", action.getJSONObject("arguments").getInt("value")).build());
                            uidsToSync.add(action.getJSONObject("arguments").getString("uid"));
                            changedFields.add("inactive");
                            break;

                        case "setNodeInvisible":
                            operations.add(ContentProviderOperation.newUpdate(NodesContract.getAllDocsUri(action.getJSONObject("arguments").getString("uid"))).withValue("invisible", action.getJSONObject("arguments").getBoolean("value") ? 1 : 0).build());
                            uidsToSync.add(action.getJSONObject("arguments").getString("uid"));
                            changedFields.add("invisible");
                            break;

                        case "openNode":
                            // Flushing first means the opened node already holds every change
                            // listed before this action; later actions start a new batch.
                            applyPendingActions(operations, uidsToSync, changedFields);

                            if (outer.activityRef.get() != null) {
                                outer.activityRef.get().openNodeByUid(action.getJSONObject("arguments").getString("uid"));
                            }
                            break;

                        default:
                            break;
                    }
                }
                // Flushes changes made after the last openNode; with nothing queued it does
                // nothing.
                applyPendingActions(operations, uidsToSync, changedFields);

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public ButtonView(Context context, NodeCacheEntry _entry, BrowserFragment _activity) {
        super(context, R.layout.item_button);

        button = (Button) findViewById(R.id.item_button_button);
        bind(_entry, _activity);
    }

    @Override
    public void bind(NodeCacheEntry _entry, BrowserFragment _activity) {
        super.bind(_entry, _activity);
        widget = _entry;

        ButtonNode button = (ButtonNode) widget.node;
        String title = button.getTitle() == null ? "" : button.getTitle();
        this.button.setText(Html.fromHtml(title));
        this.button.setOnClickListener(new ButtonClickListener(this));
        this.button.setEnabled(!button.isDisabled());
    }

    @Override
    public NodeCacheEntry getWidget() {
        return widget;
    }
}
