/*
 * Searches the current document's nodes for text and returns the chosen node to the caller. The
 * query comes from a search intent, from the last query saved in preferences, or from restored
 * state, and the action-bar SearchView feeds edits back through SearchQueryListener into
 * updateQuery. updateQuery restarts loader 901, whose CursorLoader matches search_value against
 * the query, or destroys it when the query is null; results reach SearchResultAdapter through the
 * loader callbacks. The query is saved to preferences in onPause and rerun in onResume.
 */
package com.welvizo.MR.main.controllers;

import android.app.ListActivity;
import android.app.LoaderManager;
import android.app.SearchManager;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.SearchView;

import com.mrendering.unikron.android.R;
import com.welvizo.MR.ActivityCounter;
import com.welvizo.MR.BaseApplication;
import com.welvizo.MR.data.mainprovider.tables.NodesContract;
import com.welvizo.MR.datamodel.NodeFactory;
import com.welvizo.MR.datamodel.nodes.BaseNode;

public class SearchActivity extends ListActivity implements LoaderManager.LoaderCallbacks {
    private static final String TAG = SearchActivity.class.getSimpleName();
    /**
     * Document whose nodes are searched; set from the launching intent and replaced by saved state
     * on restore.
     */
    private long documentId;
    protected SearchResultAdapter adapter;
    /**
     * Current search text; null means no search runs. onCreateLoader reads it each time the loader
     * restarts.
     */
    protected String query;
    private SearchView searchView;
    private MenuItem searchMenuItem;

    /**
     * The document extra is read back in onCreate as documentId.
     */
    public static Intent newIntent(Context context, long documentId) {
        Intent i = new Intent(context, SearchActivity.class);
        i.putExtra("document", documentId);
        i.putExtra("position", 0);
        return i;
    }

    /**
     * Read the result set by onListItemClick; the doc id defaults to 0 when absent.
     */
    public static String getSearchUid(Intent i) {
        return i.getStringExtra("searchUid");
    }

    public static long getSearchDocId(Intent i) {
        return i.getLongExtra("searchDocId", 0);
    }

    /**
     * The query must be stored before the restart, because onCreateLoader builds its LIKE pattern
     * from this.query. Restarting drops the previous results so each query runs fresh.
     */
    protected final void updateQuery(String query) {
        this.query = query;
        if (this.query == null) {
            getLoaderManager().destroyLoader(901);
        } else {
            getLoaderManager().restartLoader(901, null, this);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);//list containing the results
        if (getActionBar() != null) {
            getActionBar().setTitle(R.string.search_activity_title);
        }

        Intent i = getIntent();
        // A query carried by a search intent takes precedence over the saved one.
        if (Intent.ACTION_SEARCH.equals(i.getAction())) {
            query = i.getStringExtra(SearchManager.QUERY);
        }
        if (query == null) {// fall back to the last saved query
            SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
            query = sharedPrefs.getString("query", null);
        }

        if (searchView != null) {
            // show the current query in the search field
            searchView.setQuery(query, false);
        }
        // documentId must be set before initLoader, since onCreateLoader uses it.
        documentId = getIntent().getLongExtra("document", 0);
        adapter = new SearchResultAdapter(this, this);
        setListAdapter(adapter);
        getLoaderManager().initLoader(901, null, this);
    }

    @Override
    public Loader onCreateLoader(int id, Bundle args) {
        // The query is wrapped in % on both sides, so "dose" matches any search_value containing
        // "dose"; only enabled, visible nodes of documentId are returned.
        return new CursorLoader(BaseApplication.getAppContext(),
                NodesContract.getDocUri(documentId), new String[]{"*"},
                "search_value LIKE ? AND disabled=? AND invisible=?", new String[]{"%" + query + "%", "0", "0"},
                null);
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        getMenuInflater().inflate(R.menu.search, menu);
        searchMenuItem = menu.findItem(R.id.menu_item_search);

        // Get the SearchView and set the searchable configuration
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        // Assumes current activity is the searchable activity
        searchView = (SearchView) searchMenuItem.getActionView();
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        searchView.setSubmitButtonEnabled(false);

        searchView.setQuery(query, true);
        // Expanding the view shows the query field at once instead of just the search icon.
        searchView.setIconified(false);
        searchView.setOnQueryTextListener(new SearchQueryListener(this));
        return true;
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // For a cursor adapter, getItem returns the cursor moved to the tapped position.
        Cursor c = (Cursor) getListAdapter().getItem(position);

        BaseNode n = NodeFactory.fromCursor(c);
        // A row that cannot be turned into a node ends the activity with RESULT_CANCELED and no
        // result extras.
        if (n == null) {
            setResult(RESULT_CANCELED);
            finish();
        } else {
            Intent i = new Intent();
            i.putExtra("searchDocId", (long) n.getDocId());
            i.putExtra("searchUid", n.getUid());
            setResult(RESULT_OK, i);
            finish();
        }
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        Cursor c;
        switch (loader.getId()) {
            case 901:
                c = (Cursor) data;
                // Logs the hit count, 0 for a null cursor, before the adapter takes the cursor.
                Log.d(TAG, "Loaded " + (c != null ? c.getCount() : 0) + "  items");
                adapter.swapCursor(c);
                if (c == null) {
                    adapter.notifyDataSetInvalidated();
                } else {
                    adapter.notifyDataSetChanged();
                }
                break;
        }
    }

    @Override
    public void onLoaderReset(Loader loader) {
        switch (loader.getId()) {
            case 901:
                adapter.swapCursor(null);
                adapter.notifyDataSetInvalidated();
                break;
        }
    }

    /**
     * Handles a new search while this activity is already open by replacing the query and
     * rerunning the loader.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        String action = intent.getAction();
        if (Intent.ACTION_SEARCH.equals(action)) {
            String query = intent.getStringExtra(SearchManager.QUERY);
            updateQuery(query);
            Log.d(TAG, "Search requested inside this search activity: " + this.query);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Log.d(TAG, "Options menu item selected: " + item.getTitle());
        int id = item.getItemId();
        // The search item is consumed here, as its action view handles the typing.
        if (id == R.id.menu_item_search) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saving the query lets a later launch without a search intent fall back to it in
        // onCreate; a null query removes the saved entry.
        PreferenceManager.getDefaultSharedPreferences(this).edit().putString("query", query).apply();
        ActivityCounter.decrementOpen();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Restored values replace those set in onCreate before onResume reruns the search with
        // them.
        query = savedInstanceState.getString("query");
        documentId = savedInstanceState.getLong("docid");
    }

    @Override
    protected void onResume() {
        super.onResume();
        ActivityCounter.incrementOpen();
        // Reruns the search each time the activity returns, which also applies a query restored
        // from saved state.
        updateQuery(query);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("query", query);
        outState.putLong("docid", documentId);
    }

}
