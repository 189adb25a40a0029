/*
 * Lists the bookmarked nodes of one document, lets the user bookmark the current section, and
 * returns a chosen bookmark to the caller. A CursorLoader queries the document given in
 * newIntent's extras for bookmarked, enabled, visible nodes, and its callbacks hand the cursor to
 * BookmarkCursorAdapter. Tapping a row ends the activity with the node's uid and document id,
 * which getBookmarkUid and getBookmarkDocId read back from the result intent. Bookmark changes go
 * both to the content provider and through NetworkSession, and the open-activity counter rises in
 * onResume and falls in onPause.
 */
package com.welvizo.MR.main.controllers;

import android.app.ListActivity;
import android.app.LoaderManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.Toast;

import com.mrendering.unikron.android.R;
import com.welvizo.MR.ActivityCounter;
import com.welvizo.MR.BaseApplication;
import com.welvizo.MR.data.mainprovider.tables.NodesContract;
import com.welvizo.MR.datamodel.NodeFactory;
import com.welvizo.MR.datamodel.nodes.BaseNode;
import com.welvizo.MR.datamodel.nodes.SectionNode;
import com.welvizo.MR.network.NetworkSession;

public class BookmarksActivity extends ListActivity implements LoaderManager.LoaderCallbacks {
    protected BookmarkCursorAdapter adapter;
    /**
     * Created with the field, so it already refers to this activity when onCreate gives it to the
     * list view.
     */
    protected AbsListView.MultiChoiceModeListener multiChoiceListener = new BookmarkChoiceListener(this);

    /**
     * Packs the section that can be bookmarked and the document whose bookmarks are listed; the
     * extra names must match those read in onCreateLoader and onOptionsItemSelected.
     */
    public static Intent newIntent(Context c, String currentSectionUid, long currentDocId) {
        Intent i = new Intent(c, BookmarksActivity.class);
        i.putExtra("currentSectionUid", currentSectionUid);
        i.putExtra("currentDocId", currentDocId);
        return i;
    }

    /**
     * Reads the result set by onListItemClick; returns null when the extra is absent.
     */
    public static String getBookmarkUid(Intent i) {
        return i.getStringExtra("bookmarkUid");
    }

    /**
     * Returns 0 when the extra is absent.
     */
    public static long getBookmarkDocId(Intent i) {
        return i.getLongExtra("bookmarkDocId", 0);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bookmarks);
        final ListView listView = (ListView) findViewById(android.R.id.list);
        registerForContextMenu(listView);
        // Modal multiple choice starts the BookmarkChoiceListener action mode when the user
        // long-presses a row.
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
        listView.setMultiChoiceModeListener(multiChoiceListener);
        adapter = new BookmarkCursorAdapter(this, this);
        setListAdapter(adapter);
        // Loader id 43 must match the cases in onLoadFinished and onLoaderReset, or the cursor
        // never reaches the adapter.
        getLoaderManager().initLoader(43, null, this);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.bookmarks_item_context, menu);
    }

    @Override
    public Loader onCreateLoader(int id, Bundle args) {
        // The selection args bind bookmarked to 1 and disabled and invisible to 0, so only
        // enabled, visible bookmarks of the current document are listed; a missing document id
        // queries document 0.
        return new CursorLoader(BaseApplication.getAppContext(), NodesContract.getDocUri(getIntent().getLongExtra("currentDocId", 0)), new String[]{"*"}, "bookmarked=? AND disabled=? AND invisible=?", new String[]{"1", "0", "0"}, null);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.bookmarks, menu);
        return true;
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        Cursor c = adapter.getCursor();
        c.moveToPosition(position);
        BaseNode node = NodeFactory.fromCursor(c);
        // A row that loads no node opens nothing, as the adapter shows it empty.
        if (node == null) {
            return;
        }
        Intent i = new Intent();
        i.putExtra("bookmarkUid", node.getUid());
        // The doc id is put as a long because getBookmarkDocId reads it with getLongExtra, which
        // returns its default for an int extra.
        i.putExtra("bookmarkDocId", (long) node.getDocId());
        setResult(RESULT_OK, i);
        finish();
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        Cursor c;
        switch (loader.getId()) {
            case 43:
                c = (Cursor) data;
                adapter.swapCursor(c);
                if (c == null) {
                    adapter.notifyDataSetInvalidated();
                } else {
                    adapter.notifyDataSetChanged();
                }
                break;
        }
    }

    /**
     * Drops the old cursor so the adapter stops using it once the loader releases it.
     */
    @Override
    public void onLoaderReset(Loader loader) {

        switch (loader.getId()) {
            case 43:
                adapter.swapCursor(null);
                adapter.notifyDataSetInvalidated();
                break;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Marks the current section bookmarked in the provider for every document with that uid,
        // then sends the same flag through NetworkSession on a SectionNode built from the
        // launching intent's uid and document id.
        if (item.getItemId() == R.id.action_addbookmark) {
            // add bookmark
            ContentValues cv = new ContentValues();
            cv.put("bookmarked", 1);
            cv.put("uid", getIntent().getStringExtra("currentSectionUid"));
            BaseNode node = new SectionNode();
            node.setBookmarked(true);
            node.setUid(getIntent().getStringExtra("currentSectionUid"));
            // The document id comes from a long extra and is narrowed to int for the node.
            node.setDocId((int) getIntent().getLongExtra("currentDocId", 0));
            getContentResolver().update(NodesContract.getAllDocsUri(node.getUid()),
                    cv, null, null);
            Toast.makeText(this,
                    R.string.current_section_bookmarked, Toast.LENGTH_SHORT).show();
            node.setBookmarked(true);

            NetworkSession.getInstance().storeNode(node, true, "bookmarked");
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Paired with the increment in onResume, so the count drops whenever this activity leaves
        // the foreground.
        ActivityCounter.decrementOpen();
    }

    @Override
    public void onResume()  {
        super.onResume();
        ActivityCounter.incrementOpen();
    }
}
